/*
 * Tests Application by loading small service tables and checking the lookups that answer by base
 * id or URL path. Each fixture is written as an array literal and parsed by XmlRpcStringParser
 * into a Vector of service entries. An anonymous Application subclass replaces
 * makeFullURLwithResourceID with a fixed map, so expanding resource ids needs nothing outside this
 * class. Each test first calls setApplication with one fixture and then checks root resource,
 * service name, primary base id, URL splitting and SSO type. Unknown bases must raise
 * XmlRpcException with code 2500, and one test runs setApplication from ten threads at once.
 */
package com.lordara.eam.pde;

import com.lordara.eam.tester.parser.XmlRpcStringParser;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class ApplicationTest extends TestCase {
	Vector service1Vec, service2Vec, service3Vec;
	Application application;
	public ApplicationTest(String method) {
		super(method);
	}
	protected void setUp() {
		try {
			// A single service entry: name, root resource id, primary base id, four strings, a
			// list of further base ids and a list of child resource ids.
			service1Vec =XmlRpcStringParser.parse("["+
			"\"service1\", \"res1\", \"base1-1\", \"N\", \"F\", \"D\", \"2\", [\"base1-2\", \"base1-3\"], [\"res1-1\", \"res1-2\"]"+
			"];");
			// Adds service2, whose base ids extend service1's by a "-a" suffix, so lookups must
			// choose the longer matching base.
			service2Vec = XmlRpcStringParser.parse("["+
			"\"service1\", \"res1\", \"base1-1\", \"N\", \"F\", \"D\", \"2\", [\"base1-2\", \"base1-3\"], [\"res1-1\", \"res1-2\"]"+
			"], ["+
			"\"service2\", \"res1-a\", \"base1-1-a\", \"N\", \"F\", \"D\", \"2\", [\"base1-2-a\", \"base1-3-a\"], []"+
			"];");
			// Adds service3, whose base ids extend service1's by a "/a" path segment, so URL
			// splitting must stop after the longer base.
			service3Vec = XmlRpcStringParser.parse("["+
			"\"service1\", \"res1\", \"base1-1\", \"N\", \"F\", \"D\", \"2\", [\"base1-2\", \"base1-3\"], [\"res1-1\", \"res1-2\"]"+
			"], ["+
			"\"service3\", \"res3-a\", \"base1-1/a\", \"N\", \"F\", \"D\", \"2\", [\"base1-2/a\"], []"+
			"];");
			System.out.println("service1Vec = "+service1Vec);
			System.out.println("service2Vec = "+service2Vec);
			System.out.println("service3Vec = "+service3Vec);
			
			// setUp runs before every test, so each test gets a fresh Application and the map
			// below is rebuilt each time; ids absent from the map, such as "res3-a", make the
			// override return null.
			application = new Application() {
				Map resourceid2urls = new HashMap();
				{
					try {
						resourceid2urls.put("res1-1", XmlRpcStringParser.parse("["+
							"\"base1-1/asdf/1-1-1-1\", \"base1-2/asdf/1-1-1-1\", \"base1-3/asdf/1-1-1-1\""+
							"];"));

						resourceid2urls.put("res1-2", XmlRpcStringParser.parse("["+
							"\"base1-1/asdf/1-1-1-2\", \"base1-2/asdf/1-1-1-2\", \"base1-3/asdf/1-1-1-2\""+
							"];"));

						resourceid2urls.put("res1", XmlRpcStringParser.parse("["+
							"\"base1-1\", \"base1-2\", \"base1-3\""+
							"];"));
	
						resourceid2urls.put("res1-a", XmlRpcStringParser.parse("["+
							"\"base1-1-a\", \"base1-2-a\", \"base1-3-a\""+
							"];"));
					} catch (com.lordara.eam.tester.parser.ParseException pe) {
						pe.printStackTrace();
						// The failure is rethrown unchecked, so the Application is never created
						// and the test errors, since setUp's catch below handles only
						// ParseException.
						throw new RuntimeException("[A] "+pe.getMessage());
					}
				} 
				protected Vector makeFullURLwithResourceID(String resourceid) {
					return (Vector) resourceid2urls.get(resourceid);
				}
			};
		} catch (com.lordara.eam.tester.parser.ParseException pe) {
			pe.printStackTrace();
			// A fixture that fails to parse fails the test before any test method runs.
			fail();
		}
	}
	public void testReloadInternal() throws Exception {
		application.setApplication(service1Vec);
	}
	
	/**
	 * An exception thrown in a worker thread would never reach JUnit, so each thread records the
	 * first one in isSuccess and errorMsg and stops looping, because the loop is inside the try.
	 */
	static class ApplicationTestThread extends Thread {
		final ApplicationTest testCase;
		public boolean isSuccess;
		public String errorMsg; 
		int iteration;
		public ApplicationTestThread(ApplicationTest test, int iteration) {
			this.testCase = test;
			this.isSuccess = true;
			this.errorMsg = null;
			this.iteration = iteration;
		}
		public void run() {
			try {
				for (int k = 0 ; k < iteration; k++)
					testCase.application.setApplication(testCase.service1Vec);
			} catch (Exception e) {
				isSuccess = false;
				errorMsg = e.toString();
			}
		}
	}
	/**
	 * Ten threads each reload the same shared Application 200 times, so 2000 setApplication calls
	 * run concurrently against one instance.
	 */
	public void testReloadInternalInMultiThreadEnvironment() throws Exception {
		final int THREAD_COUNT = 10;
		final int ITERATION_COUNT_IN_THREAD = 200;
		boolean isSuccess = true;
		String errorMsg = null;
		ApplicationTestThread[] thread = new ApplicationTestThread[THREAD_COUNT];
		for (int i = 0; i < thread.length; i++) {
			thread[i] = new ApplicationTestThread(this, ITERATION_COUNT_IN_THREAD);
		}
		// Thread priority is only a hint to the scheduler, and its effect varies by platform.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		for (int i = 0; i < THREAD_COUNT; i++) {
			thread[i].start();
		}
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		for (int i = 0; i < THREAD_COUNT; i++) {
			// join comes before the result fields are read, so each worker's writes to isSuccess
			// and errorMsg are visible here.
			thread[i].join();
			assertTrue(thread[i].errorMsg, thread[i].isSuccess);
		}
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
	}
	public void testGetRootResource() throws Exception {
		application.setApplication(service1Vec);
		try {
			assertEquals("res1",application.getRootResource("base1-1"));
			assertEquals("res1",application.getRootResource("base1-2"));
			assertEquals("res1",application.getRootResource("base1-3"));
		} catch (Exception e) {
			e.printStackTrace();
			fail(e.getMessage());
		}
		try {
			application.getRootResource("nonexistant-base");
			fail("non-existent baseid didn't throw any exceptions");
		} catch (XmlRpcException xre) {
			assertEquals(2500, xre.getCode());
		}
	}
	public void testGetServiceName() throws Exception {
		application.setApplication(service1Vec);
		assertEquals("service1", application.getServiceName("base1-1"));
		assertEquals("service1", application.getServiceName("base1-2"));
		assertEquals("service1", application.getServiceName("base1-3"));
		assertEquals("service1", application.getServiceName("base1-1/asdf/1-1-1-2"));
		assertEquals("service1", application.getServiceName("base1-1/asdf/asdfasdf"));
		assertEquals("service1", application.getServiceName("base1-2/asdf/asdfasdf"));
		try {
			application.getServiceName("base1-4/asdf/asdfasdf");
			fail("non-existent baseid didn't throw any exceptions");
		} catch (XmlRpcException xre) {
			assertEquals(2500, xre.getCode());
		}
	}
	public void testGetPrimaryBaseID() throws Exception {
		application.setApplication(service2Vec);
		assertEquals("base1-1", application.getPrimaryBaseID("service1"));
		assertEquals("base1-1-a", application.getPrimaryBaseID("service2"));
	}
	/**
	 * Matching is by string prefix, not by path segment: "base1-3a" goes to service1 through
	 * "base1-3", while "base1-1-a/asdf/1-1-1-2" goes to service2 because "base1-1-a" is the longer
	 * matching base.
	 */
	public void testLongestMatch() throws Exception {
		application.setApplication(service2Vec);
		assertEquals("service1", application.getServiceName("base1-1"));
		assertEquals("service2", application.getServiceName("base1-2-a"));
		assertEquals("service1", application.getServiceName("base1-3a"));
		assertEquals("service1", application.getServiceName("base1-1/asdf/1-1-1-2"));
		assertEquals("service2", application.getServiceName("base1-1-a/asdf/1-1-1-2"));
		assertEquals("service2", application.getServiceName("base1-1-a/asdf/asdfasdf"));
		assertEquals("service2", application.getServiceName("base1-2-a/asdf/asdfasdf"));
	}
	/**
	 * "base1-1/asdf/c" matches service1's base "base1-1" and splits into [base1-1, asdf, c].
	 * "base1-1/a/c" matches service3's longer base "base1-1/a", so the root becomes res3-a and the
	 * parts are [base1-1/a, c]. With or without a trailing slash, "base1-1/a" still yields
	 * "base1-1/a" as its first part.
	 */
	public void testMakeURLs1() throws Exception {
		application.setApplication(service3Vec);
		
		URLs urls = application.makeURLs("base1-1/asdf/c");
		assertEquals("res1", urls.getRootID());
		assertEquals("", urls.getConstID());
		String[] rurls = urls.getRelativeURL();
		assertEquals("base1-1", rurls[0]);
		assertEquals("asdf", rurls[1]);
		assertEquals("c", rurls[2]);
		
		urls = application.makeURLs("base1-1/a/c");
		assertEquals("res3-a", urls.getRootID());
		assertEquals("", urls.getConstID());
		rurls = urls.getRelativeURL();
		assertEquals("base1-1/a", rurls[0]);
		assertEquals("c", rurls[1]);
		
		urls = application.makeURLs("base1-1/a");
		assertEquals("res3-a", urls.getRootID());
		assertEquals("", urls.getConstID());
		rurls = urls.getRelativeURL();
		assertEquals("base1-1/a", rurls[0]);

		urls = application.makeURLs("base1-1/a/");
		assertEquals("res3-a", urls.getRootID());
		assertEquals("", urls.getConstID());
		rurls = urls.getRelativeURL();
		assertEquals("base1-1/a", rurls[0]);
		
		try {
			urls = application.makeURLs("base1-4/1-1-1-2");
			fail("non-existent baseid didn't throw any exceptions");
		} catch (XmlRpcException xre) {
			assertEquals(2500, xre.getCode());
		}
	}
	/**
	 * Same split rules on the second base id: "base1-2/a", listed among service3's further bases,
	 * outranks service1's "base1-2".
	 */
	public void testMakeURLs2() throws Exception {
		application.setApplication(service3Vec);
		
		URLs urls = application.makeURLs("base1-2/bc/c");
		assertEquals("res1", urls.getRootID());
		assertEquals("", urls.getConstID());
		String[] rurls = urls.getRelativeURL();
		assertEquals("base1-2", rurls[0]);
		assertEquals("bc", rurls[1]);
		assertEquals("c", rurls[2]);
		
		urls = application.makeURLs("base1-2/a/c");
		assertEquals("res3-a", urls.getRootID());
		assertEquals("", urls.getConstID());
		rurls = urls.getRelativeURL();
		assertEquals("base1-2/a", rurls[0]);
		assertEquals("c", rurls[1]);
		
		try {
			urls = application.makeURLs("base1-4/1-1-1-2");
			fail("non-existent baseid didn't throw any exceptions");
		} catch (XmlRpcException xre) {
			assertEquals(2500, xre.getCode());
		}
	}
	/**
	 * Under base1-1, the URLs listed for res1-1 and res1-2 in the map above give 2, while unlisted
	 * paths under the same known base give -1 rather than an exception.
	 */
	public void testGetSSOType() throws Exception {
		application.setApplication(service1Vec);
		assertEquals(2, application.getSSOType("base1-1/asdf/1-1-1-1"));
		assertEquals(2, application.getSSOType("base1-1/asdf/1-1-1-2"));
		assertEquals(-1, application.getSSOType("base1-1/asdf/1-1-1-3"));
		assertEquals(-1, application.getSSOType("base1-1/asdf/1-1-1-4"));
		try {
			assertEquals(0, application.getSSOType("base1-4/asdf/1-1-1-4"));
			fail("non-existent baseid didn't throw any exceptions");
		} catch (XmlRpcException xre) {
			assertEquals(2500, xre.getCode());
		}
		
	}


	/**
	 * The test Class is loaded by name once and cached in testClass; if that class cannot be
	 * found, loadClass turns ClassNotFoundException into NoClassDefFoundError.
	 */
	public static Test suite() {
		TestSuite suite= new TestSuite();
		suite.addTestSuite(testClass != null ? testClass : (testClass = loadClass("com.lordara.eam.pde.ApplicationTest")));
		return suite;
	}

	public static void main(String args[]) throws Exception {
		TestRunner.run(suite());
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static private Class testClass;
}
