package com.lordara.eam.xmlrpc;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML-RPC 의 기본 클래스.
 * JVM 전체에 걸친 설정(인코딩, keep-alive, debug, 파서 드라이버, 최대 쓰레드 수)을 갖고,
 * XML-RPC 값(&lt;value&gt;)을 Java 객체로 바꾸는 SAX1 파서 역할을 한다.
 * 하위 클래스는 objectParsed() 로 최상위 값을 하나씩 받는다.
 */
public abstract class XmlRpc extends HandlerBase {

	public static final String version = "Lordara XML-RPC 1.0";

	/** debug 메시지 출력 여부 */
	public static boolean debug = false;

	/** XML 과 HTTP 헤더, SSO 메시지 문자열에 쓰는 Java charset 이름 (null 이 될 수 없다) */
	static String encoding = "UTF-8";

	private static boolean keepalive = false;

	private static int maxThreads = 100;

	private static Logger logger = Logger.getLogger(XmlRpc.class);

	/** 예전 Apache XML-RPC 의 파서 별칭. 모두 JAXP(JDK 의 Xerces)로 처리한다. */
	private static final String[] DRIVERS = { "xerces", "xp", "ibm1", "ibm2",
			"aelfred", "oracle1", "oracle2", "openxml", "minml", "sun", "jaxp" };

	private static final SAXParserFactory factory = SAXParserFactory.newInstance();

	private static final SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");

	// 값의 타입
	static final int STRING = 0;
	static final int INTEGER = 1;
	static final int BOOLEAN = 2;
	static final int DOUBLE = 3;
	static final int DATE = 4;
	static final int BASE64 = 5;
	static final int STRUCT = 6;
	static final int ARRAY = 7;

	/** &lt;methodName&gt; 의 값 */
	String methodName;

	private Stack values;
	private Value currentValue;
	private StringBuffer cdata;
	private boolean readCdata;

	protected XmlRpc() {
	}

	/**
	 * 파서를 정한다. 예전 별칭(xerces 등)은 모두 JAXP 파서를 뜻한다.
	 *
	 * @param driver 파서 별칭 또는 클래스 이름
	 * @throws ClassNotFoundException 별칭도 아니고 읽을 수 있는 클래스도 아닐 때
	 */
	public static void setDriver(String driver) throws ClassNotFoundException {
		for (int i = 0; i < DRIVERS.length; i++) {
			if (DRIVERS[i].equals(driver)) {
				return;
			}
		}
		// Only checks that the class loads. Parsing always uses JAXP.
		Class.forName(driver);
		logger.debug("parser " + driver + " found; JAXP is used to parse");
	}

	public static void setEncoding(String enc) {
		// null is ignored, so encoding is never null.
		if (enc != null) {
			encoding = enc;
		}
	}

	public static String getEncoding() {
		return encoding;
	}

	public static void setKeepAlive(boolean val) {
		keepalive = val;
	}

	public static boolean getKeepAlive() {
		return keepalive;
	}

	public static int getMaxThreads() {
		return maxThreads;
	}

	public static void setDebug(boolean val) {
		debug = val;
	}

	static String formatDate(Date date) {
		// SimpleDateFormat is not thread-safe, so every use goes through its lock.
		synchronized (dateformat) {
			return dateformat.format(date);
		}
	}

	static Date parseDate(String str) throws ParseException {
		synchronized (dateformat) {
			return dateformat.parse(str);
		}
	}

	/**
	 * XML 문서 하나를 파싱한다. 최상위 &lt;value&gt; 마다 objectParsed() 가 불린다.
	 */
	synchronized void parse(InputStream is) throws Exception {
		// The parse state lives in fields of this instance, hence the synchronized method.
		values = new Stack();
		currentValue = null;
		cdata = new StringBuffer(128);
		readCdata = false;
		methodName = null;

		SAXParser parser;
		synchronized (factory) {
			// The factory is shared, so it is configured and used under its lock. Every parser
			// rejects documents that contain a DOCTYPE.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			parser = factory.newSAXParser();
		}
		parser.parse(new InputSource(is), this);
	}

	/**
	 * 최상위 값 하나가 파싱되었을 때 불린다.
	 */
	abstract void objectParsed(Object what);

