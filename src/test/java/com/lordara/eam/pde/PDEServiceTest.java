/*
 * Drives the PDE hosted by a TestDaemon started in this JVM, through XML-RPC, raw UDP packets and
 * the NX client API classes, against the sample users, roles and resources of nexess-home. The
 * small helpers call, decide and decideOverUDP wrap one request each, so each test states only the
 * expected result codes. The IPList and PromotionExpression tests run locally without the daemon.
 * The tests do not fix their method order; the assignment test puts user01's USER_ROLE back, so
 * the others still see the sample assignments whichever runs first.
 */
package com.lordara.eam.pde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordara.eam.TestDaemon;
import com.lordara.eam.api.NXApplication;
import com.lordara.eam.api.NXContext;
import com.lordara.eam.api.NXDisplay;
import com.lordara.eam.api.NXProfile;
import com.lordara.eam.api.NXResource;
import com.lordara.eam.api.NXRole;
import com.lordara.eam.api.NXRoleInfo;
import com.lordara.eam.api.NXTreeModel;
import com.lordara.eam.api.NXTreeNode;
import com.lordara.eam.base.APIException;
import com.lordara.eam.base.IPList;
import com.lordara.eam.rbac.Attributes;
import com.lordara.eam.rbac.ParseException;
import com.lordara.eam.rbac.PromotionExpression;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The PDE as the daemon hosts it (TestDaemon, sample data of nexess-home): decisions over XML-RPC and
 * UDP, promotion, role assignment with the cache following it, profiles, menus and the client API.
 */
public class PDEServiceTest {

    /**
     * Host prefix of every resource URL sent to the PDE; it has to match the application base the
     * sample profiles are keyed by, since the profile tests pass it as the application.
     */
    private static final String BASE = "http://127.0.0.1:8080";

    private static String url;

    @BeforeClass
    public static void startDaemon() throws Exception {
        url = TestDaemon.start();
        // Polls up to 100 times, 100 ms apart (about 10 s), until PDE.getStatus returns 2;
        // comparing with Integer.valueOf(2).equals tolerates a null or non-Integer answer, and the
        // loop simply ends if 2 never comes.
        for (int i = 0; i < 100 && !Integer.valueOf(2).equals(call("PDE.getStatus")); i++) {
            Thread.sleep(100);
        }
    }

    private static Object call(String method, Object... args) throws Exception {
        // A new lite client per call, with the varargs copied into the Vector the XML-RPC execute
        // expects.
        return new XmlRpcClientLite(url).execute(method, new Vector(Arrays.asList(args)));
    }

    private static int decide(String userid, int toa, String path) throws Exception {
        Vector ret = (Vector) call("PDE.service", userid, Integer.valueOf(toa), "127.0.0.1", BASE + path);
        return ((Integer) ret.get(0)).intValue();
    }

