/*
 * Holds an XML-RPC boolean, read from wire text and written back as the digit 1 or 0 after the
 * type tag.
 */
package com.lordara.eam.xmlrpc.ssomsg;

import com.lordara.sso.admin.protocol.Content;

final class BooleanData implements XmlRpcData {
	private Boolean data;
	
	private final Content type = new Content(XmlRpcDataParser.BOOLEAN_TYPE_STR.getBytes());
	
	BooleanData(Boolean data) {
		this.data = data;
	}

	BooleanData(boolean data) {
		this.data = new Boolean(data);
	}

	/**
	 * Only "1" after trimming counts as true, so any other text, such as "true", gives FALSE.
	 */
	BooleanData(String data) {
		this.data = "1".equals(data.trim()) ? Boolean.TRUE : Boolean.FALSE;
	}

	public Content encodeSso() {		
		Content dataContent = new Content(data.booleanValue() ? "1".getBytes() : "0".getBytes());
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
