/*
 * Checks, through JUnit, how AdminEngineRelatedYooHoo moves between AdminEngineState values. setUp
 * first loads the config into ConfigureFactory and registers a mocked AdminEngine.publishConfig
 * call. Each test then drives the object: either initializeStart and initializeDone, or
 * AdminEngine.getTestInstance().init(), takes it from AE_INITIALIZING to YOOHOO_NEVER_SPOKE. After
 * that, each round calls updateASL with an IP and then sayGASL with a one-host list. The tests
 * expect MASTER_AE when that IP equals the list's Host IP, SLAVE_AE when it differs, and
 * YOOHOO_STOPPED after 15 seconds without a round.
 */
package com.lordara.eam.adminengine;

import com.lordara.eam.config.ConfigureFactory;
import com.lordara.eam.config.XmlConfigure;
import com.lordara.eam.xmlrpc.Base64;
import com.lordara.eam.xmlrpc.MockXmlRpcClient;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.jdom.Element;

public class AdminEngineRelatedYooHooTest extends TestCase {

	public AdminEngineRelatedYooHooTest(String method) {
		super(method);
	}

	/**
	 * Runs before every test, so each test starts with freshly built configs and an expected
	 * AdminEngine.publishConfig call that has an empty parameter Vector and a two-byte value.
	 */
	protected void setUp() {
		setGuraConfig();
		MockXmlRpcClient.addExpectedValue(
			"AdminEngine.publishConfig",
			new Vector(2),
			new byte[] { (byte) 'e', (byte) 'f' });
	}

	protected void tearDown() {
	}

	/**
	 * 맨 처음에는 AE 가 INITIALIZING 일거다.
	 */
	public void testAEInitializing() {
		AdminEngineRelatedYooHoo aeryh = new AdminEngineRelatedYooHoo();
		assertEquals(
			AdminEngineState.AE_INITIALIZING,
			aeryh.getAEState());
	}

	/**
	 * 이닛 끝났으나 YooHoo Proc 아 저장된게 없으니까.
	 */
	public void testYooHooNeverSpoke() {
		AdminEngineRelatedYooHoo aeryh = new AdminEngineRelatedYooHoo();
		assertEquals(
			AdminEngineState.AE_INITIALIZING,
			aeryh.getAEState());

		// The test expects initializeStart alone to leave the state at AE_INITIALIZING; only
		// initializeDone moves it on.
		aeryh.initializeStart();

		assertEquals(
			AdminEngineState.AE_INITIALIZING,
			aeryh.getAEState());

		aeryh.initializeDone();
		assertEquals(
			AdminEngineState.YOOHOO_NEVER_SPOKE,
			aeryh.getAEState());
	}

	/**
	 * ConfigureFactory 에 테스트용 XmlConfigure 객체를 셋 해야 한다.
	 */
	void setGuraConfig() {
		// Builds both XmlConfigure trees by hand. The default tree holds one Server for
		// node-a.example on port 5480, and the Nexess tree holds a Host of the same name with an
		// empty Components element. The tests assert that AdminEngine.getHostName returns this
		// name.
		Element element;
		XmlConfigure xc;
		Element rootElement;

		// default config
		element = new Element("Server");
		element.setAttribute("name", "node-a.example");
		element.setAttribute("port", "5480");

		xc = new XmlConfigure();			
		rootElement = new Element("NexessFramework");
		rootElement.setChildren(Arrays.asList(new Element[] { element }));
		xc.setRootElement(rootElement);
		ConfigureFactory.setDefaultConfigure(xc);

		// nexess config
		xc = new XmlConfigure();			
		element = new Element("Host");
		element.setAttribute("name", "node-a.example");
		Element components = new Element("Components");
		element.setChildren(Arrays.asList(new Element[] { components }));
		rootElement = new Element("Nexess");
		rootElement.setChildren(Arrays.asList(new Element[] { element }));
		xc.setRootElement(rootElement);
		ConfigureFactory.setNexessConfigure(xc);
	}
            
