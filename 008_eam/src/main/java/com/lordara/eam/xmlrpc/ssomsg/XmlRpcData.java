/*
 * Each XML-RPC value encodes to a Content tree or a plain Java object.
 */
package com.lordara.eam.xmlrpc.ssomsg;

import com.lordara.sso.admin.protocol.Content;

public interface XmlRpcData {
	
	public Content encodeSso();
	public Object encodeJava();
}
