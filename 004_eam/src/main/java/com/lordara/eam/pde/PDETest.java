/*
 * Tests a PDE by giving it configuration built in memory and mock entity getters, then checking
 * the error code and TOA that PDE.service returns for various identities and URLs. setUp installs
 * both configurations in ConfigureFactory before it builds a fresh PDE, and tearDown unloads that
 * PDE. Each decision test registers one MockEntityGetter per entity kind through the static
 * PDEEntityGetter setters and fills it with expected values keyed by EntityKey. It then calls
 * pde.reset() only after every mock is filled, and asserts through assertPDEService. The helper
 * methods build the entity objects and the positional row Vectors that those entities and
 * Application take.
 */
package com.lordara.eam.pde;

import com.lordara.eam.base.IPList;
import com.lordara.eam.base.QueryEngine;
import com.lordara.eam.base.Time;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.cache.MockEntityGetter;
import com.lordara.eam.config.ConfigureFactory;
import com.lordara.eam.config.XmlConfigure;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.jdom.Element;

/**
 * The static initializer calls QueryEngine.getInstance(true) once, when the class loads, so it
 * runs before setUp for any test.
 */
public class PDETest extends TestCase {
    /**
     * Parsed at the end of setConfig into the XmlConfigure installed as the Nexess configuration.
     * It sets every Cache attribute to "0", names AlgorithmM and AlgorithmJ as the decision and
     * profile algorithms, and turns UDPService on with min 1 and max 30.
     */
    public static final String testXML = "<Nexess>\n" + "<Global>\n" +
        " <WebSession sessiontime=\"600\" reusetime=\"600\" />\n" +
        " <PDE>\n" +
        " <Cache RolesOfResource=\"0\" RolesOfIdentity=\"0\" ResourceTree=\"0\""
        + " Constraints=\"0\" ResourceComplex=\"0\" Role=\"0\" "
        + "ApplicationsOfRole=\"0\" Permission=\"0\" ChildrenOfResource=\"0\" "
        + "Roles=\"0\" RoleHierarchyTable=\"0\" AttributesOfIdentity=\"0\" "
        + "PermissionsOfRole=\"0\" Application=\"0\" SelfResourceTree=\"0\" "
        + "ActionType=\"0\" />\n"
        + " <DecisionAlgorithm name=\"com.lordara.eam.pde.AlgorithmM\" />\n"
        + " <ProfileAlgorithm name=\"com.lordara.eam.pde.AlgorithmJ\" />\n"
        + " <UDPService on=\"true\" min=\"1\" max=\"30\" />\n"
        + " </PDE>\n" + " <PasswordExpirationPolicy>\n"
        + " <ValidityPeriod period=\"30\" />\n"
        + " <ExpirationWarning before=\"3\" />\n" + " </PasswordExpirationPolicy>\n"
        + " </Global>\n" + " <AdminTool>\n"
        + " <MonitoringViewComponent>\n"
        + " <Component identifier=\"AdminEngine\" />\n"
        + " <Component identifier=\"PDE\" />\n"
        + " <Component identifier=\"SeAdmin\" />\n"
        + " <Component identifier=\"RM\" />\n"
        + " <Component identifier=\"NLS\" />\n"
        + " <Component identifier=\"NPS\" />\n"
        + " </MonitoringViewComponent>\n"
        + " <MultiValuedAttributeTypes>\n"
        + " <AttributeTypeIdReference id=\"9AB4824F96F527B667\" />\n"
        + " </MultiValuedAttributeTypes>\n" + " <AllowedSubAdminViews>\n"
        + " <View name=\"role\" />\n" + " <View name=\"resource\" />\n"
        + " <View name=\"user\" />\n" + " </AllowedSubAdminViews>\n"
        + " <ExternalFields>\n"
        + " <ExternalField identifier=\"irisUserTypeCode\" />\n"
        + " <ExternalField identifier=\"telephoneNumber\" />\n"
        + " <ExternalField identifier=\"date\" />\n"
        + " </ExternalFields>\n" + " </AdminTool>\n"
        + "     <Host name='pool-host.example' sslOnly='yes'>\n"
        + "        <Pool>\n"
        + "            <remote name='pool-host.example' min='3' max='5' />\n"
        + "        </Pool>\n" + "\t</Host>\n" + "</Nexess>";

