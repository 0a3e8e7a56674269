package com.lordara.eam.logmanager;

/**
 * 시스템 로그(logger "systemlog") 한 줄: 어느 호스트의 어느 컴포넌트가 무엇을 했는지.
 */
public class SystemLog {
	private String host;

	private String component;

	private String message;

	public SystemLog(String host, String component, String message) {
		this.host = host;
		this.component = component;
		this.message = message;
	}

	public String toString() {
		return "[" + (host == null ? "" : host.trim()) + "] [" + component + "] " + message;
	}
}
