/*
 * Wraps a list of XmlRpcData elements as an XML-RPC array and turns it into either a nested
 * Content tree or a plain Java Vector by asking each element for its own encoding.
 */
package com.lordara.eam.xmlrpc.ssomsg;

import com.lordara.sso.admin.protocol.Content;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final class ArrayData implements XmlRpcData {
	private List data;
	
	private final Content type = new Content(XmlRpcDataParser.ARRAY_TYPE_STR.getBytes());
	
	ArrayData(List data) {
		this.data = data;
	}	
		
	/**
	 * The result has size+1 children: the type tag first, then each element's encoding in list
	 * order.
	 */
	public Content encodeSso() {
		int size = data.size();
		Content[] retContents = new Content[size+1];
		
		retContents[0] = type;
		int j=1;
		
		for(Iterator i=data.iterator(); i.hasNext();){
			XmlRpcData xrd = (XmlRpcData) i.next();
			
			retContents[j] = xrd.encodeSso();
			j++;
		}
		
		return new Content(retContents);
	}

	public Object encodeJava() {
		List ret = new Vector(data.size(), 2);
		
		for(Iterator i=data.iterator(); i.hasNext();){
			XmlRpcData xrd = (XmlRpcData) i.next();
			ret.add(xrd.encodeJava());
		}
		
		return ret;
	}

	public String toString() {
		return data.toString();
	}
}
