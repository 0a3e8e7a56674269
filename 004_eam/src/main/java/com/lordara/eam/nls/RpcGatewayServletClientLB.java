/*
 * Forwards XML-RPC POST bodies to one of several backend daemons without pooling. Each request
 * opens a new socket to a daemon chosen by a static HostSelector and closes it when done. init
 * configures log4j, reads the ND.URL.n list and tuning parameters, assigns each daemon a weight,
 * and builds the selector once for all instances. service reads the client body, writes a raw
 * HTTP/1.0 POST to the selected daemon with up to 12 attempts, parses the reply by its
 * Content-length header, and returns the body or an XML-RPC fault. destroy stops the selector's
 * checking and clears the shared reference.
 */
package com.lordara.eam.nls;

import com.lordara.eam.xmlrpc.HostSelector;
import com.lordara.eam.xmlrpc.SelectModel;
import com.lordara.eam.xmlrpc.XmlRpc;
import com.lordara.eam.xmlrpc.XmlRpcHostSelector;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.varia.NullAppender;

@SuppressWarnings("unchecked")
public class RpcGatewayServletClientLB extends GenericServlet {
	private static final long serialVersionUID = -502387339295684715L;

	private static Logger logger = Logger.getLogger(RpcGatewayServletClientLB.class);

    private static final String ENCONDING = "UTF-8";

	private static final String CONTENT_TYPE = "text/xml";

    private static final String CRLF = "\r\n";

    /**
     * Both are passed to the XmlRpcHostSelector constructor in init, so they must hold their final
     * values before the selector is built.
     */
    public static String xmlrpcQuery 	= "RM.query";
	public static String rmQuery 		= "GET_ATTRIBUTE_INFO";

	private static final int SIZE = 10;

    private static byte[] CRLFByte = null;

	private static final String postHeader =
        "POST /RPC2 HTTP/1.0\r\n" +
        "User-Agent: RpcGatewayServletClientLB/1.0 (servlet)\r\n"+
        "Host: localhost\r\n"+
        "Content-Type: text/xml\r\n" +
        "Connection: Keep-Alive\r\n"+
        "Content-length: ";

    private static final String errorHeader =
    	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<methodResponse><fault><value><struct>"
        + "<member><name>faultString</name><value>";

    private static final String errorFooter =
									"</value></member><member><name>faultCode</name>"
        + "<value><int>0</int></value></member>"
        + "</struct></value></fault></methodResponse>";

    private static byte[] postHeaderByte = null;
    private static byte[] errorHeaderByte = null;
    private static byte[] errorFooterByte = null;

    private static boolean isDebug = false;

    /**
     * The field default of 10 applies only until init runs. A missing or invalid LB-CheckGap then
     * sets 30.
     */
    private static int checkGap = 10;

    /**
     * This field is in milliseconds only until init runs. init replaces it with a value in
     * seconds, which selectDaemon multiplies by 1000.
     */
    private static int soTimeout = 180000;

    /**
     * Static, so all servlet instances share one selector. It is built only while null and reset
     * to null by destory.
     */
    protected static HostSelector selector = null;

    private static int serverCallType = -1;

    static {
		// Sets the XmlRpc library's encoding and its xerces driver before any selector is created.
		// A missing driver class is only printed to standard error.
		XmlRpc.setEncoding(ENCONDING);
		try {
			XmlRpc.setDriver("xerces");
		} catch (ClassNotFoundException cnfe) {
			System.err.println("XmlRpc.setDriver ERROR: " + cnfe.getMessage());
		}
    	try {
            CRLFByte = CRLF.getBytes(ENCONDING);
            errorHeaderByte = errorHeader.getBytes(ENCONDING);
            errorFooterByte = errorFooter.getBytes(ENCONDING);
            postHeaderByte = postHeader.getBytes(ENCONDING);
    	} catch (UnsupportedEncodingException uee) {
			logger.error("unsupported encoding", uee);
    	}
    }

