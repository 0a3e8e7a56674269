/*
 * Forwards an XML-RPC POST received by the servlet to an authentication engine over a pooled TCP
 * socket and relays the engine's response body back to the client. Before each request, service
 * re-selects the engine address under the instance lock through resetRpcServerAddress, which
 * prefers the local engine, falls back to Environment.selectAuthEngine, parses host and port, and
 * rebuilds the FixedPooler of TcpPoolHandler sockets. The request body is written after a fixed
 * HTTP/1.0 header carrying its length, and parseResponse reads header lines up to the blank line,
 * then exactly Content-Length body bytes. On a fetch failure or other exception the socket in use
 * is marked unavailable and released, and the client gets an XML-RPC fault whose faultString is
 * the error message. The pool size comes from the PoolSize init parameter, defaults to 10, and
 * also bounds the send retries and clearPooler's drain loop.
 */
package com.lordara.eam.nls;

import com.lordara.eam.base.SharedMemoryEmulatorException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;
import org.ascentphase.poolit.CreateException;
import org.ascentphase.poolit.FetchException;
import org.ascentphase.poolit.PoolHandler;
import org.ascentphase.poolit.Pooler;
import org.ascentphase.poolit.poolers.FixedPooler;

/**
 * If a EAM user tries to create a session using EAM by sending an XML-RPC request, it should send it to this servlet.
 * This servlet sends the request to a NexessAuthD process using a socket pool. The response is sent back to the client.
 */
public class RpcGatewayServlet extends GenericServlet {
	private static Logger logger = Logger.getLogger(RpcGatewayServlet.class);

	public static final String encoding = "UTF-8";

	//header constants
	public static final String CONTENT_TYPE = "text/xml";
	public static final String CRLF = "\r\n";
	/**
	 * Filled by the static initializer below, like the other byte arrays here, and left null if
	 * the UTF-8 conversion throws.
	 */
	public static byte[] CRLFByte = null;

	//http request format
	public static final String postHeader = "POST /RPC2 HTTP/1.0\r\nUser-Agent: RpcGatewayServlet/1.0 (servlet)\r\nHost: localhost\r\nContent-Type: "
			+ CONTENT_TYPE + "\r\nConnection: Keep-Alive\r\nContent-length: ";

	//http response format
	public static final String errorHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><fault><value><struct><member><name>faultString</name><value>";
	/**
	 * service writes errorHeader, then the raw error message, then this footer, so every fault
	 * sent carries faultCode 0.
	 */
	public static final String errorFooter = "</value></member><member><name>faultCode</name><value><int>0</int></value></member></struct></value></fault></methodResponse>";
	public static byte[] errorHeaderByte = null;
	public static byte[] errorFooterByte = null;
	public static byte[] postHeaderByte = null;

	/**
	 * Set from the isDebug init parameter and shared by all instances; it only gates the per-line
	 * logging of response headers in parseResponse.
	 */
	private static boolean isDebug = false;

	static {
		try {
			CRLFByte = CRLF.getBytes(encoding);
			errorHeaderByte = errorHeader.getBytes(encoding);
			errorFooterByte = errorFooter.getBytes(encoding);
			postHeaderByte = postHeader.getBytes(encoding);
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
			logger.debug("unsupported encoding", uee);
		}
	}

	/**
	 * Replaced by createPooler and set to null by clearPooler; service copies it under the
	 * instance lock so each request keeps using the pool it fetched from.
	 */
	protected Pooler pooler;

	protected PoolHandler ph;

	/**
	 * Pool size; it is also the number of fetches clearPooler makes, and size + 2 is the send
	 * attempt limit in service.
	 */
	private int size = 10;

	private int port = 0;

	private String rpcServerIp;

	private String rpcServerAddress;

	/**
	 * Shared by all instances; looked up once at class load and again in resetRpcServerAddress for
	 * as long as it is still null.
	 */
	private static String rpcServerLocalAddress = null;

	static {
		try
		{
			rpcServerLocalAddress = Environment.selectLocalAuthEngine();

			logger.debug("**** Local Policy Server : " + rpcServerLocalAddress);
		} catch (Exception e)
		{
			logger.error("Policy Server 찾는 중..", e);
		}
	}

