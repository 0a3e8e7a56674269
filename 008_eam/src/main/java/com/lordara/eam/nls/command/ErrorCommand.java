/*
 * Shows the error page. process forwards to /error.jsp with the code given to the constructor, or
 * with the request's errorCode parameter when that code is 0, and it logs the cause if one was
 * given. The static throwError helpers log the error and pass the code to the failing command's
 * NLSHelper.
 */
package com.lordara.eam.nls.command;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * 오류 페이지를 보여 주는 명령 ("?cmd=Error&errorCode=N").
 */
public class ErrorCommand extends Command {

	private static Logger logger = Logger.getLogger(ErrorCommand.class);

	/** 0 이면 요청의 errorCode 를 쓴다 */
	private int errorCode;

	private Throwable cause;

	public ErrorCommand() {
		this(0, null);
	}

	public ErrorCommand(int errorCode) {
		this(errorCode, null);
	}

	public ErrorCommand(int errorCode, Throwable cause) {
		this.errorCode = errorCode;
		this.cause = cause;
	}

	public void process() throws ServletException, IOException {
		String code = errorCode != 0 ? String.valueOf(errorCode) : nlsHelper.getRequest().getParameter("errorCode");
		if (cause != null) {
			logger.error("[" + code + "]", cause);
		}
		forward("/error.jsp?errorCode=" + code);
	}

	/**
	 * 명령 처리 중의 오류: 오류 페이지("?cmd=Error&errorCode=N")로 보낸다.
	 */
	public static void throwError(Command command, int errorCode) throws IOException {
		throwError(command, errorCode, null);
	}

	/**
	 * Reads the other command's protected nlsHelper, so setNLSHelper must already have been called
	 * on that command.
	 */
	public static void throwError(Command command, int errorCode, Throwable cause) throws IOException {
		logger.error("[" + errorCode + "] in " + command.getClass().getName(), cause);
		command.nlsHelper.throwError(errorCode);
	}
}
