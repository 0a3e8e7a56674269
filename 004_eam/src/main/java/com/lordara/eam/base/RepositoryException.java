/*
 * Repository-level exception built on APIException's constructors, whose message carries the
 * inherited nonce when that field is set.
 */
package com.lordara.eam.base;

public class RepositoryException extends APIException {
	public RepositoryException() {
	}

	public RepositoryException(String msg) {
		super(msg);
	}

	public RepositoryException(int code, String msg) {
		super(code, msg);
	}

	public RepositoryException(int code, String msg, String nonce) {
		super(code, msg, nonce);
	}

	/**
	 * Appends " :" and the nonce to the parent message, for example "msg :n1"; a null nonce leaves
	 * the parent message unchanged.
	 */
	public String getMessage() {
		if (nonce != null) {
			try {
				return super.getMessage() + " :" + nonce;
			} catch (Exception e) {
				e.printStackTrace();
				return super.getMessage();
			}
		} else {
			return super.getMessage();
		}

	}
}
