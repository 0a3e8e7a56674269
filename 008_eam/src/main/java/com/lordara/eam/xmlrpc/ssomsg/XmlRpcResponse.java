/*
 * Represents an XML-RPC reply that is either a value or a fault code with a message, and converts
 * it to and from IniSSOMessage bytes. The header's error code picks the form. If its first two
 * bytes are both zero, it is a normal reply with one content child holding the value. Otherwise
 * the content holds two leaves: the decimal fault code and the fault text. getEncoded writes the
 * layout the byte constructor reads.
 */
package com.lordara.eam.xmlrpc.ssomsg;

import com.lordara.sso.admin.protocol.Content;
import com.lordara.sso.admin.protocol.Header;
import com.lordara.sso.admin.protocol.IniSSOMessage;

public final class XmlRpcResponse {
	private final boolean fault;
	private final int faultCode;
	private final String faultString;	
	private final XmlRpcData data;
	
	/**
	 * Fault responses carry no data, so getData returns null and getXmlRpcReturn cannot be used on
	 * them.
	 */
	public XmlRpcResponse(int faultCode, String faultString) {
		this.faultCode = faultCode;
		this.faultString = faultString;
		this.fault = true;
		this.data = null;
	}

	public XmlRpcResponse(Object javaObject) {		
		this.data = XmlRpcDataParser.parseJava(javaObject);
		
		this.fault = false;
		this.faultCode = 0;
		this.faultString = null;
	}

	public XmlRpcResponse(byte[] inimsg) {
		IniSSOMessage ism = IniSSOMessage.getDecoded(inimsg);
		
		byte[] error = ism.getHeader().getErrorCode();
		Content content = ism.getContent();
		
		if(error[0] == 0 && error[1] == 0) {
			this.fault = false;
			this.faultCode = 0;
			this.faultString = null;
			
			int contentsCount = content.getSubContentCount();
			if(contentsCount != 1) throw new IllegalArgumentException("Must have exactly 1 content in normal IniSSOMessage, not "+contentsCount);
			
			Content[] rData = content.getSubContent();
			this.data = XmlRpcDataParser.parseSso(rData[0]);
			return;
		}
		else {
			this.fault = true;
			
			int contentsCount = content.getSubContentCount();
			if(contentsCount != 2) throw new IllegalArgumentException("Fault must have exactly 2 contents in IniSSOMessage, not "+contentsCount);
			
			Content[] contents = content.getSubContent();
			// The code travels as decimal text, so "12" is parsed back to 12, and non-numeric text
			// throws NumberFormatException.
			this.faultCode = Integer.parseInt(XmlRpcDataParser.extractLastContentString(contents[0]));
			this.faultString = XmlRpcDataParser.extractLastContentString(contents[1]);
			this.data = null;
			return;
		}
	}	

	public boolean isFault() {
		return this.fault;
	}

	public String getFaultString() {
		return this.faultString;
	}

	public int getFaultCode() {
		return this.faultCode;
	}

	public XmlRpcData getData() {
		return this.data;
	}

	public Object getXmlRpcReturn() {
		return data.encodeJava();
	}

	final private static byte[] rawHeader = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Its second byte is nonzero, so the byte constructor's zero check sends messages encoded with
	 * it down the fault branch.
	 */
	final private static byte[] errorCode = {0, 1};
	public byte[] getEncoded() {
		
		Header header = new Header(rawHeader, 0);
		
		Content realContent;
		
		if(fault) {
			 Content faultCodeContent = new Content(Integer.toString(faultCode).getBytes());
			 Content faultStringContent = new Content(faultString.getBytes());
			 realContent = new Content(new Content[] {faultCodeContent, faultStringContent});
			 
			 header.setErrorCode(errorCode);
		}
		else {
			realContent = data.encodeSso();
			// The value is wrapped in a one-child node because the decoder requires exactly one
			// child in a normal reply.
			realContent = new Content(new Content[] {realContent});
		}
		
		header.setTotalContentLength(realContent.getContentLength());
		
		IniSSOMessage ism = new IniSSOMessage(header, realContent);
		
		return ism.getEncoded();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("XmlRpcResponse<");
		
		// A fault prints as XmlRpcResponse<fault=12:text>, and a normal reply prints as the
		// wrapped value's own text.
		if(fault) {
			sb.append("fault=");
			sb.append(faultCode);
			sb.append(':');
			sb.append(faultString);
		}
		else {
			sb.append(data.toString());
		}
		
		sb.append('>');
		
		return sb.toString();
	}		
}
