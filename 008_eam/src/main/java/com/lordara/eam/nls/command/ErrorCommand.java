package com.lordara.eam.nls.command;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * 오류 코드를 오류 페이지(/error.jsp?errorCode=)로 보여주는 command (?cmd=Error&errorCode=N).
 */
public class ErrorCommand extends Command
{
	private static Logger logger = Logger.getLogger(ErrorCommand.class);

	private int errorCode = -1;
	private Throwable cause;

	public ErrorCommand()
	{
	}

	public ErrorCommand(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public ErrorCommand(int errorCode, Throwable cause)
	{
		this.errorCode = errorCode;
		this.cause = cause;
	}

	public void process() throws ServletException, IOException
	{
		int code = errorCode;
		if (code == -1)
		{
			code = Integer.parseInt(nlsHelper.getRequest().getParameter("errorCode"));
		}
		if (cause != null)
		{
			logger.error("NLS error " + code, cause);
		}
		forward("/error.jsp?errorCode=" + code);
	}

	/** 오류를 기록하고 브라우저를 오류 페이지로 보낸다. */
	public static void throwError(Command command, int errorCode) throws IOException
	{
		throwError(command, errorCode, null);
	}

	public static void throwError(Command command, int errorCode, Throwable cause) throws IOException
	{
		logger.error("NLS error " + errorCode, cause);
		command.nlsHelper.throwError(errorCode);
	}
}
