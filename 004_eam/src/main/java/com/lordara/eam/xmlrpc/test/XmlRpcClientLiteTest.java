/*
 * Runs the same XML-RPC round trips over plain HTTP and over HTTPS against the shared
 * XmlRpcDaemon. setUp collects both web servers and their ports. Each test picks one server and
 * builds its URL, init registers handlers on that server and creates the client, and common makes
 * the calls. tearDown stops the daemon after every test. The fields webserver and url must be set
 * before init runs, because init reads both.
 */
package com.lordara.eam.xmlrpc.test;

import com.lordara.eam.xmlrpc.WebServer;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;
import com.lordara.eam.xmlrpc.XmlRpcDaemon;
import com.lordara.eam.xmlrpc.XmlRpcDaemonException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Random;
import java.util.Vector;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class XmlRpcClientLiteTest extends TestCase {

    XmlRpcDaemon xrd;
    XmlRpcClientLite xrcl;
    WebServer ws;
    WebServer sws;
    WebServer webserver;
    String url;
  
    int port;
    int sslPort;

    public XmlRpcClientLiteTest(String name) {
        super(name);
        // Sets nexess.home to the working directory before setUp reaches XmlRpcDaemon.getInstance.
        System.setProperty("nexess.home", System.getProperty("user.dir"));
    }

    /*
     * @see TestCase#setUp()
     */
    protected void setUp() {
        try {
            xrd = XmlRpcDaemon.getInstance();
            port = xrd.getWebServer().getPort();
            sslPort = xrd.getSecureWebServer().getPort();
            ws = xrd.getWebServer();
            sws = xrd.getSecureWebServer();
        } catch (XmlRpcDaemonException xrde) {
            fail(xrde.getMessage());
        }
    }

    public void tearDown() {
        try {
            // Each test ends by stopping the daemon, and an IOException from stop fails that test.
            xrd.stop();
        } catch(IOException e) {
            fail(e.getMessage());
        }
    }
    
    protected void init() {
        try {
            // common relies on these two names: string.length goes to the registered string and
            // math.max to the Math class.
            webserver.addHandler("string", "Welcome to XML-RPC!");
            webserver.addHandler("math", Math.class);
            // A malformed URL fails the test, and since fail throws, the client is then never
            // created.
            xrcl = new XmlRpcClientLite(url);
        } catch (MalformedURLException mue) {
            fail(mue.toString());
            mue.printStackTrace();
        }
    }
        
    public static Test suite() {
        return new TestSuite(XmlRpcClientLiteTest.class);
    }

    /**
     * 
     * Method testHttpXmlClientLite.
     */
    public void testHttpXmlClientLite() throws IOException {
        webserver = ws;
        url = new StringBuffer("http://localhost:")
        .append(port)
        .toString();
        init();
        common();
    }

    /**
     * 
     * Method testHttpsXmlClientLite.
     */
    public void testHttpsXmlClientLite() throws IOException {
        webserver = sws;
        url = new StringBuffer("https://localhost:")
        .append(sslPort)
        .toString();
        init();
        common();
    }

    /**
     * 
     * Method common.
     */
    protected void common() {
        int count = 10;
        Integer ret = null;
        Random rand = new Random();
        int r = 0;
    
        // The string.length check expects 19, the length of "Welcome to XML-RPC!": 7 + 1 + 2 + 1 +
        // 8.
        try {
            Vector params = new Vector();
    
            for (int i = 0; i < count; i++) {
                // Each round sends i and i+1 to math.max, so round 3 sends 3 and 4 and must get 4
                // back. A fresh Vector per round keeps earlier arguments out.
                params = new Vector();
                params.addElement(new Integer(i));
                params.addElement(new Integer(i+1));

                // The reply is cast to Integer, so math.max must come back as an XML-RPC integer
                // or a ClassCastException follows.
                ret = (Integer) xrcl.execute("math.max", params);

                // 결과값이 null인지 체크
                assertNotNull("결과값이 null", ret);

                // 결과가 i+1과 같은지 체크.
                assertEquals(ret.intValue(), i+1);
            }

            //  파라미터가 없는 경우.
            ret = (Integer) xrcl.execute("string.length", new Vector());

            // 결과값이 null인지 체크
            assertNotNull("결과값이 null", ret);

            // 길이가 19인지 체크.
            assertTrue(new StringBuffer("길이(")
                       .append(ret.intValue())
                       .append(")")
                       .toString(), 
                       ret.intValue() == 19);
        } catch(Exception e) {
            // fail throws AssertionFailedError, an Error rather than an Exception, so assertion
            // failures inside the try pass through untouched. Only call errors, such as an
            // IOException or a ClassCastException, end up here.
            fail(e.toString());
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception {
        TestRunner.run(suite());
    }
        
}
