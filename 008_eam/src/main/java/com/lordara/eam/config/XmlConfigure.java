/*
 * Holds an XML configuration parsed with JDOM, plus a table of named elements. Key lookups fall
 * back to the root element, and the parsed document can be written back out as bytes.
 */
package com.lordara.eam.config;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class XmlConfigure implements Configure {
	public static final String DEFAULT_SAX_DRIVER_CLASS = "org.apache.xerces.parsers.SAXParser";
	private SAXBuilder builder;
	private Element root;
	private Document doc;
	/**
	 * Maps keys to elements; in this class only setElement adds entries, and only getElement reads
	 * them.
	 */
	private Hashtable elements = new Hashtable();
	
	public XmlConfigure() { }
	
	public XmlConfigure(InputStream is) 
		throws FileNotFoundException, IOException, JDOMException {
		
		if ( is == null ) return;
		builder = new SAXBuilder(DEFAULT_SAX_DRIVER_CLASS);
		read(is);
	}
	
	public void read(InputStream io)
		throws FileNotFoundException, IOException, JDOMException {
		doc = builder.build(io);
		root = doc.getRootElement();
	}
	
	public Element getRootElement() { return root; }
	
	/**
	 * On a cache miss it calls ConfigHelper.prepareMyComponent() once, then looks the key up
	 * again. A ConfigureException from that call is printed, not thrown, and a key that is still
	 * absent yields the root element instead of null.
	 */
	public Element getElement(String key) {
		if ( key == null ) {
			throw new NullPointerException("If you want the root element use getRootElement() instead");
		}
		
		Element element = (Element)elements.get(key);
		if (element != null) return element;
		
		try {
			ConfigHelper.prepareMyComponent();
		} catch (ConfigureException ce) {
			ce.printStackTrace();
		}
		
		element = (Element)elements.get(key);
		
		if (element == null) return root;
		return element;
	}
	
	public void setRootElement(Element element) {
		root = element;
	}
	
	public void setElement(String key, Element element) {
		elements.put(key, element);
	}
	
	/**
	 * Serializes doc, not root, so setRootElement does not change the output; lines are indented
	 * by four spaces with newlines, encoded as euc-kr.
	 */
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		XMLOutputter xo = new XMLOutputter("    ", true);
		xo.setEncoding("euc-kr");
		xo.output(doc, bo);
		return bo.toByteArray();
	}
}
