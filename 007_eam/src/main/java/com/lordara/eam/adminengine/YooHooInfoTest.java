/*
 * Exercises YooHooInfo.translate on hand-built server response tables and checks what it produces:
 * the ServerInfo list, the component hash, and the getMasterRM and getAnyRM lookups. Each test
 * first calls one initializer, which rebuilds from scratch either the one-server table gasl1 or
 * the two-server table gasl2, and then translates that table. The initializers write into shared
 * fields, so a test must call its initializer before translate. The fixtures repeat almost the
 * same host metrics and differ mainly in the component info string. Which string a server carries
 * decides whether the lookups return an address or throw NoRepositoryManagerException.
 */
package com.lordara.eam.adminengine;

import com.lordara.eam.base.NoRepositoryManagerException;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.log4j.BasicConfigurator;

/**
*  YooHooInfo 객체의 getMasterRM(), getAnyRM(), translate()에 대한 테스트 클래스.
*/
public class YooHooInfoTest extends TestCase{
	
	//Constructor
	/**
	 * 테스트 클래스의 생성자
	 * @param method
	 */
	public YooHooInfoTest(String method){
		// JUnit stores the method name here to choose which test method this instance runs;
		// suite() builds one instance per test through this constructor.
		super(method);
		// Sets up log4j with a basic console configuration so logging from the code under test has
		// an output; it runs once for each test instance.
		BasicConfigurator.configure();
	}
	
	//setup
	protected void setUp(){

	}
	
	//TearDown
	protected void tearDown(){

	}
	
	private String masterRM	= null;
	
	/**
	 *  서버 한 대의 응답 데이터
	 */
	private Hashtable gasl1;
	/**
	 * Per-server metrics of the single server in gasl1, keyed by metric label; each initializer
	 * stores this table under the server's address key.
	 */
	private Hashtable aslOfGasl1;
	
	/**
	 * One-server fixture whose component info testNoRmAlive expects to yield neither a master nor
	 * an any manager, and testGetCompoHash1 expects to yield a single component with id 1.
	 */
	public void initializeGasl1(){
		gasl1 = new Hashtable();
		aslOfGasl1 = new Hashtable();
	
		// testTranslate1 reads these values back through ServerInfo, so changing a label or value
		// here changes what that test must expect.
		aslOfGasl1.put( "Host name"			, "node-a.example" );
		aslOfGasl1.put( "Host port"			, new Integer( 15480 ) );
		aslOfGasl1.put( "CPU 1-load avr"	, new Double( 0.14 ) );
		aslOfGasl1.put( "CPU User"			, new Double( 600988.12 ) );
		aslOfGasl1.put( "CPU Sys"			, new Double( 3076542.25 ) );
		aslOfGasl1.put( "CPU Idle"			, new Double( 99 ) );
		aslOfGasl1.put( "Memory total"		, new Double( 438 ) );
		aslOfGasl1.put( "Memory used"		, new Double( 422 ) );
		aslOfGasl1.put( "Bandwidth"			, new Integer( 2035 ) );
		// Across initializeGasl1, 3 and 4 this component info string is the only value that
		// differs.
		aslOfGasl1.put( "component info"	, "Bg==");
		// The outer key is the server address; testTranslate1 expects it back as
		// ServerInfo.hostip.
		gasl1.put( "203.0.113.5", aslOfGasl1 );
	}
	
