/*
 * Unit tests for XmlRpcServer's handler registry and request execution, run without any network.
 * Each test builds its own server and registers plain objects under names, then checks lookup,
 * listing, removal and method-name matching. testExecute feeds a hand-written methodCall document
 * through execute and prints the response. The constructor selects the xerces XML driver first, so
 * every test runs with that parser.
 */
package com.lordara.eam.xmlrpc.test;

import com.lordara.eam.xmlrpc.XmlRpc;
import com.lordara.eam.xmlrpc.XmlRpcHandler;
import com.lordara.eam.xmlrpc.XmlRpcServer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;
import junit.textui.TestRunner;

public class XmlRpcServerTest extends TestCase {
	/**
	 * XmlRpcServerTest 생성자.
	 * @param arg0
	 */
	public XmlRpcServerTest(String arg0) {
		super(arg0);
        try {
        	// The driver is chosen through a static call on XmlRpc before any server is built, and
        	// a missing driver class fails the test being constructed.
        	XmlRpc.setDriver("xerces");
        } catch(ClassNotFoundException e) {
			fail("xerces 가 없단다.");
        }

	}

	public static void main(String[] args) {
		TestRunner.run(XmlRpcServerTest.class);
	}
	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	/**
	 * Handler Add, Remove, Get 과 관련한 Test
	 *
	 */
	public void testBasic(){
		//테스트 준비
		XmlRpcServer server = new XmlRpcServer();
		server.addHandler("String","Rock n roll!!");
		assertEquals(true,server.existHandler("String"));
		assertEquals(false,server.existHandler("Integer"));
		
		// getHandler yields an XmlRpcHandler rather than the registered String, while
		// getHandlerObject returns the original object.
		assertEquals(true,server.getHandler("String") instanceof XmlRpcHandler);
		assertEquals(false,server.getHandler("String") instanceof String);
		assertEquals("Rock n roll!!",server.getHandlerObject("String"));	
		
		server.removeHandler("String");
		assertEquals(false,server.existHandler("String"));
		// After removal both lookups are expected to return null rather than throw.
		assertEquals(null,server.getHandler("String"));
		assertEquals(null,server.getHandlerObject("String"));			
	}

	/**
	 * 모든 핸들러의 이름을 가져오는 로직에 대한 Test
	 *
	 */
	public void testGetAllHandlerNames(){
		//테스트 준비		
		XmlRpcServer server = new XmlRpcServer();
		// Three distinct names give three entries. Removing one leaves two and drops that name
		// from the list.
		server.addHandler("String","Rock n roll!!");
		server.addHandler("Integer",new Integer(11));
		server.addHandler("Boolean",Boolean.TRUE);
		
		//테스트
		assertEquals(3,server.getAllHandlerNames().size());

		assertEquals(true,server.getAllHandlerNames().contains("String"));
		assertEquals(false,server.getAllHandlerNames().contains("Double"));
		
		server.removeHandler("String");
		assertEquals(2,server.getAllHandlerNames().size());
		assertEquals(false,server.getAllHandlerNames().contains("String"));
						
		
		
	}

	/**
	 * Handler 제거 로직에 대한 Test
	 *
	 */
	public void testRemoveHandlerList(){
		//테스트 준비		
		XmlRpcServer server = new XmlRpcServer();
		server.addHandler("String","Rock n roll!!");
		server.addHandler("Integer",new Integer(11));
		server.addHandler("Boolean",Boolean.TRUE);
		
		List<String> handlerNames = new ArrayList<String>();
		handlerNames.add("String");
		handlerNames.add("Integer");
		handlerNames.add("Boolean");
		// The List overload removes every name given in one call.
		server.removeHandler(handlerNames);
		
		//테스트
		assertEquals(false,server.existHandler("String"));
		assertEquals(false,server.existHandler("Integer"));
		assertEquals(false,server.existHandler("Boolean"));		 
	}

	/**
	 * 등록된 메소드인지 아닌지를 판정하는 로직에 대한 Test
	 *
	 */
	public void testIsRegisteredMethod(){
		//테스트 준비
		XmlRpcServer server = new XmlRpcServer();
		server.addHandler("String","Rock n roll!!");

		//테스트
		assertEquals(true,server.isRegisteredMethod("String"));
		// Matching goes by the handler name before the dot. "String" alone and "String.aaa" both
		// count as registered, even though String has no method aaa. "Integer.toString" does not,
		// because no Integer handler exists here.
		assertEquals(true,server.isRegisteredMethod("String.length"));
		assertEquals(true,server.isRegisteredMethod("String.aaa"));
		assertEquals(false,server.isRegisteredMethod("Integer.toString"));	 
	}
	
	/**
	 * execute 로직에 대한 Test
	 *
	 */
	public void testExecute() {
		//테스트준비
		XmlRpcServer server = new XmlRpcServer();
		server.addHandler("String","Rock n roll!!");
  
  
		// The call names String.substring with a single i4 argument of 4. If dispatched to
		// substring(int) on "Rock n roll!!", the value would be " n roll!!", the text from index 4
		// onward.
		String requestStr ="<?xml version=\"1.0\"?>"+                 
		                            				"<methodCall>"+                     
		                            				   "   <methodName>String.substring</methodName>"+   
		                            				   "   <params>"+                          
		                            				      "      <param>"+                        
		                            				         "         <value><i4>4</i4></value>"+     
		                            				      "      </param>"+                       
		                            				   "   </params>"+                         
		                       "</methodCall>";
		// getBytes uses the platform charset, but the request is plain ASCII, so any
		// ASCII-compatible encoding yields the same bytes.
		ByteArrayInputStream requestInput = new ByteArrayInputStream(requestStr.getBytes());

		//테스트
		byte[] ret = server.execute(requestInput);
		// The response is only printed, so this test fails only if execute throws.
		System.out.println(new String(ret));
  
	}
	
	/**
	 * TODO unloadAllPlugIns 메소드에 대한 기본 테스트. 
	 *
	 */
	public void testUnloadAllPlugIns() {
		
	}

	/**
	 * TODO execute(byte[]) 로직에 대한 Test
	 *
	 */
	public void testExecutebyteArray(){
		
	}

	public void testSetRunners(){
	}
	

	public void testProcessStringVector(){
	}
	
	}
