/*
 * JUnit tests for the YooHoo side of the admin engine, which tracks an AdminEngineState. Tests on
 * freshly built AdminEngineRelatedYooHoo objects check the start state, the
 * initializeStart/initializeDone path and the error from getMasterRM. The other tests use the
 * shared AdminEngine test instance: they run init, call updateASL with one IP and sayGASL with a
 * one-host GASL, then check MASTER_AE when the two IPs match and SLAVE_AE when they differ. Before
 * each test, setUp installs the default and Nexess configurations and registers a canned
 * publishConfig reply. testYooHooStop sleeps twice for 15 seconds to reach YOOHOO_STOPPED, so it
 * takes about 30 seconds.
 */
package com.lordara.eam.adminengine;

import com.lordara.eam.config.ConfigureFactory;
import com.lordara.eam.config.XmlConfigure;
import com.lordara.eam.xmlrpc.MockXmlRpcClient;
import com.lordara.eam.xmlrpc.XmlRpcComponent;
import com.lordara.eam.xmlrpc.XmlRpcException;
import com.lordara.util.Base64Util;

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

public class AdminEngineRelatedYooHooTest extends TestCase{

    
    /**
     * constructor
     */
    public AdminEngineRelatedYooHooTest(String name) {
        super(name);
    }
    /* (non-Javadoc)
     * @see junit.framework.TestCase#setUp()
     */
    protected void setUp() {
        setGuraConfig();
        // The bytes {'e','f'} are registered against AdminEngine.publishConfig with an empty
        // parameter Vector, for any test that triggers that call.
        MockXmlRpcClient.addExpectedValue("AdminEngine.publishConfig", new Vector(), new byte[]{'e', 'f'});
    }

    /* (non-Javadoc)
     * @see junit.framework.TestCase#tearDown()
     */
    protected void tearDown() {   
    }
    
    public void testAEInitializing(){
        AdminEngineRelatedYooHoo aeryh = new AdminEngineRelatedYooHoo();
        
        // A newly constructed object starts in AE_INITIALIZING without any other call.
        assertEquals(AdminEngineState.AE_INITIALIZING, aeryh.getAEState());
    }

    public void testYooHooNeverSpoke() {
        AdminEngineRelatedYooHoo aeryh = new AdminEngineRelatedYooHoo();
        assertEquals(AdminEngineState.AE_INITIALIZING, aeryh.getAEState());
        // initializeStart leaves the state unchanged; only initializeDone moves it to
        // YOOHOO_NEVER_SPOKE.
        aeryh.initializeStart();
        assertEquals(AdminEngineState.AE_INITIALIZING, aeryh.getAEState());
        aeryh.initializeDone();
        assertEquals(AdminEngineState.YOOHOO_NEVER_SPOKE, aeryh.getAEState());        
    }
    
    /**
     * Installs the default and Nexess test configurations.
     */
    void setGuraConfig() {
        // Default tree: a NexessFramework root with one Server for adminhost.example on port 5480.
        // The host name here is the one the tests later assert through
        // XmlRpcComponent.getHostName().
        Element server = new Element("Server");
        server.setAttribute("name", "adminhost.example");
        server.setAttribute("port", "5480");
        
        XmlConfigure xc = new XmlConfigure();
        Element nef = new Element("NexessFramework");
        nef.setChildren(Arrays.asList(new Element[] {server}));
        xc.setRootElement(nef);
        ConfigureFactory.setDefaultConfigure(xc);

        // Nexess tree: a Nexess root with one Host for the same name, holding an empty Components
        // element.
        xc = new XmlConfigure();
        Element host = new Element("Host");
        host.setAttribute("name", "adminhost.example");
        Element components = new Element("Components");
        host.setChildren(Arrays.asList(new Element[] {components}));
        nef = new Element("Nexess");
        nef.setChildren(Arrays.asList(new Element[] {host}));
        xc.setRootElement(nef);
        ConfigureFactory.setNexessConfigure(xc);
    }
    
