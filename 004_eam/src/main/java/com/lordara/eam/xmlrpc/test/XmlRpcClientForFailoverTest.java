/*
 * Checks that XmlRpcClientForFailover, given an ordered list of server URLs, gets its results from
 * the first one. setUp takes the shared XmlRpcDaemon, reads the port of its plain web server and
 * registers three handlers there. The test builds two URLs on that port and runs common, which
 * makes the remote call twice.
 */
package com.lordara.eam.xmlrpc.test;

import com.lordara.eam.xmlrpc.WebServer;
import com.lordara.eam.xmlrpc.XmlRpcClientForFailover;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;
import com.lordara.eam.xmlrpc.XmlRpcDaemon;
import com.lordara.eam.xmlrpc.XmlRpcDaemonException;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class XmlRpcClientForFailoverTest extends TestCase {

    XmlRpcDaemon xrd;
    XmlRpcClientLite xrcl;
    WebServer ws;
    WebServer sws;
    WebServer webserver;
    List urls;
  
    int port;
    int sslPort;

    public XmlRpcClientForFailoverTest(String name) {
        super(name);
        // Points nexess.home at the working directory before any test reaches
        // XmlRpcDaemon.getInstance.
        System.setProperty("nexess.home", System.getProperty("user.dir"));
    }

    /*
     * @see TestCase#setUp()
     */
    protected void setUp() throws Exception {
        urls = new ArrayList();
        try {
            xrd = XmlRpcDaemon.getInstance();
            port = xrd.getWebServer().getPort();
            this.webserver = xrd.getWebServer();
        } catch (XmlRpcDaemonException xrde) {
            // fail throws, so handler registration below is skipped when the daemon cannot be
            // obtained.
            fail(xrde.getMessage());
        }
        
        webserver.addHandler("string", "Welcome to XML-RPC!");
        webserver.addHandler("math", Math.class);
        // inetAddress is backed by the local host's InetAddress, so inetAddress.getHostAddress
        // returns an address string.
        webserver.addHandler("inetAddress", InetAddress.getLocalHost());                
    }

    public void tearDown() {
    }
    
    public static Test suite() {
        return new TestSuite(XmlRpcClientForFailoverTest.class);
    }

    /**
     * 
     * Method testHttpXmlClientLite.
     */
    public void testHttpXmlClientLite() throws Exception {
        // Both URLs use the daemon's port, and list order decides which host comes first.
        urls.add(new URL("http://203.0.113.10:"+port));
        urls.add(new URL("http://203.0.113.11:"+port));

        xrcl = new XmlRpcClientForFailover(urls);
        common();
    }

    protected void common() throws Exception {
        int count = 2;
        Integer ret = null;
        String result = null;
        Vector params = null;
        
        // Each of the two calls sends no parameters and must return the first URL's host address.
        // Repeated calls are therefore expected to keep landing on the first server.
        for (int i = 0; i < count; i++) {
            params = new Vector();
            result = (String) xrcl.execute("inetAddress.getHostAddress", params);
            assertNotNull("결과값이 null", result);
            assertEquals("203.0.113.10", result);
        }
    }

    public static void main(String[] args) throws Exception {
        TestRunner.run(suite());
    }
        
}
