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

	// 등록된 결과와 일치한 execute 호출 수
	private static int count = 0;

	/**
	 * Mock 이므로 주어진 URL 은 사용하지 않는다.
	 */
	public MockXmlRpcClient(URL url) {
		super((URL) null);
	}

	/**
	 * Mock 이므로 주어진 URL 은 사용하지 않는다.
	 */
	public MockXmlRpcClient(String url) throws MalformedURLException {
		super((URL) null);
	}

	/**
	 * Mock 이므로 주어진 host 와 port 는 사용하지 않는다.
	 */
	public MockXmlRpcClient(String hostname, int port)
			throws MalformedURLException {
		super((URL) null);
	}

	public String getAuth() {
		return auth;
	}

	/**
	 * 등록된 결과 중 method 와 args 가 일치하는 것을 돌려준다.
	 * 
	 * @return The returned object.
	 */
	public Object execute(String method, Vector args)
			throws XmlRpcException, IOException {
		Iterator i = guraData.iterator();
		while (i.hasNext()) {
			ExecutionData sv = (ExecutionData) i.next();
			if (sv.method.equals(method) && sv.args.equals(args)) {
				// 사용된 항목을 목록의 끝으로 옮긴다.
				guraData.remove(sv);
				guraData.add(sv);

				count++;

				if (sv.ret instanceof Vector)
					return cloneVectorInVector((Vector) sv.ret);
				else
					return sv.ret;
			}
		}

		throw new XmlRpcException("없는 걸 물어보다니, Mock에 결과를 등록해: " + method + " -> " + args);
	}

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
		throw new UnsupportedOperationException("보는 사람이 구현하기!");
	}

	public static void addExpectedValue(String method, Vector args, Object ret) {
		guraData.add(new ExecutionData(method, args, ret));
	}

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