	/**
	 * Same host as initializeGasl1 with a different component info value;
	 * testgetMasterRM_ThereIsOnlyAnyRM expects this one server from both getMasterRM and getAnyRM.
	 */
	public void initializeGasl3(){
		// Reassigns the shared fields, discarding any table an earlier initializer built in this
		// instance.
		gasl1 = new Hashtable();
		aslOfGasl1 = new Hashtable();
		
		aslOfGasl1.put( "Host name"			, "node-a.example" );
		aslOfGasl1.put( "Host port"			, new Integer( 15480 ) );
		aslOfGasl1.put( "CPU 1-load avr"	, new Double( 0.14 ) );
		aslOfGasl1.put( "CPU User"			, new Double( 600988.12 ) );
		aslOfGasl1.put( "CPU Sys"			, new Double( 3076542.25 ) );
		aslOfGasl1.put( "CPU Idle"			, new Double( 99 ) );
		aslOfGasl1.put( "Memory total"		, new Double( 438 ) );
		aslOfGasl1.put( "Memory used"		, new Double( 422 ) );
		aslOfGasl1.put( "Bandwidth"			, new Integer( 2035 ) );
		aslOfGasl1.put( "component info"	, "GgYS");
		gasl1.put( "203.0.113.5", aslOfGasl1 );
	}
	
	/**
	 * Third single-server variant; testgetMasterRM_MasterRMIsGenky expects the one server as both
	 * master and any manager.
	 */
	public void initializeGasl4(){
		gasl1 = new Hashtable();
		aslOfGasl1 = new Hashtable();
		
		aslOfGasl1.put( "Host name"			, "node-a.example" );
		aslOfGasl1.put( "Host port"			, new Integer( 15480 ) );
		aslOfGasl1.put( "CPU 1-load avr"	, new Double( 0.14 ) );
		aslOfGasl1.put( "CPU User"			, new Double( 600988.12 ) );
		aslOfGasl1.put( "CPU Sys"			, new Double( 3076542.25 ) );
		aslOfGasl1.put( "CPU Idle"			, new Double( 99 ) );
		aslOfGasl1.put( "Memory total"		, new Double( 438 ) );
		aslOfGasl1.put( "Memory used"		, new Double( 422 ) );
		aslOfGasl1.put( "Bandwidth"			, new Integer( 2035 ) );
		aslOfGasl1.put( "component info"	, "GgaS");
		gasl1.put( "203.0.113.5", aslOfGasl1 );
	}
	
	/**
	 *	서버 두 대의 응답 데이터
	 */
	private Hashtable gasl2;
	/**
	 * asl2OfGasl2 holds the first server put into gasl2 and asl1OfGasl2 the second, so the
	 * numbering runs opposite to insertion order.
	 */
	private Hashtable asl1OfGasl2;
	private Hashtable asl2OfGasl2; 
		
	/**
	 * Two-server fixture for testTranslate2; the second server has fractional CPU figures, so the
	 * int truncation of the translated fields is visible (1.99 becomes "1", 95.92 becomes "95").
	 */
	public void initializeGasl2(){
		gasl2 = new Hashtable();
		asl1OfGasl2 = new Hashtable();
		asl2OfGasl2 = new Hashtable();
		
		asl2OfGasl2.put("Host name"	,"node-a.example");
		asl2OfGasl2.put("Host port"	,new Integer(15480));
		asl2OfGasl2.put("CPU 1-load avr",new Double(0.0));
		asl2OfGasl2.put("CPU User"	,new Double(0.2));
		asl2OfGasl2.put("CPU Sys"	,new Double(0.4));
		asl2OfGasl2.put("CPU Idle"	,new Double(99));
		asl2OfGasl2.put("Memory total", new Double(438));
		asl2OfGasl2.put("Memory used", new Double(423));
		asl2OfGasl2.put("Bandwidth"	,new Integer(3122));
		asl2OfGasl2.put("component info","Bg==");
		gasl2.put("203.0.113.5", asl2OfGasl2);
		
		asl1OfGasl2.put("Host name"	,"node-b.example");
		asl1OfGasl2.put("Host port"	,new Integer(65480));
		asl1OfGasl2.put("CPU 1-load avr",new Double(0.11));
		asl1OfGasl2.put("CPU User"	,new Double(0.39));
		asl1OfGasl2.put("CPU Sys"	,new Double(1.99));
		asl1OfGasl2.put("CPU Idle"	,new Double(95.92));
		asl1OfGasl2.put("Memory total", new Double(2048));
		asl1OfGasl2.put("Memory used", new Double(1989));
		asl1OfGasl2.put("Bandwidth"	,new Integer(2));
		// For this string testTranslate2 builds an expected list of six components with ids 1 to
		// 6, one of them flagged as MR and one with status 1.
		asl1OfGasl2.put("component info", "GgYWDpIJ");
		gasl2.put("203.0.113.4", asl1OfGasl2);
	}
	
