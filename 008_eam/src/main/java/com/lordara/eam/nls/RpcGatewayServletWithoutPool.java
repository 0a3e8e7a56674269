/*
 * Relays XML-RPC calls from servlet clients to one of several back-end daemons over raw TCP,
 * opening a new socket for each request. service reads the request body by its declared length,
 * then selectDaemon picks a daemon at random and connects. The body is sent behind a prebuilt
 * HTTP/1.0 POST header, and parseResponse reads the reply body back by its Content-Length. A
 * failure anywhere on this path becomes an XML-RPC fault document for the client. init must run
 * first, because it creates the Random that selectDaemon uses.
 */
package com.lordara.eam.nls;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;

public class RpcGatewayServletWithoutPool extends GenericServlet {

	private static Logger logger = Logger.getLogger(RpcGatewayServletWithoutPool.class);

	private static final String encoding = "UTF-8";

	private static final String CONTENT_TYPE = "text/xml";
	private static final String CRLF = "\r\n";
	/**
	 * Encoded CRLF; service writes it twice after the length value, ending the Content-length line
	 * and then the header block.
	 */
	private static byte[] CRLFByte = null;
	
	static{
		try {
			CRLFByte = CRLF.getBytes(encoding);
		}
		catch(UnsupportedEncodingException uee){
			uee.printStackTrace();
			logger.debug("unsupported encoding",uee);
		}
	}

    /**
     * Ends with "Content-length: " so service can append the decimal body length directly after
     * it.
     */
    private static final String postHeader =  "POST /RPC2 HTTP/1.0" + CRLF +
											  "User-Agent: RpcGatewayServlet/1.0 (servlet)" + CRLF +
                                              "Host: localhost" + CRLF +
                                              "Content-Type: text/xml" + CRLF +
                                              "Connection: Keep-Alive" + CRLF +
                                              "Content-length: ";

    /**
     * errorHeader and errorFooter enclose the error text as the faultString of an XML-RPC fault
     * whose faultCode is fixed at 0.
     */
    private static final String errorHeader = "<?xml version=\"1.0\" encoding=\"" + RpcGatewayServletWithoutPool.encoding + "\"?>" +
											  "<methodResponse>" +
											  "<fault>" +
											  "<value>" +
											  "<struct>" +
											  "<member>" +
											  "<name>faultString</name>" +
											  "<value>";
    private static final String errorFooter = "</value>" +
											  "</member>" +
											  "<member>" +
											  "<name>faultCode</name>" +
											  "<value><int>0</int></value>" +
											  "</member>" +
											  "</struct>" +
											  "</value>" +
											  "</fault>" +
											  "</methodResponse>";
	/**
	 * Byte forms are encoded once, so service can write them and sum their lengths for the fault
	 * response's Content-Length.
	 */
	private static byte[] errorHeaderByte = null;
	private static byte[] errorFooterByte = null;
	private static byte[] postHeaderByte = null;
	
	static {
		try{
			errorHeaderByte = errorHeader.getBytes(RpcGatewayServletWithoutPool.encoding);
			errorFooterByte = errorFooter.getBytes(RpcGatewayServletWithoutPool.encoding);
			postHeaderByte = postHeader.getBytes(RpcGatewayServletWithoutPool.encoding);
		}
		catch(UnsupportedEncodingException uee){
			uee.printStackTrace();
			logger.debug("unsupported encoding",uee);
		}
	}

	/**
	 * Static, so the value set by the last init applies to every instance; when true, full request
	 * and response text is logged.
	 */
	private static boolean isDebug = false;
	
	/**
	 * Created in init; selectDaemon fails if it is called before init.
	 */
	Random random;

	public RpcGatewayServletWithoutPool() {
	}


	private Socket selectDaemon() throws Exception {

		Vector authEngines = Environment.getAuthEngines();

		// An empty list makes nextInt(0) throw IllegalArgumentException, which service reports to
		// the client as a fault.
		int selectedIndex = random.nextInt(authEngines.size());

		Hashtable authEngineInfo = (Hashtable) authEngines.get(selectedIndex);

		String selectedUrl = (String) authEngineInfo.get("url");

		/**
		 * selected Url : tcp://host:port/
		 */

		String address = "";
		int port = 0;
		int delimIndex = 0;

		// 7 skips the "tcp://" prefix
		delimIndex = selectedUrl.indexOf(":", 7);

		address = selectedUrl.substring(7, delimIndex);

		/** last char is '/' */
		String portStr = selectedUrl.substring(delimIndex+1, selectedUrl.length()-1);

		port = Integer.parseInt(portStr);

		Socket socket = new Socket(address, port);
		// Reads block for at most 600000 ms (ten minutes), and close waits up to 30 seconds for
		// unsent data.
		socket.setSoTimeout(600000);
		socket.setSoLinger(true, 30);

		return socket;
	}

	public void init() throws ServletException {

		String isDebugS = getInitParameter("isDebug");

		try {
			// Boolean.valueOf returns false for null or any text other than "true" (case ignored),
			// so a missing parameter disables debug.
			isDebug = Boolean.valueOf(isDebugS).booleanValue();
		}
		catch(Exception e){
			isDebug = false;
		}

		logger.debug("isDebugS : " + isDebugS + ", isDebug : " + isDebug);

		random = new Random(System.currentTimeMillis());

	}

