/*
 * Wraps a socket with its input and output streams, taken once in the constructor, and an
 * availability flag that starts true and can only be cleared.
 */
package com.lordara.eam.nls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class AvailableSocket {
    Socket me;
    InputStream is;
    OutputStream os;
    boolean available = true;

    AvailableSocket (Socket s) throws IOException {
        me = s;
        os = s.getOutputStream();
        is = s.getInputStream();
    }

    /**
     * Closes the socket when the object is collected; any IOException is ignored.
     */
    public void finalize() {
        try {
            this.close();
        } catch (IOException ioe) {
            // Already Closed (Ignore)
        }
    }

    public void close() throws IOException {
        // Clearing me after closing makes later calls do nothing.
        if (me != null && ! me.isClosed()) { me.close(); me = null; }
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

    public String toString() {
        return me.toString();
    }
}
