/*
 * Forwards XML-RPC POST bodies from servlet clients to a backend server over pooled TCP sockets,
 * and relays that server's response body back to the client. If anything fails, it writes an
 * XML-RPC fault instead. Each service call first checks or re-selects the backend address under
 * the servlet's lock through resetRpcServerAddress, which rebuilds the socket pool whenever a new
 * address is taken. The request body is then written as a raw HTTP/1.0 POST on a fetched socket,
 * and the reply is parsed by its Content-length header. The pool, address, ip and port fields are
 * shared by all requests, and init sets the pool size that createPooler and clearPooler rely on.
 */
package com.lordara.eam.nls;

import com.lordara.eam.base.SharedMemoryEmulatorException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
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

public class RpcGatewayServlet extends GenericServlet {
	private static Logger logger = Logger.getLogger(RpcGatewayServlet.class);

    private static final String encoding     = "UTF-8";
	private static final String CONTENT_TYPE = "text/xml";
    private static final String CRLF = "\r\n";
    /**
     * Filled by the static block along with the other byte arrays, and left null if UTF-8 encoding
     * fails there.
     */
    private static byte[] CRLFByte = null;

    /**
     * Ends at the header value, so service appends the decimal body length, then two CRLFs, then
     * the body.
     */
    private static final String postHeader =
        "POST /RPC2 HTTP/1.0\r\n" +
        "User-Agent: RpcGatewayServlet/1.0 (servlet)\r\n"+
        "Host: localhost\r\n"+
        "Content-Type: text/xml\r\n" +
        "Connection: Keep-Alive\r\n"+
        "Content-length: ";
    /**
     * The error message goes between this header and errorFooter as faultString, and faultCode is
     * always 0.
     */
    private static final String errorHeader =
    	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<methodResponse><fault><value><struct>"
        + "<member><name>faultString</name><value>";
    private static final String errorFooter =
        "</value></member><member><name>faultCode</name>"
        + "<value><int>0</int></value></member>"
        + "</struct></value></fault></methodResponse>";

    private static byte[] errorHeaderByte = null;
    private static byte[] errorFooterByte = null;
    private static byte[] postHeaderByte = null;
    /**
     * Static, so one servlet's init decides for every instance whether request and response bodies
     * are logged.
     */
    private static boolean isDebug = false;

    protected Pooler pooler;
    protected PoolHandler ph;
    /**
     * Defaults to 10 and is replaced by the PoolSize init parameter. It also sets the retry bound
     * in service and the fetch count in clearPooler.
     */
    private int size = 10;
    private int port = 0;
    private String rpcServerIp;
    private String rpcServerAddress;
    