	/**
	 * Each test method gets a new instance, built in setUp and unloaded in tearDown.
	 */
	PDE pde;

    static { QueryEngine.getInstance(true); }
	
	/**
	 * JUnit 3 uses the name passed to TestCase to pick the test method that this instance runs.
	 */
	public PDETest(String str)
	{
		super(str);
	}

	/**
	 * Configuration is installed first, so the PDE is built while the factory already holds both
	 * the default and the Nexess configuration.
	 */
	protected void setUp()
	{
        setConfig();

		pde = new PDE(true);
	}

	/**
	 * This runs after every test, including testUnload, which has already unloaded the PDE and
	 * reset it again.
	 */
	protected void tearDown()
	{
		pde.unload();
	}

	/**
	 * Builds the default configuration as a NexessFramework root with one Host that holds three
	 * Server elements (XML-RPC, INISSOMSG, URGENT), an SSLServer and an empty Components element.
	 * It then installs testXML as the Nexess configuration.
	 */
	private void setConfig() {
        // Configure DefaultConfigure
        Element host = new Element("Host");
        host.setAttribute("name", "config-host.example");
        Element server = new Element("Server");
        server.setAttribute("type", "XML-RPC");
        server.setAttribute("port", "65480");
        Element inisso = new Element("Server");
        inisso.setAttribute("type", "INISSOMSG");
        inisso.setAttribute("port", "65476");
        Element urgent = new Element("Server");
        urgent.setAttribute("type", "URGENT");
        urgent.setAttribute("port", "65475");
        Element sslServer = new Element("SSLServer");
        sslServer.setAttribute("type", "XML-TYPE");
        sslServer.setAttribute("port", "5479");
        Element components = new Element("Components");
        XmlConfigure xc = new XmlConfigure();

        Element rootElement = new Element("NexessFramework");
        // Children are attached as a list, so their order is the order given in the array.
        host.setChildren(Arrays.asList(new Element[] { 
                    server, inisso, urgent, sslServer, components
                }));
        rootElement.setChildren(Arrays.asList(new Element[]{host}));
		xc.setRootElement(rootElement);
		// From here on, the default configure is the tree built above, with one Host as the root's
		// only child.
		ConfigureFactory.setDefaultConfigure(xc);
    
        // Configure NexessConfigure
        Element nexessRootElement = new Element("Nexess");
        // These elements are built but never installed. The Nexess configuration installed below
        // comes only from testXML.
        Element element11 = new Element("PolicyDecisionEngine");
        Element daElement = new Element("DecisionAlgorithm");
        daElement.setAttribute("name", "com.lordara.eam.pde.AlgorithmM");
        Element cacheElement = new Element("Cache");
        cacheElement.setAttribute("RolesOfResource", "0");
        cacheElement.setAttribute("RolesOfIdentity", "0");
        cacheElement.setAttribute("ResourceTree", "0");
        cacheElement.setAttribute("Role", "0");
        cacheElement.setAttribute("Constraints", "0");
        cacheElement.setAttribute("ResourceComplex", "0");
        cacheElement.setAttribute("ApplicationsOfRole", "0");
        cacheElement.setAttribute("Permission", "0");
        cacheElement.setAttribute("ChildrenOfResource", "0");
        cacheElement.setAttribute("Roles", "0");
        cacheElement.setAttribute("RoleHierarchyTable", "0");
        cacheElement.setAttribute("AttributesOfIdentity", "0");
        cacheElement.setAttribute("PermissionsOfRole", "0");
        cacheElement.setAttribute("Application", "0");
        Element udpElement = new Element("UDPService");
        udpElement.setAttribute("on", "true");
        udpElement.setAttribute("max", "100");
        udpElement.setAttribute("min", "100");
        nexessRootElement.setChildren(
                Arrays.asList(new Element[]{element11}));
        try
        {
            // testXML is all ASCII, so the platform default charset used by getBytes() yields the
            // same bytes. If parsing throws, the trace is printed and xc still points to the
            // default XmlConfigure built above, which is then installed as the Nexess
            // configuration too.
            xc = new XmlConfigure(new ByteArrayInputStream(testXML.getBytes()));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
		ConfigureFactory.setNexessConfigure(xc);
    }

    /**
     * Checks that unload followed by reset leaves the same number of active threads as before the
     * unload. The count is taken after a first reset, and the 5000 ms sleep gives threads stopped
     * by unload time to end before the second count.
     */
    public void testUnload() throws Exception {
        setConfig();
		pde.reset();
        int oldCount = Thread.activeCount();
		pde.unload();
        // sleep is static, so calling it on currentThread() pauses the thread running the test.
        Thread.currentThread().sleep(5000);
		pde.reset();
        int newCount = Thread.activeCount();
        assertEquals(oldCount, newCount);
    }

    /**
     * Registers the roles granted on a resource, keyed by the resource id alone; the roles array
     * is copied into a new ArrayList.
     */
    private void addResourceRole(MockEntityGetter ror,
            String resource, String[] roles)
    {
        ror.addExpectedValue(
                new EntityKey(resource),
                new RolesOfResource(resource, "permission-bridge", 
                    new ArrayList(Arrays.asList(roles))));
    }

    /**
     * Registers the roles held by a user, keyed by user id. An identity left unregistered, such as
     * bob in testSimplestCase, has no entry here.
     */
    private void addRoleIdentity(MockEntityGetter roi,
            String userid, String[] roles)
    {
        roi.addExpectedValue(
                new EntityKey(userid),
                new RolesOfIdentity(userid, 
                    new ArrayList(Arrays.asList(roles))));
    }

    /**
     * Keys a tree node by its parent id and its own path segment. In testSimplestCase app1 ->
     * res1, then res1 + "abcd" -> res2, then res2 + "a.html" -> res3, so the URL path /abcd/a.html
     * lays out as a walk that ends at res3.
     */
    private void addResource(MockEntityGetter rt,
        String superid, String code, String resourceid,
        String isautomatic, String constid, String kind)
    {
        rt.addExpectedValue(
                new EntityKey(superid, code),
                new ResourceTree(superid, code, resourceid, 
                    isautomatic, constid, kind));
    }

    /**
     * Unlike addResource, the key is the parent id alone, so it links one self entry to a node
     * whatever the segment.
     */
    private void addSelfResource(MockEntityGetter rt,
            String superid, String code, String resourceid, 
            String isautomatic, String constid)
    {
        rt.addExpectedValue(
                new EntityKey(superid),
                new SelfResourceTree(superid, code, resourceid,
                    isautomatic, constid));
    }
    
    /**
     * Registers a Constraints entity keyed by constraint id, carrying the authentication level,
     * Time and IPList given.
     */
    private void addConstraints(MockEntityGetter cons,
        String constid, String constName, int authLevel, Time time, IPList ipList
        ) {
        cons.addExpectedValue(new EntityKey(constid),
                new Constraints(constid, constName, authLevel, time, ipList));
    }

    /**
     * Builds one application row of nine positional entries in a fixed order. The last entry is
     * always a new empty Vector. Application.setApplication reads the whole table, so a change to
     * this order changes which field each value lands in.
     */
    private void addApplication(Vector appVec,
            String serviceName, String rootResourceId, String baseId,
            String internalAuthType, String isLogged, 
            String applicationKind, String ssoType, Vector ssoValue)
    {
        Vector vec = new Vector();
        vec.add(serviceName);
        vec.add(rootResourceId);
        vec.add(baseId);
        vec.add(internalAuthType);
        vec.add(isLogged);
        vec.add(applicationKind);
        vec.add(ssoType);
        vec.add(ssoValue);
        vec.add(new Vector());

        appVec.add(vec);
    }

    /**
     * Registers the Role under its id and also appends a six-column row (id, name, constraint id,
     * then three empty strings). makeRoles and RoleHierarchyTable.initializeTableInternal both
     * read these rows.
     */
    private void addRole(MockEntityGetter role, Vector roleVec,
            String roleid, String rolename, String constid) {
        role.addExpectedValue(new EntityKey(roleid), 
                new Role(roleid, rolename, constid));
        roleVec.add(new Vector(
                    Arrays.asList(new String[] { 
                        roleid, rolename, constid, "", "", "" })));
    }

    /**
     * Turns rows into column lists: column 0 to ids, 1 to names, 2 to consts. The same `empty`
     * list, holding one "" per row, is passed for three arguments, so all six lists have the same
     * length. With two roles, each list has two elements.
     */
    private Roles makeRoles(Vector roleVec) {
        java.util.List ids = new ArrayList(), names = new ArrayList(), consts = new ArrayList(), empty = new ArrayList();
        for (int i = 0; i < roleVec.size(); i++) {
            Vector row = (Vector) roleVec.get(i);
            ids.add(row.get(0));
            names.add(row.get(1));
            consts.add(row.get(2));
            empty.add("");
        }
        return new Roles(ids, names, empty, consts, empty, empty);
    }

    /**
     * Appends a two-column (roleid, superid) row in the form a hierarchy vector holds.
     */
    private void addRoleHierarchy(Vector rhVec, String roleid, String superid)
    {
        rhVec.add(new Vector(Arrays.asList(new String[] { roleid, superid })));
    }

    public void testSimplestCase() throws Exception {
        String baseURL = "http://www.test.com:80/";

        MockEntityGetter ror = new MockEntityGetter();
        PDEEntityGetter.setRolesOfResource(ror);
        MockEntityGetter roi = new MockEntityGetter();
        PDEEntityGetter.setRolesOfIdentity(roi);
        MockEntityGetter rt = new MockEntityGetter();
        PDEEntityGetter.setResourceTree(rt);
        MockEntityGetter role = new MockEntityGetter();
        PDEEntityGetter.setRole(role);
        MockEntityGetter cons = new MockEntityGetter();
        PDEEntityGetter.setConstraints(cons);
        MockEntityGetter rht = new MockEntityGetter();
        PDEEntityGetter.setRoleHierarchyTable(rht);
        MockEntityGetter aoi = new MockEntityGetter();
        PDEEntityGetter.setAttributesOfIdentity(aoi);
        MockEntityGetter app = new MockEntityGetter();
        PDEEntityGetter.setApplication(app);
        MockEntityGetter roles = new MockEntityGetter();
        PDEEntityGetter.setRoles(roles);
        // An empty Roles is registered under a null key first, and the filled Roles is added under
        // the same key at the end of the setup.
        roles.addExpectedValue(null, new Roles());

        // Only alice gets attributes, an empty list; bob has no entry in this test.
        aoi.addExpectedValue(
                new EntityKey("alice"),
                new AttributesOfIdentity("alice", new ArrayList(1)));

        Vector appVec = new Vector();
        addApplication(appVec, 
            "wwwtest", "app1", 
            "http://www.test.com:80",
            "N", "T", "D", "", new Vector());
        Application fakeApplication = new Application();
        fakeApplication.setApplication(appVec);
        app.addExpectedValue(null, fakeApplication);

        // The only grant is role1 on res3, the a.html leaf, and alice holds role1.
        addResourceRole(ror, "res3", new String[] { "role1" });
        addRoleIdentity(roi, "alice", new String[] { "role1" });
        addResource(rt, "app1", "AAAAAAAAAAAAAAAAAA", "res1", "", "", "L");
        addResource(rt, "res1", "abcd", "res2", "", "", "D");
        addResource(rt, "res2", "a.html", "res3", "", "", "L");

        Vector roleVec = new Vector();
        addRole(role, roleVec,
                "role1", "TESTER", "");
        addRole(role, roleVec,
                "111111111111111111", "ANONYMOUS_ROLE", "");

        RoleHierarchyTable rrht = new RoleHierarchyTable();
        roles.addExpectedValue(null, makeRoles(roleVec));
        // The table is built from the same role rows, and loadInternal receives an empty Vector,
        // so no (roleid, superid) pairs are loaded.
        rrht.initializeTableInternal(roleVec);
        rrht.loadInternal(new Vector());
        rht.addExpectedValue(null, rrht);
        // reset comes after every mock and the hierarchy table are filled, so the PDE sees this
        // setup.
        pde.reset();

        // first case, alice has TOA:1 access. And TOA:2.
        assertPDEService(pde, "alice", 1, "203.0.113.15",
                "http://www.test.com:80/abcd/a.html",
                1100, 1, "alice should have permission to view a.html");

        assertPDEService(pde, "alice", 2, "203.0.113.15",
                "http://www.test.com:80/abcd/a.html",
                1100, 2, "alice should have permission to view a.html");

        assertPDEService(pde, "alice", 1, "203.0.113.15",
                "http://www.test.com:80/abcd/b.html",
                1100, 1, "alice should not have permission to view b.html");

        // bob has no roles or attributes registered and the URL is not a URL under the base; the
        // expected code is 1300.
        assertPDEService(pde, "bob", 1, "203.0.113.15",
                "babo??",
                1300, 1, "in case bob is not in the repository");


        // An empty id with TOA 0 expects code 1400, and the returned TOA is 1, not the 0
        // requested.
        assertPDEService(pde, "", 0, "203.0.113.15",
                "http://www.test.com:80/abcd/a.html",
                1400, 1, "anonymous login request");
    }

    /**
     * Adds self entries to the tree. res1 has self1, res2 ("abcd") has self res4, res5 ("dir") has
     * self res6, and res7 ("dir/dir") has self res8. role1 is granted only on res4 and res8, and
     * role2 only on res1.
     */
    public void testSelfNode() throws Exception {
        String baseURL = "http://www.test.com:80/";

        MockEntityGetter ror = new MockEntityGetter();
        PDEEntityGetter.setRolesOfResource(ror);
        MockEntityGetter roi = new MockEntityGetter();
        PDEEntityGetter.setRolesOfIdentity(roi);
        MockEntityGetter rt = new MockEntityGetter();
        PDEEntityGetter.setResourceTree(rt);
        MockEntityGetter role = new MockEntityGetter();
        PDEEntityGetter.setRole(role);
        MockEntityGetter cons = new MockEntityGetter();
        PDEEntityGetter.setConstraints(cons);
        MockEntityGetter rht = new MockEntityGetter();
        PDEEntityGetter.setRoleHierarchyTable(rht);
        MockEntityGetter aoi = new MockEntityGetter();
        PDEEntityGetter.setAttributesOfIdentity(aoi);
        MockEntityGetter app = new MockEntityGetter();
        PDEEntityGetter.setApplication(app);
        MockEntityGetter roles = new MockEntityGetter();
        PDEEntityGetter.setRoles(roles);
        MockEntityGetter srt = new MockEntityGetter();
        PDEEntityGetter.setSelfResourceTree(srt);
        roles.addExpectedValue(null, new Roles());

        aoi.addExpectedValue(
                new EntityKey("alice"),
                new AttributesOfIdentity("alice", new ArrayList(1)));
        aoi.addExpectedValue(
                new EntityKey("bob"),
                new AttributesOfIdentity("bob", new ArrayList(1)));

        Vector appVec = new Vector();
        addApplication(appVec, 
            "wwwtest", "app1", 
            "http://www.test.com:80",
            "N", "T", "D", "", new Vector());
        Application fakeApplication = new Application();
        fakeApplication.setApplication(appVec);
        app.addExpectedValue(null, fakeApplication);

        addResourceRole(ror, "res4", new String[] { "role1" });
        addResourceRole(ror, "res8", new String[] { "role1" });
        addRoleIdentity(roi, "alice", new String[] { "role1" });
        addResourceRole(ror, "res1", new String[] { "role2" });
        addRoleIdentity(roi, "bob", new String[] { "role2" });

        // self-node
        addResource(rt, "app1", "AAAAAAAAAAAAAAAAAA", "res1", "", "", "L");
        addSelfResource(srt, "res1", "AAAAAAAAAAAAAAAAAA", "self1", "", "");

        addResource(rt, "res1", "abcd", "res2", "", "", "D");
        addResource(rt, "res2", "a.html", "res3", "", "", "L");
        addSelfResource(srt, "res2", "abcd", "res4", "", "");


        addResource(rt, "res1", "dir", "res5", "", "", "D");
        addSelfResource(srt, "res5", "dir", "res6", "", "");
        addResource(rt, "res5", "dir", "res7", "", "", "D");
        addSelfResource(srt, "res7", "dir", "res8", "", "");

        Vector roleVec = new Vector();
        addRole(role, roleVec, "role1", "TESTER", "");
        addRole(role, roleVec, "role2", "REVIEWER", "");
        addRole(role, roleVec, "111111111111111111", "ANONYMOUS_ROLE", "");
        
        RoleHierarchyTable rrht = new RoleHierarchyTable();
        roles.addExpectedValue(null, makeRoles(roleVec));
        rrht.initializeTableInternal(roleVec);
        rrht.loadInternal(new Vector());
        rht.addExpectedValue(null, rrht);

        pde.reset();

        // a.html (res3) carries no grant in this layout, so the expected code is 1200, not the
        // 1100 of testSimplestCase.
        assertPDEService(pde, "alice", 1, "203.0.113.15",
                "http://www.test.com:80/abcd/a.html",
                1200, 1, "alice should have permission to view a.html");

        assertPDEService(pde, "alice", 1, "203.0.113.15",
                "http://www.test.com:80/abcd/b.html",
                1100, 1, "alice has permission to unknown resource abcd/b.html");

        assertPDEService(pde, "alice", 1, "203.0.113.15",
                "http://www.test.com:80/abcd/",
                1100, 1, "alice should have permission to self node abcd/");

        assertPDEService(pde, "alice", 1, "203.0.113.15",
                "http://www.test.com:80/abcd",
                1100, 1, "alice should have permission to self node abcd");

        // dir/ leads to res5, whose self node res6 has no grant, so 1200 is expected with or
        // without the trailing slash.
        assertPDEService(pde, "alice", 1, "203.0.113.15",
                "http://www.test.com:80/dir/",
                1200, 1, "alice should not have permission to self node dir/");

        assertPDEService(pde, "alice", 1, "203.0.113.15",
                "http://www.test.com:80/dir",
                1200, 1, "alice should not have permission to self node dir");

        // dir/dir leads to res7, whose self node res8 is granted role1, so 1100 is expected with
        // or without the trailing slash.
        assertPDEService(pde, "alice", 1, "203.0.113.15",
                "http://www.test.com:80/dir/dir",
                1100, 1, "alice should have permission to self node dir/dir");

        assertPDEService(pde, "alice", 1, "203.0.113.15",
                "http://www.test.com:80/dir/dir/",
                1100, 1, "alice should have permission to self node dir/dir/");

        // The root URL leads to res1, which is granted role2. bob holds role2 and expects 1100,
        // while alice holds only role1 and expects 1200.
        assertPDEService(pde, "bob", 1, "203.0.113.15",
                "http://www.test.com:80/",
                1100, 1, "bob should have permission to self node /");

        assertPDEService(pde, "alice", 1, "203.0.113.15",
                "http://www.test.com:80/",
                1200, 1, "alice should have permission to self node /");

    }

	/**
	 * service returns a Vector whose element 0 is the error code and element 1 the TOA, both as
	 * Integer. A shorter Vector throws ArrayIndexOutOfBoundsException, and another element type
	 * throws ClassCastException. failStr is suffixed with [ErrorCode] or [TOA] to tell the two
	 * assertions apart.
	 */
	private void assertPDEService(PDE pde, String id, int toa, String ip,
            String url, int expectedErrorCode, int expectedToa, String failStr) {
		Vector ret = pde.service(id, toa, ip, url);

        int errorCode = ((Integer)ret.elementAt(0)).intValue();
        int rtoa = ((Integer)ret.elementAt(1)).intValue();
		assertEquals(failStr + "[ErrorCode]", expectedErrorCode, errorCode);
		assertEquals(failStr + "[TOA]", expectedToa, rtoa);
	}

	/**
	 * The suite holds every public test method of PDETest that JUnit 3 finds by reflection.
	 */
	public static Test suite() {
        TestSuite suite = new TestSuite();
        suite.addTestSuite(PDETest.class);
		return suite;
	}

	/**
	 * Runs every test method with the JUnit text runner and prints results to the console.
	 */
	public static void main(String argv[]) throws Exception {
		TestRunner.run(PDETest.class);
	}
}
