/*
 * Holds an XML-RPC struct as a map from String names to XmlRpcData values. It produces either a
 * Content tree of name/value pairs or a Hashtable of plain Java values, recursing into each value.
 */
package com.lordara.eam.xmlrpc.ssomsg;

import com.lordara.sso.admin.protocol.Content;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class StructureData implements XmlRpcData {
	private Map data;
	
	private final Content type = new Content(XmlRpcDataParser.STRUCT_TYPE_STR.getBytes());
	
	StructureData(Map data) {
		this.data = data;
	}
	
	/**
	 * Members follow whatever order the map's key set iterates in. Each child after the type tag
	 * is a two-child node of the name bytes (default charset) and the value's encoding, which is
	 * the shape parseSso checks. Keys must be Strings or the cast throws.
	 */
	public Content encodeSso() {
		
		Set keys = data.keySet();
		
		int size = keys.size(); 
		Content[] retContents = new Content[size+1];
		
		retContents[0] = type;
		
		int j=1;
		for (Iterator i=keys.iterator(); i.hasNext();) {
			String key = (String) i.next();
			
			XmlRpcData xrd = (XmlRpcData) data.get(key);
			
			Content nameContent = new Content(key.getBytes());
			Content valueContent = xrd.encodeSso();
			Content[] dataContents = new Content[2];
				dataContents[0] = nameContent;
				dataContents[1] = valueContent;
				
			retContents[j] = new Content(dataContents);
			j++;
		}
		return new Content(retContents);
	}

	public Object encodeJava() {
		Set keys = data.keySet();
		
		Map ret = new Hashtable();
		
		for (Iterator i=keys.iterator(); i.hasNext();) {
			String key = (String) i.next();
			
			XmlRpcData xrd = (XmlRpcData) data.get(key);
			ret.put(key, xrd.encodeJava());
		}
		return ret;				
	}

	public String toString() {
		return data.toString();
	}
}
