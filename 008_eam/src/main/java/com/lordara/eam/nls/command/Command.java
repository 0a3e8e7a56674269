package com.lordara.eam.nls.command;

import com.lordara.eam.nls.NLSHelper;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * NLS 의 ?cmd= 명령. NLSHelper.getCommand() 가 이름으로 만든 뒤 setNLSHelper 하고 process 를 부른다.
 */
public abstract class Command {
    protected NLSHelper nlsHelper;

    public void setNLSHelper(NLSHelper nlsHelper) {
        this.nlsHelper = nlsHelper;
    }

    public abstract void process() throws ServletException, IOException;

    protected void forward(String path) throws ServletException, IOException {
        nlsHelper.getContext().getRequestDispatcher(path)
            .forward(nlsHelper.getRequest(), nlsHelper.getResponse());
    }

    protected void redirect(String url) throws ServletException, IOException {
        nlsHelper.getResponse().sendRedirect(url);
    }
}
