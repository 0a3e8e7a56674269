/*
 * Forwards each XML-RPC request body to a local daemon over a new TCP connection per request. It
 * uses the first URL from Environment.getLocalNexessDaemonUrls as the master and the second as the
 * fallback. service reads the client body once, sends a hand-built HTTP/1.0 POST to the master,
 * and on any exception resends the same bytes to the slave. The reply body is extracted by
 * parseResponse and copied to the client; only when both attempts fail is an XML-RPC fault with
 * faultCode 0 written instead.
 */
package com.lordara.eam.nls;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;

public class RpcGatewayServletUseLocalSetting extends javax.servlet.GenericServlet
{
	private static Logger logger = Logger.getLogger( RpcGatewayServletUseLocalSetting.class );
	private static final String encoding = "UTF-8";
	private static final String CONTENT_TYPE = "text/xml";
	private static final String CRLF = "\r\n";
	private static byte[] CRLFByte = null;
	private static final String postHeader = 	"POST /RPC2 HTTP/1.0" + CRLF +
						"User-Agent: RpcGatewayServlet/1.0 (servlet)" + CRLF +
						"Host: localhost" + CRLF +
						"Content-Type: text/xml" + CRLF +
						"Connection: Keep-Alive" + CRLF +
						"Content-length: ";
	private static final String errorHeader =	"<?xml version=\"1.0\" encoding=\""+encoding+"\"?>" +
						"<methodResponse>" +
						"<fault>" +
						"<value><struct>" +
						"<member><name>faultString</name><value>";
	private static final String errorFooter =	"</value></member>" +
						"<member><name>faultCode</name><value><int>0</int></value></member>" +
						"</struct></value></fault>" +
						"</methodResponse>";
	private static byte[] errorHeaderByte = null;
	private static byte[] errorFooterByte = null;
	private static byte[] postHeaderByte = null;
	private static boolean isDebug = false;

	Random random;

	static {
		try {
			CRLFByte = CRLF.getBytes("UTF-8");
			errorHeaderByte    = errorHeader.getBytes("UTF-8");
			errorFooterByte = errorFooter.getBytes("UTF-8");
			postHeaderByte   = postHeader.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException uee) {
			uee.printStackTrace();
			logger.debug("unsupported encoding", uee);
		}
	}

	/**
	 * Opens a socket to the first daemon URL. The host lies between index 7 and the first colon at
	 * or after it, and the port runs from after that colon to just before the last character.
	 * Reads block for at most 1000*60*10 = 600000 ms (ten minutes), and close lingers up to 30
	 * seconds while queued data is sent.
	 */
	private Socket getMasterDaemon() throws Exception
	{
		Vector authEngines = Environment.getLocalNexessDaemonUrls();

		int selectedIndex = 0;
		String selectedUrl = (String)authEngines.get(selectedIndex);
		String address = "";
		int port = 0;
		int delimIndex = 0;

		delimIndex = selectedUrl.indexOf(":", 7);

		address = selectedUrl.substring(7, delimIndex);
		String portStr = selectedUrl.substring(delimIndex+1, selectedUrl.length()-1);

		port = Integer.parseInt(portStr);

		Socket socket = new Socket(address, port);
		socket.setSoTimeout(1000*60*10);
		socket.setSoLinger(true, 30);
		return  socket;

	}

	/**
	 * Uses the same parsing and socket settings as getMasterDaemon, but for the second URL;
	 * returns null when fewer than two URLs are configured.
	 */
	private Socket getSlaveDaemon() throws Exception
	{
		Vector authEngines = Environment.getLocalNexessDaemonUrls();

		if(authEngines.size() < 2){
			return null;
		}

		int selectedIndex = 1;
		String selectedUrl = (String)authEngines.get(selectedIndex);
		String address = "";
		int port = 0;
		int delimIndex = 0;

		delimIndex = selectedUrl.indexOf(":", 7);

		address = selectedUrl.substring(7, delimIndex);
		String portStr = selectedUrl.substring(delimIndex+1, selectedUrl.length()-1);

		port = Integer.parseInt(portStr);

		Socket socket = new Socket(address, port);
		socket.setSoTimeout(1000*60*10);
		socket.setSoLinger(true, 30);

		return  socket;
	}


	/**
	 * A missing isDebug parameter gives Boolean.valueOf(null), which is false.
	 */
	public void init() throws javax.servlet.ServletException
	{
		super.getServletConfig();

		String isDebugS    = getInitParameter("isDebug");

		try {
			isDebug = Boolean.valueOf(isDebugS).booleanValue();
		} catch( Exception e ) {
			isDebug = false;
		}
		logger.debug("isDebugS : " + isDebugS + ", isDebug : " + isDebug);

		random = new Random(System.currentTimeMillis());

	}

