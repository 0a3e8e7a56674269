/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.server;

import com.lordara.iam.loadbalancer.health.HeartBeat;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/** Probe: a server is alive if a TCP connection to its host and port succeeds (5 s timeout). */
public class SocketConnectionImpl implements ConnectionImpl {
    public HeartBeat rawConnect(String url) throws IOException {
        String host;
        int port;
        if (url.indexOf("://") >= 0) {
            URL u = new URL(url);
            host = u.getHost();
            port = u.getPort() == -1 ? u.getDefaultPort() : u.getPort();
        } else { // host:port
            int colon = url.lastIndexOf(':');
            if (colon < 0) throw new IOException("no port in " + url);
            host = url.substring(0, colon);
            port = Integer.parseInt(url.substring(colon + 1).trim());
        }
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 5000);
            return new HeartBeat(url, true);
        } catch (IOException e) {
            return new HeartBeat(url, false);
        }
    }
}
