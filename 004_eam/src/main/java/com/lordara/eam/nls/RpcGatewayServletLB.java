/*
 * Forwards each XML-RPC request body from a servlet client to one of several backend engines over
 * pooled TCP connections, and copies the backend's response body back. The engine list comes from
 * Environment.getAuthEngines(), and createPooler turns each "url" entry into a FixedPooler of
 * TcpPoolHandler sockets. Before each request, selectPooler calls resetPooler, which rebuilds the
 * pools when the engine count changes or an address is no longer live, and then picks one pool at
 * random. service writes a fixed HTTP/1.0 POST header plus the body to a fetched socket and passes
 * the reply to parseResponse, which strips the headers. On failure the client receives an XML-RPC
 * fault built from errorHeader, the message and errorFooter.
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
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;
import org.ascentphase.poolit.CreateException;
import org.ascentphase.poolit.FetchException;
import org.ascentphase.poolit.PoolHandler;
import org.ascentphase.poolit.poolers.FixedPooler;

/**
 * The pools, rpcServerAddress and random are shared by all request threads; rebuilding and
 * selecting happen under this servlet's monitor through the synchronized resetPooler and
 * selectPooler.
 */
public class RpcGatewayServletLB extends GenericServlet {
    private static Logger logger = Logger.getLogger(RpcGatewayServletLB.class);

    private static final String encoding = "UTF-8";

    private static final String CONTENT_TYPE = "text/xml";
    private static final String CRLF = "\r\n";
    private static byte[] CRLFByte = null;
    /**
     * The header stops right after the Content-length name so service can append the decimal body
     * length, then two CRLFs that end the line and the header block.
     */
    private static final String postHeader =
            "POST /RPC2 HTTP/1.0\r\n" +
            "User-Agent: RpcGatewayServlet/1.0 (servlet)\r\n" +
            "Host: localhost\r\n" +
            "Content-Type: text/xml\r\n" +
            "Connection: Keep-Alive\r\n" +
            "Content-length: ";

    /**
     * errorHeader and errorFooter enclose a message in an XML-RPC methodResponse fault whose
     * faultString is that message and whose faultCode is 0.
     */
    private static final String errorHeader =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<methodResponse>" +
            "<fault>" +
            "<value>" +
            "<struct>" +
            "<member>" +
            "<name>faultString</name>" +
            "<value>";

    private static final String errorFooter =
            "</value>" +
            "</member>" +
            "<member>" +
            "<name>faultCode</name>" +
            "<value><int>0</int></value>" +
            "</member>" +
            "</struct>" +
            "</value>" +
            "</fault>" +
            "</methodResponse>";


    private static byte[] errorHeaderByte = null;
    private static byte[] errorFooterByte = null;
    private static byte[] postHeaderByte = null;
    private static boolean isDebug = false;


    /**
     * Holds one FixedPooler per usable engine address; it is null before the first request and
     * after clearPooler.
     */
    protected Vector pooler = null;


    /**
     * Sets the number of connections per pool, replaced by the PoolSize init parameter when that
     * parses; it also bounds the send retries in service and the sockets clearPooler drains.
     */
    private int size = 10;
    /**
     * Lines up with the Environment engine list, not with pooler, because engines with a bad port
     * or a failed pool are skipped when pools are built.
     */
    private String[] rpcServerAddress = null;
    Random random;