    private static int decideOverUDP(String userid, int toa, String path) throws Exception {
        // The request is encoded by PDERequest and sent to the UDP port with the same number as
        // the daemon's HTTP URL port.
        byte[] request = new PDERequest(userid, toa, "127.0.0.1", BASE + path).getBytes();
        DatagramSocket socket = new DatagramSocket();
        try {
            // Without the 5 s timeout a lost datagram would block receive forever; with it the
            // test fails with a SocketTimeoutException.
            socket.setSoTimeout(5000);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName("127.0.0.1"),
                new URL(url).getPort()));
            DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
            socket.receive(in);
            // Only the bytes actually received (in.getLength()) are parsed, not the whole
            // 1024-byte buffer.
            return new PDEResponse(in.getData(), 0, in.getLength()).getResultCode();
        } finally {
            socket.close();
        }
    }

    @Test
    public void decidesAllowRefuseAndLoginOverXmlRpcAndUdp() throws Exception {
        assertEquals(1100, decide("user01", 1, "/index.html"));
        assertEquals(1200, decide("user01", 1, "/secret.html"));
        assertEquals(1400, decide("", 0, "/index.html"));
        assertEquals(1100, decide("", 0, "/public.html"));
        // a resource constraint asks for authentication level 2
        Vector ret = (Vector) call("PDE.service", "user02", Integer.valueOf(1), "127.0.0.1", BASE + "/admin/config.html");
        assertEquals(Arrays.asList(Integer.valueOf(1300), Integer.valueOf(2)), ret);
        assertEquals(1300, decide("nobody", 1, "/index.html"));

        assertEquals(1100, decideOverUDP("user01", 1, "/index.html"));
        assertEquals(1200, decideOverUDP("user01", 1, "/secret.html"));
        assertEquals(1400, decideOverUDP("", 0, "/index.html"));
        // a URL longer than the packet's URL field is cut, not an error
        StringBuilder longPath = new StringBuilder("/index.html?q=");
        // Starts at 14 characters and adds 10 per pass until at least 1100: 14 + 109 × 10 = 1104
        // characters.
        while (longPath.length() < 1100) {
            longPath.append("0123456789");
        }
        // The expected code comes from the short path over XML-RPC, so the cut UDP URL must decide
        // the same way as /index.html.
        assertEquals(decide("user01", 1, "/index.html"), decideOverUDP("user01", 1, longPath.toString()));
    }

    @Test
    public void theFirstMatchingEntryOfAnIPListDecides() throws Exception {
        IPList list = new IPList();
        list.readRepository("10.0.0.5|255.255.255.255|N|10.0.0.0|255.0.0.0|Y|");
        assertFalse(list.checkConstraint(new byte[] {10, 0, 0, 5}));
        assertTrue(list.checkConstraint(new byte[] {10, 0, 0, 6}));
        assertFalse(list.checkConstraint(new byte[] {(byte) 138, 1, 2, 3}));
    }

    @Test
    public void attributeValuesPromoteAManagerWhoInheritsTheUserRole() throws Exception {
        // user02 has no role of its own: 관리자 and 영업팀 (under 본사) satisfy MANAGER_ROLE's expression
        NXRole roleAPI = new NXRole(new NXContext(url));
        // No direct roles, yet getRoles finds 2: the promoted MANAGER_ROLE plus USER_ROLE derived
        // from it.
        assertEquals(0, roleAPI.getDirectlyAssignedRoles("user02").size());
        assertEquals(Arrays.asList(new NXRoleInfo("400000000000000002", "MANAGER_ROLE", "관리자")),
            roleAPI.getPromotedRoles("user02"));
        assertEquals(Arrays.asList(new NXRoleInfo("400000000000000001", "USER_ROLE", "일반 사용자")),
            roleAPI.getDerivedPromotedRoles("user02"));
        assertEquals(2, roleAPI.getRoles("user02").size());
        assertEquals(0, roleAPI.getPromotedRoles("user01").size());
        assertEquals(1100, decide("user02", 1, "/secret.html"));
        assertEquals(1100, decide("user02", 1, "/index.html"));
        try {
            roleAPI.assignUser("MANAGER_ROLE", "user02");
            fail("a promoted role cannot be assigned");
        } catch (APIException e) {
            // Assigning a role the user already holds by promotion is rejected with APIException
            // code 2605.
            assertEquals(2605, e.getCode());
        }
    }

    @Test
    public void promotionExpressionGrammar() throws Exception {
        Attributes sales = new Attributes(Arrays.asList(new String[] { "200000000000000002", "200000000000000003" }));
        // 200000000000000001 is not among the attributes, yet it is satisfied through the held
        // 200000000000000002 below it.
        assertTrue(promotes("200000000000000001", sales)); // 영업팀 is under 본사
        assertFalse(promotes("200000000000000002 & 200000000000000004", sales));
        assertTrue(promotes("200000000000000004 | 200000000000000003", sales));
        // 200000000000000004 is absent, so !…004 is true and the bracket is true through …002.
        assertTrue(promotes("!200000000000000004 & (200000000000000004 | 200000000000000002)", sales));
        // A trailing operator, an unclosed bracket, two operands with no operator and an unknown
        // operator must each make set throw ParseException.
        for (String wrong : new String[] { "200000000000000001 &", "(200000000000000001", "a b", "a + b" }) {
            try {
                new PromotionExpression().set(wrong);
                fail(wrong);
            } catch (ParseException e) {
                // expected
            }
        }
    }

    private static boolean promotes(String expression, Attributes attributes) throws ParseException {
        PromotionExpression pe = new PromotionExpression();
        // set parses; execute then evaluates the parsed expression against the given attributes.
        pe.set(expression);
        return pe.execute(attributes);
    }

    @Test
    public void assignmentChangesTheNextDecisionThroughTheCache() throws Exception {
        // This first decision loads user01's roles into the PDE cache, so the following decisions
        // show whether deAssignUser and assignUser reach that cache.
        assertEquals(1100, decide("user01", 1, "/index.html")); // user01's roles are now cached
        assertEquals(Arrays.asList(Boolean.TRUE), call("PDE.deAssignUser", "USER_ROLE", "user01"));
        assertEquals(1200, decide("user01", 1, "/index.html"));
        assertEquals(Arrays.asList(Boolean.TRUE), call("PDE.assignUser", "USER_ROLE", "user01"));
        assertEquals(1100, decide("user01", 1, "/index.html"));
        try {
            call("PDE.assignUser", "MANAGER_ROLE", "user01");
            fail("MANAGER_ROLE is senior to the USER_ROLE user01 holds");
        } catch (XmlRpcException e) {
            // 2600 is the XML-RPC fault code expected for a role senior to one the user already
            // holds.
            assertEquals(2600, e.getCode());
        }
        call("PDE.clearCache");
        // After clearCache the roles are read anew, so the 1100 proves the reassignment was stored
        // and not only cached.
        assertEquals(1100, decide("user01", 1, "/index.html"));
    }

    @Test
    public void profileOfAnApplicationBecomesATree() throws Exception {
        NXApplication app = new NXProfile(new NXContext(url)).getNXApplication("user01", BASE);
        NXResource index = app.findNXResourceByCodePath("/index.html");
        assertEquals("/첫 화면", index.getDescriptionPath().getSelfPath());
        assertEquals(new ArrayList(Arrays.asList("GET")), new ArrayList(index.getAllowedActionValues()));
        // /secret.html, refused to user01, is left out of the profile (null).
        assertEquals(null, app.findNXResourceByCodePath("/secret.html"));
        NXTreeModel tree = app.toTreeModel();
        NXTreeNode web = (NXTreeNode) tree.getChild(tree.getRoot(), 0);
        assertEquals("/", ((NXResource) web.getUserObject()).getCodePath().getSelfPath());
        // The root's first child is the "/" resource, with two resources under it.
        assertEquals(2, web.getChildCount());

        NXApplication manager = new NXProfile(new NXContext(url)).getNXApplicationNoDescPath("user02", BASE);
        NXResource config = manager.findNXResourceByCodePath("/admin/config.html");
        assertEquals(2, config.getNXResourceConstraints().getTOA());
        assertTrue(manager.findNXResourceByCodePath("/index.html").getNXResourceConstraints() == null);
    }

    @Test
    public void menusFollowTheRolesOfTheUser() throws Exception {
        NXDisplay display = new NXDisplay(new NXContext(url));
        NXApplication menus = display.getAuthority("MAIN", "user02");
        NXResource users = menus.findNXResourceByCodePath("/ADMIN/USERS");
        assertEquals(Arrays.asList("R", "W", "D"), new ArrayList(users.getAllowedActionValues()));
        assertEquals(Arrays.asList("R"), new ArrayList(
            display.getAuthority("MAIN", "user01").findNXResourceByCodePath("/HOME").getAllowedActionValues()));
        assertEquals(1, display.getLightAuthority("MAIN", "user01").size());
        List contexts = display.getAuthorityContextList("user01", "PORTAL");
        // Each context comes back as an [id, name] pair.
        assertEquals(Arrays.asList(Arrays.asList("MAIN", "메인 메뉴")), contexts);
        Vector menuList = new Vector(Arrays.asList("1", "2", "3"));
        // Of the asked menu ids "1", "2" and "3", only "1" comes back for user01, with its
        // actions.
        assertEquals(Arrays.asList(Arrays.asList("1", Arrays.asList("R"))),
            display.getAuthorityMenuList("user01", "MAIN", menuList));
    }
}
