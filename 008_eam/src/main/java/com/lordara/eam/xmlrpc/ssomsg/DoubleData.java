/*
 * Holds an XML-RPC double, built from text, a Double, a double or a float, and writes its
 * Double.toString text after the type tag.
 */
package com.lordara.eam.xmlrpc.ssomsg;

import com.lordara.sso.admin.protocol.Content;

final class DoubleData implements XmlRpcData {
	private Double data;
	
	private final Content type = new Content(XmlRpcDataParser.DOUBLE_TYPE_STR.getBytes());
	
	DoubleData(Double data) {
		this.data = data;
	}

	DoubleData(String data) {
		this.data = new Double(data.trim());
	}

	DoubleData(double data) {
		this.data = new Double(data);
	}

	/**
	 * The float is widened exactly, so 0.1f is stored as 0.10000000149011612 and is encoded with
	 * those digits.
	 */
	DoubleData(float data) {
		this.data = new Double(data);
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