	/**
	 * The slave is tried after an exception from any step of the master path, including a
	 * non-positive Content-Length or a failed body read.
	 */
	public void service(javax.servlet.ServletRequest req, javax.servlet.ServletResponse res) throws javax.servlet.ServletException, java.io.IOException
	{
		String errorMsg = null;
		OutputStream clientOS = res.getOutputStream();
		DataInputStream clientDIS = new DataInputStream(req.getInputStream());

		InputStream serverIS = null;
		OutputStream serverOS = null;

		Socket socket = null;
		// request body already read from the client, reused for the slave
		byte[] requestData = null;
		try {
			int contentLength = req.getContentLength();
			if(contentLength <= 0)
				throw new IOException("The Content-Length must be correct.");
			byte[] data = readBody(clientDIS, contentLength);
			// Saved before contacting the master because the client stream can be read only once,
			// and the fallback must send the same bytes.
			requestData = data;
			if(isDebug)
				logger.debug("Request data : ["+new String(data)+"]");

			socket = getMasterDaemon();
			logger.debug("connet to "+socket.toString());
			serverIS = socket.getInputStream();
			serverOS = socket.getOutputStream();

			serverOS.write(postHeaderByte);
			serverOS.write((contentLength+"").getBytes("UTF-8"));
			serverOS.write(CRLFByte);
			serverOS.write(CRLFByte);
			serverOS.write(data);
			serverOS.flush();

			byte[] ret = parseResponse(serverIS);

			res.setContentLength(ret.length);
			res.setContentType(CONTENT_TYPE);

			clientOS.write(ret);
			clientOS.flush();
			return;

		} catch (Exception e) {
			logger.error("", e);
			errorMsg = (e.getMessage()==null)? e.toString():e.getMessage();

			try {
				int contentLength = req.getContentLength();
				if(contentLength <= 0)
					throw new IOException("The Content-Length must be correct.");
				byte[] data = requestData;
				// data is null only if the first attempt failed during the body read, in which
				// case the body is read again here.
				if(data == null){
					data = readBody(clientDIS, contentLength);
				}
				if(isDebug)
					logger.debug("Request data : ["+new String(data)+"]");

				// The master socket is closed before the variable is reassigned, because finally
				// only sees the last socket assigned.
				if(socket != null){
					try { socket.close(); } catch (IOException ce) { logger.debug("", ce); }
				}
				socket = getSlaveDaemon();
				logger.debug("connet to "+socket.toString());
				serverIS = socket.getInputStream();
				serverOS = socket.getOutputStream();

				serverOS.write(postHeaderByte);
				serverOS.write((contentLength+"").getBytes("UTF-8"));
				serverOS.write(CRLFByte);
				serverOS.write(CRLFByte);
				serverOS.write(data);
				serverOS.flush();

				byte[] ret = parseResponse(serverIS);

				res.setContentLength(ret.length);
				res.setContentType(CONTENT_TYPE);

				clientOS.write(ret);
				clientOS.flush();
				return;
			} catch (Exception ee) {
				logger.error("", ee);
				errorMsg = (e.getMessage()==null)? e.toString():e.getMessage();
			}
		}finally{
			// Closes the socket from whichever attempt ran last, on success as well as on failure.
			if(socket != null){
				socket.close();
			}
		}


		// Reached only when both the master and the slave attempts threw.
		clientOS = res.getOutputStream();
		byte[] errData = errorMsg.getBytes("UTF-8");
		int contentLength = errorHeaderByte.length + errData.length + errorFooterByte.length;

		res.setContentLength(contentLength);
		res.setContentType(CONTENT_TYPE);

		try {
			clientOS.write(errorHeaderByte);
			clientOS.write(errData);
			clientOS.write(errorFooterByte);
		} catch (IOException ioe) {
			logger.error("can't write XmlRpc Fault Message", ioe);
		}
	}

	/**
	 * Reads exactly length bytes in chunks of up to 8192 and throws EOFException if the client
	 * stream ends early.
	 */
	private static byte[] readBody(InputStream in, int length) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buf = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0)
				throw new EOFException();
			bos.write(buf, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	/**
	 * Scans header lines up to the first empty line or end of stream and takes the value of the
	 * last content-length line in any letter case. It then fills a buffer of that size with reads
	 * of up to 512 bytes.
	 */
	protected byte[] parseResponse(InputStream is) throws IOException
	{
			DataInputStream dis = new DataInputStream(is);

			try {
				String length = null;
				String line;
				do {
					line  = dis.readLine();
					if(isDebug)
						logger.debug("Response line : ["+line+"]");
					if(line == null)	break;

					if(line.toLowerCase().startsWith("content-length") ){
						// Cuts after the 15-character "Content-length:" prefix and keeps the
						// space, which trim removes below, so "Content-Length: 345" gives " 345"
						// and then 345.
						length = line.substring("Content-length:".length(), line.length());
					}

				} while(line.length() != 0) ;

				// Without a length the body size is unknown, so the stream is closed and the
				// IOException reaches service, which then tries the slave or writes a fault.
				if( length == null ){
					is.close();
					logger.error("The Content-Lenght must be specified.");
					throw new IOException("The Content-Length must be specified.");
				}

				int len = 0;
				try{
					len = Integer.parseInt(length.trim());
				}catch(NumberFormatException nfe){
					is.close();
					logger.debug("", nfe);
					throw new IOException("The Content-Length must be correct. ["+length.trim()+"]");
				}


				byte[] body = new byte[len];
				int bufferSize = 512;
				int read = 0;
				for (int i = 0; i < len; i += read) {
					if (i+bufferSize < len)
						read = dis.read(body, i, bufferSize);
					else
						read = dis.read(body, i, len-i);
				}

				if(isDebug)
					logger.debug("Response data : "+new String(body, "UTF-8"));

				return body;

			} catch( java.io.IOException ioe ){
				throw ioe;
			}
	}

}
