package com.lordara.eam.api;

import com.lordara.eam.base.UtilityTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * The first commit's client API drivers (in src/main/java) that need no live daemon, and
 * base.UtilityTest, which joined the build with base.Utility.
 */
@RunWith(Suite.class)
@SuiteClasses({ TestAttributePath.class, TestAttributeValue.class, TestAttributeTypeSet.class, TestContext.class,
		UtilityTest.class })
public class ApiDriversTest {
}
