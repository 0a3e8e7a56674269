/*
 * Builds XML-RPC methodCall, methodResponse and fault documents as text in a buffer and then
 * encodes them. Each static write method makes a new writer, whose constructor writes the prolog
 * naming the encoding from XmlRpc.getEncoding(). writeObject maps a value recursively to value
 * elements, and chardata escapes text. getBytes encodes with that same name, so the prolog and the
 * bytes agree.
 */
package com.lordara.eam.xmlrpc;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Java 객체를 XML-RPC 요청, 응답, fault 문서로 바꾼다.
 * 문서는 XmlRpc.getEncoding() 으로 인코딩하고 prolog 에 그 이름을 적는다.
 */
class XmlWriter {

	private StringBuffer buf = new StringBuffer(512);

	private String enc;

	private XmlWriter() {
		enc = XmlRpc.getEncoding();
		buf.append("<?xml version=\"1.0\" encoding=\"").append(enc).append("\"?>");
	}

	static byte[] writeRequest(String method, Vector params) throws IOException {
		XmlWriter w = new XmlWriter();
		w.buf.append("<methodCall><methodName>");
		w.chardata(method);
		w.buf.append("</methodName><params>");
		// A null params vector gives an empty params element.
		for (int i = 0; params != null && i < params.size(); i++) {
			w.buf.append("<param>");
			w.writeObject(params.elementAt(i));
			w.buf.append("</param>");
		}
		w.buf.append("</params></methodCall>");
		return w.getBytes();
	}

	static byte[] writeResponse(Object result) throws IOException {
		XmlWriter w = new XmlWriter();
		w.buf.append("<methodResponse><params><param>");
		w.writeObject(result);
		w.buf.append("</param></params></methodResponse>");
		return w.getBytes();
	}

	static byte[] writeFault(int code, String message) throws IOException {
		XmlWriter w = new XmlWriter();
		w.buf.append("<methodResponse><fault><value><struct>");
		w.buf.append("<member><name>faultCode</name><value><int>").append(code);
		w.buf.append("</int></value></member><member><name>faultString</name><value><string>");
		w.chardata(message);
		w.buf.append("</string></value></member></struct></value></fault></methodResponse>");
		return w.getBytes();
	}

	/**
	 * An encoding name unknown to the JVM raises UnsupportedEncodingException, an IOException.
	 */
	private byte[] getBytes() throws IOException {
		return buf.toString().getBytes(enc);
	}

	private void writeObject(Object obj) throws IOException {
		buf.append("<value>");
		if (obj == null) {
			// A null anywhere, including inside an array, list or map, aborts the whole document;
			// the partly filled buffer is dropped with the writer.
			throw new IllegalArgumentException("null values not supported by XML-RPC");
		} else if (obj instanceof String) {
			buf.append("<string>");
			chardata((String) obj);
			buf.append("</string>");
		} else if (obj instanceof Integer || obj instanceof Short || obj instanceof Byte) {
			buf.append("<int>").append(obj).append("</int>");
		} else if (obj instanceof Boolean) {
			// true is written as 1 and false as 0.
			buf.append("<boolean>").append(((Boolean) obj).booleanValue() ? "1" : "0").append("</boolean>");
		} else if (obj instanceof Double || obj instanceof Float) {
			// Double.toString may use exponent form, e.g. 1.0E10.
			buf.append("<double>").append(obj).append("</double>");
		} else if (obj instanceof Date) {
			buf.append("<dateTime.iso8601>").append(XmlRpc.formatDate((Date) obj)).append("</dateTime.iso8601>");
		} else if (obj instanceof byte[]) {
			buf.append("<base64>").append(new String(Base64.encode((byte[]) obj), "US-ASCII")).append("</base64>");
		} else if (obj instanceof Object[]) {
			Object[] array = (Object[]) obj;
			buf.append("<array><data>");
			for (int i = 0; i < array.length; i++) {
				writeObject(array[i]);
			}
			buf.append("</data></array>");
		} else if (obj instanceof List) {
			buf.append("<array><data>");
			for (Iterator i = ((List) obj).iterator(); i.hasNext();) {
				writeObject(i.next());
			}
			buf.append("</data></array>");
		} else if (obj instanceof Map) {
			buf.append("<struct>");
			for (Iterator i = ((Map) obj).entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				buf.append("<member><name>");
				// Keys are written through toString, so non-String keys become member names.
				chardata(e.getKey().toString());
				buf.append("</name>");
				writeObject(e.getValue());
				buf.append("</member>");
			}
			buf.append("</struct>");
		} else {
			// 그 밖의 객체(예: Overseer.getWatchedObjects 의 NonNDComponentInfo)는 toString() 을 문자열로 쓴다
			buf.append("<string>");
			chardata(obj.toString());
			buf.append("</string>");
		}
		buf.append("</value>");
	}

	/**
	 * Only &, < and > are escaped, with CR as &#13; so XML line-end normalization does not turn it
	 * into LF when parsed; quotes need no escaping in element content.
	 */
	private void chardata(String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				buf.append("&amp;");
				break;
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '\r':
				buf.append("&#13;");
				break;
			default:
				buf.append(c);
			}
		}
	}
}
