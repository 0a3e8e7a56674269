/*
 * A test double for the XML-RPC client that answers calls from a static table of registered
 * results instead of contacting any server. Tests register method, argument and result triples
 * with addExpectedValue, and execute returns the result of the first entry whose method name and
 * argument Vector are equal to the call. The table and the call counter are static, so every
 * instance shares them until clear is called.
 */
package com.lordara.eam.xmlrpc;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class MockXmlRpcClient extends XmlRpcClient {
	private static List guraData = new LinkedList();

	private static int count = 0;

	public MockXmlRpcClient(URL url) {
		super((URL) null);
	}

	public MockXmlRpcClient(String url) throws MalformedURLException {
		super((URL) null);
	}

	public MockXmlRpcClient(String hostname, int port)
			throws MalformedURLException {
		super((URL) null);
	}

	public String getAuth() {
		return auth;
	}

	public Object execute(String method, Vector args) throws XmlRpcException,
			IOException {
		Iterator i = guraData.iterator();
		ExecutionData sv = null;
		while (i.hasNext()) {
			sv = (ExecutionData) i.next();
			// A matching entry is moved to the end of the list, so several entries with the same
			// method and arguments are returned in turn: the first call gets the first one
			// registered, the next call gets the second.
			if (sv.method.equals(method) && sv.args.equals(args)) {
				guraData.remove(sv);
				guraData.add(sv);
				count++;
				// A Vector result is handed out as a fresh outer Vector of cloned rows, so a
				// caller that changes the rows does not alter the stored result for later calls.
				if (sv.ret instanceof Vector) {
					return cloneVectorInVector((Vector) sv.ret);
				}
				return sv.ret;
			}
		}

		throw new XmlRpcException(
				"없는 걸 물어보다니, Mock에 결과를 등록해: " + method + " -> " + args);
	}

	/**
	 * Every element of the outer Vector must itself be a Vector, otherwise the cast fails; each
	 * row clone is shallow.
	 */
	private Vector cloneVectorInVector(Vector in) {
		Vector out = new Vector(in.size(), 10);
		Iterator i = in.iterator();
		while (i.hasNext()) {
			out.add(((Vector) i.next()).clone());
		}
		return out;
	}

	public void executeAsync(String method, Vector params,
			AsyncCallback callback) {
		throw new UnsupportedOperationException(
				"보는 사람이 구현하기!");
	}

	/**
	 * Entries are not deduplicated; when several entries match, the call order decides which
	 * result is returned.
	 */
	public static void addExpectedValue(String method, Vector args, Object ret) {
		guraData.add(new ExecutionData(method, args, ret));
	}

	/**
	 * Resets the shared table and counter, so each test starts without results left over from
	 * earlier tests.
	 */
	public static void clear() {
		count = 0;
		guraData.clear();
	}

	public static int getCount() {
		return count;
	}

	private static class ExecutionData {
		public String method;

		public Vector args;

		public Object ret;

		public ExecutionData(String method, Vector args, Object ret) {
			this.method = method;
			this.args = args;
			this.ret = ret;
		}
	}
}
