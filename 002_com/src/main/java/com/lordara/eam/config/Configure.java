/*
 * Defines access to a JDOM configuration tree: fetch the root or a named element, replace one by
 * name, and serialize the tree to bytes.
 */
package com.lordara.eam.config;

import java.io.IOException;

import org.jdom2.Element;

/**
 * Call by ConfigHelper.java
 */
public interface Configure
{
	public Element getRootElement();
	public Element getElement(String elementName);
	public void setElement(String elementName, Element e);
	public byte[] toByteArray() throws IOException;
}
