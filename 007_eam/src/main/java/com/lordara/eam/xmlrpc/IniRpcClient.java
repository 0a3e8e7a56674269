/*
 * Sends XML-RPC calls over raw TCP and applies a configurable cap on the size of the server's
 * reply. getWorker hands out IniWorker instances, reusing one from the pool when it can and
 * counting each as sync or async. IniWorker.execute encodes the parameters through
 * XmlRpcDataParser and opens a new socket to the URL's host and port for each call. It writes the
 * request behind a 4-byte length, reads a length-prefixed reply and rejects a negative length or
 * one above maxResponseLength. Fault replies are turned into XmlRpcException through
 * translateException. maxResponseLength belongs to the enclosing client, so a change applies to
 * every later call made by its workers.
 */
package com.lordara.eam.xmlrpc;

import com.lordara.eam.xmlrpc.ssomsg.XmlRpcData;
import com.lordara.eam.xmlrpc.ssomsg.XmlRpcDataParser;
import com.lordara.eam.xmlrpc.ssomsg.XmlRpcRequest;
import com.lordara.eam.xmlrpc.ssomsg.XmlRpcResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.EmptyStackException;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 *  IniRPC guaranty the IX is connectionless.
 *  	It can set the size of max response size.
 */
public class IniRpcClient extends XmlRpcClient {
	private static Logger logger = 
		Logger.getLogger(IniRpcClient.class);
	
	/**
	 * 20 * 1024 * 1024 = 20,971,520 bytes (20 MiB).
	 */
	public static final int DEFAULT_MAX_RESPONSE_LENGTH 
				= 20 * 1024 * 1024;
	private int maxResponseLength 
				= DEFAULT_MAX_RESPONSE_LENGTH;
	
	public IniRpcClient (URL url) {
		super(url);
	}


	
	public IniRpcClient (String url) throws MalformedURLException {
		super(url);
	}

	
	
	public IniRpcClient (String hostname, int port) throws MalformedURLException {
		super(hostname, port);
	}


	
	public int getMaxResponseLength() {
		return maxResponseLength;
	}


	/**
	 * The max length that can be accepted from server.
	 * @param maxResponseLength
	 */
	public void setMaxResponseLength(int maxResponseLength) {
		// No range check is made: with 0 only empty replies pass, and with a negative value every
		// reply is rejected, since any length of 0 or more exceeds it.
		this.maxResponseLength = maxResponseLength;
	}



	/**
	 * An empty pool yields a new IniWorker, so calls from a fresh client use the length-prefixed
	 * framing below; the counter matching async is incremented on every path that returns.
	 */
	synchronized Worker getWorker (boolean async) throws IOException 
	{
		try 
		{
			Worker worker = null;
			if (pool.empty()) 
			{
				worker = new IniWorker (); 
			} 
			else 
			{
				worker = (Worker) pool.pop ();
			}
			if (async)
				asyncWorkers ++;
			else
				workers ++;
			return worker;
		}
		catch (EmptyStackException x) 
		{
			// Only the sync counter is compared with XmlRpc.getMaxThreads(); async workers are not
			// limited here.
			if (workers < XmlRpc.getMaxThreads ()) 
			{
				if (async)
					asyncWorkers ++;
				else
					workers ++;
				return new IniWorker ();
			} 
			else 
			{
				throw new IOException ("XML-RPC System overload (never reachable)");
			}
		}
	}


	
	class IniWorker extends Worker implements Runnable 
	{
		public IniWorker() 
		{
			super();
		}


		
		Object execute(String method, Vector params) 
				throws XmlRpcException, IOException 
		{
			XmlRpcData xrd = XmlRpcDataParser.parseJava(params);
			XmlRpcRequest xrr = new XmlRpcRequest(method, xrd);
			
			if (logger.isDebugEnabled())
				logger.debug(xrr.toString());
			
			byte[] requestData = xrr.getEncoded();
			Socket socket = null;
			XmlRpcResponse xrrr = null;
			
			try {
				// Only host and port are used. A URL with no explicit port makes getPort() return
				// -1, which Socket rejects with IllegalArgumentException; that surfaces below as
				// an IOException.
				socket = new Socket(url.getHost(), url.getPort());
				DataOutputStream dos = 
					new DataOutputStream(socket.getOutputStream());
				DataInputStream din = 
					new DataInputStream(socket.getInputStream());

				
				// the protocol needs 4 byte to send the length.
				dos.writeInt(requestData.length); 
				// writeInt is big-endian, so a 300-byte request goes out as 00 00 01 2C followed
				// by the 300 bytes.
				dos.write(requestData);
				dos.flush();
				
				int responseLength = din.readInt();
				if (responseLength < 0)
					throw new IllegalArgumentException(
							"negative response len");
				// With the default cap, a declared 26,214,400-byte (25 MiB) reply fails here
				// before any buffer is allocated.
				if (responseLength > maxResponseLength) {
					logger.error("response length[" + responseLength 
							+ "] is more than maximun[" 
							+ maxResponseLength + "]");
					throw new IllegalArgumentException(
							"response too long");
				}
				
				byte[] responseData = new byte[responseLength];
				logger.debug("response data size = " + responseLength);
				// Blocks until every declared byte arrives, or throws EOFException if the server
				// closes early.
				din.readFully(responseData);
				xrrr = new XmlRpcResponse(responseData);
			} catch (IllegalArgumentException iae) {
				logger.debug("SSO Message parsing problem", iae);
				// Only the message is carried over; the original exception is logged at debug
				// level.
				throw new IOException(iae.getMessage());
			} catch (OutOfMemoryError oome) {
				logger.error("Too large response from server. ["
						+ oome.getMessage() + "]");
				throw new IOException("Too large response. "
						+ "Not enough memory for JVM");
			} finally {
				// Runs on success and on every failure, so each call uses exactly one connection.
				if (socket != null)
					socket.close();
			}
			
			if (logger.isDebugEnabled())
				logger.debug(xrrr.toString());
			
			// translateException is supplied by the base client; a fault never reaches encodeJava.
			if (xrrr.isFault()) {
				XmlRpcException xre = 
					translateException(xrrr.getFaultCode(), xrrr.getFaultString());
				throw xre;
			}
			
			Object ret = xrrr.getData().encodeJava();
			return ret;
		}

	}
}
