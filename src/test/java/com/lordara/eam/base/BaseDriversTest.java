package com.lordara.eam.base;

import junit.framework.Test;

/**
 * The first commit's base drivers that need no live server: UtilityTest (Utility.changeStringToDBFormat).
 */
public class BaseDriversTest {

    public static Test suite() {
        return UtilityTest.suite();
    }
}