    static {
        // Encodes the fixed texts once as UTF-8 so each request writes ready byte arrays; Java
        // must support UTF-8, so the catch is not expected to run.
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
     * Returns true when the current pools can be used as they are, and false when the engine list
     * cannot be read or a rebuild yields no pool. It rebuilds from scratch when there are no
     * pools, when the configured engine count differs from the cached address count, or when any
     * cached address fails isValidRpcServerAddress.
     */
    private synchronized boolean resetPooler() {
        if (pooler == null || pooler.isEmpty()) {
            return createPooler();
        }
        try {
            if (rpcServerAddress.length != Environment.getAuthEngines().size()) {
                clearPooler();
                return createPooler();
            }
        } catch (SharedMemoryEmulatorException e) {
            logger.error("resetPooler()", e);
            return false;
        }

        for (int i = 0; i < rpcServerAddress.length; i++) {
            if (!isValidRpcServerAddress(rpcServerAddress[i])) {
                clearPooler();
                return createPooler();
            }
        }
        return true;
    }

    private boolean isValidRpcServerAddress(String serverAddress) {
        if (serverAddress == null) {
            return false;
        }

        if (serverAddress.trim().equals("")) {
            return false;
        }

        if (serverAddress.trim().length() <= 7) {
            return false;
        }

        return Environment.isLiveAuthEngine(serverAddress);
    }

    /**
     * Fills rpcServerAddress in list order from the "url" value of each engine Hashtable; a
     * Hashtable without that key leaves null in its slot.
     */
    private void setRpcServerAddress() throws SharedMemoryEmulatorException {
        Vector authEngineServerVec = Environment.getAuthEngines();

        rpcServerAddress = new String[authEngineServerVec.size()];
        int i = 0;
        for (java.util.Iterator it = authEngineServerVec.iterator(); it.hasNext();) {
            Hashtable authEngineInfo = (Hashtable) it.next();
            rpcServerAddress[i] = (String) authEngineInfo.get("url");
            i++;
        }
    }


    /**
     * Returns true if at least one pool was created. If the engine list cannot be read,
     * rpcServerAddress keeps its earlier value. A port that does not parse, or a FixedPooler
     * constructor that fails, skips only that engine.
     */
    private boolean createPooler() {
        boolean ret = false;
        try {
            setRpcServerAddress();
        } catch (SharedMemoryEmulatorException e) {
            logger.error("Exception On getting new Rpc Server Address", e);
        }

        if (rpcServerAddress.length > 0) {
            pooler = new Vector();
        } else {
            return false;
        }

        int delimIndex = 0;
        int port = 0;
        for (int i = 0; i < rpcServerAddress.length; i++) {
            // addresses look like "http://host:port/"
            delimIndex = rpcServerAddress[i].indexOf(":", 7);
            String rpcServerIp = rpcServerAddress[i].substring(7, delimIndex);
            String portStr =
                    rpcServerAddress[i].substring(delimIndex + 1, rpcServerAddress[i].length() - 1);
            try {
                port = Integer.parseInt(portStr);
            } catch (NumberFormatException nfe) {
                logger.error(portStr + " is not valid format.");
                continue;
            }

            // Each pool gets its own handler bound to this host and port, and the pool creates and
            // verifies its sockets through that handler.
            TcpPoolHandler tcpPoolHandler = new TcpPoolHandler(rpcServerIp, port);
            FixedPooler fixedPooler = null;
            try {
                fixedPooler = new FixedPooler(tcpPoolHandler, size);
                logger.info("New Pooler[" + rpcServerIp + ":" + port + "] is Created!");
            } catch (CreateException e) {
                logger.fatal("[Fatal]: can't create pool ", e);
                continue;
            }
            pooler.add(fixedPooler);
            ret = true;
        }
        return ret;
    }


    /**
     * select one of Pooler randomly
     *
     * @return FixedPooler
     */
    private synchronized FixedPooler selectPooler() {
        // Every selection first revalidates the pools, so a change to the engine list takes effect
        // on the next request; null tells service that no engine is usable.
        if (!resetPooler()) {
            return null;
        }

        // With three pools, nextInt(3) gives 0, 1 or 2 with equal chance, which spreads requests
        // across the engines.
        int selectedIndex = random.nextInt(pooler.size());
        return (FixedPooler) pooler.get(selectedIndex);
    }


    /**
     * Default Constructor
     */
    public RpcGatewayServletLB() {
    }


    /**
     * @exception ServletException if an error occurs
     */
    public void init() throws ServletException {
        getServletConfig();

        // A missing or non-numeric PoolSize leaves size at 10; it is read here, before any pool
        // exists, because createPooler sizes the pools with it.
        String sizeStr = getInitParameter("PoolSize");
        try {
            size = Integer.parseInt(sizeStr);
        } catch (NumberFormatException nfe) {
            logger.error(sizeStr + " is not valid format.");
        }
        logger.debug("Pool Size : " + size);

        String isDebugS = getInitParameter("isDebug");

        try {
            // Boolean.valueOf returns true only for "true" in any letter case, so a missing
            // parameter turns debug logging off.
            isDebug = Boolean.valueOf(isDebugS).booleanValue();
        } catch (Exception e) {
            isDebug = false;
        }

        logger.debug("isDebugS : " + isDebugS + ", isDebug : " + isDebug);

        random = new Random(System.currentTimeMillis());
    }


    /**
     * @param req a value of type 'ServletRequest'
     * @param res a value of type 'ServletResponse'
     * @exception ServletException if an error occurs
     * @exception IOException if an error occurs
     */
    public void service(ServletRequest req, ServletResponse res)
            throws ServletException, IOException {
        // as holds the socket currently borrowed so the error path can mark it unusable and return
        // it to its pool.
        AvailableSocket as = null;
        String errorMsg = null;
        OutputStream clientOS = null;
        DataInputStream clientDIS = null;
        InputStream serverIS = null;
        OutputStream serverOS = null;
        FixedPooler selectedPooler = null;

        clientOS = res.getOutputStream();
        clientDIS = new DataInputStream(req.getInputStream());

        try {
            selectedPooler = selectPooler();
            if (selectedPooler == null) {
                logger.error("Cannot Find Available AuthEngine");
            }
            int contentLength = req.getContentLength();

            // The body is read in full and resent with the same length, so a positive
            // Content-Length must be declared up front.
            if (contentLength <= 0) {
                throw new IOException("The Content-Length must be correct.");
            } else {
                byte[] data = readBody(clientDIS, contentLength);
                if (isDebug) {
                    logger.debug("Request data : [" + new String(data) + "]");
                }

                // count is the number of failed send attempts; each failure discards that socket
                // and fetches another from the same pool.
                int count = 0;
                while (true) {
                    try {
                        as = (AvailableSocket) selectedPooler.fetch();
                        logger.debug("connet to " + as.toString());

                        serverIS = as.getInputStream();
                        serverOS = as.getOutputStream();

                        // Writes the POST header, the length digits, a CRLF that ends that line
                        // and a second CRLF that ends the headers, then the body unchanged.
                        serverOS.write(postHeaderByte);
                        serverOS.write(("" + contentLength).getBytes(encoding));
                        serverOS.write(CRLFByte);
                        serverOS.write(CRLFByte);
                        serverOS.write(data);
                        serverOS.flush();
                    } catch (IOException ioe) {
                        logger.debug("", ioe);
                        // Once the socket is back in the pool, TcpPoolHandler.verify returns false
                        // for it.
                        as.setNotAvailable();
                        selectedPooler.release(as);
                        as = null;
                        count++;

                        // With size 10, sends are retried while count stays below 12; the twelfth
                        // failure rethrows, and the request ends with a fault.
                        if (count < size + 2)
                            continue;
                        throw ioe;
                    }

                    // Only the send is retried; a failure while reading the reply goes to the
                    // outer handlers with as still set.
                    byte[] ret = parseResponse(serverIS);
                    res.setContentLength(ret.length);
                    res.setContentType(CONTENT_TYPE);
                    clientOS.write(ret);
                    clientOS.flush();
                    // The socket goes back still marked available, so a later request can reuse
                    // the kept-alive connection.
                    selectedPooler.release(as);
                    return;
                }
            }
        } catch (FetchException fe) {
            errorMsg = fe.getMessage() + "\nMay be server down ";
            logger.error(errorMsg, fe);
        } catch (Exception e) {
            logger.error("", e);
            errorMsg = (e.getMessage() == null ? e.toString() : e.getMessage());
        }

        // A socket borrowed when the error occurred is marked unavailable before release, so
        // verify no longer passes it.
        if (as != null) {
            as.setNotAvailable();
            if (selectedPooler != null) {
                selectedPooler.release(as);
            }
        }
        clientOS = res.getOutputStream();
        byte[] errData = errorMsg.getBytes(encoding);

        // The length is the sum of the three parts; a 20-byte message adds exactly 20 to the fixed
        // header and footer sizes.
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
     * parse response message
     *
     * @param	is	a Input Stream from Server
     * @return		a byte array of response message's body part
     */
    protected byte[] parseResponse(InputStream is) throws IOException {

        // Reads header lines until an empty line or end of stream and keeps the last
        // Content-Length value in any letter case. The value is taken from character 16 on, after
        // "Content-length:" and one space, so "Content-Length: 1300" yields "1300".
        DataInputStream dis = new DataInputStream(is);

        String length = null;
        String line = null;
        byte[] body = null;

        try {
            do {
                line = dis.readLine();
                if (isDebug)
                    logger.debug("Response line : [" + line + "]");
                if (line == null)
                    break;
                if (line.toLowerCase().startsWith("content-length")) {
                    length =
                            line.substring("Content-length:".length() + 1, line.length());
                }
            } while (line.length() != 0);

            // A reply without a length closes the engine stream and fails, because on a kept-alive
            // connection the body size cannot be known otherwise.
            if (length == null) {
                is.close();
                logger.error("The Content-Lenght must be specified.");
                throw new IOException("The Content-Length must be specified.");
            }
            int len = 0;
            try {
                len = Integer.parseInt(length.trim());
            } catch (NumberFormatException nfe) {
                is.close();
                logger.debug("", nfe);
                throw new IOException("The Content-Length must be correct. [" + length.trim() + "]");
            }

            body = new byte[len];

            int bufferSize = 512;
            // Fills body in pieces of at most 512 bytes, and i advances by what each read returns;
            // for len 1300 the requests are 512, 512 and 276.
            for (int i = 0, read = 0; i < len; i += read) {

                if (i + bufferSize < len)
                    read = dis.read(body, i, bufferSize);
                else
                    read = dis.read(body, i, len - i);
            }

            if (isDebug)
                logger.debug("Response data : " + new String(body, encoding));
        } catch (IOException e) {
            throw e;
        }
        return body;
    }

    /**
     * Reads exactly length bytes, at most 8192 per call, and throws EOFException if the stream
     * ends first; for 20000 bytes the calls ask for at most 8192, 8192 and 3616.
     */
    private static byte[] readBody(InputStream in, int length) throws IOException {
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, chunk.length));
        int remaining = length;
        while (remaining > 0) {
            int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (read < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, read);
            remaining -= read;
        }
        return buffer.toByteArray();
    }