    public void init() throws ServletException {

        ServletConfig config = getServletConfig();

        // Log.Config.Path 설정으로 로거 초기화
        setLogger(config);

		String isDebugS = getInitParameter("isDebug");

		String callType = config.getInitParameter("ServerCallType");

		String checkGapS = getInitParameter("LB-CheckGap");

        String soTimeoutS = getInitParameter("SoTimeout");

		Vector daemonList  = new Vector();
        String ndUrl = null;
        // Reads ND.URL.1, ND.URL.2 and so on, stopping at the first missing index. With only
        // ND.URL.1 and ND.URL.3 set, just the first is used.
        for(int i=1;(ndUrl = config.getInitParameter("ND.URL."+i)) != null;i++){
        	daemonList.add(ndUrl);
        }

        try {
			isDebug = Boolean.valueOf(isDebugS).booleanValue();
        } catch (Exception e) { isDebug = false;}
        logger.debug("isDebugS : " + isDebugS + ", isDebug : " + isDebug);

		// 1: sequential, 2: client random, 3: client ip hash
		try {
			// equalsIgnoreCase returns false for a null argument, so a missing ServerCallType
			// falls to type 1.
			if ("CLIENT_RANDOM".equalsIgnoreCase(callType))
				serverCallType = 2;
			else if ("CLIENT_IP_HASH".equalsIgnoreCase(callType))
				serverCallType = 3;
			else
				serverCallType = 1;
		}
		catch(Exception e) {
			serverCallType = 1;
		}
		logger.debug("Server Call Type : " + callType +","+serverCallType);

		try {
			checkGap = Integer.parseInt(checkGapS);;
        } catch (Exception e) {checkGap = 30;}
        logger.debug("checkGap : " + checkGap);

        try {
            // The SoTimeout parameter is in seconds, and a missing or invalid value means 180.
            soTimeout = Integer.parseInt(soTimeoutS);
        } catch(Exception e) {soTimeout = 180;}
        logger.debug("soTimeout : " + soTimeout);

		try {
			// With no ND.URL entries, getHostInfos divides by zero. The resulting
			// ArithmeticException is logged here and the selector stays null.
			if (selector == null) {
				SelectModel[] models = getHostInfos(daemonList);

	    		for(int i = 0;i < models.length;i++){
	    			logger.debug(toStringModel(models[i]));
	    		}

				selector = new XmlRpcHostSelector(models, serverCallType, checkGap, xmlrpcQuery, rmQuery);
			}
		} catch(Exception e) {
			logger.error("Client Selection Algorithm Failed! " + daemonList ,e );
		}
	}

	private String toStringModel(SelectModel model) {
		return("Server=" + model.getServer() + ",Probability=" + model.getProbability() + ",isActiveServer=" + model.isActiveServer() );
	}

