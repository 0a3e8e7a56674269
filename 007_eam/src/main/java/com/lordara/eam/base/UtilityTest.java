/*
 * JUnit 3 test checking that Utility.changeStringToDBFormat doubles each single quote and leaves
 * other characters such as '?' and '!' untouched; suite() gathers the test methods and main runs
 * them with the text runner.
 */
package com.lordara.eam.base;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Utility test를 위한 unit test case
 * @see com.lordara.eam.base.Utility
 */
public class UtilityTest extends TestCase {

    public UtilityTest(String methodName) {
        super(methodName);
    }

    /**
     * @see junit.framework.TestCase#setUp()
     */
    protected void setUp() {
    }

    /**
     * @see junit.framework.TestCase#tearDown()
     */
    protected void tearDown() {
    }

    public void testChangeStringToDBFormat() {
        String change = null;
        change = Utility.changeStringToDBFormat("i'm a boy?");
        System.out.println(change);
        assertEquals(change, "i''m a boy?");

        // Two apostrophes here, so the expected text shows that every quote is doubled, not only
        // the first.
        change = Utility.changeStringToDBFormat("oh! what's this? IKARUGA, isn't it?");
        System.out.println(change);
        assertEquals(change, "oh! what''s this? IKARUGA, isn''t it?");
    }

    public static Test suite() {
        TestSuite suite = new TestSuite();
        // addTestSuite creates one instance per public test* method, passing its name to the
        // constructor.
        suite.addTestSuite(UtilityTest.class);
        return suite;
    }

    public static void main(String[] args) throws Exception {
        TestRunner.run(suite());
    }
}