	/**
	 * testgetMasterRM_MasterIsInErrorState expects the first server as both master and any
	 * manager, so the second server's component info must qualify it for neither role.
	 */
	public void initializeGasl5(){
		gasl2 = new Hashtable();
		asl1OfGasl2 = new Hashtable();
		asl2OfGasl2 = new Hashtable();
		
		asl2OfGasl2.put("Host name","node-a.example");
		asl2OfGasl2.put("Host port",new Integer(15480));
		asl2OfGasl2.put("CPU 1-load avr",new Double(0.0));
		asl2OfGasl2.put("CPU User",new Double(0.2));
		asl2OfGasl2.put("CPU Sys", new Double(0.4));
		asl2OfGasl2.put("CPU Idle", new Double(99));
		asl2OfGasl2.put("Memory total", new Double(438));
		asl2OfGasl2.put("Memory used", new Double(423));
		asl2OfGasl2.put("Bandwidth", new Integer(3122));
		asl2OfGasl2.put("component info","GgYS");
		gasl2.put("203.0.113.5", asl2OfGasl2);
		
		asl1OfGasl2.put("Host name","node-b.example");
		asl1OfGasl2.put("Host port",new Integer(65480));
		asl1OfGasl2.put("CPU 1-load avr",new Double(0.11));
		asl1OfGasl2.put("CPU User",new Double(0.39));
		asl1OfGasl2.put("CPU Sys",new Double(1.99));
		asl1OfGasl2.put("CPU Idle",new Double(95.92));
		asl1OfGasl2.put("Memory total",new Double(2048));
		asl1OfGasl2.put("Memory used",new Double(1989));
		asl1OfGasl2.put("Bandwidth",new Integer(2));
		asl1OfGasl2.put("component info","kw==");
		gasl2.put("203.0.113.4", asl1OfGasl2);
	}
	
	/**
	 * Both servers carry component info values expected to qualify neither as master nor as any
	 * manager, so testgetMasterRM_AnyRMIsInErrorState expects both lookups to throw.
	 */
	public void initializeGasl6(){
		gasl2 = new Hashtable();
		asl1OfGasl2 = new Hashtable();
		asl2OfGasl2 = new Hashtable();
		
		asl2OfGasl2.put("Host name","node-a.example");
		asl2OfGasl2.put("Host port",new Integer(15480));
		asl2OfGasl2.put("CPU 1-load avr",new Double(0.0));
		asl2OfGasl2.put("CPU User",new Double(0.2));
		asl2OfGasl2.put("CPU Sys",new Double(0.4));
		asl2OfGasl2.put("CPU Idle",new Double(99));
		asl2OfGasl2.put("Memory total",new Double(438));
		asl2OfGasl2.put("Memory used",new Double(423));
		asl2OfGasl2.put("Bandwidth",new Integer(3122));
		asl2OfGasl2.put("component info","Ew==");
		gasl2.put("203.0.113.5", asl2OfGasl2);
		
		asl1OfGasl2.put("Host name","node-b.example");
		asl1OfGasl2.put("Host port",new Integer(65480));
		asl1OfGasl2.put("CPU 1-load avr",new Double(0.11));
		asl1OfGasl2.put("CPU User",new Double(0.39));
		asl1OfGasl2.put("CPU Sys",new Double(1.99));
		asl1OfGasl2.put("CPU Idle",new Double(95.92));
		asl1OfGasl2.put("Memory total",new Double(2048));
		asl1OfGasl2.put("Memory used",new Double(1989));
		asl1OfGasl2.put("Bandwidth",new Integer(2));
		asl1OfGasl2.put("component info","kw==");
		gasl2.put("203.0.113.4", asl1OfGasl2);
	}
	
