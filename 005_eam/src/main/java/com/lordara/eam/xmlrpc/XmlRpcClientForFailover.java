/*
 * Adds failover to the base XML-RPC client by keeping a rotating queue of server URLs and pointing
 * the inherited url field at the queue's front. The inherited execute sends each request to that
 * url. If a call fails with a connection, timeout or other I/O error, execute logs it and calls
 * nextUrl, which rotates the queue and points the client at the next server. An XmlRpcException is
 * rethrown at once. Rotation carries over between calls, so the next request starts wherever the
 * previous one stopped.
 */
package com.lordara.eam.xmlrpc;

import com.lordara.eam.base.CircularQueue;
import com.lordara.eam.base.EmptyResultException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class XmlRpcClientForFailover extends XmlRpcClientLite {
	
	private CircularQueue urlQueue;
	private Logger logger = Logger.getLogger(XmlRpcClientForFailover.class);

	public XmlRpcClientForFailover(URL url) {
		super(url);
		setInitUrlToUrlQueue();
	}

	public XmlRpcClientForFailover(String url) throws MalformedURLException {
		super(url);
		setInitUrlToUrlQueue();
	}

	public XmlRpcClientForFailover(String hostname, int port) throws MalformedURLException {
		super(hostname, port);
		setInitUrlToUrlQueue();
	}
	
	/**
	 * Every element must be a URL. With an empty queue, the url keeps whatever the implicit
	 * no-argument base constructor set.
	 */
	public XmlRpcClientForFailover(CircularQueue urls) {
		if (isEveryElementsURL(urls.getList()) == false) {
            throw new IllegalArgumentException("urls must be java.net.URL");
        }
		this.urlQueue = urls;
		if (this.urlQueue.empty() == false) {
			super.url = (URL) urlQueue.front();
		}
	}
	
	public XmlRpcClientForFailover(List urls, int timeout) {
		this(new CircularQueue(urls));
		// This is set after delegating, because this() must be the first statement.
		super.timeOut = timeout;
	}
	
	public XmlRpcClientForFailover() {
		super();
		this.urlQueue = new CircularQueue();
	}
	
	private void setInitUrlToUrlQueue() {
		this.urlQueue = new CircularQueue();
		this.urlQueue.push(super.url);
	}

	private boolean isEveryElementsURL(List urls) {
		int size = urls.size();
		for (int i = 0; i < size; i++) {
			if (urls.get(i) instanceof URL == false) {
				return false;
			}
		}
		return true;
	}

	public Object execute(String method, Vector params) throws XmlRpcException, IOException {
		Object result = null;
		
		// try each server once, moving to the next on connection failures
		for (int i = 0; i < urlQueue.size(); i++) {
			try {
				result = super.execute(method, params);
				return result;
			} catch (ConnectException ce) {
				logger.warn("connection fail [" + super.getURL() + "]");
			} catch (SocketTimeoutException ste){
				logger.warn("[WARN] Socket Timeout  [" + super.getURL() + "] - " + super.timeOut);
			} catch(IOException ioe) {
				System.out.println("[WARN] Socket Write Or Read Errer" );
				logger.warn("Socket Write Or Read Errer" );
			} catch (XmlRpcException xre) {
				// A server fault ends the loop without trying the other servers, and an
				// EmptyResultException is passed up without being logged.
				if (!(xre instanceof EmptyResultException)) {
					System.out.println("[ERROR] SERVICE FAIL method [" + method + "] params [" + params + "] \n - message : " + xre.getMessage() );
					logger.error("SERVICE FAIL method [" + method + "] params [" + params + "] \n - message : " + xre.getMessage());
				}
				throw xre;
			}
			nextUrl();
		}
		// This is reached after every server failed with an I/O error, or at once for an empty
		// queue, where the loop never runs.
		throw new XmlRpcException("All Servers are invalid");
	}
	
	
	public void nextUrl() {
		this.urlQueue.moveToTail();
		super.url = (URL) this.urlQueue.front();
	}
	 
}
