/*
 * Checks that XmlRpcResponse values survive encoding and decoding. Each test builds a response
 * from a value or from a fault code and string, encodes it, rebuilds a response from the bytes and
 * compares fault state and contents.
 */
package com.lordara.eam.xmlrpc.ssomsg;

import java.util.Vector;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class XmlRpcResponseTest extends TestCase {

	public XmlRpcResponseTest(String name) { super(name); }
	protected void setUp() {
	}

	protected void tearDown() {
	}


	public void testSimpleBooleanConversion() {
		Vector res = new Vector();
		res.add(new Boolean(true));
		XmlRpcResponse xrr = new XmlRpcResponse(res);
		assertTrue(!xrr.isFault());

		XmlRpcResponse rxrr = new XmlRpcResponse(xrr.getEncoded());
		assertTrue(!rxrr.isFault());

		assertEquals(1, ((Vector) rxrr.getXmlRpcReturn()).size());

		Vector rres = (Vector) rxrr.getXmlRpcReturn();
		// Compared by identity, so the decoder must yield the shared Boolean.TRUE instance rather
		// than a new Boolean.
		assertTrue((Boolean) rres.get(0) == Boolean.TRUE);

	}

	public void testSimpleByteArrayConversion() {
		byte[] res = new byte[4];
		// res[0] keeps its default of zero, so a leading zero byte must survive too.
		res[1] = 1;
		res[2] = 2;
		res[3] = 3;
		// The cast selects the value constructor; a bare byte[] would pick the constructor that
		// decodes an encoded response.
		XmlRpcResponse xrr = new XmlRpcResponse((Object) res);
		assertTrue(!xrr.isFault());

		XmlRpcResponse rxrr = new XmlRpcResponse(xrr.getEncoded());
		assertTrue(!rxrr.isFault());

		assertEquals(res.length, ((byte[]) rxrr.getXmlRpcReturn()).length);

		byte[] rres = (byte[]) rxrr.getXmlRpcReturn();
		assertEquals((byte)0, rres[0]);
		assertEquals((byte)1, rres[1]);
		assertEquals((byte)2, rres[2]);
		assertEquals((byte)3, rres[3]);

	}

	public void testNormalConversion() {
		XmlRpcResponse xrr = new XmlRpcResponse(new Vector());
		assertTrue(!xrr.isFault());

		XmlRpcResponse rxrr = new XmlRpcResponse(xrr.getEncoded());
		assertTrue(!rxrr.isFault());

		assertEquals(0, ((Vector) rxrr.getXmlRpcReturn()).size());
	}

	public void testFaultConversion() {
		// The two-argument form builds a fault, and both the negative code and the message must
		// come back unchanged.
		XmlRpcResponse xrr = new XmlRpcResponse(-150, "Test Fault Situation");
		assertTrue(xrr.isFault());

		XmlRpcResponse rxrr = new XmlRpcResponse(xrr.getEncoded());
		assertTrue(rxrr.isFault());

		assertEquals(-150, rxrr.getFaultCode());
		assertEquals("Test Fault Situation", rxrr.getFaultString());

	}

	public static Test suite() {
		TestSuite suite = new TestSuite();
		suite.addTestSuite(XmlRpcResponseTest.class);
		return suite;
	}

    public static void main(String[] args) throws Exception {
    	TestRunner.run(XmlRpcResponseTest.class);
    }
}
