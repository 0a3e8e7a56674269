/*
 * Represents an XML-RPC call as a method name plus one XmlRpcData payload, built from a wrapper, a
 * Java object or received IniSSOMessage bytes. On the wire the message content has exactly two
 * children: the method-name leaf, then the payload node. The byte constructor and getEncoded read
 * and write that same layout.
 */
package com.lordara.eam.xmlrpc.ssomsg;

import com.lordara.sso.admin.protocol.Content;
import com.lordara.sso.admin.protocol.Header;
import com.lordara.sso.admin.protocol.IniSSOMessage;

import java.util.Vector;

public final class XmlRpcRequest {
	private final String methodName;
	private final XmlRpcData data;
	
	public XmlRpcRequest(String methodName, XmlRpcData data) {		
		this.methodName = methodName;
		this.data = data;
	}

	public XmlRpcRequest(String methodName, Object javaObject) {
		this.methodName = methodName;
	
		this.data = XmlRpcDataParser.parseJava(javaObject);
	}

	public XmlRpcRequest(byte[] inimsg) {		
		IniSSOMessage ism = IniSSOMessage.getDecoded(inimsg);
		
		Content content = ism.getContent();
				
		int contentsCount = content.getSubContentCount();
		if(contentsCount != 2) throw new IllegalArgumentException("Request must have exactly 2 contents in IniSSOMessage, not "+contentsCount);
		
		Content[] contents = content.getSubContent();
		this.methodName = XmlRpcDataParser.extractLastContentString(contents[0]);
		this.data = XmlRpcDataParser.parseSso(contents[1]);
	}

	public String getMethodName() {
		return this.methodName;
	}

	public XmlRpcData getData() {
		return this.data;
	}

	/**
	 * Among the wrappers here, only ArrayData's encodeJava returns a Vector, so the payload must
	 * be an array and any other type throws.
	 */
	public Vector getXmlRpcParameter() {
		Object ret = data.encodeJava();
	
		if(!(ret instanceof Vector)) {
			throw new IllegalArgumentException("parameter must be array");
		}
		
		return (Vector)ret;		
	}

	final private static byte[] rawHeader = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public byte[] getEncoded() {
		Content methodNameContent = new Content(methodName.getBytes());
		Content dataContent = data.encodeSso();
		Content realContent = new Content(new Content[] {methodNameContent, dataContent});
		
		// The header's total length is set from the assembled content so that it matches the body.
		Header header = new Header(rawHeader, 0);
		header.setTotalContentLength(realContent.getContentLength());
		
		IniSSOMessage ism = new IniSSOMessage(header, realContent);
		
		return ism.getEncoded();
	}
}
