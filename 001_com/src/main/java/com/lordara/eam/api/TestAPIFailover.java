/*
 * Interactive JUnit test for client failover across two server URLs held by one NXContext. Each
 * work() call fetches a sample user through NXUserAPI. Between calls the operator stops and
 * restarts servers at console prompts. The test expects success with the first server down, an
 * XmlRpcException with both down, and success again once the first is back.
 */
package com.lordara.eam.api;

import com.lordara.eam.xmlrpc.XmlRpcException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;
import junit.textui.TestRunner;

import org.apache.log4j.BasicConfigurator;

public class TestAPIFailover extends TestCase
{
	public TestAPIFailover(String name)
	{
		super(name);
	}
	
	public static void main(String[] args)
	{
		TestRunner.run( TestAPIFailover.class );
	}
	
	protected void setUp() throws Exception
	{
		BasicConfigurator.configure();
		super.setUp();
		
		System.out.println("테스트를 시작합니다.");
		System.out.println("[" + urlND1 + "]과 " + "[" + urlND2 + "]가 시작되었는지 확인하세요.");
		// Blocks until the operator confirms both servers are up; the context is built only after
		// that.
		waitForHitEnter();
		
		List urlList = new ArrayList();
		urlList.add( urlND1 );
		urlList.add( urlND2 );
		// Both URLs go into a single context in this order, and switching between them is left to
		// NXContext.
		context = new NXContext(urlList);
	}
	
	protected void tearDown() throws Exception
	{
		super.tearDown();
	}
	
	public void testFailover() throws Exception
	{		
		work();
		waitForHitEnter();
		System.out.println("[" + urlND1 + "]을 죽이세요.");
		waitForHitEnter();		
		work();
		System.out.println("[" + urlND2 + "]을 죽이세요.");
		waitForHitEnter();
		try
		{	
			work();
			// Reached only if the call succeeds while both servers are stopped, which fails the
			// test.
			fail("No Live ND");
		}
		catch(XmlRpcException e)
		{
			e.printStackTrace();
			System.out.println("성공했습니다.");
		}
		System.out.println("[" + urlND1 + "]을 살리세요.");		
		waitForHitEnter();	
		work();

		System.out.println("테스트가 성공했습니다.");
	}
	
	// 사용자 정보 조회로 서버 응답을 확인한다
	private void work() throws Exception
	{
		String userID = "sampleuser";
	
		NXUserAPI userAPI = new NXUserAPI(context);
		NXUserInfo user = userAPI.getUserInfo(userID);
		assertEquals(userID, user.getUserId());
		
		System.out.println("성공했습니다.");
	}
	private void waitForHitEnter() throws IOException
	{
		System.out.println("[Enter]를 누르세요.");
		reader.readLine();	
	}
	
	/**
	 * Console reader used by setUp and every prompt; each prompt reads one line from it, so the
	 * test cannot run unattended.
	 */
	BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
	String urlND1 = "http://nd1.example:25480";
	String urlND2 = "http://nd2.example:25480";
	NXContext context = null;
}
