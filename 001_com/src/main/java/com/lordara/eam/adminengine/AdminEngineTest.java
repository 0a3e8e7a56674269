/*
 * Exercises AdminEngine's YooHoo-facing object by feeding it local address updates and a gathered
 * list of two host records, then checking its state, the mock XML-RPC call count, handler
 * registration and its config counter. Before each test, setUp installs two in-memory JDOM
 * configurations through ConfigureFactory. Each test then clears and primes the static
 * MockXmlRpcClient before it takes a test AdminEngine instance and calls init, so that
 * expectations and counts from an earlier test cannot leak in. The suite and main methods run
 * every test through the JUnit text runner.
 */
package com.lordara.eam.adminengine;

import com.lordara.eam.config.ConfigureFactory;
import com.lordara.eam.config.XmlConfigure;
import com.lordara.eam.xmlrpc.MockXmlRpcClient;
import com.lordara.eam.xmlrpc.WebServer;
import com.lordara.eam.xmlrpc.XmlRpcDaemon;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.jdom.Element;

public class AdminEngineTest extends TestCase {
	public AdminEngineTest(String method) {
		super(method);
	}

	/**
	 * Reinstalls both configurations before every test, so each test starts from the same config
	 * no matter what an earlier test changed.
	 */
	protected void setUp() {
		setGuraConfig();
	}

	protected void tearDown() {
	}

	/**
	 * Builds two configuration trees. The default one has a single Host with three server entries
	 * (XML-RPC on 5480, URGENT on 5475, SSL XML-RPC on 5479) and empty ComponentDefinitions and
	 * Components. The Nexess one lists a KeyManager component with a handler class under the same
	 * host name.
	 */
	void setGuraConfig(){
		Element server = new Element("Server");
		server.setAttribute("type", "XML-RPC");
		server.setAttribute("port", "5480");

		Element urgentServer = new Element("Server");
		urgentServer.setAttribute("type", "URGENT");
		urgentServer.setAttribute("port", "5475");

		Element sslServer = new Element("SSLServer");
		sslServer.setAttribute("type", "XML-RPC");
		sslServer.setAttribute("port", "5479");

		Element host = new Element("Host");
		host.setAttribute("name", "primary.example");
		host.setChildren(Arrays.asList(new Element[]{server, urgentServer, sslServer}));
		Element componentDefinitions = new Element("ComponentDefinitions");
		Element components = new Element("Components");

		XmlConfigure xc = new XmlConfigure();
		Element rootElement = new Element("NexessFramework");
		rootElement.setChildren(Arrays.asList(new Element[]{host, componentDefinitions, components}));
		xc.setRootElement(rootElement);
		ConfigureFactory.setDefaultConfigure(xc);

		// A new XmlConfigure is created instead of reusing xc, because the first object has
		// already been handed to ConfigureFactory as the default configuration.
		xc = new XmlConfigure();
		Element nexessHost = new Element("Host");
		nexessHost.setAttribute("name", "primary.example");
		components = new Element("Components");
		Element keyManager = new Element("KeyManager");
		// This identifier is the key that testStartUpScenarioMaster later looks up among the
		// XML-RPC server's handlers.
		keyManager.setAttribute("identifier", "KeyManager");
		Element kmHandlerClass = new Element("HandlerClass");
		kmHandlerClass.setAttribute("name", "com.lordara.eam.seadmin.KeyManager");
		nexessHost.setChildren(Arrays.asList(new Element[]{components}));
		components.setChildren(Arrays.asList(new Element[]{keyManager}));
		keyManager.setChildren(Arrays.asList(new Element[]{kmHandlerClass}));

		rootElement = new Element("Nexess");
		rootElement.setChildren(Arrays.asList(new Element[]{nexessHost}));
		xc.setRootElement(rootElement);
		ConfigureFactory.setNexessConfigure(xc);
	}

	/**
	 * Returns two host records that differ only in IP and host name. The first is named after the
	 * configured host; the second is a separate host. Both carry the same metrics and the same
	 * component info string.
	 */
	Vector makeTestGasl(String ip, String subip){
		Vector gasl = new Vector();

		Hashtable hht = new Hashtable();
		hht.put("Host IP", ip);
		hht.put("Host name", "primary.example");
		hht.put("Host port", new Integer(27092));
		hht.put("CPU 1-load avr", new Double(0.14));
		hht.put("CPU User", new Double(600988.12));
		hht.put("CPU Sys", new Double(3076542.25));
		hht.put("CPU Idle", new Double(99));
		hht.put("Memory total", new Integer(438));
		hht.put("Memory used", new Integer(422));
		hht.put("Bandwidth", new Integer(2035));
		hht.put("component info", "GgYWDpIJ");
		gasl.add(hht);

		hht = new Hashtable();
		hht.put("Host IP", subip);
		hht.put("Host name", "secondary.example");
		hht.put("Host port", new Integer(27092));
		hht.put("CPU 1-load avr", new Double(0.14));
		hht.put("CPU User", new Double(600988.12));
		hht.put("CPU Sys", new Double(3076542.25));
		hht.put("CPU Idle", new Double(99));
		hht.put("Memory total", new Integer(438));
		hht.put("Memory used", new Integer(422));
		hht.put("Bandwidth", new Integer(2035));
		hht.put("component info", "GgYWDpIJ");
		gasl.add(hht);
    return gasl;
	}

