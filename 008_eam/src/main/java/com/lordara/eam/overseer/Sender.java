/*
 * Posts a command and a body to one fixed URL over Commons HttpClient, as the form fields "cmd"
 * and "body". The AdvancedProperties overload serializes the properties with store() and
 * Base64-encodes that text, while the String overload sends its body as given. Each call builds a
 * fresh client, counts only HTTP 200 as success, and turns any other status or a recoverable or IO
 * error into false. The finally blocks release the method's connection and then close a connection
 * taken from the client's manager.
 */
package com.lordara.eam.overseer;

import com.lordara.eam.base.AdvancedProperties;
import com.lordara.util.Base64Util;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class Sender {
	protected static Logger logger = Logger.getLogger(Sender.class);
  
  	protected String url;
  	
  	public Sender(String url) {
  		this.url = url;  		
  	}

  	/**
  	 * send method
  	 * @param String command
  	 * AdvancedProperties param
  	 * @return boolean / true : 성공 , false : 실패
  	 */
  	public boolean send(String command, AdvancedProperties param) {
		logger.info("Send to [" + url + "] [" + command + "] [" + param + "]");

		PostMethod method = null;
		HttpClient client = null;

		try {
			StringWriter writer = new StringWriter();
			// param must not be null, since store() is called on it right away and only HTTP and
			// IO exceptions are caught.
			param.store(writer);
			method = new PostMethod(url);

			// The body is the stored properties text, turned into bytes with the platform default
			// charset and then Base64-encoded.
			NameValuePair[] data = {
				new NameValuePair("cmd", command),
				new NameValuePair("body", new String(Base64Util.encode(writer.toString().getBytes())))
			};

			method.setRequestBody(data);
			// Redirect responses are followed inside the client, so only the final status reaches
			// the checks below.
			method.setFollowRedirects(true);
			
	  		client = getClientWithConfigure();
	  		
			int statusCode = -1;
			boolean isContinue = false;
						
			// Only 100 Continue runs the loop again: 200 returns true and any other status returns
			// false, so each pass either ends the call or re-executes the same method.
			do {
				statusCode = client.executeMethod(method);
				logger.debug("statusCode : " + statusCode);
				if ( statusCode == HttpStatus.SC_OK ) {
					return true;
				}
				if ( statusCode != HttpStatus.SC_CONTINUE ) {
					logger.debug("send fail");
					return false;
				}
				isContinue = true;
				// recycle() resets the method's state before the next executeMethod call on the
				// same instance.
				method.recycle();
				logger.debug("retry");
			} while ( isContinue );
		} catch(HttpRecoverableException he) {
			logger.error("fail to connect : " + url + ", transient error");
			return false;			
		} catch (IOException e) {
			logger.error("fail to connect : " + url + ", receiver error");
			return false;
		} finally {
			// This runs on every return and exception path, and any error from releasing the
			// connection is swallowed.
			if ( method != null ) {
				try {
					method.releaseConnection();
				}
				catch (Exception e) {
					method = null;
				}
			}
			if ( client != null ) {		            
				closeClient(client);
			}
		}
		return false;
  	}

  	/**
  	 * send method
  	 * @param String method
  	 * String param
  	 * @return boolean / true : 성공 , false : 실패
  	 */
  	public boolean send(String method, String param) {
		logger.info("Send to [" + url + "] [" + method + "] [" + param + "]");

		PostMethod post = null;
		HttpClient client = null;

		try {
			// Unlike the properties overload, param goes into the "body" field as is, without
			// Base64.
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
			// Only status 200 counts as success, and unlike the other overload there is no retry
			// on 100 Continue.
			if ( statusCode == HttpStatus.SC_OK ) {
				boolean result = Boolean.valueOf(post.getResponseBodyAsString().trim()).booleanValue();
				return true;
			}
			logger.debug("send fail");
			return false;
						
		} catch(HttpRecoverableException he) {
			logger.error("fail to connect : " + url + ", transient error");
			return false;			
		} catch (IOException e) {
			logger.error("fail to connect : " + url + ", receiver error");
			return false;
		} finally {
			if ( post != null ) {
				try {
					post.releaseConnection();
				}
				catch (Exception e) {
					post = null;
				}
			}
			if ( client != null ) {		            
				closeClient(client);
			}
		}		
	}
  	  	
  	/**
  	 * A new default HttpClient is made per send, so no connection state is shared between calls.
  	 */
  	private HttpClient getClientWithConfigure() {
  		HttpClient client = new HttpClient();
  		return(client);
  	}
  	
  	private void closeClient(HttpClient client) {
  		try {        		
    		// Asks the client's connection manager for a connection for its host configuration,
    		// waiting at most 30000 ms, and closes it. Any failure is swallowed.
    		client.getState().getHttpConnectionManager().getConnection(client.getHostConfiguration(), 30000L).close();
    	}
    	catch (Exception e) {
    		client = null;
    	}
    	
  		return;
  	}  	
}
