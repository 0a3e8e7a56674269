package com.lordara.eam.nls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.lordara.eam.TestDaemon;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * The XML-RPC gateway servlets of the NLS web application (TestNLS) relay an AuthEngine call to the daemon and
 * answer a fault once it is stopped. The daemon runs in a child JVM (main below) so that it can be stopped.
 */
public class NLSGatewayTest {

    /**
     * Each name is appended to the NLS base URL.
     */
    private static final String[] GATEWAYS = { "RpcGatewayServlet", "RpcGatewayServletLB", "RpcGatewayServletClientLB",
            "RpcGatewayServletWithoutPool", "RpcGatewayServletUseLocalSetting" };

    /** Child JVM: starts TestDaemon, prints its URL, runs until its stdin closes. */
    public static void main(String[] args) throws Exception {
        PrintStream out = System.out; // the daemon sends System.out to its home
        // The URL is the first stdout line; the parent reads only that line.
        out.println(TestDaemon.start());
        out.flush();
        // Blocks until the parent closes stdin or dies, so the child does not outlive it.
        while (System.in.read() != -1) {
        }
        // System.exit ends the JVM even while daemon threads are still running.
        System.exit(0);
    }

    private static Object login(String gateway, String password) throws Exception {
        return ((Vector) new XmlRpcClientLite(gateway).execute("AuthEngine.authenticateByPassword",
                new Vector(Arrays.asList("user01", password, "10.0.0.1", 1)))).get(0);
    }

    /**
     * Bounds the run if the child never prints its URL and readLine blocks.
     */
    @Test(timeout = 120000)
    public void eachGatewayRelaysToTheDaemonAndFaultsWhenItIsStopped() throws Exception {
        Process daemon = TestDaemon.startInChildJvm(NLSGatewayTest.class);
        try {
            String url = new BufferedReader(new InputStreamReader(daemon.getInputStream())).readLine();
            String nls = TestNLS.start(url);

            for (String g : GATEWAYS) {
                assertEquals(g, 0, login(nls + g, "pass1234"));
                assertEquals(g, 5401, login(nls + g, "wrong"));
            }
            // waitFor ensures the daemon is gone before the second loop, so no gateway can still
            // reach it.
            daemon.destroy();
            daemon.waitFor();
            for (String g : GATEWAYS) {
                assertThrows(g, XmlRpcException.class, () -> login(nls + g, "pass1234"));
            }
        } finally {
            // Also runs after a failure, so the child never outlives the test. It does nothing
            // once the child has ended.
            daemon.destroyForcibly();
        }
    }
}
