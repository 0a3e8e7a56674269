package com.lordara.eam.nls.command;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * 오류 페이지를 보이는 명령 (?cmd=Error&amp;errorCode=N).
 */
public class ErrorCommand extends Command {
    private static Logger logger = Logger.getLogger(ErrorCommand.class);

    public static final String ERROR_PAGE = "/error.jsp";

    private int errorCode = -1;

    private Throwable cause;

    public ErrorCommand() {
    }

    public ErrorCommand(int errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCommand(int errorCode, Throwable cause) {
        this.errorCode = errorCode;
        this.cause = cause;
    }

    public void process() throws ServletException, IOException {
        int code = errorCode;
        if (code == -1) {
            try {
                code = Integer.parseInt(nlsHelper.getRequest().getParameter("errorCode"));
            } catch (NumberFormatException nfe) {
                code = -1;
            }
        }
        if (cause != null) {
            logger.error("error " + code, cause);
        }
        nlsHelper.getRequest().setAttribute("errorCode", new Integer(code));
        forward(ERROR_PAGE);
    }

    public static void throwError(Command cmd, int errorCode) throws IOException {
        logger.error("error " + errorCode + " in " + cmd.getClass().getName());
        cmd.nlsHelper.throwError(errorCode);
    }

    public static void throwError(Command cmd, int errorCode, Throwable t) throws IOException {
        logger.error("error " + errorCode + " in " + cmd.getClass().getName(), t);
        cmd.nlsHelper.throwError(errorCode);
    }
}
