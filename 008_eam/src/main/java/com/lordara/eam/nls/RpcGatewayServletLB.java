/*
 * Forwards each XML-RPC request body received by the servlet to one of several back-end servers
 * over pooled raw TCP connections, then copies the server's HTTP response body back to the client.
 * The server list comes from Environment.getAuthEngines. createPooler builds one FixedPooler of
 * size sockets per parsable address, and resetPooler rebuilds the whole set when the engine count
 * changes or any cached address stops validating. service picks a pool at random, writes a
 * hand-built HTTP/1.0 POST onto a fetched socket, parses the reply with parseResponse and returns
 * the socket to its pool; any failure becomes an XML-RPC fault response.
 */
package com.lordara.eam.nls;

import com.lordara.eam.base.SharedMemoryEmulatorException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;
import org.ascentphase.poolit.CreateException;
import org.ascentphase.poolit.FetchException;
import org.ascentphase.poolit.PoolHandler;
import org.ascentphase.poolit.poolers.FixedPooler;

public class RpcGatewayServletLB extends javax.servlet.GenericServlet
{
	private static Logger logger = Logger.getLogger( RpcGatewayServletLB.class );
	private static final String encoding = "UTF-8";
	private static final String CONTENT_TYPE = "text/xml";
	private static final String CRLF = "\r\n";
	private static byte[] CRLFByte = null;
	/**
	 * Header block up to the length value; service appends the decimal body length and two CRLFs,
	 * so a 120-byte body gives "Content-length: 120" followed by the blank line that ends the
	 * headers.
	 */
	private static final String postHeader = 	"POST /RPC2 HTTP/1.0" + CRLF +
						"User-Agent: RpcGatewayServlet/1.0 (servlet)" + CRLF +
						"Host: localhost" + CRLF +
						"Content-Type: text/xml" + CRLF +
						"Connection: Keep-Alive" + CRLF +
						"Content-length: ";
	/**
	 * errorHeader and errorFooter surround the fault message text to form an XML-RPC fault
	 * response whose faultCode is always 0.
	 */
	private static final String errorHeader =	"<?xml version=\"1.0\" encoding=\""+encoding+"\"?>" +
						"<methodResponse>" +
						"<fault>" +
						"<value><struct>" +
						"<member><name>faultString</name><value>";
	private static final String errorFooter =	"</value></member>" +
						"<member><name>faultCode</name><value><int>0</int></value></member>" +
						"</struct></value></fault>" +
						"</methodResponse>";
	/**
	 * Byte forms are encoded once in the static block so each request writes them without encoding
	 * them again.
	 */
	private static byte[] errorHeaderByte = null;
	private static byte[] errorFooterByte = null;
	private static byte[] postHeaderByte = null;
	private static boolean isDebug = false;
	/**
	 * Holds one FixedPooler per server address whose pool was created; null means no pools exist,
	 * and the next resetPooler call builds them.
	 */
	protected Vector pooler = null;
	/**
	 * Sockets per pool, from the PoolSize init parameter; it also bounds the send retries in
	 * service and the number of fetches clearPooler closes per pool.
	 */
	private int size = 10;
	/**
	 * URLs from the last setRpcServerAddress call, in engine order; resetPooler compares its
	 * length with the current engine count.
	 */
	private String[] rpcServerAddress =null;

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
	 * Returns true when a usable set of pools exists. It rebuilds from scratch if there is none,
	 * if the number of auth engines differs from the cached address count, or if any cached
	 * address fails isValidRpcServerAddress. It is synchronized so concurrent requests do not
	 * rebuild at the same time; selectPooler calls it while already holding the same monitor.
	 */
	private synchronized boolean resetPooler()
	{
		if(pooler == null){
			return createPooler();
		}
		try{
			if(rpcServerAddress.length != Environment.getAuthEngines().size()){
				clearPooler();

								return createPooler();
			}
		}catch(SharedMemoryEmulatorException sme){
			logger.error("resetPooler()",sme);
			return false;
		}

		// Even with an unchanged count, a single cached address that is empty, seven characters or
		// shorter, or not reported live by Environment triggers a full rebuild.
		for(int i = 0; i < rpcServerAddress.length; i++){
			if(isValidRpcServerAddress(rpcServerAddress[i]) == false){
				clearPooler();
				return createPooler();
			}
		}
		return true;
	}