	public void characters(char[] ch, int start, int length) throws SAXException {
		if (readCdata) {
			cdata.append(ch, start, length);
		}
	}

	public void startElement(String name, AttributeList atts) throws SAXException {
		if ("value".equals(name)) {
			Value v = new Value();
			values.push(v);
			currentValue = v;
			// A new value drops text read before it, such as whitespace inside the parent.
			cdata.setLength(0);
			readCdata = true;
		} else if ("methodName".equals(name) || "name".equals(name)
				|| "string".equals(name)) {
			cdata.setLength(0);
			readCdata = true;
		} else if ("i4".equals(name) || "int".equals(name)) {
			startType(INTEGER);
		} else if ("boolean".equals(name)) {
			startType(BOOLEAN);
		} else if ("double".equals(name)) {
			startType(DOUBLE);
		} else if ("dateTime.iso8601".equals(name)) {
			startType(DATE);
		} else if ("base64".equals(name)) {
			startType(BASE64);
		} else if ("struct".equals(name)) {
			currentValue.setType(STRUCT);
		} else if ("array".equals(name)) {
			currentValue.setType(ARRAY);
		}
	}

	private void startType(int type) {
		currentValue.setType(type);
		cdata.setLength(0);
		readCdata = true;
	}

	public void endElement(String name) throws SAXException {
		// Text gathered since the last start tag goes to the current value. For a name inside a
		// member the current value is still the struct, which takes the text as the next member
		// name.
		if (currentValue != null && readCdata) {
			currentValue.characterData(cdata.toString());
			cdata.setLength(0);
			readCdata = false;
		}

		if ("value".equals(name)) {
			int depth = values.size();
			// struct 의 member 는 </member> 에서 더한다.
			if (depth < 2 || ((Value) values.elementAt(depth - 2)).type != STRUCT) {
				Value v = (Value) values.pop();
				// A depth of 1 is a top-level value and is handed to objectParsed.
				if (depth < 2) {
					objectParsed(v.value);
					currentValue = null;
				} else {
					currentValue = (Value) values.peek();
					currentValue.endElement(v);
				}
			}
		} else if ("member".equals(name)) {
			// Pops the member's value and puts it under its name in the enclosing struct.
			Value v = (Value) values.pop();
			currentValue = (Value) values.peek();
			currentValue.endElement(v);
		} else if ("methodName".equals(name)) {
			// No value is open around methodName, so the block above skipped this text and it is
			// read here.
			methodName = cdata.toString();
			cdata.setLength(0);
			readCdata = false;
		}
	}

	/**
	 * 파싱 중인 값 하나. 타입이 없으면 문자열이다.
	 */
	class Value {
		int type = STRING;
		Object value = "";
		String nextMemberName;

		void setType(int type) {
			this.type = type;
			// Containers are made when the type is set, replacing the empty-string default.
			if (type == ARRAY) {
				value = new Vector();
			} else if (type == STRUCT) {
				value = new Hashtable();
			}
		}

		/** 하위 값이 끝났을 때: array 면 더하고, struct 면 이름으로 넣는다. */
		void endElement(Value child) {
			if (type == ARRAY) {
				((Vector) value).addElement(child.value);
			} else if (type == STRUCT) {
				((Hashtable) value).put(nextMemberName, child.value);
			}
		}

		void characterData(String data) throws SAXException {
			try {
				switch (type) {
				case INTEGER:
					// A malformed number throws NumberFormatException, which is not wrapped in a
					// SAXException.
					value = Integer.valueOf(data.trim());
					break;
				case BOOLEAN:
					// Only "1" is true. "true" or "0" give false.
					value = Boolean.valueOf("1".equals(data.trim()));
					break;
				case DOUBLE:
					value = Double.valueOf(data.trim());
					break;
				case DATE:
					value = parseDate(data.trim());
					break;
				case BASE64:
					value = Base64.decode(data.getBytes("US-ASCII"));
					break;
				case STRUCT:
					// Each name element sets the name for the member value that follows.
					nextMemberName = data;
					break;
				case ARRAY:
					// Text between array elements is ignored so it cannot replace the Vector.
					break;
				default:
					value = data;
				}
			} catch (ParseException pe) {
				throw new SAXException("Illegal dateTime.iso8601: " + data);
			} catch (IOException ioe) {
				throw new SAXException(ioe);
			}
		}
	}
}
