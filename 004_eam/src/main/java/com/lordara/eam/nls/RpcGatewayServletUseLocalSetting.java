/*
 * Forwards each XML-RPC request body to a local daemon over a new TCP connection and copies the
 * daemon's response body back to the client. The daemon URLs come from
 * Environment.getLocalNexessDaemonUrls(). service first tries the entry at index 0 through
 * getMasterDaemon and, on any exception, closes that socket and tries index 1 through
 * getSlaveDaemon. Both attempts send the same fixed HTTP/1.0 POST header and body, and
 * parseResponse strips the reply headers. If both attempts fail, the client receives an XML-RPC
 * fault carrying an error message, with faultCode 0.
 */
package com.lordara.eam.nls;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Random;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;

public class RpcGatewayServletUseLocalSetting extends GenericServlet {
    private static Logger logger =
            Logger.getLogger(RpcGatewayServletUseLocalSetting.class);

    private static final String encoding = "UTF-8";
    private static final String CONTENT_TYPE = "text/xml";
    private static final String CRLF = "\r\n";
    private static byte[] CRLFByte = null;
    /**
     * The header stops right after the Content-length name so service can append the body length
     * and two CRLFs.
     */
    private static final String postHeader =
            "POST /RPC2 HTTP/1.0\r\n" +
            "User-Agent: RpcGatewayServlet/1.0 (servlet)\r\n" +
            "Host: localhost\r\n" +
            "Content-Type: text/xml\r\n" +
            "Connection: Keep-Alive\r\n" +
            "Content-length: ";

    /**
     * errorHeader and errorFooter enclose a message in an XML-RPC methodResponse fault with
     * faultCode 0.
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


    Random random;

    static {
        // Encodes the fixed texts once as UTF-8 so every request writes ready byte arrays.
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

    private Socket getMasterDaemon() throws Exception {
        Vector authEngines = Environment.getLocalNexessDaemonUrls();
        int selectedIndex = 0;
        String selectedUrl = (String) authEngines.get(selectedIndex);

        String address = "";
        int port = 0;
        int delimIndex = 0;

        // urls look like "http://host:port/"
        delimIndex = selectedUrl.indexOf(":", 7);
        address = selectedUrl.substring(7, delimIndex);
        String portStr =
                selectedUrl.substring(delimIndex + 1,
                        selectedUrl.length() - 1);
        port = Integer.parseInt(portStr);

        // A read waits up to 600000 ms, ten minutes, before timing out, and close lingers up to 30
        // seconds so unsent data can go out.
        final int timeout = 600000;
        Socket socket = new Socket(address, port);
        socket.setSoTimeout(timeout);
        socket.setSoLinger(true, 30);
        return socket;
    }


    /**
     * Reads exactly length bytes, at most 8192 per call, and throws EOFException if the client
     * stream ends first.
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
     * Uses the same parsing and socket options as getMasterDaemon, but for the second URL; returns
     * null when fewer than two URLs are configured.
     */
    private Socket getSlaveDaemon() throws Exception {
        Vector authEngines = Environment.getLocalNexessDaemonUrls();
        if (authEngines.size() < 2) {
            return null;
        }

        int selectedIndex = 1;
        String selectedUrl = (String) authEngines.get(selectedIndex);

        String address = "";
        int port = 0;
        int delimIndex = 0;

        delimIndex = selectedUrl.indexOf(":", 7);
        address = selectedUrl.substring(7, delimIndex);
        String portStr =
                selectedUrl.substring(delimIndex + 1,
                        selectedUrl.length() - 1);
        port = Integer.parseInt(portStr);

        final int timeout = 600000;
        Socket socket = new Socket(address, port);
        socket.setSoTimeout(timeout);
        socket.setSoLinger(true, 30);
        return socket;
    }

    /**
     * @exception ServletException if an error occurs
     */
    public void init()
            throws ServletException {

        getServletConfig();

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
        String errorMsg = null;
        OutputStream clientOS = null;
        DataInputStream clientDIS = null;
        InputStream serverIS = null;
        OutputStream serverOS = null;


        clientOS = res.getOutputStream();
        clientDIS = new DataInputStream(req.getInputStream());


        int contentLength = req.getContentLength();

        // Without a positive Content-Length no daemon is contacted, and the IOException leaves
        // service without writing a fault body.
        if (contentLength <= 0) {
            throw new IOException("The Content-Length must be correct.");
        } else {
            byte[] data = readBody(clientDIS, contentLength);

            if (isDebug)
                logger.debug("Request data : [" + new String(data) + "]");

            Socket socket = null;
            try {
                // Any exception in this block, including one raised while writing the reply to the
                // client, moves on to the second daemon.
                socket = getMasterDaemon();
                logger.debug("connet to " + socket.toString());
                serverIS = socket.getInputStream();
                serverOS = socket.getOutputStream();

                serverOS.write(postHeaderByte);
                serverOS.write(("" + contentLength).getBytes(encoding));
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
                errorMsg =
                        e.getMessage() == null ? e.toString() : e.getMessage();

                // fall back to the second daemon
                try {
                    // The first socket is closed here because the finally block only closes the
                    // socket the variable holds last.
                    if (socket != null) {
                        try { socket.close(); } catch (IOException ce) { logger.debug("", ce); }
                    }
                    // With only one URL configured this returns null, the next line throws, and
                    // the request ends with the fault reply.
                    socket = getSlaveDaemon();
                    logger.debug("connet to " + socket.toString());
                    serverIS = socket.getInputStream();
                    serverOS = socket.getOutputStream();

                    serverOS.write(postHeaderByte);
                    serverOS.write(("" + contentLength).getBytes(encoding));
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
                    errorMsg =
                            e.getMessage() == null ? e.toString() :
                            e.getMessage();
                }
            } finally {
                // This also runs after both returns, so each daemon connection serves exactly one
                // request and is never reused.
                if (socket != null)
                    socket.close();
            }
        }


        // The fault length is the sum of the header, message and footer byte counts.
        clientOS = res.getOutputStream();
        byte[] errData = errorMsg.getBytes(encoding);

        int errContentLength =
                errorHeaderByte.length + errData.length + errorFooterByte.length;
        res.setContentLength(errContentLength);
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
        byte[] body = null;

        // Reads header lines until an empty line or end of stream and keeps the last
        // Content-Length value, taken from character 16 on, so "Content-Length: 512" yields "512".
        DataInputStream dis = new DataInputStream(is);
        try {
            String length = null;
            String line = null;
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

            // A reply without a length closes the daemon stream and fails, because the body size
            // cannot be known otherwise.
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
                throw new IOException("The Content-Length must be correct. [" + length.trim() +
                        "]");
            }
            body = new byte[len];

            int bufferSize = 512;
            // Fills body in pieces of at most 512 bytes; for len 700 the requests are 512 and then
            // 188.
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

}
