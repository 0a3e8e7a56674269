package com.lordara.eam.pde;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * The first commit's own PDE test drivers (in src/main/java) that need no live daemon:
 * PDETest (mock entity getters; it binds UDP port 65480), ApplicationTest, FixedAlgorithmTest.
 */
@RunWith(Suite.class)
@SuiteClasses({ PDETest.class, ApplicationTest.class, FixedAlgorithmTest.class })
public class PDEDriversTest {
}
