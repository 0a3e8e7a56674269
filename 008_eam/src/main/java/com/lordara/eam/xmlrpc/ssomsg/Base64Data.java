/*
 * Holds raw bytes as an XML-RPC base64 value, encoded as a two-child Content of type tag and the
 * unchanged bytes.
 */
package com.lordara.eam.xmlrpc.ssomsg;

import com.lordara.sso.admin.protocol.Content;
import com.lordara.util.Hex;

final class Base64Data implements XmlRpcData {
	private byte[] data;

	private final Content type = new Content(XmlRpcDataParser.BASE64_TYPE_STR.getBytes());

	Base64Data(byte[] data) {
		this.data = data;
	}

	public Content encodeSso() {
		Content dataContent = new Content(data);
		Content ret = new Content(new Content[] {type, dataContent});

		return ret;
	}

	public Object encodeJava() {
		return data;
	}

	/**
	 * Shows a hex dump through Hex.dumpHex, not base64 text.
	 */
	public String toString() {
		return Hex.dumpHex(data);
	}
}
