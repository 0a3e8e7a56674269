package com.lordara.eam.config;

import java.io.IOException;

import org.jdom.Element;

public interface Configure {
    /**
     * Returns the root level element associated with this configure.
     * @return the root level element
     */
    public Element getRootElement();

    /**
     * Returns the element associated with the name.
     * @param name the name of the element
     * @return the element associated with the name
     */
    public Element getElement(String name);

    /**
     * Replaces the original element with the passed-in element.
     * @param name the name of the element
     * @param entry the entry element to replace the element associated 
     * with the name
     */
    public void setElement(String name, Element entry);

    /**
     * Returns the configure content as a byte array.
     * @return the configure content as a byte array
     * @throws IOException unexpected IO error occurred
     */
    public byte[] toByteArray() throws IOException;
}
