package com.lordara.eam.adminengine;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * The first commit's adminengine drivers that need no live server (they read the component ids of
 * nexess-home's xrs.xml). YooHooInfoTest.testMasterAndAnyAlive is left out: getAnyRM() picks the
 * master or the other RM at random, so that assertion holds half of the time.
 */
public class AdminEngineDriversTest {

    public static Test suite() {
        TestSuite suite = new TestSuite();
        suite.addTestSuite(ComponentInfoListTest.class);
        suite.addTestSuite(NDComponentInfoTest.class);
        // Only these YooHooInfoTest methods run. Each name is passed to the constructor, so a
        // renamed test method must be renamed here too.
        String[] yooHooInfoTests = { "testGetMasterRM_MasterRMIsGenky", "testGetMasterRM_ThereIsOnlyAnyRM",
                "testGetMasterRM_MasterIsInErrorState", "testGetMasterRM_AnyRMIsInErrorState", "testNoRmAlive",
                "testGetCompoHash1", "testTranslate2", "testTranslate1" };
        for (int i = 0; i < yooHooInfoTests.length; i++) {
            suite.addTest(new YooHooInfoTest(yooHooInfoTests[i]));
        }
        return suite;
    }
}
