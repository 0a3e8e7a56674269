/*
 * Checks, through JUnit, what AdminEngine does once its AdminEngineRelatedYooHoo settles as master
 * or slave. setUp loads two configs into ConfigureFactory: a default config for host
 * node-a.example with XML-RPC, URGENT and SSL servers, and a Nexess config that declares a
 * KeyManager component. Each test clears MockXmlRpcClient, registers an expected
 * AdminEngine.publishConfig call with a null value, inits the test AdminEngine and feeds it
 * updateASL and sayGASL rounds with a two-host GASL. The tests then check the mock call count, the
 * KeyManager handler on the XML-RPC server, and how configCount moves across master and slave
 * rounds.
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

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.jdom.Element;

public class AdminEngineTest extends TestCase {

	public AdminEngineTest(String method) {
		super(method);
	}

	protected void setUp() {
		setGuraConfig();
	}

	protected void tearDown() {
	}

	/**
	 * ConfigureFactory 에 테스트용 XmlConfigure 객체를 셋 해야 한다.
	 * Default Config 와, KeyManager 의 HandlerClass 가 들어있는
	 * Nexess config 를 만든다.
	 */
	void setGuraConfig() {
		XmlConfigure xc;
		Element rootElement;

		// http 용 server 
		Element server = new Element("Server");
		server.setAttribute("type", "XML-RPC");
		server.setAttribute("port", "5480");

		// urgent 용 server
		Element urgentServer = new Element("Server");
		urgentServer.setAttribute("type", "URGENT");
		urgentServer.setAttribute("port", "5475");

		// https 용 server
		Element sslServer = new Element("SSLServer");
		sslServer.setAttribute("type", "XML-RPC");
		sslServer.setAttribute("port", "5479");

		// setting all
		Element host = new Element("Host");
		host.setAttribute("name", "node-a.example");
		host.setChildren(Arrays.asList(new Element[] { server, urgentServer, sslServer }));

		Element componentDefinitions = new Element("ComponentDefinitions");
		Element components = new Element("Components");

		// default config
		xc = new XmlConfigure();			
		rootElement = new Element("NexessFramework");
		rootElement.setChildren(Arrays.asList(new Element[] { host, componentDefinitions, components }));
		xc.setRootElement(rootElement);
		ConfigureFactory.setDefaultConfigure(xc);

		// nexess config
		xc = new XmlConfigure();			
		Element nexessHost = new Element("Host");
		nexessHost.setAttribute("name", "node-a.example");
		components = new Element("Components");
		
		// KeyManager is the identifier that testStartUpScenarioMaster later looks up on the
		// XML-RPC server, and HandlerClass names the class set for it.
		Element keyManager = new Element("KeyManager");
		keyManager.setAttribute("identifier", "KeyManager");

		Element kmHandlerClass = new Element("HandlerClass");
		kmHandlerClass.setAttribute("name", "com.lordara.eam.seadmin.KeyManager");

		// components is attached to nexessHost before it gets its own child, and the calls below
		// add to the same Element objects. The resulting tree is Host, Components, KeyManager,
		// HandlerClass.
		nexessHost.setChildren(Arrays.asList(new Element[] { components }));
		components.setChildren(Arrays.asList(new Element[] { keyManager }));
		keyManager.setChildren(Arrays.asList(new Element[] { kmHandlerClass }));

		rootElement = new Element("Nexess");
		rootElement.setChildren(Arrays.asList(new Element[] { nexessHost }));
		xc.setRootElement(rootElement);
		ConfigureFactory.setNexessConfigure(xc);
	}

	/**
	 * Returns two entries in order: ip as node-a.example, the host name used in the config, and
	 * subip as node-b.example, both on port 27092. Memory values are Integers here, where
	 * AdminEngineRelatedYooHooTest uses Doubles.
	 */
	Vector makeTestGasl(String ip, String subip) {
		Vector gasl = new Vector(2, 1);
		Hashtable hht = new Hashtable();
		hht.put("Host IP", ip);
		hht.put("Host name", "node-a.example");
		hht.put("Host port", new Integer(27092));
		hht.put("CPU 1-load avr", new Double(0.14));
		hht.put("CPU User", new Double(600988.12));
		hht.put("CPU Sys", new Double(3076542.25));
		hht.put("CPU Idle", new Double(99.0));
		hht.put("Memory total", new Integer(438));
		hht.put("Memory used", new Integer(422));
		hht.put("Bandwidth", new Integer(2035));
		hht.put("component info", "GgYWDpIJ");
		gasl.add(hht);
		
		hht = new Hashtable();
		hht.put("Host IP", subip);
		hht.put("Host name", "node-b.example");
		hht.put("Host port", new Integer(27092));
		hht.put("CPU 1-load avr", new Double(0.14));
		hht.put("CPU User", new Double(600988.12));
		hht.put("CPU Sys", new Double(3076542.25));
		hht.put("CPU Idle", new Double(99.0));
		hht.put("Memory total", new Integer(438));
		hht.put("Memory used", new Integer(422));
		hht.put("Bandwidth", new Integer(2035));
		hht.put("component info", "GgYWDpIJ");
		gasl.add(hht);

		return gasl;
	}

	public void testFoundMaster() throws Exception {
		// 최초에는 0개에서 시작
		MockXmlRpcClient.clear();
		MockXmlRpcClient.addExpectedValue(
			"AdminEngine.publishConfig",
			new Vector(2),
			null);

		AdminEngine ae    = AdminEngine.getTestInstance();
		ae.init();
		AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();

		assertEquals(
			AdminEngineState.YOOHOO_NEVER_SPOKE,
			aeryh.getAEState());

		Vector gasl = makeTestGasl("203.0.113.99", "203.0.113.43");

		// SlaveList 에 오른다.
		aeryh.updateASL("203.0.113.98");
		aeryh.sayGASL(gasl);

		// After the slave round and a second updateASL, the mock is expected to have counted
		// exactly one call in total.
		aeryh.updateASL("203.0.113.98");
		assertEquals(1, MockXmlRpcClient.getCount());

	}

	public void testStartUpScenarioMaster() throws Exception {
		MockXmlRpcClient.clear();
		MockXmlRpcClient.addExpectedValue(
			"AdminEngine.publishConfig",
			new Vector(2),
			null);

		AdminEngine ae    = AdminEngine.getTestInstance();
		ae.init();
		AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();

		assertEquals(
			AdminEngineState.YOOHOO_NEVER_SPOKE,
			aeryh.getAEState());

		Vector gasl = makeTestGasl("203.0.113.99", "203.0.113.43");

		// MASTER_AE 로 만든다.
		aeryh.updateASL("203.0.113.99");
		aeryh.sayGASL(gasl);
		aeryh.updateASL("203.0.113.99");

		XmlRpcDaemon.getInstance().getWebServer();

		// The lookup goes through the static WebServer.getXmlRpcServer(). After the master rounds,
		// it expects a handler registered under KeyManager, the identifier from the Nexess config.
		Object notNullKeyManager= WebServer.getXmlRpcServer().getHandlerObject("KeyManager");
		assertNotNull(notNullKeyManager);
	}

	public void testConfigCount() throws XmlRpcException
	{
		MockXmlRpcClient.clear();
		MockXmlRpcClient.addExpectedValue(
			"AdminEngine.publishConfig",
			new Vector(2),
			null);

		AdminEngine ae    = AdminEngine.getTestInstance();
		ae.init();
		AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();

		assertEquals(
			AdminEngineState.YOOHOO_NEVER_SPOKE,
			aeryh.getAEState());

		Vector gasl = makeTestGasl("203.0.113.99", "203.0.113.43");

		// 이번엔 MASTER 에 의해서 되는 상태다.
		aeryh.updateASL("203.0.113.99");
		aeryh.sayGASL(gasl);

		// oldCount is read right after the first MASTER_AE round, so the assert below checks that
		// value (2), not the count after the next three master rounds.
		int oldCount = aeryh.configCount;
		aeryh.updateASL("203.0.113.99");

		aeryh.sayGASL(gasl);
		aeryh.updateASL("203.0.113.99");

		aeryh.sayGASL(gasl);
		aeryh.updateASL("203.0.113.99");

		aeryh.sayGASL(gasl);
		assertEquals(2, oldCount);

		// MASTER 끝났고 Slave 갔다가 다시 올라오고,,, 그래서
		// ConfigCount 가 2 에서 3이 되야 된다.
		aeryh.updateASL("203.0.113.98");
		aeryh.sayGASL(gasl);
		// Repeated master rounds and then slave rounds are expected to leave configCount at 2.
		assertEquals(2, aeryh.configCount);

		aeryh.updateASL("203.0.113.98");
		aeryh.sayGASL(gasl);
		assertEquals(2, aeryh.configCount);

		aeryh.updateASL("203.0.113.99");
		aeryh.sayGASL(gasl);
		// Going from SLAVE_AE back to MASTER_AE is expected to raise configCount by one to 3, and
		// further master rounds keep it at 3. The count therefore tracks entries into the master
		// state, not GASL rounds.
		assertEquals(3, aeryh.configCount);

		aeryh.updateASL("203.0.113.99");
		aeryh.sayGASL(gasl);
		assertEquals(3, aeryh.configCount);

		aeryh.updateASL("203.0.113.99");
		aeryh.sayGASL(gasl);
		assertEquals(3, aeryh.configCount);
	}

	public static Test suite() {
		TestSuite suite = new TestSuite();
		suite.addTestSuite(AdminEngineTest.class);
		return suite;
	}
	public static void main(String args[]) throws Exception {
		TestRunner.run(suite());
	}
}
