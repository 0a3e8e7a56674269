/*
 * Converts two representations into XmlRpcData wrappers. parseSso walks a Content tree whose first
 * child is a type-name leaf, and parseJava goes by the class of a plain Java object. Both recurse
 * for struct and array, so a nested value becomes a tree of wrappers whose encodeSso and
 * encodeJava reverse the conversion. Each wrapper writes the same type-name constants when
 * encoding, which keeps the two directions in step.
 */
package com.lordara.eam.xmlrpc.ssomsg;

import com.lordara.sso.admin.protocol.Content;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class XmlRpcDataParser {
	public final static String INT_TYPE_STR="int";
	public final static String BOOLEAN_TYPE_STR="boolean";
	public final static String STRING_TYPE_STR="string";
	public final static String DOUBLE_TYPE_STR="double";
	public final static String DATETIME_TYPE_STR="dateTime.iso8601";
	public final static String BASE64_TYPE_STR="base64";
	public final static String STRUCT_TYPE_STR="struct";
	public final static String ARRAY_TYPE_STR="array";
	
	/**
	 * The node must have children, and child 0 names the type. Scalar types read their value from
	 * child 1, so children ["int", "42"] give IntegerData(42). String and base64 take raw bytes,
	 * and the other scalars take default-charset text.
	 */
	public static XmlRpcData parseSso(Content content) {
		if(content.isLastContent()) throw new IllegalArgumentException("More than one content expected");
		
		Content[] subContents = content.getSubContent();
		
		Content typeContentNode = subContents[0];
		String typeStr = extractLastContentString(typeContentNode);
		
		XmlRpcData ret = null;
		
		if(INT_TYPE_STR.equals(typeStr)) return new IntegerData(extractLastContentString(subContents[1]));
		else if(BOOLEAN_TYPE_STR.equals(typeStr)) return new BooleanData(extractLastContentString(subContents[1]));
		else if(STRING_TYPE_STR.equals(typeStr)) return new StringData(extractLastContentBytes(subContents[1]));
		else if(DOUBLE_TYPE_STR.equals(typeStr)) return new DoubleData(extractLastContentString(subContents[1]));
		else if(DATETIME_TYPE_STR.equals(typeStr)) return new DateTimeData(extractLastContentString(subContents[1]));
		else if(BASE64_TYPE_STR.equals(typeStr)) return new Base64Data(extractLastContentBytes(subContents[1]));
		else if(STRUCT_TYPE_STR.equals(typeStr)) {
			// Every child after the tag is a struct member, so N+1 children mean N members. A
			// later duplicate name replaces an earlier one in the Hashtable.
			int numElements = content.getSubContentCount()-1;
			Map map = new Hashtable(numElements);
			
			for(int i=0;i<numElements;i++) {
				Content pair = subContents[i+1];
				
				if(pair.getSubContentCount() != 2) 
					throw new IllegalArgumentException("(During IniSSOMessage parse) structure must have 2 subcontents (name, value): "+
 					                                   pair.getSubContentCount());
 					                                   
				Content[] pairContents = pair.getSubContent();
				String name = extractLastContentString(pairContents[0]);
				XmlRpcData value = parseSso(pairContents[1]);
				map.put(name, value);
			}
			
			return new StructureData(map);
		}
		else if(ARRAY_TYPE_STR.equals(typeStr)) {
			// Each child after the tag is a complete typed value, parsed recursively and kept in
			// wire order.
			int numElements = content.getSubContentCount()-1;
			List list = new Vector(numElements);
			
			for(int i=0;i<numElements;i++) {
				Content arrayContent = subContents[i+1];
				XmlRpcData axrd = parseSso(arrayContent);
				list.add(axrd);
			}
			
			return new ArrayData(list); 
		}
		else {
			// An unknown type name is reported together with the name that was read.
			throw new IllegalArgumentException("This is no XmlRpc-IniSSOMessage["+typeStr+"]");
		}		
	}

	/**
	 * Returns the bytes of a leaf node and rejects a node that has children.
	 */
	static final byte[] extractLastContentBytes(Content contentContent) {
		if(!contentContent.isLastContent()) throw new IllegalArgumentException("More than one content expected");
		return contentContent.getContent();
	}

	/**
	 * Decodes with the platform default charset, unlike StringData, which uses
	 * XmlRpc.getEncoding().
	 */
	static final String extractLastContentString(Content contentContent) {
		return new String(extractLastContentBytes(contentContent));
	}

	/**
	 * Checks types in the order shown. A Float is widened into a DoubleData, and any other class,
	 * including null, throws IllegalArgumentException. Lists and maps are converted element by
	 * element.
	 */
	public static XmlRpcData parseJava(Object object) {
		if(object instanceof Integer)return new IntegerData((Integer)object);
		else if(object instanceof Double)return new DoubleData((Double)object);
		else if(object instanceof Boolean)return new BooleanData((Boolean)object);
		else if(object instanceof String) return new StringData((String)object);
		else if(object instanceof Date) return new DateTimeData((Date)object);
		else if(object instanceof byte[]) return new Base64Data((byte[])object);
		else if(object instanceof List) {
			List list = (List)object;
			
			List ret = new ArrayList(list.size());
			
			for(Iterator i=list.iterator(); i.hasNext();) {
				ret.add(parseJava(i.next()));
			}
			
			return new ArrayData(ret); 
		}
		else if(object instanceof Map) {
			Map map = (Map)object;
			
			Map ret = new HashMap(map.size());
			
			Set keys = map.keySet();
			
			for (Iterator i=keys.iterator(); i.hasNext();) {
				String key = (String) i.next();
				
				XmlRpcData xrd = parseJava(map.get(key));
				
				ret.put(key, xrd);
			}
			
			return new StructureData ((Map) ret);
		}
		else if(object instanceof Float) return new DoubleData(((Float)object).doubleValue());
		else throw new IllegalArgumentException("This is no xmlrpc java object");		
	}
}