    /**
     * Fetches up to size sockets from each pool and closes them, logging and ignoring fetch and
     * close errors. It then drops all pools so the next selection builds new ones.
     */
    private void clearPooler() {
        logger.debug("clear pooler");
        if (pooler == null) {
            return;
        }

        for (java.util.Iterator it = pooler.iterator(); it.hasNext();) {
            FixedPooler currentPooler = (FixedPooler) it.next();

            for (int i = 0; i < size; i++) {
                try {
                    AvailableSocket bs = (AvailableSocket) currentPooler.fetch();
                    bs.close();
                } catch (IOException ioe) {
                    logger.debug("", ioe);
                } catch (FetchException fe) {
                    logger.debug("", fe);
                }
            }


        }
        pooler = null;
    }

    @Override
    public void destroy() {
        // Closes the pooled connections when the container takes the servlet out of service.
        clearPooler();
    }


    /**
     * create opens a new TCP connection to the stored host and port and wraps connection errors in
     * CreateException; destroy closes the socket, and verify passes only sockets not marked
     * unavailable.
     */
    class TcpPoolHandler implements PoolHandler {
        String address;
        int port;


        public TcpPoolHandler(String address, int port) {
            this.address = address;
            this.port = port;
        }

        public Object create() throws CreateException {
            try {
                return new AvailableSocket(new Socket(address, port));
            } catch (UnknownHostException uhe) {
                logger.debug("", uhe);
                throw new CreateException(uhe.getMessage());
            } catch (IOException ioe) {
                logger.debug("", ioe);
                throw new CreateException(ioe.getMessage());
            }
        }