	public void service(ServletRequest req, ServletResponse res)
		throws ServletException, IOException {

		String errorMsg = null;
		OutputStream clientOS = res.getOutputStream();
		DataInputStream clientDIS = new DataInputStream(req.getInputStream());

		InputStream serverIS = null;
		OutputStream serverOS = null;
		Socket socket = null;

		try {
			/**
			 * CVS buffered reader로 바꾸는게 바람직?
			 */
			int contentLength = req.getContentLength();

			// A length of -1 (unknown, e.g. chunked) or 0 is rejected, because the body buffer is
			// sized from it.
			if (contentLength <= 0) {
				throw new IOException("The Content-Length must be correct.");
			}

			byte[] data = new byte[contentLength];
			// readFully blocks until exactly contentLength bytes arrive, or throws EOFException if
			// the stream ends first.
			clientDIS.readFully(data);


			if (isDebug)  {
				logger.debug("Request data : [" + new String(data) + "]");
			}

			long startTime = System.currentTimeMillis();

			socket = selectDaemon();

			long connectionTime = System.currentTimeMillis() - startTime;

			String connectInfo = "["+socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort() + "] -> ["
									+ socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + "]";

			logger.debug(connectInfo + " START Connection Time [" + connectionTime + "]");

			serverIS = socket.getInputStream();
			serverOS = socket.getOutputStream();

			// The header, the length digits and two CRLFs form the HTTP/1.0 request, followed by
			// the unchanged client body.
			serverOS.write(RpcGatewayServletWithoutPool.postHeaderByte);
			serverOS.write((""+contentLength).getBytes(RpcGatewayServletWithoutPool.encoding));

			serverOS.write(CRLFByte);
			serverOS.write(CRLFByte);

			serverOS.write(data);

			serverOS.flush();

			byte[] ret = parseResponse(serverIS);

			long elapsedTime = System.currentTimeMillis() - startTime;

			logger.debug(connectInfo + " END Elapsed Time [" + elapsedTime + "]");

            // Length and type are set before the body is written, so they can still go into the
            // response headers.
            res.setContentLength(ret.length);
			res.setContentType(CONTENT_TYPE);
			clientOS.write(ret);

			clientOS.flush(); 
		
		}
		catch (SocketException se){
			if(socket != null){
				logger.error("SocketException LocalAddress["+socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort() + "]\n " +
							"RemoteAddress["+socket.getInetAddress().getHostAddress()	+ ":" + socket.getPort() + "]", se);
			}
			else {
				logger.error("", se);
			}
			// Some exceptions carry no message, so toString keeps at least the exception class
			// name in the fault text.
			errorMsg =  se.getMessage() == null ? se.toString() : se.getMessage();
		}
		catch (Exception e) {
			logger.error("",e);
			errorMsg =  e.getMessage() == null ? e.toString() : e.getMessage();
		}
		finally {
			// Runs on success and on failure, so each request's socket is closed before the fault
			// response is written.
			if (socket != null) {
				socket.close();
			}
		}

		if (errorMsg != null) {

			clientOS = res.getOutputStream();
			byte[] errData = errorMsg.getBytes(RpcGatewayServletWithoutPool.encoding);
			// Content-Length counts encoded bytes, not characters, because the error text is UTF-8
			// encoded first.
			int contentLength = RpcGatewayServletWithoutPool.errorHeaderByte.length + errData.length + RpcGatewayServletWithoutPool.errorFooterByte.length;
			
            res.setContentLength(contentLength);
			res.setContentType(CONTENT_TYPE);

			try {
                    clientOS.write(RpcGatewayServletWithoutPool.errorHeaderByte);
                    clientOS.write(errData);
                    clientOS.write(RpcGatewayServletWithoutPool.errorFooterByte);
			}
			catch (IOException ioe){
				logger.error("can't write XmlRpc Fault Message",ioe);
			}
		}
	}

	/**
	 * Reads header lines until a blank line or end of stream, keeps the Content-Length value, then
	 * reads exactly that many body bytes.
	 */
	protected byte[] parseResponse(InputStream is) throws IOException {

		DataInputStream dis = new DataInputStream(is);
		try {
			String line;
			String length = null;
			healder: do {
					line = dis.readLine();

					if (isDebug)
						logger.debug("Response line : [" + line + "]");

					if (line == null)
						break healder;

					// Matching ignores case, but the value is cut at a fixed offset of 16, which
					// assumes one space after the colon: "Content-Length: 512" yields "512".
					if (line.toLowerCase().startsWith("content-length")) {
						length = line.substring("Content-length:".length()+1, line.length());
					}

			}while (line.length() != 0);

			// Without a length the body size is unknown, so the stream is closed and the request
			// fails.
			if (length == null) {
				is.close();
				logger.error("The Content-Lenght must be specified.");
				throw new IOException("The Content-Length must be specified.");
			}

			int len = 0;
			try {
				len = Integer.parseInt(length.trim());
			}
			catch (NumberFormatException nfe) {
				is.close();
				logger.debug("",nfe);
				throw new IOException("The Content-Length must be correct. ["+length.trim()+"]");
			}

			byte[] body = new byte[len];
			int bufferSize = 512;
			int read = 0;
			// Reads in chunks of at most 512 bytes, advancing by the count each read returns; for
			// len 1200 the requests are 512, 512 and then 176.
			for (int i = 0; i < len ;i = i + read){
				if (i + bufferSize < len)
				{
					read = dis.read(body, i, bufferSize);
				}
				else
				{
					read = dis.read(body, i, len -i);
				}
			}

			if (isDebug)
				logger.debug("Response data : " + new String(body, "UTF-8"));

            return body;

		}
		catch (IOException e) {
			throw e;
		}
	}
}