	/** 
	 * 정책서버 연동 선택을 위한 메소드 
	 */
	private boolean resetRpcServerAddress() {
		// 로컬 세션서버 설정 안되어 있으면 다시 한번 시도해본다.
		if (rpcServerLocalAddress == null) {
			// Exceptions are ignored, so a missing local engine just leaves the field null and
			// selection goes on below.
			try {
				rpcServerLocalAddress = Environment.selectLocalAuthEngine();

				logger.debug("**** Local Policy Server : " + rpcServerLocalAddress);
			} catch (Exception e) {
			}
		}

		// A live current address is kept without touching the pool when it is the local engine, or
		// when selectAuthEngine now returns something other than the local engine; if it returns
		// the local engine or throws, the code falls through to re-select.
		if (isValidRpcServerAddress()) {
			if (rpcServerAddress.equals(rpcServerLocalAddress)) {
				logger.debug("**** 로컬 Policy Server 선택됨");
				return true;

			} else {
				logger.debug("**** 로컬 Policy Server가 아님");
				// 로컬 세션 서버 확인한다 .
				try {
					String address = Environment.selectAuthEngine();
					if (!address.equals(rpcServerLocalAddress)) {
						logger.debug("**** Local Policy Server Not Lived!");
						return true;
					}
					logger.debug("**** Local Policy Server Lived!");
				} catch (Exception e) {					
				}
			}
		}

		try {
			setRpcServerAddress();
		} catch (SharedMemoryEmulatorException e) {
			logger.error("Exception On getting new Rpc Server Address", e);
		}

		// After a failed re-selection host and port are cleared, and the false result makes
		// service drop the pool.
		if (!isValidRpcServerAddress()) {
			logger.error("new Rpc Server Address[" + rpcServerAddress + "] "
					+ "is not valid");
			rpcServerIp = null;
			port = 0;
			return false;
		}

		int delimIndex = rpcServerAddress.indexOf(":", "http://".length());
		rpcServerIp = rpcServerAddress.substring("http://".length(),
				delimIndex);
		String portStr = rpcServerAddress.substring(delimIndex + 1,
				rpcServerAddress.length() - 1);
		try {
			port = Integer.parseInt(portStr);
		} catch (NumberFormatException nfe) {
			// On a non-numeric port the previous port value stays and the pool is still rebuilt
			// with it.
			logger.error(portStr + " is not valid format.");
		}

		// The old pool's sockets are closed before a new pool is built, even when re-selection
		// returns the same address.
		clearPooler();
		createPooler();

		return true;
	}

	private boolean isValidRpcServerAddress() {
		// http://203.0.113.1:8080/rpc2
		return (rpcServerAddress != null && !rpcServerAddress.trim()
				.equals("")
				&& rpcServerAddress.trim().length() > "http://".length() && Environment
					.isLiveAuthEngine(rpcServerAddress));
	}

	/**
	 * 인증 엔진 주소를 가져와 rpcServerAddress에 설정한다.
	 * @throws SharedMemoryEmulatorException
	 */
	private void setRpcServerAddress() throws SharedMemoryEmulatorException {
		rpcServerAddress = Environment.selectAuthEngine();
	}

	/**
	 * Builds a FixedPooler of size sockets from a TcpPoolHandler; on CreateException pooler is not
	 * assigned, so it stays null after the clearPooler that always precedes this call.
	 */
	private void createPooler() {
		ph = new TcpPoolHandler(rpcServerIp, port);

		try {
			pooler = new FixedPooler(ph, size);
			logger.info("New Pooler[" + rpcServerIp + ":" + port
					+ "] is Created!");
		} catch (CreateException e) {
			logger.fatal("[Fatal]: can't create pool ", e);
		}
	}

	/**
	 * No pool is built here; the first service call creates it through resetRpcServerAddress,
	 * because rpcServerAddress starts out null.
	 */
	public void init() throws ServletException {
		getServletConfig();

		String sizeStr = getInitParameter("PoolSize");

		try {
			// A missing or non-numeric PoolSize leaves the default of 10.
			size = Integer.parseInt(sizeStr);
		} catch (NumberFormatException nfe) {
			logger.error(sizeStr + " is not valid format.");
		}

		logger.debug("Pool Size : " + size);

		String isDebugS = getInitParameter("isDebug");

		try {
			// Boolean.valueOf gives true only for "true" in any letter case, and false for null or
			// any other text.
			isDebug = (Boolean.valueOf(isDebugS)).booleanValue();

		} catch (Exception e) {
			isDebug = false;
		}

		logger.debug("isDebugS : " + isDebugS + ", isDebug : " + isDebug);
	}

