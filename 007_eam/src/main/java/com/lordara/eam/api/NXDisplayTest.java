/*
 * JUnit 3 tests that build an NXDisplay over an NXContext given two daemon URLs, then call each
 * getAuthority and getLightAuthority overload with the search conditions set in setUp. Each test
 * asserts a non-null result. An APIException is caught and its stack trace printed, so a failed
 * remote call leaves the result null and the test fails at assertNotNull instead of erroring.
 */
package com.lordara.eam.api;

import com.lordara.eam.base.APIException;

import java.util.List;
import java.util.Vector;

import junit.framework.TestCase;

public class NXDisplayTest extends TestCase {
    private NXContext context = null;
    private NXDisplay display = null;
    /**
     * Filled from the daemons array in the constructor; NXContext receives this List rather than
     * the array.
     */
    private List daemonUrls = new Vector();
    private String[] daemons = {
            "http://daemon1.example:5480",
            "http://daemon2.example:5480"
    };
    private String contextId = null;

    /* search conditions */
    private String userId = null;
    private String searchPath = null;
    private int searchLevel = -1;
    private String localIp = null;

    /**
     * JUnit 3 creates one instance per test method, so each test gets its own context and display
     * built from the same two URLs.
     */
    public NXDisplayTest(String name) {
        super(name);

        for (int i = 0; i < daemons.length; i++) {
            daemonUrls.add(daemons[i]);
        }
        context = new NXContext(daemonUrls);
        display = new NXDisplay(context);
    }

    /**
     * Runs before every test, so each test sees these conditions whatever an earlier test did;
     * searchLevel starts at -1 and is always 2 here.
     */
    protected void setUp() throws Exception {
        super.setUp();

        contextId = "ABC";
        userId = "testuser";
        // The search path is the bare delimiter constant from NXResourcePath, not a named resource
        // path.
        searchPath = NXResourcePath.INNER_DELIMITER;
        searchLevel = 2;
        localIp = "127.0.0.1";
    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public final void testGetAuthorityByDefault() {
        System.out.println("\n### testGetAuthorityByDefault ###");

        NXApplication application = null;
        try {
            // The two-argument overload passes no search path, level or IP, so any defaults come
            // from NXDisplay.
            application = display.getAuthority(contextId, userId);
        } catch (APIException e) {
            e.printStackTrace();
        }
        System.out.println("RESULT: " + application);
        assertNotNull("All's well that ends well.", application);
    }

    public final void testGetAuthorityByCondition() {
        System.out.println("\n### testGetAuthorityByCondition ###");

        NXApplication application = null;
        try {
            application = display.getAuthority(contextId, userId, searchPath,
                    searchLevel);
        } catch (APIException e) {
            e.printStackTrace();
        }
        System.out.println("RESULT: " + application);
        assertNotNull("All's well that ends well.", application);
    }

    public final void testGetAuthorityByConditionAndIP() {
        System.out.println("\n### testGetAuthorityByConditionAndIP ###");

        NXApplication application = null;
        try {
            // Same call as the condition test, with localIp added as a fifth argument.
            application = display.getAuthority(contextId, userId, searchPath,
                    searchLevel, localIp);
        } catch (APIException e) {
            e.printStackTrace();
        }
        System.out.println("RESULT: " + application);
        assertNotNull("All's well that ends well.", application);
    }

    public final void testGetLightAuthorityByDefault() {
        System.out.println("\n### testGetLightAuthorityByDefault ###");

        Vector menuSet = null;
        try {
            // The light variant returns a Vector instead of an NXApplication, but is checked the
            // same way.
            menuSet = display.getLightAuthority(contextId, userId);
        } catch (APIException e) {
            e.printStackTrace();
        }
        System.out.println("RESULT: " + menuSet);
        assertNotNull("All's well that ends well.", menuSet);
    }

    public final void testGetLightAuthorityByCondition() {
        System.out.println("\n### testGetLightAuthorityByCondition ###");

        Vector menuSet = null;
        try {
            menuSet = display.getLightAuthority(contextId, userId, searchPath,
                    searchLevel);
        } catch (APIException e) {
            e.printStackTrace();
        }
        System.out.println("RESULT: " + menuSet);
        assertNotNull("All's well that ends well.", menuSet);
    }

    public final void testGetLightAuthorityByConditionAndIP() {
        System.out.println("\n### testGetLightAuthorityByConditionAndIP ###");

        Vector menuSet = null;
        try {
            // Mirrors testGetAuthorityByConditionAndIP, with the same five arguments on the light
            // call.
            menuSet = display.getLightAuthority(contextId, userId, searchPath,
                    searchLevel, localIp);
        } catch (APIException e) {
            e.printStackTrace();
        }
        System.out.println("RESULT: " + menuSet);
        assertNotNull("All's well that ends well.", menuSet);
    }

}
