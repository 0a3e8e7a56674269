/*
 * Exercises an XML-RPC server with an RpcRouter handler by feeding hand-written methodCall
 * documents to XmlRpcServer.execute and decoding the returned bytes with ResponseResolver.
 * ResponseResolver turns a fault response into a thrown Exception that carries the fault string. A
 * call expected to fail must therefore reach the catch block with the right text, and a call
 * expected to succeed must return the value it sent. setUp selects the xerces SAX driver before
 * every test, since parsing both requests and responses depends on it.
 */
package com.lordara.eam.xmlrpc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

public class RpcRouterTest extends TestCase{
	final String DEFAULT_HANDLER_NAME = "RpcRouter";

	public RpcRouterTest(String name) { super(name); }

    /**
     * Runs before each test; a missing driver class fails the test at once instead of surfacing
     * later as a parse error.
     */
    protected void setUp() {
        try {
            XmlRpc.setDriver("xerces");
        } catch (ClassNotFoundException e) {
            fail("xerces 가 없단다.");
        }
    }

	protected void tearDown() {
	}

	public void testEmpty() {
		XmlRpcServer rpcServer = new XmlRpcServer();
		RpcRouter rr = new RpcRouter();
		rpcServer.addHandler(DEFAULT_HANDLER_NAME, rr);

		assertTrue(rpcServer.getHandlerObject(DEFAULT_HANDLER_NAME) == rr);
	}

	public void testExcute() {
		XmlRpcServer rpcServer =  new XmlRpcServer();
		RpcRouter rr = new RpcRouter();
		rpcServer.addHandler(DEFAULT_HANDLER_NAME, rr);

		int userid = 41;
		String requestStr = "<?xml version=\"1.0\"?>" +
		                    "<methodCall>" +
		                    "   <methodName>getStateName</methodName>" +
		                    "   <params>" +
		                    "      <param>" +
		                    "         <value><i4>" + userid + "</i4></value>" +
		                    "         </param>" +
		                    "      </params>" +
		                    "</methodCall>";
		ByteArrayInputStream requestInput = new ByteArrayInputStream(requestStr.getBytes());

		try {
		    // The request names getStateName with one i4 argument of 41, and the test expects it
		    // to come back as a fault.
		    byte[] ret = rpcServer.execute(requestInput);
		    ByteArrayInputStream responseInput = new ByteArrayInputStream(ret);
            new ResponseResolver(this).parseResponse(responseInput);
			// Reached only if the response was not a fault; fail throws an Error, which the catch
			// (Exception) below does not intercept.
			fail("This method MUST NOT exists.");

		} catch (Exception e) {
			String errStr = e.toString();
			// A fault arrives as java.lang.Exception whose toString includes the fault string, so
			// only failures mentioning RPC Router count as expected.
			if (errStr.indexOf("RPC Router") < 0) {
				fail("RPC에 의해 발생된 Exception이 아니군요:" + errStr);
			}
		}
	}

	public void testRMExcute() {
		// Shadows the field, so this test registers the router under "$default" instead of
		// "RpcRouter".
		String DEFAULT_HANDLER_NAME = "$default";
		XmlRpcServer rpcServer =  new XmlRpcServer();
		// Maps the name RM to id 1 and id 1 to a host that cannot be resolved; any other id throws
		// IllegalStateException.
		RpcRouter rr = new RpcRouter () {
			public int getComponentID(String nexessComponent) {
				if (nexessComponent.equals("RM"))
					return 1;

				return -1;
			}
			public String getHostURL(int componentid) {
				if (componentid == 1)
					return "http://test.host.babo:5480/rpc2";

				throw new IllegalStateException("DEV01 : impossible in test.");
			}
		};
		rpcServer.addHandler(DEFAULT_HANDLER_NAME, rr);

		int userid = 41;
		String requestStr = "<?xml version=\"1.0\"?>" +
		                    "<methodCall>" +
		                    "   <methodName>RM.query</methodName>" +
		                    "   <params>" +
		                    "      <param>" +
		                    "         <value><i4>" + userid + "</i4></value>" +
		                    "         </param>" +
		                    "      </params>" +
		                    "</methodCall>";
		ByteArrayInputStream requestInput = new ByteArrayInputStream(requestStr.getBytes());

		try {
		    byte[] ret = rpcServer.execute(requestInput);
		    ByteArrayInputStream responseInput = new ByteArrayInputStream(ret);
            new ResponseResolver(this).parseResponse(responseInput);
			fail("This method MUST NOT exists.");

		} catch (Exception e) {
			String errStr = e.toString();
			// Passes only when the error text names java.net.UnknownHostException; any other
			// failure, including the IllegalStateException above, fails the test.
			if (errStr.indexOf("java.net.UnknownHostException") < 0) {
				fail("RPC에 의해 발생된 Exception이 아니군요:" + errStr);
			}
		}

		// With a handler now registered under the exact name RM, the same method call is expected
		// to reach RM.query and echo its argument.
		rpcServer.addHandler("RM", new RM());
		String randomString = "asdfjklasdfjklasdfjkl";
		requestStr = "<?xml version=\"1.0\"?>" +
		                    "<methodCall>" +
		                    "   <methodName>RM.query</methodName>" +
		                    "   <params>" +
		                    "      <param>" +
		                    "         <value>" + randomString + "</value>" +
		                    "         </param>" +
		                    "      </params>" +
		                    "</methodCall>";
		requestInput = new ByteArrayInputStream(requestStr.getBytes());

		try {
		    byte[] ret = rpcServer.execute(requestInput);
		    ByteArrayInputStream responseInput = new ByteArrayInputStream(ret);
            Object result = new ResponseResolver(this).parseResponse(responseInput);
			assertEquals(randomString, (String) result);
		} catch (Exception e) {
			fail(e.getMessage());
		}

	}

	class RM {
	    public String query(String babo) {
	        return babo;
	    }
	}

    public static Test suite() {
        TestSuite suite = new TestSuite();
        suite.addTestSuite(RpcRouterTest.class);
        return suite;
    }
    /**
     * Parses one methodResponse through the inherited SAX callbacks: objectParsed keeps the last
     * finished value, and startElement withholds the fault tag so the fault struct lands in result
     * as a Hashtable.
     */
    static class ResponseResolver extends XmlRpc {
        Object result;
        boolean fault;
        final RpcRouterTest owner;
        ResponseResolver(RpcRouterTest test) {
            owner = test;
            result = null;
            fault = false;
        }

        void objectParsed(Object what) {
            result = what;
        }

        public Object parseResponse(InputStream in) throws Exception {
            // Reset so that a resolver reused after a fault does not treat the next normal
            // response as a fault.
            fault = false;
            parse(in);
            if (fault)
                processFault(result);
            return result;
        }

        public void startElement (String name, AttributeList atts) throws SAXException {
            if ("fault".equals(name)) {
                fault = true;
            } else {
                super.startElement(name, atts);
            }
        }

        protected String processFault(Object result) throws Exception {
            int faultCode = 0;
            String faultString = null;
            Hashtable f = (Hashtable) result;
            faultString = (String)f.get("faultString");
            faultCode = Integer.parseInt(f.get("faultCode").toString());

            faultString = faultString.trim();

            // Always throws, so parseResponse never returns for a fault; a fault string " x "
            // becomes an Exception with message "x".
            throw new Exception(faultString);
        }
    }
    public static void main(String[] args) throws Exception {
        TestRunner.run(suite());
    }
}
