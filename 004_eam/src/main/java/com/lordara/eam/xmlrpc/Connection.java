/*
 * Wraps an accepted socket in buffered streams for a subclass's run method. Request bodies, raw or
 * with credentials, go to the owning XmlRpcServer, which returns the response bytes.
 */
package com.lordara.eam.xmlrpc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

abstract class Connection implements Runnable {
    protected Socket socket;
    protected XmlRpcServer server;
    protected BufferedInputStream input;
    protected BufferedOutputStream output;

    protected static Logger logger = Logger.getLogger(Connection.class);

    Connection(XmlRpcServer server, Socket socket) throws IOException {
        // The timeout is 600 * 1000 = 600,000 ms, so any read blocking past ten minutes throws
        // SocketTimeoutException.
        socket.setSoTimeout(600 * 1000);
        // Closing blocks up to 30 seconds while unsent data is delivered.
        socket.setSoLinger(true, 30);
        this.socket = socket;
        input = new BufferedInputStream(socket.getInputStream());
        output = new BufferedOutputStream(socket.getOutputStream());
        this.server = server;
    }

    /**
     * Credentials travel with the stream, while the byte-array overload passes none.
     */
    protected byte[] execute(InputStream is, String user, String password) {
        return server.execute(is, user, password);
    }

    protected byte[] execute(byte[] in) {
        return server.execute(in);
    }
}