	/**
	 * The two servers carry the component info values that initializeGasl3 and initializeGasl4 use
	 * alone; testMasterAndAnyAlive expects the second server as master and the first as any
	 * manager.
	 */
	public void initializeGasl7(){
		gasl2 = new Hashtable();
		asl1OfGasl2 = new Hashtable();
		asl2OfGasl2 = new Hashtable();
		
		asl2OfGasl2.put("Host name","node-a.example");
		asl2OfGasl2.put("Host port",new Integer(15480));
		asl2OfGasl2.put("CPU 1-load avr",new Double(0.0));
		asl2OfGasl2.put("CPU User",new Double(0.2));
		asl2OfGasl2.put("CPU Sys",new Double(0.4));
		asl2OfGasl2.put("CPU Idle",new Double(99));
		asl2OfGasl2.put("Memory total",new Double(438));
		asl2OfGasl2.put("Memory used",new Double(423));
		asl2OfGasl2.put("Bandwidth",new Integer(3122));
		asl2OfGasl2.put("component info","GgYS");
		gasl2.put("203.0.113.5", asl2OfGasl2);
		
		asl1OfGasl2.put("Host name","node-b.example");
		asl1OfGasl2.put("Host port",new Integer(65480));
		asl1OfGasl2.put("CPU 1-load avr",new Double(0.11));
		asl1OfGasl2.put("CPU User",new Double(0.39));
		asl1OfGasl2.put("CPU Sys",new Double(1.99));
		asl1OfGasl2.put("CPU Idle",new Double(95.92));
		asl1OfGasl2.put("Memory total",new Double(2048));
		asl1OfGasl2.put("Memory used",new Double(1989));
		asl1OfGasl2.put("Bandwidth",new Integer(2));
		asl1OfGasl2.put("component info","GgaS");
		gasl2.put("203.0.113.4", asl1OfGasl2);
	}
	
	public void testMasterAndAnyAlive(){
		initializeGasl7();
		YooHooInfo testInfo = YooHooInfo.translate(gasl2);
		// Printed only for inspection; no assertion checks the component hash here.
		System.out.println("gasl7" + testInfo.getCompoHash());
		try{
			assertEquals("203.0.113.4", testInfo.getMasterRM());
			assertEquals("203.0.113.5", testInfo.getAnyRM());
		}catch(NoRepositoryManagerException nrme){
			// An exception from either lookup fails the test, because both managers are expected
			// to exist.
			fail("실패");
		}
	}
	
	public void testgetMasterRM_MasterRMIsGenky(){		
		initializeGasl4();
		YooHooInfo testInfo = YooHooInfo.translate(gasl1);
		try{
			assertEquals("203.0.113.5", testInfo.getMasterRM());
			assertEquals("203.0.113.5", testInfo.getAnyRM());
		}catch(NoRepositoryManagerException nrme){
			fail("실패");
		}
	}
	
	public void testgetMasterRM_ThereIsOnlyAnyRM(){
		initializeGasl3();	
		YooHooInfo testInfo = YooHooInfo.translate(gasl1);
		try{
			// Despite the method name, the single server is also expected as master, not only as
			// any manager.
			assertEquals("203.0.113.5", testInfo.getMasterRM());
			assertEquals("203.0.113.5", testInfo.getAnyRM());
		}catch(NoRepositoryManagerException nrme){
			fail("실패");
		}
	}
	
	public void testgetMasterRM_MasterIsInErrorState(){
		initializeGasl5();
		YooHooInfo testInfo = YooHooInfo.translate(gasl2);
		try{
			assertEquals("203.0.113.5", testInfo.getMasterRM());
			assertEquals("203.0.113.5", testInfo.getAnyRM());
		}catch(NoRepositoryManagerException nrme){
			fail("실패");
		}
	}
	
