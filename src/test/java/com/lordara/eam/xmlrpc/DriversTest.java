package com.lordara.eam.xmlrpc;

import com.lordara.eam.xmlrpc.ssomsg.XmlRpcRequestTest;
import com.lordara.eam.xmlrpc.ssomsg.XmlRpcResponseTest;
import com.lordara.eam.xmlrpc.test.XmlRpcServerTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * The first commit's own XML-RPC test drivers (in src/main/java) that need no live daemon.
 */
@RunWith(Suite.class)
@SuiteClasses({ XmlRpcServerTest.class, RpcRouterTest.class, XmlRpcRequestTest.class,
		XmlRpcResponseTest.class })
public class DriversTest {
}
