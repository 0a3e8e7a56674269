package com.lordara.eam.xmlrpc;

import com.lordara.eam.base.CircularQueue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.List;
import java.util.Vector;

public class XmlRpcClientForFailover extends XmlRpcClientLite {
	private CircularQueue urlQueue;
	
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
	
	
	public XmlRpcClientForFailover(CircularQueue urls) {
		if(!isEveryElementsURL(urls.getList())) 
			throw new IllegalArgumentException("urls must be java.net.URL");
		urlQueue = urls;
		if (!urlQueue.empty()) {
			this.url = (URL)urlQueue.front();
		}
	}

	
	public XmlRpcClientForFailover(List urls) {
		this(new CircularQueue(urls));
	}

		
	private void setInitUrlToUrlQueue() {
		urlQueue = new CircularQueue();
		urlQueue.push(this.url);
	}
	
	
	private boolean isEveryElementsURL(List urls) {
		for(int i=0, size=urls.size(); i<size; i++) {
			if(!(urls.get(i) instanceof URL)) return false;
		}
		return true;
	}
	
	
	
	/** 
	 * Run the command, trying all the candidate ND servers one by one until finished 
	 * if all are failed, throws an XmlRpcException
	 * 
	 * @param method
	 * @param params
	 * @return Object the returned value of the command
	 * @throws XmlRpcException
	 * @throws IOException
	 */
	public Object execute (String method, Vector params) throws XmlRpcException, IOException {
		Object result = null;
		
		for(int i=0; i<urlQueue.size(); i++) {
			try {
				result = super.execute(method, params);
				return result;
			} catch (ConnectException e) {
			} catch (SocketException e) {
			} 
			nextUrl();
		}
		
		throw new XmlRpcException("All candidate ND urls are failed!!");
	}

	
	/*
	 * move to next candidate server.
	 */
	public void nextUrl() {
		urlQueue.moveToTail();
		url = (URL)urlQueue.front();
	}

}