    public void service(ServletRequest req, ServletResponse res)
    		throws ServletException, IOException {
		String errorMsg = null;
		OutputStream clientOS = res.getOutputStream();
        DataInputStream clientDIS = new DataInputStream(req.getInputStream());
		InputStream serverIS = null;
		OutputStream serverOS = null;
        Socket socket = null;

        byte[] data = null;

        try {
        	int contentLength = req.getContentLength();
    		if (contentLength<=0) {
                throw new IOException(
                    "The Content-Length must be correct.");
    		}

    		data = readBody(clientDIS, contentLength);
            if (isDebug) logger.debug("Request data : " +
            				"[" + new String(data) + "]");

			int count = 0;
			long start = 0;
			long connTime = 0;

			// Each attempt picks a daemon and opens a fresh socket. After the twelfth failure the
			// loop exits without throwing, and parsing goes ahead with whatever stream is held.
			while(true) {
				try {

					// connTime covers daemon selection plus socket connect. The later elapsed time
					// runs from the start of the last attempt through response parsing.
					start = System.currentTimeMillis();
					socket = selectDaemon(req);
					connTime = System.currentTimeMillis() - start;

			        serverIS = socket.getInputStream();
			        serverOS = socket.getOutputStream();

			        serverOS.write(postHeaderByte);
			        serverOS.write((""+contentLength).getBytes(ENCONDING));
			        serverOS.write(CRLFByte);
			        serverOS.write(CRLFByte);
			        serverOS.write(data);
			        serverOS.flush();
					break;
				}
				catch(IOException ioe) {
					logger.debug("", ioe);
					if ( ++count < 12 ) continue;
					break;
				}
			}

            byte[] ret = parseResponse(serverIS);

            long const_connect = System.currentTimeMillis() - start;

            if(isDebug) {
            	// Builds a "[local ip:port] -> [remote ip:port]" tag so the debug timings can be
            	// matched to a connection.
            	String constant = "[" + socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort() + "]" +
            					" -> [" + socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + "]";
                logger.debug(constant + " START Connection Time [" + connTime + "]");
                logger.debug(constant + " END Elapsed Time [" + const_connect + "]");
            }

            res.setContentLength(ret.length);
   			res.setContentType(CONTENT_TYPE);
			clientOS.write(ret);
			clientOS.flush();
			// The finally block still closes the socket, so every request uses its own connection
			// despite the Keep-Alive header.
			return;
        } catch (Exception e) {
        	// SocketExceptions with a connected socket also log both endpoints. Both branches
        	// derive the fault text the same way.
        	if (e instanceof SocketException && socket != null) {
	            	logger.error("SocketException LocalAddress[" + socket.getLocalAddress().getHostAddress() + ":" +
	            				 socket.getLocalPort() + "]\n " +
	            				 "RemoteAddress[" + socket.getInetAddress().getHostAddress() + ":" +
	            				 socket.getPort() + "]", e);
	            	errorMsg = (e.getMessage()==null)?e.toString():e.getMessage();
        	}
            else {
	            logger.error("", e);
				errorMsg = (e.getMessage()==null)?e.toString():e.getMessage();
            }

			// Error Response
			clientOS = res.getOutputStream();
			byte[] errData = errorMsg.getBytes(ENCONDING);

	 		// The declared length is the header, message and footer byte counts added together,
	 		// matching the three writes below.
	 		int contentLength = errorHeaderByte.length
							 + errData.length + errorFooterByte.length;
	        res.setContentLength(contentLength);
			res.setContentType(CONTENT_TYPE);
			try{
				clientOS.write(errorHeaderByte);
				clientOS.write(errData);
				clientOS.write(errorFooterByte);
			}catch(IOException ioe){
				logger.error("Can't write XmlRpc Fault Message", ioe);
			}

        }
        finally {
        	// Close errors are ignored so they cannot replace the response already written.
        	if (socket != null) try { socket.close(); } catch (Exception e) {}
        }
    }

	/**
	 * The container calls destroy, which delegates to destory and only logs a ServletException
	 * from it.
	 */
	public void destroy() {
		try {
			destory();
		} catch (ServletException e) {
			logger.error("", e);
		}
	}

	/**
     *
	 * @throws ServletException
	 */
	public void destory() throws ServletException {
		logger.debug("Destroy called. - " + this.getClass().toString());
		// Because the selector is static, destroying any one instance stops checking for every
		// instance of this class.
		if (selector != null) { selector.stopCheck(); selector = null; }
        super.destroy();
	}

	/**
	 * Configures log4j from the Log.Config.Path init parameter, or logs to the console.
	 */
	private void setLogger(ServletConfig config) {

		String logPropertyPath = config.getInitParameter("Log.Config.Path");
		// Without a configured path, the root logger gets only a NullAppender and just the
		// com.lordara loggers print to the console. With a path, it is resolved inside the web
		// application and watched for changes by log4j.
		if(logPropertyPath == null || logPropertyPath.trim().equals("")) {
            System.out.println("'Log.Config.Path' is not configured in web.xml!!");
		    System.out.println("Logger will log to stdin!!");
			org.apache.log4j.Logger.getRootLogger().removeAllAppenders();
			org.apache.log4j.Logger.getRootLogger().addAppender( new NullAppender() );
			org.apache.log4j.Logger.getLogger( "com.lordara" ).addAppender(new ConsoleAppender(new PatternLayout("%d [%t] %-5p %c{1} - %m%n")));
		    logger.info("Logger is inited Console");
			return;
		}

		String logRealPropertyPath = config.getServletContext().getRealPath(logPropertyPath);
		PropertyConfigurator.configureAndWatch( logRealPropertyPath );
		logger.info("Logger is inited by ["+logRealPropertyPath+"]");
	}

