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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * If a call fails because of a connection failure, a socket timeout or a socket
 * read/write error, the next URL in the queue is tried, until every URL has been tried once.
 * <p>
 * The order of failover is the same as {@link #urlQueue}'s order.
 */
public class XmlRpcClientForFailover extends XmlRpcClientLite {
	
	private CircularQueue urlQueue; // << container of Server URLs
	private Logger logger = LogManager.getLogger(XmlRpcClientForFailover.class);

	/**
	 * Constructor 
	 */
	public XmlRpcClientForFailover(URL url) {
		super(url);
		setInitUrlToUrlQueue();
	}
	
	public XmlRpcClientForFailover(String url) throws MalformedURLException {
		super (url);
		setInitUrlToUrlQueue();
	}
	
	public XmlRpcClientForFailover(String hostname, int port) throws MalformedURLException {
		super (hostname, port);
		setInitUrlToUrlQueue();
	}
	
	public XmlRpcClientForFailover(CircularQueue urls) {
		// front() results are cast to URL, so any other element type is rejected up front.
		if( !isEveryElementsURL(urls.getList()) )
			throw new IllegalArgumentException("urls must be java.net.URL");
		this.urlQueue = urls;
		if( !this.urlQueue.empty() )
			this.url = (URL)this.urlQueue.front();
	}
	
	public XmlRpcClientForFailover(List urls, int timeout) {
		this(new CircularQueue(urls));
		// Set after this(...) so it overrides the inherited timeout.
		this.timeOut = timeout;
	}
	
	public XmlRpcClientForFailover() { this.urlQueue = new CircularQueue(); }
	
	private void setInitUrlToUrlQueue() {
		this.urlQueue = new CircularQueue();
		urlQueue.push(this.url);
	}

	private boolean isEveryElementsURL(List urls) {
		int size = urls.size();
		for(int i = 0 ; i < size ; i++) {
			if( !(urls.get(i) instanceof URL) ) return false;
		}
		return true;
	}
	
    /** Execute an XML-RPC method call.
     * @param method the method name to call
     * @param params request paramaeters
     * @return the result
     */
	@Override
	public Object execute(String method, Vector params)
		throws XmlRpcException, IOException {
			
		Object result = null;

		// Each URL in the queue gets one attempt per call. With an empty queue the loop does not
		// run and the call fails at once with "All Servers are invalid".
		for(int i= 0 ; i < urlQueue.size() ; i++) {
			try {
				result = super.execute(method, params);
				return result;
			} catch (ConnectException ce) {
				logger.warn("connection fail [" + super.getURL() +"]");
			} catch (SocketTimeoutException e) {
				logger.warn("[WARN] Socket Timeout  [" + super.getURL() + "]"+" - "+timeOut);
			} catch (IOException e2) {
				System.out.println("[WARN] Socket Write Or Read Errer");
				logger.warn("Socket Write Or Read Errer");
			} catch (XmlRpcException e3) {
				if(e3 instanceof EmptyResultException == false) {
					System.out.println("[ERROR] SERVICE FAIL method [" + method +
						"] params [****]"+" \n - message : "+e3.getMessage());
					logger.error("SERVICE FAIL method [" + method +"] params [****]"+
						" \n - message : "+e3.getMessage());
				}
				// Service errors are rethrown without trying the next URL, since only transport
				// failures trigger failover. EmptyResultException is rethrown without being
				// logged.
				throw e3;
			}
			nextUrl();
		}

		throw new XmlRpcException("All Servers are invalid");
	}

	/**
	 * get next url
	 */
	public void nextUrl() {
		urlQueue.moveToTail();
		// The inherited execute uses the url field, so it must be updated to the new front. After
		// a call, url stays on the last URL that was tried.
		url = (URL)urlQueue.front();
	}
}