	/*
	  첫번째 테스트.
	*/
	public void testFoundMaster() throws Exception {
		// Clears the mock's shared static state and registers an empty Vector as the return value
		// of publishConfig, so the count asserted below covers only this test's calls.
		MockXmlRpcClient.clear();
		MockXmlRpcClient.addExpectedValue("AdminEngine.publishConfig", new Vector(), null);

		AdminEngine ae = AdminEngine.getTestInstance();
		ae.init();
		AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();

		// A freshly initialised instance must report YOOHOO_NEVER_SPOKE before any address or list
		// has been given to it.
		Assert.assertEquals(AdminEngineState.YOOHOO_NEVER_SPOKE, aeryh.getAEState());
		Vector gasl = this.makeTestGasl("203.0.113.99", "203.0.113.43");
		
		// The local address .98 matches neither record in the list (.99 and .43). Across this
		// update, say and update sequence, exactly one mock call is expected.
		aeryh.updateASL("203.0.113.98");
		aeryh.sayGASL(gasl);
		aeryh.updateASL("203.0.113.98");
		Assert.assertEquals(1, MockXmlRpcClient.getCount());
	}

	/*
	  master. 를 발견한 후 어드민 엔진이 xrs 에 master 가 나타남을  
	*/
	public void testStartUpScenarioMaster() throws Exception {
		MockXmlRpcClient.clear();
		MockXmlRpcClient.addExpectedValue("AdminEngine.publishConfig", new Vector(), null);

		AdminEngine ae = AdminEngine.getTestInstance();
		ae.init();
		AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();

		Assert.assertEquals(AdminEngineState.YOOHOO_NEVER_SPOKE, aeryh.getAEState());
		Vector gasl = this.makeTestGasl("203.0.113.99", "203.0.113.43");
		
		// Here the local address equals the first record's IP, the one named after the configured
		// host.
		aeryh.updateASL("203.0.113.99");
		aeryh.sayGASL(gasl);
		aeryh.updateASL("203.0.113.99");

		// After that sequence, the singleton daemon's web server must hold a handler registered
		// under the KeyManager identifier taken from the Nexess config.
		XmlRpcDaemon xrd = XmlRpcDaemon.getInstance();
		WebServer webServer = xrd.getWebServer();

		Object notNullKeyManager = 	webServer.getXmlRpcServer().getHandlerObject("KeyManager");
		Assert.assertNotNull(notNullKeyManager);
	}

	public void testConfigCount() throws XmlRpcException {
		MockXmlRpcClient.clear();
		MockXmlRpcClient.addExpectedValue("AdminEngine.publishConfig", new Vector(), null);

		AdminEngine ae = AdminEngine.getTestInstance();
		ae.init();
		AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();

		Assert.assertEquals(AdminEngineState.YOOHOO_NEVER_SPOKE, aeryh.getAEState());
		Vector gasl = this.makeTestGasl("203.0.113.99", "203.0.113.43");

		aeryh.updateASL("203.0.113.99");
		aeryh.sayGASL(gasl);
		// Captured after the first update and say pair; it is expected to be 2.
		int oldCount = aeryh.configCount;

		aeryh.updateASL("203.0.113.99");
		aeryh.sayGASL(gasl);
		aeryh.updateASL("203.0.113.99");
		aeryh.sayGASL(gasl);
		aeryh.updateASL("203.0.113.99");
		aeryh.sayGASL(gasl);

		Assert.assertEquals(2, oldCount);
		// Trace: the count is 2 after the first pair. The assertion after this switch to .98 shows
		// that the three repeated .99 pairs left it at 2. It stays 2 on a repeated .98, rises to 3
		// when .99 returns, and then holds at 3 while .99 repeats.
		aeryh.updateASL("203.0.113.98");
		aeryh.sayGASL(gasl);
		Assert.assertEquals(2, aeryh.configCount);

		aeryh.updateASL("203.0.113.98");
		aeryh.sayGASL(gasl);
		Assert.assertEquals(2, aeryh.configCount);

		aeryh.updateASL("203.0.113.99");
		aeryh.sayGASL(gasl);
		Assert.assertEquals(3, aeryh.configCount);
		aeryh.updateASL("203.0.113.99");
		aeryh.sayGASL(gasl);
		Assert.assertEquals(3, aeryh.configCount);
		aeryh.updateASL("203.0.113.99");
		aeryh.sayGASL(gasl);
		Assert.assertEquals(3, aeryh.configCount);
	}

	/**
	 * The test class is loaded once by name and cached in the static field, so later calls reuse
	 * the same Class object.
	 */
	public static Test suite() {
    TestSuite suite = new TestSuite();
    
    suite.addTestSuite((adminEngineTestClass == null) ? (adminEngineTestClass = loadClass("com.lordara.eam.adminengine.AdminEngineTest")) : adminEngineTestClass);
  
    return suite;
  }
  
  public static void main(String[] args) throws Exception {
    TestRunner.run(suite());
  }
  
  // Used for addTestSuite
  static Class adminEngineTestClass;
  
  /**
   * Rethrows the checked ClassNotFoundException as a NoClassDefFoundError, so callers need no
   * throws clause.
   */
  static Class loadClass(String className) { 
    try { 
      return Class.forName(className); 
    } catch (ClassNotFoundException e) { 
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