    protected byte[] parseResponse(InputStream is)
                        throws IOException {
        DataInputStream dis = new DataInputStream(is);
		String length = null;
        String line;
        try {
            do {
                line = dis.readLine();
                if (isDebug) logger.debug("Response line : " +
                				"[" + line + "]");
                if(line==null){
                    break;
                }else if(line.toLowerCase().startsWith("content-length")){
                    // The name match ignores case, but the value is taken from 16 characters in,
                    // so "Content-Length: 512" yields "512".
                    length = line.substring("Content-length:".length()+1,
                                            line.length());
                }
            }while(line.length()!=0);

            if(length==null){
            	try{is.close();}catch(Exception e){}
				logger.error("The Content-Lenght must be specified.");
                throw new IOException(
                    "The Content-Length must be specified.");
            }

            int len = 0;
            try {
	            len = Integer.parseInt(length.trim());
            } catch (NumberFormatException nfe) {
				try{is.close();}catch(Exception e){}
				logger.debug("", nfe);
                throw new IOException(
                     "The Content-Length must be correct. "
                        + "["+length.trim()+"]");
            }
            byte[] body = new byte[len];
            int bufferSize = 512;
            int read = 0;
            for(int i=0;i<len;i+=read){
                // Each read asks for the smaller of 512 and the bytes still missing. For len 700,
                // that is 512 and then 188 when reads are full.
                read = dis.read(body,i,(bufferSize<(len-i))?bufferSize:(len-i));
            }
            if (isDebug) logger.debug("Response data : " +
            				new String(body, ENCONDING));
            return body;
        } catch(IOException e){
            throw e;
        }
    }

	/**
	 * Copies exactly length bytes in reads of up to 8 KiB, and throws EOFException if the client
	 * stream ends early.
	 */
	private static byte[] readBody(InputStream in, int length) throws IOException {
		byte[] buf = new byte[8192];
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, buf.length));
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0) throw new EOFException();
			bos.write(buf, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	/**
	 * @param serverList
	 */
	private SelectModel[] getHostInfos(Vector serverList) {

	    int mock_s = 0;
		int blockSize = 100 / serverList.size();
	    SelectModel[] daemons = new SelectModel[serverList.size()];

		int lastIndex = serverList.size() - 1;
	    for(int i = 0;i < serverList.size();i++) {
	        daemons[i] = new SelectModel((String)serverList.get(i), (i==lastIndex) ? (100 - mock_s) : blockSize, true);
	        mock_s = mock_s + blockSize;
	    }

		return daemons;
	}

    /**
     * The selector chooses a URL based on the request. Its host and port are used, with 80 when
     * the URL has no port, and a malformed URL throws an IOException that the retry loop counts as
     * a failed attempt.
     */
    private Socket selectDaemon(ServletRequest request) throws UnknownHostException, IOException {
		Socket socket = null;
		String selectedUrl = selector.select(request);

		logger.debug("Selected URL : " + selectedUrl);

		String address = "";
		int port = 0;

		URL urlObj = new URL(selectedUrl);
		address = urlObj.getHost();
		port = urlObj.getPort();
		if (port == -1) {
			port = 80;
		}

		logger.debug("address: " + address + ", port: " + port);

		socket = new Socket(address, port);

		// Socket TimeOut Setting.
		socket.setSoTimeout(soTimeout*1000);
        // With linger on, close waits up to 30 seconds for unsent data to be transmitted.
        socket.setSoLinger(true,30);

		return socket;
	}
}
