package com.lordara.eam.xmlrpc;

/**
 * XML-RPC fault 를 나타내는 예외. 서버에서는 fault 의 faultCode 가 되고,
 * 클라이언트에서는 받은 fault 로부터 다시 만들어진다.
 */
public class XmlRpcException extends Exception {

	/** fault code */
	public final int code;

	public XmlRpcException() {
		super();
		this.code = 0;
	}

	public XmlRpcException(String message) {
		this(0, message);
	}

	public XmlRpcException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
