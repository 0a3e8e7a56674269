package com.lordara.eam.nls.command;

import com.lordara.eam.nls.NLSHelper;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * NLS 의 "?cmd=이름" 요청 하나를 처리하는 명령.
 * NLSHelper.getCommand() 가 "com.lordara.eam.nls.command." + 이름 + "Command" 를 newInstance() 로 만들고,
 * 요청을 받은 쪽이 setNLSHelper() 로 요청/응답을 넘긴 뒤 process() 를 부른다.
 */
public abstract class Command {

	protected NLSHelper nlsHelper;

	public void setNLSHelper(NLSHelper nlsHelper) {
		this.nlsHelper = nlsHelper;
	}

	public abstract void process() throws ServletException, IOException;

	/**
	 * NLS 웹 애플리케이션 안의 path 로 요청을 넘긴다.
	 */
	protected void forward(String path) throws ServletException, IOException {
		nlsHelper.getContext().getRequestDispatcher(path).forward(nlsHelper.getRequest(), nlsHelper.getResponse());
	}

	/**
	 * 브라우저를 url 로 보낸다.
	 */
	protected void redirect(String url) throws ServletException, IOException {
		nlsHelper.getResponse().sendRedirect(url);
	}
}