    /**
     * Builds a GASL holding a single host entry with the given IP.
     * @param ip
     * @return <br>
     */
    Vector makeTestGasl(String ip){
        // Only Host IP comes from the caller; the other fixed values fill the keys of a host
        // entry, including a component info string.
        Vector gasl = new Vector();
        Hashtable hht = new Hashtable();
        hht.put("Host IP", ip);
        hht.put("Host name","adminhost.example");
        hht.put("Host port", new Integer(5480));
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
    
    public void testAEMaster() throws XmlRpcException {
        // The engine returned here is still AE_INITIALIZING, and init moves it to
        // YOOHOO_NEVER_SPOKE.
        AdminEngine ae = AdminEngine.getTestInstance();
        AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();
        assertEquals(AdminEngineState.AE_INITIALIZING, aeryh.getAEState());
        ae.getTestInstance().init();
        assertEquals(AdminEngineState.YOOHOO_NEVER_SPOKE, aeryh.getAEState());
        
        Vector gasl = makeTestGasl("203.0.113.99");
        assertEquals("adminhost.example", XmlRpcComponent.getHostName());
        aeryh.updateASL("203.0.113.99");
        aeryh.sayGASL(gasl);
        
        assertEquals(AdminEngineState.MASTER_AE, aeryh.getAEState());
        
    }

    public void testAESlave() throws XmlRpcException {
        AdminEngine ae = AdminEngine.getTestInstance();
        AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();
        ae.getTestInstance().init();
        assertEquals(AdminEngineState.YOOHOO_NEVER_SPOKE, aeryh.getAEState());
        
        Vector gasl = makeTestGasl("203.0.113.99");
        assertEquals("adminhost.example", XmlRpcComponent.getHostName());
        aeryh.updateASL("203.0.113.98");
        aeryh.sayGASL(gasl);
        
        assertEquals(AdminEngineState.SLAVE_AE, aeryh.getAEState());

    }

    public void testSlaveMasterSlave() throws XmlRpcException {
        AdminEngine ae = AdminEngine.getTestInstance();
        AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();
        ae.getTestInstance().init();
        assertEquals(AdminEngineState.YOOHOO_NEVER_SPOKE, aeryh.getAEState());
        
        Vector gasl = makeTestGasl("203.0.113.99");
        assertEquals("adminhost.example", XmlRpcComponent.getHostName());
        // The ASL IP alternates while the same GASL is reused: .98 gives SLAVE_AE, .99 gives
        // MASTER_AE, and .98 gives SLAVE_AE again, so the role follows the latest updateASL and
        // sayGASL pair.
        aeryh.updateASL("203.0.113.98");
        aeryh.sayGASL(gasl);
        assertEquals(AdminEngineState.SLAVE_AE, aeryh.getAEState());
        aeryh.updateASL("203.0.113.99");
        aeryh.sayGASL(gasl);
        assertEquals(AdminEngineState.MASTER_AE, aeryh.getAEState());
        aeryh.updateASL("203.0.113.98");
        aeryh.sayGASL(gasl);
        assertEquals(AdminEngineState.SLAVE_AE, aeryh.getAEState());
    }

    /**
     * Waits past the YooHoo timeout and checks that the state becomes YOOHOO_STOPPED.
     */
    public void testYooHooStop() throws Exception{
        AdminEngine ae = AdminEngine.getTestInstance();
        AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();
        ae.getTestInstance().init();
        assertEquals(AdminEngineState.YOOHOO_NEVER_SPOKE, aeryh.getAEState());
        
        Vector gasl = makeTestGasl("203.0.113.99");
        assertEquals("adminhost.example", XmlRpcComponent.getHostName());
        aeryh.updateASL("203.0.113.98");
        aeryh.sayGASL(gasl);
        assertEquals(AdminEngineState.SLAVE_AE, aeryh.getAEState());

        System.out.println("나 잔다."+new Date());
        Thread.currentThread();
        // The test relies on the YooHoo timeout being shorter than this 15-second sleep, since it
        // expects YOOHOO_STOPPED afterwards.
        Thread.sleep(15000);
        System.out.println("나 깼다."+new Date());
        assertEquals(AdminEngineState.YOOHOO_STOPPED, aeryh.getAEState());
        // A new updateASL and sayGASL pair after the stop restores a role; matching IPs give
        // MASTER_AE.
        aeryh.updateASL("203.0.113.99");
        aeryh.sayGASL(gasl);
        assertEquals(AdminEngineState.MASTER_AE, aeryh.getAEState());
        System.out.println("나 잔다."+new Date());
        Thread.currentThread();
        Thread.sleep(15000);
        System.out.println("나 깼다."+new Date());
        assertEquals(AdminEngineState.YOOHOO_STOPPED, aeryh.getAEState());
        // After the second stop, differing IPs bring the engine back to SLAVE_AE.
        aeryh.updateASL("203.0.113.98");
        aeryh.sayGASL(gasl);
        assertEquals(AdminEngineState.SLAVE_AE, aeryh.getAEState());

    }

    public void testMasterRMFail() {
        AdminEngineRelatedYooHoo aeryh = new AdminEngineRelatedYooHoo();
        boolean flag = false;
        try{
            // A fresh object has had neither init nor a GASL, and getMasterRM is expected to throw
            // XmlRpcException in that state; flag records whether it did.
            aeryh.getMasterRM();
        }catch(XmlRpcException xre){
            flag = true;    	
        }
        // fail is reached only when getMasterRM returned without throwing.
        if (flag == false)
            fail("상태가 나빠서 익셉션이 발생해야 하는데 안했다.");
        
    }

    public void testMasterRM() throws Exception{
        AdminEngine ae = AdminEngine.getTestInstance();
        AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();
        ae.getTestInstance().init();
        Vector gasl = makeTestGasl("203.0.113.99");
        aeryh.updateASL("203.0.113.99");
        aeryh.sayGASL(gasl);
        assertEquals(AdminEngineState.MASTER_AE, aeryh.getAEState());   
        // As master, the URL is built from http, the GASL Host IP, a colon, the port 5480 and a
        // trailing slash, while getMasterRM returns only the IP.
        assertEquals("http://203.0.113.99:5480/", aeryh.getMasterRMUrl());
        assertEquals("203.0.113.99", aeryh.getMasterRM());
    }

    public void testMasterAEIPMaster() throws XmlRpcException {
        AdminEngine ae = AdminEngine.getTestInstance();
        AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();
        ae.getTestInstance().init();        
        Vector gasl = makeTestGasl("203.0.113.99");
        aeryh.updateASL("203.0.113.99");
        aeryh.sayGASL(gasl);
        assertEquals(AdminEngineState.MASTER_AE, aeryh.getAEState());   
        assertEquals("203.0.113.99", aeryh.getMasterAEIP());
    }

    public void testMasterAEIPSlave() throws XmlRpcException {
        AdminEngine ae = AdminEngine.getTestInstance();
        AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();
        ae.getTestInstance().init();        
        Vector gasl = makeTestGasl("203.0.113.99");
        aeryh.updateASL("203.0.113.98");
        aeryh.sayGASL(gasl);
        assertEquals(AdminEngineState.SLAVE_AE, aeryh.getAEState());   
        assertEquals("203.0.113.98", aeryh.getMasterAEIP());

    }

    
    /**
     * Builds the same host entry as makeTestGasl, except that component info is a single packed
     * byte encoded with Base64Util.
     */
    Vector makeTestComponentGasl(String ip, int cid, int status){
        Vector gasl = new Vector();
        Hashtable hht = new Hashtable();
        hht.put("Host IP", ip);
        hht.put("Host name","adminhost.example");
        hht.put("Host port", new Integer(5480));
        hht.put("CPU 1-load avr", new Double(0.14));
        hht.put("CPU User", new Double(600988.12));
        hht.put("CPU Sys", new Double(3076542.25));
        hht.put("CPU Idle", new Double(99));
        hht.put("Memory total", new Integer(438));
        hht.put("Memory used", new Integer(422));
        hht.put("Bandwidth", new Integer(2035));
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream(20);
	    int onOff = 0;
    	// Bit 7 holds onOff (here 0), cid is shifted left 2, and status fills the low two bits.
    	// Example: cid 3 and status 1 give (3<<2)|1 = 13. cid must fit in 5 bits and status in 2,
    	// or the fields overlap; write keeps only the low 8 bits.
    	int i = (onOff << 7) | (cid << 2) | status;		    	// 1byte
	    baos.write(i);
        String comp = null;
        try{
            comp = new String(Base64Util.encode(baos.toByteArray()));
        }catch (IOException io){
        }
        hht.put("component info", comp);
        
        gasl.add(hht);
        return gasl;	
    }
    public static Test suite() {
        TestSuite suite = new TestSuite();
        // The Class is looked up by name once and cached in testClass for later suite calls.
        suite.addTestSuite(testClass == null ? (testClass = classForName("com.lordara.eam.adminengine.AdminEngineRelatedYooHooTest")) : testClass);
        return suite;
    }
    
    public static void main(String[] args) throws Exception{
        TestRunner.run(suite());
    }
    static Class testClass;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException classnotfoundexception) {
            // A missing class is rethrown as NoClassDefFoundError with the original message.
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
    
}
