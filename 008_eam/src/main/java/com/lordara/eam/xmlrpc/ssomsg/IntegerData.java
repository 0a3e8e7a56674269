/*
 * Holds an XML-RPC int as an Integer and encodes it as decimal text after the type tag, so 42
 * becomes the bytes of "42".
 */
package com.lordara.eam.xmlrpc.ssomsg;

import com.lordara.sso.admin.protocol.Content;

final class IntegerData implements XmlRpcData {
	private Integer data;
	
	private final Content type = new Content(XmlRpcDataParser.INT_TYPE_STR.getBytes());
	
	IntegerData(Integer data) {
		this.data = data;
	}

	/**
	 * Trims before parsing, so " 7 " gives 7, while non-numeric text throws NumberFormatException.
	 */
	IntegerData(String data) {
		this.data = new Integer(data.trim());
	}	

	IntegerData(int data) {
		this.data = new Integer(data);
	}	

	public Content encodeSso() {
		Content dataContent = new Content(data.toString().getBytes());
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