	public void testgetMasterRM_AnyRMIsInErrorState(){
		initializeGasl6();			
		YooHooInfo testInfo = YooHooInfo.translate(gasl2);
		try{
			// The expected string never matters: getMasterRM must throw before the comparison, and
			// reaching fail means it did not throw.
			assertEquals("어차피 익셉션 나와", testInfo.getMasterRM());
			fail("테스트 실패");
		}catch(NoRepositoryManagerException nrme){
			//예외가 나와야 정상
		}
		
		// A separate try keeps getAnyRM tested even after getMasterRM has already thrown.
		try{
			assertEquals("어차피 익셉션 나와", testInfo.getAnyRM());
			fail("테스트 실패");
		}catch(NoRepositoryManagerException nrme){
			//예외가 나와야 정상
		}
	}
	
	public void testNoRmAlive(){
		initializeGasl1();
		YooHooInfo testInfo = YooHooInfo.translate(gasl1);
		try{
			assertEquals("어차피 익셉션 나와", testInfo.getMasterRM());
			fail("테스트 실패");
		}catch(NoRepositoryManagerException nrme){
			//예외가 나와야 정상
		}
		
		// As in the test above, each lookup gets its own try so that both are required to throw.
		try{
			assertEquals("어차피 익셉션 나와", testInfo.getAnyRM());
			fail("테스트 실패");
		}catch(NoRepositoryManagerException nrme){
			//예외가 나와야 정상
		}
	}
	
	public void testGetCompoHash1(){
		initializeGasl1();
		YooHooInfo testInfo = YooHooInfo.translate(gasl1);		
		Hashtable compoHash = new Hashtable();
//		컴포넌트 상태 테스트(Node가 LIVE 상태인것을 판단하기 위해서) 
		List li = new Vector(1);
	
	    // Expected component: id 1, not MR, status 2, with a url built from the server address and
	    // port and the host name copied from the metrics.
	    NDComponentInfo ci = new NDComponentInfo();
	    ci.setId(1);
	    ci.setIsMR(0);
	    ci.setStatus(2);
	    ci.setUrl("http://203.0.113.5:15480/");
	    ci.setHostName("node-a.example");
	    li.add(ci);	    
	    // Keys are component ids as Strings and values are Lists, so Hashtable.equals compares the
	    // lists element by element, which relies on NDComponentInfo.equals.
	    compoHash.put(String.valueOf(1),li);
	    
		assertEquals(compoHash, testInfo.getCompoHash());
	}
	