	/**
	 * The length test rejects strings with nothing past index 7, which createPooler needs because
	 * it skips the first seven characters.
	 */
	private boolean isValidRpcServerAddress(String serverAddress)
	{
		if (
				(serverAddress == null)
				|| (serverAddress.trim().equals(""))
				|| (serverAddress.trim().length() <= 7)
				|| (Environment.isLiveAuthEngine(serverAddress) == false)
			)
		{
			return false;
		}
		else
			return true;
	}

	/**
	 * Copies the "url" entry of each engine Hashtable into a fresh array sized to the engine list,
	 * so the indexes follow the order Environment returns.
	 */
	private void setRpcServerAddress() throws SharedMemoryEmulatorException
	{
		Vector authEngineServerVec = (Vector)Environment.getAuthEngines();

		rpcServerAddress = new String[authEngineServerVec.size()];

		int i = 0;
		for(Iterator it = authEngineServerVec.iterator(); it.hasNext();i++){
			Hashtable authEngineInfo = (Hashtable)it.next();
			rpcServerAddress[i] = (String)authEngineInfo.get("url");
		}
	}

	/**
	 * Builds pools for the current engine URLs, skipping addresses whose port does not parse or
	 * whose pool cannot be created. It returns true if at least one pool was added; otherwise
	 * pooler is left null.
	 */
	private boolean createPooler()
	{
		boolean ret = false;

		// If reading the engine list throws, the exception is only logged and the previous
		// rpcServerAddress contents are used.
		try{
			setRpcServerAddress();
		}catch(SharedMemoryEmulatorException sme){
			logger.error("Exception On getting new Rpc Server Address", sme);
		}

		if(rpcServerAddress.length > 0){

			pooler = new Vector();
			int delimIndex = 0;
			int port = 0;
			for(int i = 0; i < rpcServerAddress.length; i++){
				// The host runs from index 7 to the first colon at or after index 7, and the port
				// from after that colon to just before the last character. For a 20-character URL
				// with its colon at index 15, the host is characters 7 to 14 and the port
				// characters 16 to 18.
				delimIndex = rpcServerAddress[i].indexOf(":", 7);
				String rpcServerIp = rpcServerAddress[i].substring(7, delimIndex);
				String portStr = rpcServerAddress[i].substring(delimIndex+1, rpcServerAddress[i].length()-1);

				try{
					port = Integer.parseInt(portStr);
				}catch(NumberFormatException nfe){
					logger.error(portStr+" is not valid format.");
					continue;
				}

				TcpPoolHandler tcpPoolHandler = new TcpPoolHandler(rpcServerIp, port);
				FixedPooler fixedPooler = null;

				try {
					// A CreateException while building this pool skips only this server; the
					// remaining addresses still get pools.
					fixedPooler = new FixedPooler(tcpPoolHandler, size);
					logger.info("New Pooler["+rpcServerIp+":"+port+"] is Created!");
				} catch (CreateException ce) {
					logger.fatal("[Fatal]: can't create pool ",ce);
					continue;
				}

				pooler.add(fixedPooler);
				ret = true;
			}

			if(ret == false)
				pooler = null;
			return ret;

		}else{
			return false;
		}
	}

	/**
	 * Returns a pool chosen uniformly at random from those built, or null if resetPooler cannot
	 * produce any; random is set in init, so init must run first.
	 */
	private synchronized FixedPooler selectPooler()
	{
		if(resetPooler() == false){
			return null;
		}

		// pick one pooler at random
		int selectedIndex = random.nextInt(pooler.size());

		return (FixedPooler)pooler.get(selectedIndex);
	}


