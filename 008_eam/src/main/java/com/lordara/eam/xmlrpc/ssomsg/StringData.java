/*
 * Holds an XML-RPC string and converts between text and bytes with the charset from
 * XmlRpc.getEncoding() in both directions, so decoding and encoding agree.
 */
package com.lordara.eam.xmlrpc.ssomsg;

import com.lordara.eam.xmlrpc.XmlRpc;
import com.lordara.sso.admin.protocol.Content;

import java.io.UnsupportedEncodingException;

final class StringData implements XmlRpcData {
	private String data;

	private final Content type = new Content(XmlRpcDataParser.STRING_TYPE_STR.getBytes());

	StringData(String data) {
		this.data = data;
	}

	/**
	 * Takes bytes from the wire. An unknown charset name comes out as an IllegalArgumentException
	 * instead of the checked exception.
	 */
	StringData(byte[] data) {
		try {
			this.data = new String(data, XmlRpc.getEncoding());
		}
		catch (UnsupportedEncodingException uee) {
			throw new IllegalArgumentException(uee.getMessage());
		}
	}

	public Content encodeSso() {
		Content dataContent = null;
		try {
			dataContent = new Content(data.getBytes(XmlRpc.getEncoding()));
		}
		catch (UnsupportedEncodingException uee) {
			throw new IllegalArgumentException(uee.getMessage());
		}

		// Same two-child layout of type tag and value as the other scalar types.
		Content ret = new Content(new Content[] {type, dataContent});

		return ret;
	}

	public Object encodeJava() {
		return data;
	}

	public String toString() {
		return data.toString();
	}
}