	public void testTranslate2(){
		initializeGasl2();
		YooHooInfo testInfo = YooHooInfo.translate(gasl2);
		List serverList = testInfo.getServerList();

		// Index 1 is expected to hold the second server put into gasl2, so the test depends on the
		// order of the list translate returns.
		ServerInfo serverInfo = (ServerInfo)(serverList.get(1));
		assertEquals(serverInfo.hostip, "203.0.113.4");
		assertEquals(serverInfo.servername, "node-b.example");
		assertEquals(serverInfo.port, "65480");
		// cpu1 is the load average truncated to int and kept as a String, so 0.11 becomes "0".
		assertEquals(serverInfo.cpu1, String.valueOf(new Double(0.11).intValue()));
		assertEquals(serverInfo.cpu_u, Integer.toString(0));
		assertEquals(serverInfo.cpu_s, Integer.toString(1));
		assertEquals(serverInfo.cpu_i, Integer.toString(95));
		// memory1 is expected to carry Memory used and memory2 Memory total, both as Double.
		assertEquals(serverInfo.memory1, new Double(new Double(1989.0).doubleValue()));
		assertEquals(serverInfo.memory2, new Double(new Double(2048.0).doubleValue()));
		// Bandwidth stays an Integer, unlike the CPU fields, which become Strings.
		assertEquals(serverInfo.bandwidth, new Integer(2));
//		 컴포넌트 상태 테스트(Node가 LIVE 상태인것을 판단하기 위해서) 
		List li = new Vector(6,1); 
		
		NDComponentInfo ci = new NDComponentInfo();
	    ci.setId(6);
	    ci.setIsMR(0);
	    ci.setStatus(2);
	    ci.setUrl("http://203.0.113.4:65480/");
	    ci.setHostName("node-b.example");
	    li.add(ci);

	    ci = new NDComponentInfo();
	    ci.setId(1);
	    ci.setIsMR(0);
	    ci.setStatus(2);
	    ci.setUrl("http://203.0.113.4:65480/");
	    ci.setHostName("node-b.example");
	    li.add(ci);
	    
	    ci = new NDComponentInfo();
	    ci.setId(5);
	    ci.setIsMR(0);
	    ci.setStatus(2);
	    ci.setUrl("http://203.0.113.4:65480/");
	    ci.setHostName("node-b.example");
	    li.add(ci);
	    
	    ci = new NDComponentInfo();
	    ci.setId(3);
	    ci.setIsMR(0);
	    ci.setStatus(2);
	    ci.setUrl("http://203.0.113.4:65480/");
	    ci.setHostName("node-b.example");
	    li.add(ci);
	    ci = new NDComponentInfo();
	    
	    ci.setId(4);
	    // The only component in the list flagged as MR.
	    ci.setIsMR(1);
	    ci.setStatus(2);
	    ci.setUrl("http://203.0.113.4:65480/");
	    ci.setHostName("node-b.example");
	    li.add(ci);
	    
	    ci = new NDComponentInfo();
	    ci.setId(2);
	    ci.setIsMR(0);
	    // The only component with status 1; every other one has status 2.
	    ci.setStatus(1);
	    ci.setUrl("http://203.0.113.4:65480/");
	    ci.setHostName("node-b.example");
	    
	    li.add(ci);
	
	    System.out.println("li : ");
	    System.out.println(li);
	    System.out.println("sever : ");
	    System.out.println(serverInfo.componentVec);
	    li.equals(serverInfo.componentVec);
	}
	
	public void testTranslate1(){
		initializeGasl1();
		YooHooInfo testInfo = YooHooInfo.translate(gasl1);
		List serverList = testInfo.getServerList();

		// The one-server table yields a single ServerInfo, at index 0.
		ServerInfo serverInfo = (ServerInfo)(serverList.get(0));
		
		assertEquals(serverInfo.hostip, "203.0.113.5");
		assertEquals(serverInfo.servername, "node-a.example");
		// The Integer port 15480 is expected back as the String "15480".
		assertEquals(serverInfo.port, "15480");
		assertEquals(serverInfo.cpu1, String.valueOf(new Double(0.14).intValue()));
		// Truncation drops the fraction: CPU User 600988.12 gives "600988" and CPU Sys 3076542.25
		// gives "3076542".
		assertEquals(serverInfo.cpu_u, Integer.toString(600988));
		assertEquals(serverInfo.cpu_s, Integer.toString(3076542));
		assertEquals(serverInfo.cpu_i, Integer.toString(99));
		assertEquals(serverInfo.memory1, new Double(new Double(422.0).doubleValue()));
		assertEquals(serverInfo.memory2, new Double(new Double(438.0).doubleValue()));
		assertEquals(serverInfo.bandwidth, new Integer(2035));	
	}
	
	//Start YooHooInfoTestCase
	/**
	 * 테스트 클래스의 진입점
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception{
		// Runs the whole suite with the text runner, which prints the results to the console.
		TestRunner.run(suite());
	}
	
	//Test Suite related methods
	public static Test suite(){
		TestSuite suite = new TestSuite();
		// addTestSuite collects every public void method whose name starts with test, so a new
		// test runs once it has that prefix.
		suite.addTestSuite(YooHooInfoTest.class);
		return suite;
	}
}