	/**
	 * A missing or non-numeric PoolSize makes parseInt throw, which leaves the default 10; a
	 * missing isDebug reads as false through Boolean.valueOf.
	 */
	public void init() throws ServletException
	{
		super.getServletConfig();

		String sizeStr     = getInitParameter("PoolSize");

		try{
			size = Integer.parseInt(sizeStr);
		}catch(NumberFormatException nfe){
			logger.error(sizeStr+" is not valid format.");
		}
		logger.debug("Pool Size : " + size);

		String isDebugS = getInitParameter("isDebug");

		try {
			isDebug = Boolean.valueOf(isDebugS).booleanValue();
		} catch( Exception e ) {
			isDebug = false;
		}
		logger.debug("isDebugS : " + isDebugS + ", isDebug : " + isDebug);

		random = new Random(System.currentTimeMillis());

	}

	/**
	 * Reads the whole request body before contacting a server, so the same bytes can be resent on
	 * another socket if a write fails.
	 */
	public void service(javax.servlet.ServletRequest req, javax.servlet.ServletResponse res) throws javax.servlet.ServletException, java.io.IOException
	{
		AvailableSocket as = null;

		String errorMsg = null;
		OutputStream clientOS = res.getOutputStream();
		DataInputStream clientDIS = new DataInputStream(req.getInputStream());

		InputStream serverIS = null;
		OutputStream serverOS = null;

		FixedPooler selectedPooler = null;

		try {
			selectedPooler = selectPooler();
			if(selectedPooler == null)
				logger.error("Cannot Find Available AuthEngine");

			int contentLength = req.getContentLength();
			if(contentLength <= 0)
				throw new IOException("The Content-Length must be correct.");
			byte[] data = readBody(clientDIS, contentLength);
			if(isDebug)
				logger.debug("Request data : ["+new String(data)+"]");

			// Tries up to size+2 pooled sockets, which is 12 with the default size 10. A write
			// failure marks the socket unavailable, returns it to the pool and moves on; success
			// breaks out with as still set.
			int count = 0;
			do{
				try {
					as = (AvailableSocket)selectedPooler.fetch();
					logger.debug("connet to "+as.toString());
					serverIS = as.getInputStream();
					serverOS = as.getOutputStream();

					serverOS.write(postHeaderByte);
					serverOS.write((contentLength+"").getBytes("UTF-8"));
					serverOS.write(CRLFByte);
					serverOS.write(CRLFByte);
					serverOS.write(data);
					serverOS.flush();

					break;
				} catch (IOException e) {
					logger.debug("", e);
					as.setNotAvailable();
					selectedPooler.release(as);
					as = null;
				}
			}while((++count) < size+2);

			if(as == null)
				throw new IOException("Cannot send request to AuthEngine");

			// Only the send is retried; a failure while reading the reply goes straight to the
			// catch blocks below.
			byte[] ret = parseResponse(serverIS);

			res.setContentLength(ret.length);
			res.setContentType(CONTENT_TYPE);

			clientOS.write(ret);
			clientOS.flush();

			// The socket goes back to its pool only after the whole response body has been
			// consumed, so the next request on this keep-alive connection starts at a fresh
			// response.
			selectedPooler.release(as);
			return;

		} catch(FetchException fe){
			errorMsg = fe.getMessage()+"\nMay be server down ";
			logger.error(errorMsg, fe);
		}catch (Exception e) {
			logger.error("", e);
			errorMsg = (e.getMessage()==null)? e.toString():e.getMessage();
		}

		// A socket in use when an exception hit is marked unavailable before release, because its
		// streams may hold half-written or unread data.
		if(as != null){
			as.setNotAvailable();
			if(selectedPooler != null)
				selectedPooler.release(as);
		}

		// The content length is computed from the exact header, message and footer bytes written
		// below.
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
	 * Reads exactly length bytes in chunks of at most 8192, looping because read may return fewer
	 * bytes than asked, and throws EOFException if the stream ends first. For 20000 bytes with
	 * full reads, the chunks are 8192, 8192 and 3616.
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
	 * Reads header lines until a blank line or end of stream and keeps the value from the last
	 * line that starts with content-length in any letter case. It then reads that many body bytes
	 * in steps of up to 512. A missing or non-numeric length closes the stream and raises
	 * IOException.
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
						// Skips the 15-character header name plus one character for the space, so
						// "Content-Length: 345" yields "345".
						length = line.substring("Content-length:".length()+1, line.length());
					}

				} while(line.length() != 0) ;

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
				// i advances by the count each read actually returned, since a read may deliver
				// fewer bytes than requested.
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

	/**
	 * Fetches size sockets from each pool and closes them, logging any fetch or close failure,
	 * then drops all pools so the next resetPooler builds new ones.
	 */
	private void clearPooler()
	{
		logger.debug("clear pooler");
		if(pooler == null) return;

		AvailableSocket bs;

		for(Iterator it = pooler.iterator(); it.hasNext();){
			FixedPooler currentPooler = (FixedPooler)it.next();
			for(int i = 0; i < size; i++){
				try {
					bs = (AvailableSocket)currentPooler.fetch();
					bs.close();
				}catch(IOException ioe){
					logger.debug("", ioe);
				}catch(FetchException fe){
					logger.debug("", fe);
				}
			}
		}

		pooler = null;

	}

	public void destroy()
	{
		clearPooler();
	}

	/**
	 * Wraps a pooled connection, keeping the socket, its streams captured at construction, and an
	 * available flag that service clears after a failure.
	 */
	class AvailableSocket
	{
		InputStream is;
		OutputStream os;
		Socket me;

		boolean available = true;

		AvailableSocket(Socket me) throws java.io.IOException
		{
			this.me = me;
			this.os = me.getOutputStream();
			this.is = me.getInputStream();
		}

		/**
		 * Closes the socket if the wrapper is garbage collected while still open.
		 */
		public void finalize(){
			try{
				this.close();
			}catch(IOException ioe){}
		}

		/**
		 * Closes at most once; me becomes null after closing, so a later call does nothing.
		 */
		public void close() throws java.io.IOException{
			if(me != null && !me.isClosed()){
				me.close();
				me = null;
			}
		}
		public InputStream getInputStream(){ return is; }
		public OutputStream getOutputStream(){ return os; }
		public void setNotAvailable(){ this.available = false; }
		public boolean available(){ return available; }
		public String toString(){
			return me.toString();
		}
	}

	/**
	 * Tells the pool library how to open, close and check connections to one server address and
	 * port.
	 */
	class TcpPoolHandler implements PoolHandler
	{
		String address;
		int port;

		public TcpPoolHandler(String address, int port)
		{
			this.address = address;
			this.port = port;
		}

		/**
		 * Opens a new socket for each pooled object, rethrowing connection failures as
		 * CreateException with the original message.
		 */
		public Object create() throws CreateException {
			try{
				return  new AvailableSocket(new Socket(address, port));
			}catch(java.net.UnknownHostException uhe){
				logger.debug("", uhe);
				throw new CreateException(uhe.getMessage());
			}catch(IOException ioe){
				logger.debug("", ioe);
				throw new CreateException(ioe.getMessage());
			}
		}

		public void destroy(Object o) {
			try{
				((AvailableSocket)o).close();
			}catch(IOException ioe){
				logger.debug("", ioe);
			}
		}

		/**
		 * A socket passes verification until setNotAvailable has been called on it.
		 */
		public boolean verify(Object o)
		{
			return ((AvailableSocket)o).available();
		}
	}

}
