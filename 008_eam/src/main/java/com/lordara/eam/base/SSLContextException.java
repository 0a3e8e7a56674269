package com.lordara.eam.base;

/**
 * SSLContext 를 만들지 못했을 때.
 */
public class SSLContextException extends ListException {
	public SSLContextException(String message) {
		super(message);
	}

	public SSLContextException(Exception cause) {
		super(cause);
	}
}
