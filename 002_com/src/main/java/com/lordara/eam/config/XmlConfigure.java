/*
 * Wraps one parsed XML document. The stream constructor builds a Xerces-backed SAXBuilder with
 * external general and parameter entities disabled, then parses the stream and keeps both the
 * document and its root. A second, keyed table of elements is filled through setElement.
 * getElement falls back first to ConfigHelper.prepareMyComponent and then to the root, and
 * toByteArray serializes the whole document.
 */
package com.lordara.eam.config;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * ConfigureFactory 에서 만들어지며, ConfigHelper에서 사용된다. xrs.xml 과 nexess.xml 2개가 생성된다.
 */
public class XmlConfigure implements Configure
{
	public static final String DEFAULT_SAX_DRIVER_CLASS =
	                    "org.apache.xerces.parsers.SAXParser";
    private SAXBuilder builder;
    private Element root;
    private Document doc;
    
	/**
	 * Keyed by component tag name; because it is a Hashtable, neither keys nor elements may be
	 * null.
	 */
	private Hashtable elements = new Hashtable();

	public XmlConfigure()
	{
	}

    public XmlConfigure(InputStream is)
            throws FileNotFoundException,
                   IOException,
                   JDOMException
	{
        if (is == null) {
            // A null stream leaves builder, doc and root null, so getRootElement then returns
            // null.
            return;
        }
		builder = new SAXBuilder(DEFAULT_SAX_DRIVER_CLASS);
		// do not resolve external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		read(is);
	}

	/**
	 * Parses the stream and sets the document and its root element.
	 * @param io
	 */
	public void read(InputStream io) throws FileNotFoundException, IOException, JDOMException {
		// Uses the builder created by the stream constructor; after the no-argument constructor
		// the builder is null.
		doc = builder.build(io);
		root = doc.getRootElement();
	}

	public Element getRootElement()
	{
		return root;
	}

    public Element getElement(String key)
    {
        if (key == null) {
            throw new NullPointerException("If you want the root element use getRootElement() instead");
        }

        Element element = (Element) elements.get(key);

        if (element != null) {
            return element;
        }
        else {
            // this element maybe contained in the returned root
            // this is differenent from getRootElement()
            // getRootElement() just return root element

            try {
                // On a miss, the children of this nexess Host are registered in the NEXESS
                // Configure's table; when this object is that Configure, the second lookup can
                // then succeed.
                ConfigHelper.prepareMyComponent();
            } catch (ConfigureException ce) {
    			ce.printStackTrace();
            }

            element = (Element) elements.get(key);
            if (element == null) {
                // Returns the root instead of null, so a caller cannot detect a missing key by a
                // null result.
                return root;
            }
            else {
            	return element;
            }
        }
	}

	public void setRootElement(Element element)
	{
		// Replaces only root; doc, which toByteArray writes, still holds the parsed document.
		this.root = element;
	}

    public void setElement(String key, Element element)
    {
        elements.put(key, element);
    }

    public byte[] toByteArray() throws IOException {
		java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
		Format format=Format.getPrettyFormat();
		// The output is encoded as, and declares, euc-kr whatever encoding the source file used.
		format.setEncoding("euc-kr");
		XMLOutputter xo = new XMLOutputter(format);
		xo.output(doc, bo);
		return bo.toByteArray();

    }
}
