/*
 * Checks agent validation and SAML ACS lookup against the daemon started in-process. The first
 * test writes a row into the daemon's H2 database over JDBC between two reads of the agent flag,
 * so the flag must follow the data after the agent object is made. The second test calls the
 * daemon over XML-RPC.
 */
package com.lordara.eam.nls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lordara.eam.TestDaemon;
import com.lordara.eam.api.NXContext;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AuthEngine.agentValidate through the NLS client AgentValidate, and AuthEngine.getSAMLAcsURLForEnitityID,
 * against the daemon of TestDaemon.
 */
public class AgentValidateTest {

    private static String url;

    @BeforeClass
    public static void startDaemon() throws Exception {
        url = TestDaemon.start();
    }

    @Test
    public void anAgentIsValidOnceItsDomainAndAddressAreRegistered() throws Exception {
        AgentValidate agent = AgentValidate.getInstance("app.example.com", new NXContext(url));
        assertFalse(agent.getAgentValidateFlag());

        // The database path is built from nexess.home. The new row pairs the domain with this
        // machine's local host address.
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + System.getProperty("nexess.home") + "/db/nexess", "sa", "")) {
            c.createStatement().executeUpdate("INSERT INTO AGENT VALUES ('app.example.com', '"
                    + InetAddress.getLocalHost().getHostAddress() + "')");
        }
        assertTrue(agent.getAgentValidateFlag());
    }

    @Test
    public void samlAcsUrlIsTheOneRegisteredForTheEntityId() throws Exception {
        XmlRpcClientLite client = new XmlRpcClientLite(url);
        Vector rows = (Vector) client.execute("AuthEngine.getSAMLAcsURLForEnitityID", new Vector(Arrays.asList("https://sp.example.com/saml")));
        assertEquals("https://sp.example.com/saml/acs", ((Vector) rows.get(0)).get(0));
        // An entity id with no registered URL makes the call throw EmptyResultException instead of
        // returning an empty result.
        assertThrows(EmptyResultException.class,
                () -> client.execute("AuthEngine.getSAMLAcsURLForEnitityID", new Vector(Arrays.asList("https://other.example.com/"))));
    }
}