	Vector makeTestGasl(String	ip) {
		// Returns a list with one Hashtable of host statistics. Only Host IP varies between calls,
		// and it is the value the tests set equal to, or different from, the IP given to
		// updateASL.
		Vector gasl = new Vector(1, 1);
		Hashtable hht = new Hashtable();
		hht.put("Host IP", ip);
		hht.put("Host name", "node-a.example");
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

	public void testAEMaster() throws XmlRpcException {
		// The related object is read before init, and the test expects it to stay AE_INITIALIZING
		// until init runs.
		AdminEngine ae    = AdminEngine.getTestInstance();
		AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();

		assertEquals(
			AdminEngineState.AE_INITIALIZING,
			aeryh.getAEState());

		AdminEngine.getTestInstance().init();
		assertEquals(
			AdminEngineState.YOOHOO_NEVER_SPOKE,
			aeryh.getAEState());

		Vector gasl = makeTestGasl("203.0.113.99");
		assertEquals( "node-a.example",
					  AdminEngine.getHostName());

		aeryh.updateASL("203.0.113.99");
		aeryh.sayGASL(gasl);

		assertEquals(
			AdminEngineState.MASTER_AE,
			aeryh.getAEState());
        }

	public void testAESlave() throws XmlRpcException {
		AdminEngine ae    = AdminEngine.getTestInstance();
		AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();

		AdminEngine.getTestInstance().init();
		assertEquals(
			AdminEngineState.YOOHOO_NEVER_SPOKE,
			aeryh.getAEState());

		Vector gasl = makeTestGasl("203.0.113.99");
		assertEquals( "node-a.example",
					  AdminEngine.getHostName());

		aeryh.updateASL("203.0.113.98");
		aeryh.sayGASL(gasl);

		assertEquals(
			AdminEngineState.SLAVE_AE,
			aeryh.getAEState());
        }

	public void testSlaveMasterSlave() throws XmlRpcException {
		AdminEngine ae    = AdminEngine.getTestInstance();
		AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();

		AdminEngine.getTestInstance().init();
		assertEquals(
			AdminEngineState.YOOHOO_NEVER_SPOKE,
			aeryh.getAEState());

		Vector gasl = makeTestGasl("203.0.113.99");
		assertEquals( "node-a.example",
					  AdminEngine.getHostName());
		// The same gasl is reused and only the updateASL IP changes, so the state is expected to
		// follow it: .98 gives SLAVE_AE, .99 gives MASTER_AE, and .98 gives SLAVE_AE again.
		aeryh.updateASL("203.0.113.98");
		aeryh.sayGASL(gasl);
		assertEquals(
			AdminEngineState.SLAVE_AE,
			aeryh.getAEState());

		aeryh.updateASL("203.0.113.99");
		aeryh.sayGASL(gasl);
		assertEquals(
			AdminEngineState.MASTER_AE,
			aeryh.getAEState());

		aeryh.updateASL("203.0.113.98");
		aeryh.sayGASL(gasl);
		assertEquals(
			AdminEngineState.SLAVE_AE,
			aeryh.getAEState());
        }

	/**
	 * 15초 자고 나서 YOOHOO_STOPPED 가 오는지 보자.
	 */
	public void testYooHooStop() throws Exception {
		AdminEngine ae    = AdminEngine.getTestInstance();
		AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();

		AdminEngine.getTestInstance().init();
		assertEquals(
			AdminEngineState.YOOHOO_NEVER_SPOKE,
			aeryh.getAEState());

		Vector gasl = makeTestGasl("203.0.113.99");
		assertEquals( "node-a.example",
					  AdminEngine.getHostName());

		aeryh.updateASL("203.0.113.98");
		aeryh.sayGASL(gasl);

		assertEquals(
			AdminEngineState.SLAVE_AE,
			aeryh.getAEState());

		System.out.println("나 잔다." + new Date());
		// No round is made for 15 seconds, and the state is expected to have fallen to
		// YOOHOO_STOPPED by then. With two such sleeps, this test takes at least 30 seconds.
		Thread.currentThread().sleep(15000);
		System.out.println("나 깼다." + new Date());

		assertEquals(
			AdminEngineState.YOOHOO_STOPPED,
			aeryh.getAEState());

		// One new round after YOOHOO_STOPPED is expected to reach MASTER_AE or SLAVE_AE directly,
		// as it does from YOOHOO_NEVER_SPOKE.
		aeryh.updateASL("203.0.113.99");
		aeryh.sayGASL(gasl);

		assertEquals(
			AdminEngineState.MASTER_AE,
			aeryh.getAEState());

		System.out.println("나 잔다." + new Date());
		Thread.currentThread().sleep(15000);
		System.out.println("나 깼다." + new Date());

		assertEquals(
			AdminEngineState.YOOHOO_STOPPED,
			aeryh.getAEState());

		aeryh.updateASL("203.0.113.98");
		aeryh.sayGASL(gasl);

		assertEquals(
			AdminEngineState.SLAVE_AE,
			aeryh.getAEState());
        }

	/**
	 * INITIALIZING 상태에서 getMasterRM 을 하면 XmlRpcException 이 나야 한다.
	 */
	public void testMasterRMFail() {
		// The test passes only if getMasterRM throws XmlRpcException in the initial state. If the
		// call returns normally, the flag stays false and fail is called.
		AdminEngineRelatedYooHoo aeryh = new AdminEngineRelatedYooHoo();
		boolean flag = false;

		try {
			aeryh.getMasterRM();
		} catch(XmlRpcException xre) {
			flag = true;
		}
		if( !flag ) {
			fail("상태가 나빠서 익셉션이 발생해야 하는데 안했다.");
		}
	}

	public void testMasterRM() throws Exception {
		AdminEngine ae	  = AdminEngine.getTestInstance();
		AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();
		AdminEngine.getTestInstance().init();
		Vector gasl = makeTestGasl("203.0.113.99");

		// 지금 MASTER_AE 로 만든다.
		aeryh.updateASL("203.0.113.99");
		aeryh.sayGASL(gasl);

		assertEquals( AdminEngineState.MASTER_AE, aeryh.getAEState());
		// The URL joins the master IP with port 5480, the port given both in the config and as
		// Host port in gasl. getMasterRM returns the bare IP.
		assertEquals("http://203.0.113.99:5480/", aeryh.getMasterRMUrl());
                assertEquals("203.0.113.99", aeryh.getMasterRM());
        }

	public void testMasterAEIPMaster() throws XmlRpcException {
		AdminEngine ae	  = AdminEngine.getTestInstance();
		AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();
		AdminEngine.getTestInstance().init();
		Vector gasl = makeTestGasl("203.0.113.99");

		// 지금 MASTER_AE 로 만든다.
		aeryh.updateASL("203.0.113.99");
		aeryh.sayGASL(gasl);
		assertEquals( AdminEngineState.MASTER_AE, aeryh.getAEState());
		assertEquals("203.0.113.99", aeryh.getMasterAEIP());
	}

	public void testMasterAEIPSlave() throws XmlRpcException {
		AdminEngine ae    = AdminEngine.getTestInstance();
		AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();
		AdminEngine.getTestInstance().init();
		Vector gasl = makeTestGasl("203.0.113.99");

		aeryh.updateASL("203.0.113.98");
		aeryh.sayGASL(gasl);
		assertEquals( AdminEngineState.SLAVE_AE, aeryh.getAEState());
		assertEquals("203.0.113.98", aeryh.getMasterAEIP());
        }

	Vector makeTestComponentGasl(String	ip,
				     int	cid,
				     int	status) {
		Vector gasl = new Vector(1, 1);
		Hashtable hht = new Hashtable();
		hht.put("Host IP", ip);
		hht.put("Host name", "node-a.example");
		hht.put("Host port", new Integer(5480));
		hht.put("CPU 1-load avr", new Double(0.14));
		hht.put("CPU User", new Double(600988.12));
		hht.put("CPU Sys", new Double(3076542.25));
		hht.put("CPU Idle", new Double(99.0));
		hht.put("Memory total", new Double(438.0));
		hht.put("Memory used", new Double(422.0));
		hht.put("Bandwidth", new Integer(2035));
		ByteArrayOutputStream baos = new ByteArrayOutputStream(20);
		int servicetype = 0;
		// Packs one byte with status in bits 0-1, cid in bits 2-6 and servicetype, here 0, from
		// bit 7 up. For example, cid 3 and status 1 give (3 << 2) | 1 = 13. write keeps only the
		// low 8 bits, so fields stay apart only for cid 0-31 and status 0-3.
		int idAndStatus = (servicetype << 7) | (cid << 2) | status;
		baos.write(idAndStatus );
		String comp = null;
		try {
			// The byte is Base64-encoded and stored under component info, the key that
			// makeTestGasl fills with a fixed string.
			comp = new String(Base64.encode(baos.toByteArray()));
		} catch(IOException ioe) {
		}
		hht.put("component info", comp);
		gasl.add(hht);
		return gasl;
	}

	public static Test suite() {
		TestSuite suite = new TestSuite();
		suite.addTestSuite(AdminEngineRelatedYooHooTest.class);
		return suite;
	}
	public static void main(String args[]) throws Exception {
		TestRunner.run(suite());
	}
}