	public void service(ServletRequest req, ServletResponse res)
			throws ServletException, IOException {
		AvailableSocket as = null;
		Pooler pool = null;
		String errorMsg = null;

		OutputStream clientOS = res.getOutputStream();
		DataInputStream clientDIS = new DataInputStream(req.getInputStream());

		InputStream serverIS = null;
		OutputStream serverOS = null;

		try {
			// Address selection and pool replacement run under the servlet lock so only one
			// request at a time re-selects and swaps the pool.
			synchronized (this) {
				if (resetRpcServerAddress() == false)
					clearPooler();
				pool = pooler;
			}

			// A missing length (-1) or an empty body is rejected before any socket is fetched and
			// ends in the generic fault reply.
			int contentLength = req.getContentLength();

			// content-length must be correct
			if (contentLength <= 0) {
				throw new IOException(
						"The Content-Length must be correct.");
			}

			byte[] data = new byte[contentLength];

			// Blocks until exactly contentLength bytes arrive, or throws EOFException if the
			// stream ends first.
			clientDIS.readFully(data);

			logger.debug("Request data : [" + (new String(data)) + "]");
			logger.debug("Request data : ["
					+ (new String(data)) + "]");

			// 최대 size + 2번까지 재시도한다.
			int count = 0;
			// Each failed write marks the socket unavailable, releases it and fetches another;
			// with size 10 the twelfth failure rethrows, while a FetchException leaves the loop at
			// once.
			while (true) {
				try {
					as = (AvailableSocket) pool.fetch();

					logger.debug("connet to " + as.toString());

					serverIS = as.getInputStream();
					serverOS = as.getOutputStream();

					// write request to server
					serverOS.write(postHeaderByte);
					// The Content-length value is the decimal body length, and the two CRLFs form
					// the blank line that ends the headers before the body.
					serverOS.write((contentLength + "").getBytes(encoding));
					serverOS.write(CRLFByte);
					serverOS.write(CRLFByte);
					serverOS.write(data);
					serverOS.flush();

				} catch (IOException ioe) {
					logger.debug("", ioe);
					as.setNotAvailable();
					pool.release(as);
					as = null;
					count++;
					if (count < size + 2)
						continue;
					throw ioe;
				}
				break;
			}

			// send response
			byte[] ret = parseResponse(serverIS);

			// Only the engine's response body reaches the client; its HTTP headers are not
			// forwarded.
			res.setContentLength(ret.length);
			res.setContentType(CONTENT_TYPE);
			clientOS.write(ret);
			clientOS.flush();

			// This success path is the only place a socket goes back to the pool without being
			// marked unavailable.
			pool.release(as);

			return;
		} catch (FetchException fe) {
			// FetchException means no pooled socket could be obtained; the message names the
			// engine URL built from the current host and port.
			errorMsg = fe.getMessage() + "\nMay be server down "
					+ "[http://" + rpcServerIp + ":" + port
					+ "/rpc2]";

			logger.error(errorMsg, fe);
		} catch (Exception e) {
			logger.error("", e);
			errorMsg = (e.getMessage() == null ? e.toString() : e
					.getMessage());
		}

		// as is non-null only once a socket was fetched and written to, so a failure while reading
		// or relaying the response discards that socket.
		if (as != null) {
			as.setNotAvailable();

			if (pool != null)
				pool.release(as);
		}

		clientOS = res.getOutputStream();

		// Both catch blocks set errorMsg, so it is non-null here.
		byte[] errData = errorMsg.getBytes(encoding);

		// The declared length covers the header, message and footer bytes exactly.
		int contentLength = errorHeaderByte.length + errData.length
				+ errorFooterByte.length;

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
	 * Keeps the last Content-Length header seen while scanning, then allocates a body of that many
	 * bytes.
	 */
	protected byte[] parseResponse(InputStream is) throws IOException {
		DataInputStream dis = new DataInputStream(is);

		try {
			String line;
			String length = null;

			for (;;) {
				line = dis.readLine();

				if (isDebug)
					logger.debug("Response line : [" + line + "]");

				if (line == null) {
					break;
				} else if (line.toLowerCase().startsWith("content-length")) {
					// The value starts one character after "Content-length:", so "Content-Length:
					// 42" yields "42"; the trim below handles extra spaces.
					length = line
							.substring(
									"Content-length:".length() + 1,
									line.length());
				}

				// The empty line separating headers from body ends the scan.
				if (line.length() == 0)
					break;
			}

			// Without a Content-Length the stream is closed and the IOException leads service to
			// send a fault.
			if (length == null) {
				is.close();
				logger.error("The Content-Lenght must be specified.");
				throw new IOException(
						"The Content-Length must be specified.");
			}

			int len = 0;

			try {
				len = Integer.parseInt(length.trim());
			} catch (NumberFormatException nfe) {
				is.close();
				logger.debug("", nfe);
				throw new IOException("The Content-Length must be correct. ["
						+ length.trim() + "]");
			}

			byte[] body = new byte[len];
			int bufferSize = 512;
			int read = 0;

			// The body is read in chunks of at most 512 bytes, advancing by what each read
			// returns; for len 1200 with full reads the requested sizes are 512, 512, then 176.
			for (int i = 0; i < len; i += read) {
				if ((i + bufferSize) < len) {
					read = dis.read(body, i, bufferSize);
				} else {
					read = dis.read(body, i, len - i);
				}
			}

			logger.debug("Response data : "
					+ (new String(body, encoding)));
			logger.debug("Response data : "
					+ (new String(body, encoding)));

			return body;
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Fetches size sockets and closes each one; fetch or close errors are logged and the loop goes
	 * on, then the pool reference is dropped.
	 */
	private synchronized void clearPooler() {
		logger.debug("clear pooler");
		if (pooler == null)
			return;

		for (int i = 0; i < size; i++) {
			try {
				AvailableSocket bs = (AvailableSocket) pooler.fetch();

				bs.close();
			} catch (IOException ioe) {
				logger.debug("", ioe);
			} catch (FetchException fe) {
				logger.debug("", fe);
			}
		}

		pooler = null;
	}

	/**
	 * Closes the pooled sockets when the container takes the servlet out of service.
	 */
	public void destroy() {
		clearPooler();
	}
}
