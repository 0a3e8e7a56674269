/*
 * Starts one in-process daemon for the class through TestDaemon, then checks it both over XML-RPC
 * from this JVM and by direct calls on the AdminEngine and QueryEngine singletons. The tests cover
 * the heartbeat's master state and RM lookup, the nonce login with its refusals, and the rejection
 * of a config that does not parse. Fault assertions depend on XmlRpcClient rebuilding each fault
 * as the exception class named in its faultString, with the fault code kept.
 */
package com.lordara.eam.adminengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordara.eam.TestDaemon;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.QueryEngine;
import com.lordara.eam.config.ConfigureFactory;
import com.lordara.eam.config.XmlConfigure;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Vector;
import org.jdom.Element;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the daemon in-process (TestDaemon): the YooHoo heartbeat must
 * make it MASTER_AE, the QueryEngine must find the RM through the GASL, and the admin tool login
 * must accept the key of GET_PUBLIC_KEY and nothing else.
 */
public class DaemonStartTest {

    private static String url;

    @BeforeClass
    public static void startDaemon() throws Exception {
        // TestDaemon.start() returns the cached URL on later calls, so every test here shares one
        // daemon, which it waits up to 300 × 100 ms for to learn the RM's URL.
        url = TestDaemon.start();
    }

    private static Object call(String method, Object... args) throws Exception {
        Vector params = new Vector();
        for (Object a : args) {
            params.add(a);
        }
        // A new client is built for each call; the varargs become the positional params Vector in
        // their given order.
        return new XmlRpcClientLite(url).execute(method, params);
    }

    @Test
    public void heartbeatMakesThisNodeMasterAndFindsTheRM() throws Exception {
        assertEquals(AdminEngineState.MASTER_AE, AdminEngine.getInstance().getAdminEngineRelatedYooHoo().getAEState());
        assertEquals(Boolean.TRUE, call("AdminEngine.isMasterAE"));
        assertEquals(url, AdminEngine.getInstance().getMasterRMUrl());

        Vector rows = (Vector) call("RM.query", "GET_ATTRIBUTE_INFO", new Vector());
        assertTrue(rows.size() > 0);
        // This query goes in-process through the GASL lookup, not over XML-RPC, so it checks that
        // QueryEngine reaches the RM itself.
        Vector key = QueryEngine.getInstance().querySingleRM("GET_PUBLIC_KEY", new Vector(java.util.Arrays.asList("000000000000000000")));
        assertEquals("bmV4ZXNzLWFkbWluLXB1YmxpYy1rZXk=", ((Vector) key.get(0)).get(0));
        try {
            // The catch below only matches if the fault's class name resolves to
            // EmptyResultException and it is an XmlRpcException subclass.
            call("RM.query", "GET_PUBLIC_KEY", new Vector(java.util.Arrays.asList("nobody")));
            fail("an empty select must be a 9002 fault");
        } catch (EmptyResultException e) {
            assertEquals(9002, e.getCode());
        }
    }

    @Test
    public void adminLogsInWithTheKeyOfGetPublicKeyOnly() throws Exception {
        byte[] clientNonce = new byte[64];
        byte[] serverNonce = (byte[]) call("AdminEngine.requestNonce", "000000000000000000");
        // The proof is SHA-1 over the key text, then the server nonce, then the client nonce,
        // because digest(clientNonce) feeds it last before finishing.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update("nexess-admin-public-key".getBytes(StandardCharsets.US_ASCII));
        sha1.update(serverNonce);
        Vector result = (Vector) call("AdminEngine.auth", "000000000000000000", clientNonce, sha1.digest(clientNonce));
        assertEquals("T", result.get(0));

        // A new nonce is requested first, so the refused auth follows its own requestNonce just as
        // the accepted one did.
        call("AdminEngine.requestNonce", "000000000000000000");
        try {
            call("AdminEngine.auth", "000000000000000000", clientNonce, new byte[20]);
            fail("a wrong credential must be refused");
        } catch (XmlRpcException e) {
            assertEquals(9500, e.getCode());
        }
        try {
            call("AdminEngine.requestNonce", "999999999999999990");
            fail("an unknown administrator must be refused");
        } catch (XmlRpcException e) {
            assertEquals(9501, e.getCode());
        }
    }

    @Test
    public void aConfigThatDoesNotParseIsRefusedAndTheSavedOneStays() throws Exception {
        // The unclosed root makes the document fail to parse, so onlySaveConfig answers FALSE, and
        // the saved file must still parse with root Nexess.
        assertEquals(Boolean.FALSE, call("AdminEngine.onlySaveConfig", "<Nexess>".getBytes(StandardCharsets.UTF_8)));
        try (FileInputStream in = new FileInputStream(ConfigureFactory.DEFAULT_NEXESS_FILE)) {
            assertEquals("Nexess", new XmlConfigure(in).getRootElement().getName());
        }

        // a component element that gained or lost an attribute is a difference
        Element two = new Element("RM").setAttribute("x", "1").setAttribute("y", "2");
        Element one = new Element("RM").setAttribute("x", "1");
        // Both argument orders are asserted, so an extra attribute on either side must count as a
        // difference.
        assertFalse(AdminEngine.getInstance().sameElement(two, one));
        assertFalse(AdminEngine.getInstance().sameElement(one, two));
    }
}
