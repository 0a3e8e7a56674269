package com.lordara.eam.xmlrpc;

/**
 * WebServer 설정이 잘못되었을 때 (이미 시작된 서버의 포트 변경, 범위를 벗어난 포트 등).
 */
public class WebServerException extends Exception {
	public WebServerException(String message) {
		super(message);
	}
}
