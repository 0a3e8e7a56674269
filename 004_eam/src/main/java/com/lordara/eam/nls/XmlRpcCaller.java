package com.lordara.eam.nls;

import com.lordara.eam.xmlrpc.XmlRpcClientLite;

import java.util.Vector;

/**
 * NLS 에서 Nexess 서버의 XML-RPC 메소드를 부르는 도우미.
 */
public class XmlRpcCaller {

	/**
	 * byte[] 를 돌려주는 원격 메소드를 부른다 (예: "KeyManager.getHMacKey").
	 */
	public static byte[] getByteArrayValue(String url, String method, Vector params) throws Exception {
		return (byte[]) new XmlRpcClientLite(url).execute(method, params);
	}
}
