/*
 * Tests NXContext's list of server URLs: it is built from one URL or a list, read by index or
 * through a no-argument getter, replaced, and removed by index. Every URL read back carries
 * "/rpc2/" appended to the one passed in, and the no-argument getter answers with the URL at index
 * 0.
 */
package com.lordara.eam.api;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class TestContext extends TestCase {

	String URL1 = "http://www.vendor.example:5480"; 
	String URL2 = "http://server2.vendor.example:5480";
	String URL3 = "http://server3.vendor.example:5480";
	
	public TestContext(String arg0) {
		super(arg0);
	}

	public static void main(String[] args) {
		junit.textui.TestRunner.run(TestContext.class);
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Passes as long as neither constructor throws; nothing is asserted.
	 */
	public void testConstruct() {
		new NXContext(URL1);
		
		List urlList = new ArrayList();
		urlList.add(URL1);
		urlList.add(URL2);
		urlList.add(URL3);
		new NXContext(urlList);
	}
	
	public void testGetServerURL() {
		NXContext singleContext = new NXContext(URL1);
		assertEquals(URL1+"/rpc2/", singleContext.getServerURL());

		List urlList = new ArrayList();
		urlList.add(URL1);
		urlList.add(URL2);
		urlList.add(URL3);
		NXContext multiContext = new NXContext(urlList);
		assertEquals(URL1+"/rpc2/", multiContext.getServerURL());
		assertEquals(URL1+"/rpc2/", multiContext.getServerURL(0));
		assertEquals(URL2+"/rpc2/", multiContext.getServerURL(1));
		assertEquals(URL3+"/rpc2/", multiContext.getServerURL(2));

	}
	
	/**
	 * After setServerURL, the no-argument getter returns the new URL with the suffix, for both a
	 * one-URL and a three-URL context.
	 */
	public void testSetServerURL() {
		NXContext singleContext = new NXContext(URL1);
		assertEquals(URL1+"/rpc2/", singleContext.getServerURL());
		singleContext.setServerURL(URL2);
		assertEquals(URL2+"/rpc2/", singleContext.getServerURL());

		List urlList = new ArrayList();
		urlList.add(URL1);
		urlList.add(URL2);
		urlList.add(URL3);
		NXContext multiContext = new NXContext(urlList);
		assertEquals(URL1+"/rpc2/", multiContext.getServerURL());
		multiContext.setServerURL(URL2);
		assertEquals(URL2+"/rpc2/", multiContext.getServerURL());
	}
	
	/**
	 * Removing index 0 twice from three URLs leaves only the third, which then sits at index 0;
	 * removing the sole URL leaves the size at 0.
	 */
	public void testRemoveServerURL() {
		NXContext singleContext = new NXContext(URL1);
		singleContext.removeServerURL(0);
		assertEquals(0, singleContext.sizeServerURL());
		
		List urlList = new ArrayList();
		urlList.add(URL1);
		urlList.add(URL2);
		urlList.add(URL3);
		NXContext multiContext = new NXContext(urlList);
		multiContext.removeServerURL(0);
		multiContext.removeServerURL(0);
		assertEquals(URL3+"/rpc2/", multiContext.getServerURL());
		assertEquals(1, multiContext.sizeServerURL());
	}	

}
