/*
 * JUnit tests for AdminEngineRelatedConfig that run against in-memory configuration rather than a
 * file. setUp installs a default and a nexess configuration into the static ConfigureFactory and
 * registers a canned XML-RPC reply with MockXmlRpcClient. Each test then takes the AdminEngine
 * test instance, initializes it, and feeds a host status list through the YooHoo helper before
 * handing the serialized nexess configuration to the config helper. Because ConfigureFactory and
 * the mock expectations are static, state set in setUp or by one test remains visible to later
 * ones.
 */
package com.lordara.eam.adminengine;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.config.Configure;
import com.lordara.eam.config.ConfigureFactory;
import com.lordara.eam.config.XmlConfigure;
import com.lordara.eam.xmlrpc.MockXmlRpcClient;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class AdminEngineRelatedConfigTest extends TestCase {

	XmlConfigure xc;
	/**
	 * Serialized nexess configuration captured by the first getTestConfig call; later calls leave
	 * it as it is.
	 */
	private byte[] original;

	public AdminEngineRelatedConfigTest(String method){
		super(method);
	}

	protected void setUp(){
		setGuraConfig();
		// The parameter Vector is empty (capacity 1, no elements), so this reply matches a
		// publishConfig call made with no arguments.
		MockXmlRpcClient.addExpectedValue("AdminEngine.publishConfig", new Vector(1, 1), new byte[] {0x65, 0x66});
	}

	protected void tearDown(){
	}

	/**
	 * Installs two configurations: a default one with a NexessFramework root holding one Server
	 * element, and a nexess one with a Nexess root holding a Host element whose only child is an
	 * empty Components element. xc is reassigned, so afterwards it refers to the nexess
	 * configuration that the tests serialize.
	 */
	void setGuraConfig() {
		Element element = new Element("Server");
		element.setAttribute("name", "node1.example");
		element.setAttribute("port", "5480");
		xc = new XmlConfigure();
		Element rootElement = new Element("NexessFramework");
		rootElement.setChildren(Arrays.asList( new Element[] { element }));

		xc.setRootElement(rootElement);
		ConfigureFactory.setDefaultConfigure(xc);
		
		xc = new XmlConfigure();
		element = new Element("Host");
		element.setAttribute("name", "node1.example");
		new Element("Common");
		Element components = new Element("Components");
		element.setChildren(Arrays.asList( new Element[] { components }));
		rootElement = new Element("Nexess");
		rootElement.setChildren(Arrays.asList( new Element[] { element }));
		
		xc.setRootElement(rootElement);
		ConfigureFactory.setNexessConfigure(xc);
	}

	/**
	 * Returns a one-entry list whose Hashtable is keyed by display labels such as "Host IP" and
	 * holds the host's address, name, port, CPU, memory and bandwidth values.
	 */
	Vector makeTestGasl(String ip) {
		Vector gasl= new Vector(1,1);
		Hashtable hht = new Hashtable();
		hht.put("Host IP", ip);
		hht.put("Host name", "node1.example");
		hht.put("Host port", new Integer(5480));
		hht.put("CPU 1-load avr", new Double(0.14));
		hht.put("CPU User", new Double(600988.12));
		hht.put("CPU Sys", new Double(3076542.25));
		hht.put("CPU Idle", new Double(99.0));
		hht.put("Memory total", new Double(438.0));
		hht.put("Memory used", new Double(422.0));
		hht.put("Bandwidth", new Integer(2035));
		hht.put("component info", "GgYWDpIJ");
		gasl.add(hht);
		return gasl;
	}

	public void testSaveConfig () throws XmlRpcException, IOException {			
			AdminEngine ae = AdminEngine.getTestInstance();
			AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();
			AdminEngineRelatedConfig aerc = ae.getAdminEngineRelatedConfig();
			
			AdminEngine.getTestInstance().init();
			
			Vector gasl = makeTestGasl("203.0.113.99");
			aeryh.updateASL("203.0.113.99");
			aeryh.sayGASL(gasl);
			
			// These bytes match the configuration onlySaveConfig reads from ConfigureFactory, so
			// it takes the unchanged branch. That branch returns false only when
			// registeredComponent is already true after init; otherwise it registers and returns
			// true.
			byte[] ret = xc.toByteArray();
			boolean result = aerc.onlySaveConfig(ret);
			
			assertEquals(result,false);
			
	}
	
	public void testSendConfigToSub () throws IOException,XmlRpcException,MalformedURLException,CommunicationException {			
		AdminEngine ae = AdminEngine.getTestInstance();
		AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();
		AdminEngineRelatedConfig aerc = ae.getAdminEngineRelatedConfig();
		
		AdminEngine.getTestInstance().init();
		
		Vector gasl = makeTestGasl("203.0.113.99");
		aeryh.updateASL("203.0.113.99");
		aeryh.sayGASL(gasl);
		
		byte[] ret = xc.toByteArray();
		// The result is true whenever YooHooInfo is present. Servers named like the local host are
		// skipped, and a failed send to any other server is only logged.
		boolean result = aerc.sendConfigToSub(ret);
		
		assertEquals(result,true);
	}


	/**
	 * Parses a Common element from the given attribute values and replaces any existing Common in
	 * the shared nexess root with it, then returns the serialized root. On the first call the root
	 * is serialized into original before the swap.
	 */
	private byte[] getTestConfig(String sessionTime, String reuseTime,
	                             String seadmincPort, String nlsSSA,
	                             String pdeSSA) {
	    String input =
	            "<Common>\n" +
	            "<SeAdmin sessiontime=\"" + sessionTime +
	            "\" reusetime=\"" + reuseTime +
	            "\" seadminc-port=\"" + seadmincPort + "\"/>\n" +
	            "<NLS>\n" +
	            "<SSA algoritm=\"" + nlsSSA + "\"/>\n" +
	            "</NLS>\n" +
	            "<PolicyDecisionEngine>\n" +
	            "<SSA algoritm=\"" + pdeSSA + "\"/>\n" +
	            "</PolicyDecisionEngine>\n" +
	            "</Common>";
	    SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
	    Document doc = null;
	    try {
	      doc = builder.build(new ByteArrayInputStream(input.getBytes()));
	    }catch (JDOMException je) {
	      je.printStackTrace();
	    }
	    Element common = doc.getRootElement();
	    ConfigureFactory.getConfigure();
	    Configure nc = ConfigureFactory.getConfigure(1);
	    Element root = nc.getRootElement();
	    root.getChildren();
	    new ArrayList();
	    if (original == null) {
	      doc = new Document(root);
	      doc.setRootElement(root);
	      original = new XMLOutputter().outputString(doc).getBytes();
	    }
	    root.removeChild("Common");
	    root.addContent(common);
	    doc = new Document(root);
	    doc.setRootElement(root);
	    System.err.println(new XMLOutputter ().outputString(doc));
	    return new XMLOutputter().outputString(doc).getBytes();
	}
	
	/**
	 * Collects every public test method of this class into one suite, which main runs on the text
	 * runner.
	 */
	public static Test suite() {
		 TestSuite suite = new TestSuite();
		 suite.addTestSuite(AdminEngineRelatedConfigTest.class);
		 return suite;
	}

	public static void main(String args[])throws Exception {
		 junit.textui.TestRunner.run(AdminEngineRelatedConfigTest.suite());
	}

}
