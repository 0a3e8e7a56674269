/*
 * Handles every HTTP method through service. It builds an NLSHelper from the request, response and
 * servlet context, and lets the helper choose the Command. It logs the command name and class,
 * gives the helper to the command, and then runs it. setNLSHelper has to come before process.
 */
package com.lordara.eam.nls;

import com.lordara.eam.nls.command.Command;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 로그인 서버의 명령 요청 "?cmd=이름" 을 com.lordara.eam.nls.command.이름Command 로 처리한다
 * (NLSHelper.getCommand(); 모르는 이름이나 cmd 가 없으면 ErrorCommand).
 */
public class NLSCommandServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(NLSCommandServlet.class);

	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		NLSHelper nlsHelper = new NLSHelper(request, response, getServletContext());
		Command command = nlsHelper.getCommand();
		logger.debug("cmd=" + nlsHelper.getCommandName() + " -> " + command.getClass().getName());
		command.setNLSHelper(nlsHelper);
		command.process();
	}
}
