/*
 * Posts a command and a body to one fixed URL as an HTTP form with the fields "cmd" and "body",
 * using Apache Commons HttpClient. One overload serializes AdvancedProperties and Base64-encodes
 * the text, then executes again while the server answers 100. The other sends the body string as
 * given and tries once. Each call builds its own HttpClient and PostMethod, and its finally block
 * releases the method's connection and closes a connection taken from the client's manager. Both
 * return true only for status 200; connection errors are logged and become false.
 */
package com.lordara.eam.overseer;

import com.lordara.eam.base.AdvancedProperties;
import com.lordara.eam.xmlrpc.Base64;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class Sender 
{
	/**
	 * 로그를 설정한다.
	 */
	protected static Logger logger = Logger.getLogger(Sender.class);

	/**
	 * 전송될 서버의 URL
	 */
	protected String url;

	/**
		생성자
		@param url 전송될 서버의 URL
	*/
	public Sender(String url)
	{
		this.url = url;
	}

	/**
		파라미터를 전송한다.
		@param command 프로토콜
		@param param AdvancedProperties 파라미터
		@return 성공여부
	*/
	public boolean send(String command, AdvancedProperties param)
	{
		logger.info("Send to ["  + url + "] [" + command + "] [" + param + "]");
		
		PostMethod method = null;
		HttpClient client = null;
		
		try
		{
			// The properties are written out as text, and that text's bytes in the platform
			// default charset are Base64-encoded. The body field therefore holds Base64 text
			// rather than raw property lines.
			StringWriter writer = new StringWriter();
			param.store(writer);
			method = new PostMethod(url);
		    NameValuePair[] data = {
		        new NameValuePair("cmd", command),
		        new NameValuePair("body", new String(Base64.encode(writer.toString().getBytes())))
		    };
	        
		    method.setRequestBody(data);
	        method.setFollowRedirects(true);
	        
	        client = getClientWithConfigure();
	        
	        int statusCode = -1;
	        boolean isContinue = false;
	        // Status 200 returns true, and the finally block still runs. Status 100 recycles the
	        // method and executes again, and any other status returns false. The loop repeats only
	        // while each reply is 100.
	        do
	        {
	        	statusCode = client.executeMethod(method);
	        	
	        	logger.debug("statusCode : " + statusCode);
	        	
	        	if(statusCode == 200)
	        		return true;
	        	
	        	if(statusCode == 100)
	        	{
	        		isContinue = true;
	        		method.recycle();
	        		logger.debug("retry");
	        	}
	        	else
	        	{
		        	logger.debug("send fail");
	        		return false;
	        	}
	        	
	        } while(isContinue);
            
		}
		catch(HttpRecoverableException he)
		{
			logger.error("fail to connect : " + url + ", transient error");
		}
		catch(IOException e)
		{
			logger.error("fail to connect : " + url + ", receiver error");
		}
	    finally 
	    {
	        if (method != null)
	        {
	            try
	            {
	                method.releaseConnection(); 
	            }
	            catch(Exception e)
	            {
	                method = null;
	            }
	        }
	        if(client != null)
	        	closeClient(client);
	    }
		return false;
	}

	/**
		파라미터를 전송한다.
		@param method 프로토콜
		@param param 파라미터
		@return 성공여부
	*/
	public boolean send(String method, String param)
	{
		logger.info("Send to ["  + url + "] [" + method + "] [" + param + "]");

		PostMethod post = null;
		HttpClient client = null;
		
		try
		{
			post = new PostMethod(url);
		    NameValuePair[] data = {
		        new NameValuePair("cmd", method),
		        new NameValuePair("body", param)
		    };
	        
		    post.setRequestBody(data);
		    post.setFollowRedirects(true);
	        
	        client = getClientWithConfigure();
	        
	        int statusCode = -1;
	        statusCode = client.executeMethod(post);
	        	
        	logger.debug("statusCode : " + statusCode);
        	
        	// Only status 200 counts as success here, with no retry on 100; any other code ends in
        	// the false below.
        	if(statusCode == 200)
        	{
        		Boolean.valueOf(post.getResponseBodyAsString().trim()).booleanValue();
        		return true;
        	}
        	else
        	{
	        	logger.debug("send fail");
        	}
	        
		}
		catch(HttpRecoverableException he)
		{
			logger.error("fail to connect : " + url + ", transient error");
		}
		catch(IOException e)
		{
			logger.error("fail to connect : " + url + ", receiver error");
		}
	    finally 
	    {
	        if (post != null)
	        {
	            try
	            {
	                post.releaseConnection(); 
	            }
	            catch(Exception e)
	            {
	                post = null;
	            }
	        }
	        if(client != null)
	        	closeClient(client);
	    }
		return false;
	}
	
	/**
	 * A new client for every send, with nothing configured on it, so library defaults apply.
	 */
	private HttpClient getClientWithConfigure()
	{
		HttpClient client = new HttpClient();
		return client;
	}
	
	/**
	 * Asks the connection manager for the connection that matches the client's host configuration,
	 * waiting up to 30000 ms, and closes it. Any exception, including a timeout, is swallowed, so
	 * cleanup never throws out of send.
	 */
	private void closeClient(HttpClient client)
	{
		try
		{
			HttpConnection conn = client.getState()
									.getHttpConnectionManager()
									.getConnection(client.getHostConfiguration(), 30000L);

			conn.close();
		}
		catch(Exception e)
		{
			client = null;
		}
	}
}
