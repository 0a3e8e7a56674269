package com.lordara.eam.repositorymanager;

import com.lordara.eam.base.RepositoryException;

/**
 * RepositoryManager 와 관리자 인증(AuthAdminServer) 에서 던지는 예외.
 * XML-RPC fault 로 code 와 함께 클라이언트에 전달된다.
 */
public class RepositoryManagerException extends RepositoryException {

	public RepositoryManagerException(String msg) {
		super(msg);
	}

	/**
	 * code is sent to the client as the XML-RPC fault code along with msg.
	 */
	public RepositoryManagerException(int code, String msg) {
		super(code, msg);
	}
}