        public void destroy(Object o) {
            try {
                ((AvailableSocket) o).close();
            } catch (IOException ioe) {
                logger.debug("", ioe);
            }
        }


        public boolean verify(Object o) {
            return ((AvailableSocket) o).available();
        }
    }


    /**
     * Keeps the socket's two streams, taken once at creation, together with an available flag that
     * service clears after an error.
     */
    class AvailableSocket {
        InputStream is;
        OutputStream os;
        Socket me;
        boolean available = true;


        AvailableSocket(Socket socket) throws IOException {
            me = socket;
            os = socket.getOutputStream();
            is = socket.getInputStream();
        }

        /**
         * Closes the socket if the wrapper is collected while the socket is still open.
         */
        @Override
        public void finalize() {
            try {
                close();
            } catch (IOException ignore) {}
        }

        /**
         * A second close does nothing, because the first one sets me to null and the check then
         * skips it.
         */
        public void close() throws IOException {
            if (me != null && !me.isClosed()) {
                me.close();
                me = null;
            }
        }

        public InputStream getInputStream() {
            return is;
        }

        public OutputStream getOutputStream() {
            return os;
        }

        public void setNotAvailable() {
            available = false;
        }

        public boolean available() {
            return available;
        }

        @Override
        public String toString() {
            return me.toString();
        }
    }
}