    /**
     * Static and shared by all instances. It is resolved once at class load and looked up again in
     * resetRpcServerAddress while it is still null.
     */
    private static String rpcServerLocalAddress = null;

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
    	try {
    		rpcServerLocalAddress = Environment.selectLocalAuthEngine();
    		logger.debug("**** Local Policy Server : " + rpcServerLocalAddress);
    	}
    	catch(Exception e) {
    		logger.error("Policy Server 찾는 중..", e);
    	}
    }

    /**
     * Check RpcServerAddress at runtime state, if valid address, it is not change anything.
     * if not valid address, change to another alive server address by getting new address
     * from SharedMemoryEmulator.
     *
     * return true if reset done. return false if reset failed.
     */
    private boolean resetRpcServerAddress() {
		// A failed lookup is swallowed, so the address stays null and the equality checks below
		// never match it.
		if(rpcServerLocalAddress == null) {
			try {
	    		rpcServerLocalAddress = Environment.selectLocalAuthEngine();
	    		logger.debug("**** Local Policy Server : " + rpcServerLocalAddress);
			}
			catch(Exception e) {}
		}
		
		// 현재 Policy Server 주소가 유효하면..
    	if(isValidRpcServerAddress()) {
    		// 유효한 주소가 로컬 Policy Server 인지 확인함..
    		if(rpcServerAddress.equals(rpcServerLocalAddress)) {
    			logger.debug("**** 로컬 Policy Server 선택됨");
    			return true;
    		}
    		else {
    			logger.debug("**** 로컬 Policy Server가 아님");
    			try {
    				// 새로운 Policy Server 선택함..
    				String address = Environment.selectAuthEngine();
    				// 새로운 Policy Server가 유효한 로컬 주소가 아님..
    				if(!address.equals(rpcServerLocalAddress)) {
    					logger.debug("**** Local Policy Server Not Lived!");
    					return true;
    				}
	    			logger.debug("**** Local Policy Server Lived!");
    			}
    			catch(Exception e) {}
    		}
    	}
    	
    	// On SharedMemoryEmulatorException the previous address stays in place, and the validity
    	// check below decides what happens next.
    	try {
    		setRpcServerAddress();
		} catch (SharedMemoryEmulatorException e) {
			logger.error("Exception On getting new Rpc Server Address",e);
		}

    	if (!isValidRpcServerAddress()) {
			logger.error("new Rpc Server Address["+rpcServerAddress+"] " +
						 "is not valid");
    		// With no usable server, ip and port are cleared and false is returned. The caller
    		// then tears down the pool.
    		rpcServerIp = null;
    		port = 0;
    		return false;
    	} else {
    		int delimIndex = rpcServerAddress.indexOf(":",7);
    		rpcServerIp = rpcServerAddress.substring(7,delimIndex);

    		String portStr = rpcServerAddress.substring(delimIndex+1,
    		   			  			  rpcServerAddress.length()-1);
    		try {
        		// A non-numeric port is only logged, so port keeps its previous value for the new
        		// pool.
        		port = Integer.parseInt(portStr);
			} catch(NumberFormatException nfe) {
				logger.error(portStr + " is not valid format.");
			}

	    	// The old sockets are closed before the pool is rebuilt for the newly parsed ip and
	    	// port, even when the address itself did not change.
	    	clearPooler();
	    	createPooler();

	    	return true;
    	}
    }

    /**
     *
     * @ return true if valid address else return false
     */
    private boolean isValidRpcServerAddress() {
    	// The cheap string tests run first, so isLiveAuthEngine is only called for a non-blank
    	// address longer than 7 characters after trimming.
    	return (
    		rpcServerAddress != null &&
    		!rpcServerAddress.trim().equals("") &&
    		rpcServerAddress.trim().length() > 7 &&
   	    	Environment.isLiveAuthEngine(rpcServerAddress)
    	);
    }

    /**
     * Selects a new rpcServerAddress from the Environment.
     *
	 * @throws SharedMemoryEmulatorException
     */
    private void setRpcServerAddress() throws SharedMemoryEmulatorException {
    	rpcServerAddress = Environment.selectAuthEngine();
    }
    /**
     * On CreateException only the error is logged, and pooler keeps whatever value it had, which
     * is null right after clearPooler.
     */
    private void createPooler() {
		ph = new TcpPoolHandler(rpcServerIp, port);
        try {
            pooler = new FixedPooler(ph, size);
            logger.info("New Pooler["+rpcServerIp+":"+port+"] is Created!");
		} catch (CreateException e) {
            logger.fatal("[Fatal]: can't create pool ", e);
		}
    }

	/**
	 * initialize Gateway with the PoolSize and isDebug init parameters
	 */
	public void init() throws ServletException {
        getServletConfig();
		// A missing or non-numeric PoolSize makes parseInt throw NumberFormatException, so size
		// keeps its default of 10.
		String sizeStr = getInitParameter("PoolSize");
		try {
			size = Integer.parseInt(sizeStr);
		} catch(NumberFormatException nfe) {
			logger.error(sizeStr + " is not valid format.");
		}
		logger.debug("Pool Size : " + size);

        String isDebugS = getInitParameter("isDebug");

        try {
            // Boolean.valueOf yields true only for "true" in any case. A missing parameter or any
            // other text gives false.
            isDebug = Boolean.valueOf(isDebugS).booleanValue();
        } catch (Exception e) { isDebug = false;}
        logger.debug("isDebugS : " + isDebugS + ", isDebug : " + isDebug);

	}

    public void service(ServletRequest req, ServletResponse res)
    		throws ServletException, IOException {
		AvailableSocket as = null;
		Pooler pool = null;
		String errorMsg = null;
		OutputStream clientOS = res.getOutputStream();
        DataInputStream clientDIS =
            new DataInputStream(req.getInputStream());
		InputStream serverIS = null;
		OutputStream serverOS = null;
        try {
			// rpc server setting.
			synchronized (this) {
				if (!resetRpcServerAddress()) {
					clearPooler();
				}
				pool = pooler;
			}

        	// getContentLength returns -1 when the length is unknown, so unknown and empty bodies
        	// are both answered with a fault.
        	int contentLength = req.getContentLength();
    		if (contentLength<=0) {
                throw new IOException(
                    "The Content-Length must be correct.");
    		}

            byte[] data = readBody(clientDIS, contentLength);
            if (isDebug) logger.debug("Request data : " +
            				"[" + new String(data) + "]");

			int count = 0; 
			
			// 소켓 접속. 
			// 1. select error, 2.connect error 3. write error :: max try
			// 풀의 소켓이 매번 바뀌는 것이 아니므로 size+2 만큼 재시도
			
			while(true) {
				try { 
			        as = (AvailableSocket) pool.fetch();
			        logger.debug("connet to "+as.toString());
			        serverIS = as.getInputStream();
			        serverOS = as.getOutputStream();

			        // With a 120-byte body, the server receives the header, then "120", then
			        // "\r\n\r\n", then the 120 bytes.
			        serverOS.write(postHeaderByte);
			        serverOS.write((""+contentLength).getBytes(encoding));
			        serverOS.write(CRLFByte);
			        serverOS.write(CRLFByte);
			        serverOS.write(data);
			        serverOS.flush();
			        break;
			        
				} catch (IOException ioe) { 
			        logger.debug("", ioe);
			        as.setNotAvailable(); 
					pool.release(as); 
					as = null;
					count++;
					if ( count < size+2 ) continue;  
			        throw ioe;
				}
			}  
            
            byte[] ret = parseResponse(serverIS);

            res.setContentLength(ret.length);
   			res.setContentType(CONTENT_TYPE);
			clientOS.write(ret);
			clientOS.flush();
	        // The socket goes back to the pool only after the whole response has reached the
	        // client, so it can be reused for the next request.
	        pool.release(as);
			return;
        } catch (FetchException fe) {
            errorMsg = fe.getMessage()+ "\nMay be server down "
                            + "[http://"+rpcServerIp+":"+port+"/rpc2]";
            logger.error(errorMsg, fe);
        } catch (Exception e) {
            logger.error("", e);
			// Some exceptions carry no message, so their toString is used for the fault text
			// instead.
			errorMsg = (e.getMessage()==null)?e.toString():e.getMessage();
        }

		// Error Response
        if (as != null) {
			as.setNotAvailable();
	        if (pool != null)
				pool.release(as);
        }

		clientOS = res.getOutputStream();
		byte[] errData = errorMsg.getBytes(encoding);

 		// The declared length is the sum of the three byte arrays. For example, a 20-byte message
 		// gives header length plus 20 plus footer length.
 		int contentLength = errorHeaderByte.length
						 + errData.length + errorFooterByte.length;
        res.setContentLength(contentLength);
		res.setContentType(CONTENT_TYPE);
		try{
			clientOS.write(errorHeaderByte);
			clientOS.write(errData);
			clientOS.write(errorFooterByte);
		}catch(IOException ioe){
			logger.error("can't write XmlRpc Fault Message", ioe);
		}
	}

    /**
     *
     * @param is InputStream
     * @return byte[]
     * @throws IOException
     */
    protected byte[] parseResponse(InputStream is)
                        throws IOException {
        // Header lines are read until an empty line or end of stream, and the last content-length
        // line wins. The name match ignores case, but the value starts one character after the
        // colon: "Content-Length: 348" gives "348", and trim handles any extra spaces.
        DataInputStream dis = new DataInputStream(is);
		String length = null;
        String line;
        try {
            do {
                line = dis.readLine();
                if (isDebug) logger.debug("Response line : " +
                				"[" + line + "]");
                // A null line means the stream ended, so the loop breaks before line.length() is
                // evaluated.
                if(line==null){
                    break;
                }else if(line.toLowerCase().startsWith("content-length")){
                    length = line.substring("Content-length:".length()+1,
                                            line.length());
                }
            }while(line.length()!=0);
            if(length==null){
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
                throw new IOException(
                     "The Content-Length must be correct. "
                        + "["+length.trim()+"]");
            }
            byte[] body = new byte[len];
            int bufferSize = 512;
            int read = 0;
            // Each read asks for at most 512 bytes and advances by the count actually read. For
            // len 1200 with full reads, the reads are 512, 512 and 176.
            for(int i=0;i<len;i+=read){
                if(i+bufferSize<len)
                    read = dis.read(body,i,bufferSize);
                else
                    read = dis.read(body,i,len-i);
            }
            if (isDebug) logger.debug("Response data : " +
            				new String(body, encoding));
            return body;
        } catch(IOException e){
            throw e;
        }
    }

	/**
	 * Copies exactly length bytes in reads of up to 8 KiB, and throws EOFException if the stream
	 * ends first. The initial buffer capacity is capped at 8192.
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
	 * Fetches and closes size sockets, logging each fetch or close failure and moving on, then
	 * drops the pool reference so service sees null until createPooler runs.
	 */
	private synchronized void clearPooler(){
		logger.debug("clear pooler");
		if (pooler == null) return;
		AvailableSocket bs = null;
		for (int i=0; i < size; i++) {
			try {
				bs= (AvailableSocket) pooler.fetch();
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
	 * clear pooler before destroy
	 */
	@Override
	public void destroy() {
		// Closes the pooled backend sockets when the container takes the servlet out of service.
		clearPooler();
	}
}
