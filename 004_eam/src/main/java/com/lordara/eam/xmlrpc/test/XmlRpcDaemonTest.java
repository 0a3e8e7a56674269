/*
 * Smoke test that the XmlRpcDaemon singleton can be obtained and stopped without an exception,
 * with nexess.home set to the working directory first.
 */
package com.lordara.eam.xmlrpc.test;

import com.lordara.eam.xmlrpc.XmlRpcDaemon;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class XmlRpcDaemonTest extends TestCase {

    public XmlRpcDaemonTest(String method) {
        super(method);
    }

    /*
     * @see TestCase#setUp()
     */
    protected void setUp() {
    }

    protected void tearDown() {
    }
    
    public void testAll() throws Exception {
        // The property must be set before getInstance is reached, so the daemon can see it if this
        // call creates it.
        System.setProperty("nexess.home", System.getProperty("user.dir"));
		XmlRpcDaemon.getInstance().stop();
	}

    public static Test suite() {
        return new TestSuite(XmlRpcDaemonTest.class);
    }

    public static void main(String[] args) throws Exception {
        TestRunner.run(suite());
    }
}
