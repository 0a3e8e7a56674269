/*
 * Exercises YooHooInfo.translate on hand-built fixtures: outer Hashtables keyed by host IP, each
 * holding a per-host table of host name, port, CPU, memory, bandwidth and a "component info"
 * string. Each test first calls one initializeGaslN method, which rebuilds the shared fixture
 * fields, then translates the table and checks the server list, the component map, or which host
 * getmasterRM and getAnyRM return. Fixtures within a family differ only in their "component info"
 * values, so those values alone decide whether a manager is found or NoRepositoryManagerException
 * is thrown.
 */
package com.lordara.eam.adminengine;

import com.lordara.eam.base.NoRepositoryManagerException;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class YooHooInfoTest extends TestCase {
	
	private String masterRM=null;
	/**
	 * Single-host fixture: gasl1 maps the IP key to aslOfGasl1; initializeGasl1, initializeGasl3
	 * and initializeGasl4 all rewrite these two fields.
	 */
	private Hashtable gasl1;
	private Hashtable aslOfGasl1;
	
	private Hashtable gasl2;
	private Hashtable asl1OfGasl2;
	private Hashtable asl2OfGasl2;
	
	private Hashtable gaslNull;
	
    /**
     * JUnit 3 constructor taking the test method name; it also gives log4j its basic console
     * configuration, so log output from the code under test has somewhere to go.
     */
    public YooHooInfoTest(String method) {
        super(method);
        org.apache.log4j.BasicConfigurator.configure();
    }
    
    
    /**
     * Both hooks are empty, so a test that skips its initializer would pass null tables to
     * translate.
     */
    protected void setUp() {}
    protected void tearDown() {}
    
    /**
     * Builds the one-host fixture used by testNoRmAlive, testGetCompoHash1 and testTranslate1. CPU
     * figures are Doubles, while port, memory and bandwidth are Integers; testTranslate1 shows how
     * each one comes out in ServerInfo.
     */
    public void initializeGasl1() {
    	gasl1 = new Hashtable();
        aslOfGasl1= new Hashtable();
        aslOfGasl1.put("Host name", "host-a.example");
        aslOfGasl1.put("Host port", new Integer(15480));
        aslOfGasl1.put("CPU 1-load avr", new Double(0.14));
        // Fractional values built from Strings; translation truncates them, so 600988.12 is
        // expected to appear as "600988" in cpu_u.
        aslOfGasl1.put("CPU User", new Double("600988.12"));
        aslOfGasl1.put("CPU Sys", new Double("3076542.25"));
        aslOfGasl1.put("CPU Idle", new Double(99));
        aslOfGasl1.put("Memory total", new Integer(438));
        aslOfGasl1.put("Memory used", new Integer(422));
        aslOfGasl1.put("Bandwidth", new Integer(2035));
        aslOfGasl1.put("component info", "Bg==");
        gasl1.put("203.0.113.5", aslOfGasl1);
    }
    
    public void initializeGasl3() {
    	gasl1 = new Hashtable();
        aslOfGasl1= new Hashtable();
        aslOfGasl1.put("Host name", "host-a.example");
        aslOfGasl1.put("Host port", new Integer(15480));
        aslOfGasl1.put("CPU 1-load avr", new Double(0.14));
        aslOfGasl1.put("CPU User", new Double("600988.12"));
        aslOfGasl1.put("CPU Sys", new Double("3076542.25"));
        aslOfGasl1.put("CPU Idle", new Double(99));
        aslOfGasl1.put("Memory total", new Integer(438));
        aslOfGasl1.put("Memory used", new Integer(422));
        aslOfGasl1.put("Bandwidth", new Integer(2035));
        aslOfGasl1.put("component info", "GgYS");
        gasl1.put("203.0.113.5", aslOfGasl1);
    }
    
    /**
     * Another single-host variant; testGetMasterRM_MasterRMIsGenky expects this host from both
     * getters with this component info.
     */
    public void initializeGasl4() {
    	gasl1 = new Hashtable();
        aslOfGasl1= new Hashtable();
        aslOfGasl1.put("Host name", "host-a.example");
        aslOfGasl1.put("Host port", new Integer(15480));
        aslOfGasl1.put("CPU 1-load avr", new Double(0.14));
        aslOfGasl1.put("CPU User", new Double("600988.12"));
        aslOfGasl1.put("CPU Sys", new Double("3076542.25"));
        aslOfGasl1.put("CPU Idle", new Double(99));
        aslOfGasl1.put("Memory total", new Integer(438));
        aslOfGasl1.put("Memory used", new Integer(422));
        aslOfGasl1.put("Bandwidth", new Integer(2035));
        aslOfGasl1.put("component info", "GgaS");
        gasl1.put("203.0.113.5", aslOfGasl1);
    }
    
    public void initializeGasl2() {
    	gasl2 = new Hashtable();
    	asl1OfGasl2= new Hashtable();
        asl2OfGasl2= new Hashtable();
        
        asl2OfGasl2.put("Host name", "host-a.example");
        asl2OfGasl2.put("Host port", new Integer(15480));
        asl2OfGasl2.put("CPU 1-load avr", new Double(0));
        asl2OfGasl2.put("CPU User", new Double(0.20));
        asl2OfGasl2.put("CPU Sys", new Double(0.40));
        asl2OfGasl2.put("CPU Idle", new Double(99));
        asl2OfGasl2.put("Memory total", new Integer(438));
        asl2OfGasl2.put("Memory used", new Integer(423));
        asl2OfGasl2.put("Bandwidth", new Integer(3122));
        asl2OfGasl2.put("component info", "Bg==");
        gasl2.put("203.0.113.5", asl2OfGasl2);
        
        asl1OfGasl2.put("Host name", "host-b.example");
        asl1OfGasl2.put("Host port", new Integer(65480));
        asl1OfGasl2.put("CPU 1-load avr", new Double(0.11));
        asl1OfGasl2.put("CPU User", new Double(0.39));
        asl1OfGasl2.put("CPU Sys", new Double(1.99));
        asl1OfGasl2.put("CPU Idle", new Double(95.92));
        asl1OfGasl2.put("Memory total", new Integer(2048));
        asl1OfGasl2.put("Memory used", new Integer(1989));
        asl1OfGasl2.put("Bandwidth", new Integer(2));
        // The component info on this host is the one that testTranslate2 expects to yield six
        // components for 203.0.113.4.
        asl1OfGasl2.put("component info", "GgYWDpIJ");
        gasl2.put("203.0.113.4", asl1OfGasl2);
    }
    
    public void initializeGasl5() {
    	gasl2 = new Hashtable();
    	asl1OfGasl2= new Hashtable();
        asl2OfGasl2= new Hashtable();
	    
	    asl2OfGasl2.put("Host name", "host-a.example");
	    asl2OfGasl2.put("Host port", new Integer(15480));
	    asl2OfGasl2.put("CPU 1-load avr", new Double(0));
	    asl2OfGasl2.put("CPU User", new Double(0.20));
	    asl2OfGasl2.put("CPU Sys", new Double(0.40));
	    asl2OfGasl2.put("CPU Idle", new Double(99));
	    asl2OfGasl2.put("Memory total", new Integer(438));
	    asl2OfGasl2.put("Memory used", new Integer(423));
	    asl2OfGasl2.put("Bandwidth", new Integer(3122));
	    asl2OfGasl2.put("component info", "GgYS");
	    gasl2.put("203.0.113.5", asl2OfGasl2);
	    
	    asl1OfGasl2.put("Host name", "host-b.example");
	    asl1OfGasl2.put("Host port", new Integer(65480));
	    asl1OfGasl2.put("CPU 1-load avr", new Double(0.11));
	    asl1OfGasl2.put("CPU User", new Double(0.39));
	    asl1OfGasl2.put("CPU Sys", new Double(1.99));
	    asl1OfGasl2.put("CPU Idle", new Double(95.92));
	    asl1OfGasl2.put("Memory total", new Integer(2048));
	    asl1OfGasl2.put("Memory used", new Integer(1989));
	    asl1OfGasl2.put("Bandwidth", new Integer(2));
	    asl1OfGasl2.put("component info", "kw==");
	    gasl2.put("203.0.113.4", asl1OfGasl2);
    }
    
    /**
     * Variant in which neither host yields a manager: testGetMasterRM_AnyRMIsInErrorState expects
     * both getters to throw.
     */
    public void initializeGasl6() {
    	gasl2 = new Hashtable();
    	asl1OfGasl2= new Hashtable();
        asl2OfGasl2= new Hashtable();
	    
	    asl2OfGasl2.put("Host name", "host-a.example");
	    asl2OfGasl2.put("Host port", new Integer(15480));
	    asl2OfGasl2.put("CPU 1-load avr", new Double(0));
	    asl2OfGasl2.put("CPU User", new Double(0.20));
	    asl2OfGasl2.put("CPU Sys", new Double(0.40));
	    asl2OfGasl2.put("CPU Idle", new Double(99));
	    asl2OfGasl2.put("Memory total", new Integer(438));
	    asl2OfGasl2.put("Memory used", new Integer(423));
	    asl2OfGasl2.put("Bandwidth", new Integer(3122));
	    asl2OfGasl2.put("component info", "Ew==");
	    gasl2.put("203.0.113.5", asl2OfGasl2);
	    
	    asl1OfGasl2.put("Host name", "host-b.example");
	    asl1OfGasl2.put("Host port", new Integer(65480));
	    asl1OfGasl2.put("CPU 1-load avr", new Double(0.11));
	    asl1OfGasl2.put("CPU User", new Double(0.39));
	    asl1OfGasl2.put("CPU Sys", new Double(1.99));
	    asl1OfGasl2.put("CPU Idle", new Double(95.92));
	    asl1OfGasl2.put("Memory total", new Integer(2048));
	    asl1OfGasl2.put("Memory used", new Integer(1989));
	    asl1OfGasl2.put("Bandwidth", new Integer(2));
	    asl1OfGasl2.put("component info", "kw==");
	    gasl2.put("203.0.113.4", asl1OfGasl2);
    }
    
    public void initializeGasl7() {
    	gasl2 = new Hashtable();
    	asl1OfGasl2= new Hashtable();
        asl2OfGasl2= new Hashtable();
	    
	    asl2OfGasl2.put("Host name", "host-a.example");
	    asl2OfGasl2.put("Host port", new Integer(15480));
	    asl2OfGasl2.put("CPU 1-load avr", new Double(0));
	    asl2OfGasl2.put("CPU User", new Double(0.20));
	    asl2OfGasl2.put("CPU Sys", new Double(0.40));
	    asl2OfGasl2.put("CPU Idle", new Double(99));
	    asl2OfGasl2.put("Memory total", new Integer(438));
	    asl2OfGasl2.put("Memory used", new Integer(423));
	    asl2OfGasl2.put("Bandwidth", new Integer(3122));
	    asl2OfGasl2.put("component info", "GgYS");
	    gasl2.put("203.0.113.5", asl2OfGasl2);
	    
	    asl1OfGasl2.put("Host name", "host-b.example");
	    asl1OfGasl2.put("Host port", new Integer(65480));
	    asl1OfGasl2.put("CPU 1-load avr", new Double(0.11));
	    asl1OfGasl2.put("CPU User", new Double(0.39));
	    asl1OfGasl2.put("CPU Sys", new Double(1.99));
	    asl1OfGasl2.put("CPU Idle", new Double(95.92));
	    asl1OfGasl2.put("Memory total", new Integer(2048));
	    asl1OfGasl2.put("Memory used", new Integer(1989));
	    asl1OfGasl2.put("Bandwidth", new Integer(2));
	    asl1OfGasl2.put("component info", "GgaS");
	    gasl2.put("203.0.113.4", asl1OfGasl2);
    }
    
    /**
     * Checks that master and any selection can land on different hosts; the component map is
     * printed for inspection only.
     */
    public void testMasterAndAnyAlive() {
    	initializeGasl7();
    	YooHooInfo testInfo = YooHooInfo.translate(gasl2);
    	System.out.println("gasl7"+testInfo.getCompoHash());
    	
    	// NoRepositoryManagerException is checked, so it is caught and turned into an assertion
    	// failure rather than a test error.
    	try {
			Assert.assertEquals("203.0.113.4", testInfo.getmasterRM());
			Assert.assertEquals("203.0.113.5", testInfo.getAnyRM());
		} catch (NoRepositoryManagerException nrme) {
			Assert.fail("실패");
		} 
    }
    
    public void testGetMasterRM_MasterRMIsGenky() {
    	initializeGasl4();
    	YooHooInfo testInfo = YooHooInfo.translate(gasl1);
    	
    	try {
			Assert.assertEquals("203.0.113.5", testInfo.getmasterRM());
			Assert.assertEquals("203.0.113.5", testInfo.getAnyRM());
		} catch (NoRepositoryManagerException nrme) {
			Assert.fail("실패");
		} 
    }
    
    public void testGetMasterRM_ThereIsOnlyAnyRM() {
    	initializeGasl3();
    	YooHooInfo testInfo = YooHooInfo.translate(gasl1);
    	
    	try {
			Assert.assertEquals("203.0.113.5", testInfo.getmasterRM());
			Assert.assertEquals("203.0.113.5", testInfo.getAnyRM());
		} catch (NoRepositoryManagerException nrme) {
			Assert.fail("실패");
		} 
    }
    
    public void testGetMasterRM_MasterIsInErrorState() {
    	initializeGasl5();
    	YooHooInfo testInfo = YooHooInfo.translate(gasl2);
    	
    	try {
			Assert.assertEquals("203.0.113.5", testInfo.getmasterRM());
			Assert.assertEquals("203.0.113.5", testInfo.getAnyRM());
		} catch (NoRepositoryManagerException nrme) {
			Assert.fail("실패");
		} 
    }
    
    public void testGetMasterRM_AnyRMIsInErrorState() {
    	initializeGasl6();
    	YooHooInfo testInfo = YooHooInfo.translate(gasl2);
    	
    	try {
			// The expected string is never compared, because getmasterRM must throw before
			// assertEquals runs; reaching the fail call below means no exception was raised.
			Assert.assertEquals("어차피 익셉션 나와", testInfo.getmasterRM());
			Assert.fail("테스트 실패");
		} catch (NoRepositoryManagerException nrme) {
			// Catching the exception is the pass condition here.
			;
		} 
		
		// A separate try block, so getAnyRM is still checked after getmasterRM has already thrown.
		try {
			Assert.assertEquals("어차피 익셉션 나와", testInfo.getAnyRM());
			Assert.fail("테스트 실패");
		} catch (NoRepositoryManagerException nrme) {
			;
		} 
    }
    
    /**
     * With the initializeGasl1 component info no host qualifies, so both getters must throw
     * NoRepositoryManagerException.
     */
    public void testNoRmAlive() {
    	initializeGasl1();
    	YooHooInfo testInfo = YooHooInfo.translate(gasl1);
    	
    	try {
			Assert.assertEquals("어차피 익셉션 나와", testInfo.getmasterRM());
			Assert.fail("테스트 실패");
		} catch (NoRepositoryManagerException nrme) {
			;
		} 
		
		try {
			Assert.assertEquals("어차피 익셉션 나와", testInfo.getAnyRM());
			Assert.fail("테스트 실패");
		} catch (NoRepositoryManagerException nrme) {
			;
		} 
    }
    
    
    public void testGetCompoHash1() {
    	initializeGasl1();
    	YooHooInfo testInfo = YooHooInfo.translate(gasl1);
    	Hashtable compoHash = new Hashtable();
    	List li = new Vector();
    	NDComponentInfo ci = new NDComponentInfo();
    	ci.setId(1);
    	ci.setIsMR(0);
    	ci.setStatus(2);
    	ci.setUrl("http://203.0.113.5:15480/");
    	ci.setHostName("host-a.example");
    	li.add(ci);
    	compoHash.put(String.valueOf(1), li);
    	Assert.assertEquals(compoHash, testInfo.getCompoHash());
    }
    
    
    public void testTranslate2() {
    	initializeGasl2();
    	YooHooInfo testInfo = YooHooInfo.translate(gasl2);
    	
    	List serverList = testInfo.getServerList();
    	ServerInfo serverInfo = (ServerInfo)serverList.get(1);
    	Assert.assertEquals(serverInfo.hostip, "203.0.113.4");
		Assert.assertEquals(serverInfo.servername, "host-b.example");
		// The port is expected as the String "65480", even though the fixture stores an Integer.
		Assert.assertEquals(serverInfo.port, "65480");
		Assert.assertEquals(serverInfo.cpu1, String.valueOf(new Double(0.11).intValue()));
		Assert.assertEquals(serverInfo.cpu_u, Integer.toString(0));
		Assert.assertEquals(serverInfo.cpu_s, Integer.toString(1));
		Assert.assertEquals(serverInfo.cpu_i, Integer.toString(95));
		Assert.assertEquals(serverInfo.memory1, new Double(new Integer(1989).intValue()));
		Assert.assertEquals(serverInfo.memory2, new Double(new Integer(2048).intValue()));
		Assert.assertEquals(serverInfo.bandwidth, new Integer(2));
		List li = new Vector();
		NDComponentInfo ci = new NDComponentInfo();
		ci.setId(6);
		ci.setIsMR(0);
		ci.setStatus(2);
		ci.setUrl("http://203.0.113.4:65480/");
		ci.setHostName("host-b.example");
		li.add(ci);
		ci = new NDComponentInfo();
		ci.setId(1);
		ci.setIsMR(0);
		ci.setStatus(2);
		ci.setUrl("http://203.0.113.4:65480/");
		ci.setHostName("host-b.example");
		li.add(ci);
		
		ci = new NDComponentInfo();
		ci.setId(5);
		ci.setIsMR(0);
		ci.setStatus(2);
		ci.setUrl("http://203.0.113.4:65480/");
		ci.setHostName("host-b.example");
		li.add(ci);
		
		ci = new NDComponentInfo();
		ci.setId(3);
		ci.setIsMR(0);
		ci.setStatus(2);
		ci.setUrl("http://203.0.113.4:65480/");
		ci.setHostName("host-b.example");
		li.add(ci);
		
		ci = new NDComponentInfo();
		ci.setId(4);
		ci.setIsMR(1);
		ci.setStatus(2);
		ci.setUrl("http://203.0.113.4:65480/");
		ci.setHostName("host-b.example");
		li.add(ci);
		
		ci = new NDComponentInfo();
		ci.setId(2);
		ci.setIsMR(0);
		ci.setStatus(1);
		ci.setUrl("http://203.0.113.4:65480/");
		ci.setHostName("host-b.example");
		li.add(ci);
		
		System.out.println("li : ");
		System.out.println(li);
		System.out.println("sever : ");
		System.out.println(serverInfo.componentVec);
		
		li.equals(serverInfo.componentVec);
    }
    
    /**
     * Single-host translation: the port becomes "15480", CPU Sys 3076542.25 becomes "3076542", and
     * Memory used and Memory total map to memory1 and memory2 as 422.0 and 438.0.
     */
    public void testTranslate1() {
    	initializeGasl1();
    	YooHooInfo testInfo = YooHooInfo.translate(gasl1);
    	
    	List serverList = testInfo.getServerList();
    	ServerInfo serverInfo = (ServerInfo)serverList.get(0);
    	Assert.assertEquals(serverInfo.hostip, "203.0.113.5");
		Assert.assertEquals(serverInfo.servername, "host-a.example");
		Assert.assertEquals(serverInfo.port, "15480");
		// 0.14 truncates to 0, so cpu1 is expected as "0".
		Assert.assertEquals(serverInfo.cpu1, String.valueOf(new Double(0.14).intValue()));
		Assert.assertEquals(serverInfo.cpu_u, Integer.toString(600988));
		Assert.assertEquals(serverInfo.cpu_s, Integer.toString(3076542));
		Assert.assertEquals(serverInfo.cpu_i, Integer.toString(99));
		Assert.assertEquals(serverInfo.memory1, new Double(new Integer(422).intValue()));
		Assert.assertEquals(serverInfo.memory2, new Double(new Integer(438).intValue()));
		Assert.assertEquals(serverInfo.bandwidth, new Integer(2035));
		
    }
    
    

    /**
     * Builds the suite from the class object cached in yooHooInfoTestClass, loading it by name
     * only on first use.
     */
    public static Test suite() { TestSuite suite = new TestSuite(); suite.addTestSuite(yooHooInfoTestClass == null ? (yooHooInfoTestClass = loadClass("com.lordara.eam.adminengine.YooHooInfoTest")) : yooHooInfoTestClass); return suite; }
    /**
     * main runs the suite with the text runner. loadClass rethrows ClassNotFoundException as
     * NoClassDefFoundError, an unchecked error, so suite needs no throws clause.
     */
    public static void main(String args[]) throws Exception { TestRunner.run(suite()); } static Class yooHooInfoTestClass; static Class loadClass(String className) { try { return Class.forName(className); }
catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
    
}
