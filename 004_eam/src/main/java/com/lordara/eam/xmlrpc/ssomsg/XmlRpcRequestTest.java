/*
 * Round-trips XmlRpcRequest objects through their binary encoding. Each test builds a request from
 * a method name and a Vector of parameters, encodes it with getEncoded, rebuilds a second request
 * from those bytes and checks what comes back. One test also pins the encoding to a fixed byte
 * sequence. main sends an encoded request over a raw socket with a length prefix and decodes each
 * reply as an XmlRpcResponse.
 */
package com.lordara.eam.xmlrpc.ssomsg;

import com.lordara.util.ArrayComparator;
import com.lordara.util.Hex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class XmlRpcRequestTest extends TestCase {

	public XmlRpcRequestTest(String name) { super(name); }
	protected void setUp() {
	}

	protected void tearDown() {
	}

	public void testSimpleConversion() {
		XmlRpcRequest xrr = new XmlRpcRequest("MEM.service", new Vector());
		// The byte[] constructor decodes; an empty parameter Vector must come back as an empty
		// Vector, since size() is called on it.
		XmlRpcRequest rxrr = new XmlRpcRequest(xrr.getEncoded());
		assertEquals("MEM.service", rxrr.getMethodName());
		assertEquals(0, rxrr.getXmlRpcParameter().size());
	}

	public void testConversion() {
		// A long dotted name checks that the method name is carried verbatim.
		String methodName = "BABO.EXTREEMLY.LONG.19.0000000000000000000";
		Vector args = new Vector();
		args.add("1");
		args.add("2");
		args.add("3");
		args.add("4");

		XmlRpcRequest xrr = new XmlRpcRequest(methodName, args);
		XmlRpcRequest rxrr = new XmlRpcRequest(xrr.getEncoded());

		assertEquals(methodName, rxrr.getMethodName());
		Vector rargs = rxrr.getXmlRpcParameter();
		assertEquals(rargs.size(), args.size());
		assertEquals("1", rargs.get(0));
		assertEquals("2", rargs.get(1));
		assertEquals("3", rargs.get(2));
		assertEquals("4", rargs.get(3));

	}

	public void testComplex() {
		String methodName = "29ilkff2u9ij3f9upql23jtyglkszdglkjaslgy329t23lktrh3tlhk23rkljwsdf9-8asegw;w't;'3t;'121242\\sd=f-a>S?F>?";
		Date past = new Date();
		Double dd = new Double(3.1415926);
		Integer ii = new Integer(-1999);
		Vector inside = new Vector();
		inside.add(dd);
		Hashtable intable = new Hashtable();
		intable.put("key1", dd);
		intable.put("key2", ii);
		intable.put("key3", inside);

		Vector args = new Vector();
		args.add(inside);
		// An empty string sits between other parameters to check that it decodes as "" and does
		// not shift the positions after it.
		args.add ("");
		args.add(past);
		args.add(dd);
		args.add(ii);
		args.add(intable);

		XmlRpcRequest xrr = new XmlRpcRequest(methodName, args);
		XmlRpcRequest rxrr = new XmlRpcRequest(xrr.getEncoded());

		Vector rargs = rxrr.getXmlRpcParameter();
		{
			Vector rinside = (Vector) rargs.get(0);
			assertEquals(1, rinside.size());
			assertEquals(dd, (Double) rinside.get(0));
		}
		assertEquals("", rargs.get(1));
		// Compared through toString, which shows whole seconds only, so sub-second precision is
		// not checked.
		assertEquals(past.toString(), rargs.get(2).toString());
		assertEquals(dd, rargs.get(3));
		assertEquals(ii, rargs.get(4));

		{
			// The table holds a Double, an Integer and a nested Vector, so decoding must rebuild
			// each type inside a struct as well as at the top level.
			Hashtable rintable = (Hashtable) rargs.get(5);
			assertEquals(3, rintable.size());
			assertEquals(dd, rintable.get("key1"));
			assertEquals(ii, rintable.get("key2"));


			{
				Vector rinside = (Vector) rintable.get("key3");
				assertEquals(1, rinside.size());
				assertEquals(dd, (Double) rinside.get(0));
			}
		}
	}

	public void testClydelee() {
		Vector args = new Vector();
		args.add("e51010");
		args.add(new Integer(1));
		args.add("127.0.0.1");
		args.add("http://test.initech.com:7080/introduce.jsp");

		XmlRpcRequest xrr = new XmlRpcRequest("PDE.service", args);
		byte[] expectedRequest = xrr.getEncoded();

		// Output only; the dumps and decoded fields are printed for inspection and do not affect
		// the result.
		System.out.println("MEMMING: \n" + Hex.prettyDump(expectedRequest, 48, ':'));
		System.out.println("MEMMING: " + xrr.getMethodName());
		System.out.println("MEMMING: " + xrr.getXmlRpcParameter());

		// A fixed byte sequence that the encoder's output for the four arguments above must match
		// exactly; changing either side alone breaks the test.
		byte[] clydeleeRequest = Hex.parseHexaString(
			"00:00:00:00:00:00:00:00:00:B3:00:00:00:AF:00:00" +
			"00:0D:FF:FF:50:44:45:2E:73:65:72:76:69:63:65:00" +
			"00:00:9A:00:00:00:07:FF:FF:61:72:72:61:79:00:00" +
			"00:18:00:00:00:08:FF:FF:73:74:72:69:6E:67:00:00" +
			"00:08:FF:FF:65:35:31:30:31:30:00:00:00:10:00:00" +
			"00:05:FF:FF:69:6E:74:00:00:00:03:FF:FF:31:00:00" +
			"00:1B:00:00:00:08:FF:FF:73:74:72:69:6E:67:00:00" +
			"00:0B:FF:FF:31:32:37:2E:30:2E:30:2E:31:00:00:00" +
			"3C:00:00:00:08:FF:FF:73:74:72:69:6E:67:00:00:00" +
			"2C:FF:FF:68:74:74:70:3A:2F:2F:74:65:73:74:2E:69" +
			"6E:69:74:65:63:68:2E:63:6F:6D:3A:37:30:38:30:2F" +
			"69:6E:74:72:6F:64:75:63:65:2E:6A:73:70"
		);

		System.out.println("MEMMING: \n" + Hex.prettyDump(clydeleeRequest, 48 , ':'));

		// Decoding the fixed bytes shows the decoder accepts them; its result is only printed.
		XmlRpcRequest rxrr = new XmlRpcRequest(clydeleeRequest);

		System.out.println("MEMMING: " + rxrr.getMethodName());
		System.out.println("MEMMING: " + rxrr.getXmlRpcParameter());

		// Byte-for-byte equality, so any change to the wire format fails here.
		assertTrue(ArrayComparator.equals(expectedRequest, clydeleeRequest));

	}

	public static Test suite() {
		TestSuite suite = new TestSuite();
		suite.addTestSuite(XmlRpcRequestTest.class);
		return suite;
	}

    public static void main(String[] args) throws Exception {
		Vector rpcParam = new Vector();
		rpcParam.add("e51010");
		rpcParam.add(new Integer(1));
		rpcParam.add("127.0.0.1");
		rpcParam.add("http://test.lordara.com:7080/introduce.jsp");

		XmlRpcRequest xrr = new XmlRpcRequest("PDE.service", rpcParam);
		byte[] expectedRequest = xrr.getEncoded();

		// Each iteration opens a fresh connection to local port 5476 and makes exactly one request
		// over it.
		for (int i = 0; i < 10000000; i++) {
	        Socket socket = new Socket("localhost", 5476);

	        // request
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			// writeInt sends a 4-byte big-endian length ahead of the payload, and the reply is
			// read back in the same framing.
			dos.writeInt(expectedRequest.length);
			dos.write(expectedRequest);
			dos.flush();

			// response
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			int length = dis.readInt();

			byte[] data = new byte[length];
			// readFully blocks until all length bytes arrive and throws EOFException if the stream
			// ends first.
			dis.readFully(data);

			// output
			XmlRpcResponse xrrr = new XmlRpcResponse(data);
			System.out.println(xrrr.getData().encodeJava());
 			socket.close();
		}
    }
}
