/*
 * Runs WebServer instances on loopback ports chosen by the OS, one plain HTTP server with an
 * "echo" handler and one in SSO-message mode. Three client types, XmlRpcClient, XmlRpcClientLite
 * and IniRpcClient, are checked for value round trips and for fault mapping. Small ServerSocket
 * stubs check that XmlRpcClientLite does not resend after an error status, and that the failover
 * client reaches a working URL. The XML driver and keep-alive are global XmlRpc settings, made
 * once before any test.
 */
package com.lordara.eam.xmlrpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lordara.eam.base.RepositoryException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WebServer (HTTP and SSO-message ports) and the clients over loopback.
 */
public class LoopbackTest {

	private static WebServer http;
	private static WebServer sso;

	public static class Echo {
		/**
		 * Returns its eight arguments in order, so the result can be compared element by element
		 * with what was sent.
		 */
		public Vector all(String s, int i, boolean b, double d, Date t, byte[] bytes, Vector v, Hashtable h) {
			Vector r = new Vector();
			r.add(s); r.add(i); r.add(b); r.add(d); r.add(t); r.add(bytes); r.add(v); r.add(h);
			return r;
		}

		public String fail() throws RepositoryException {
			// Its code and message are what the fault test expects the client to rebuild.
			throw new RepositoryException(9002, "no more rows");
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		XmlRpc.setDriver("xerces");
		// With keep-alive on, a second call can reuse the sockets left by the first.
		XmlRpc.setKeepAlive(true);
		// Port 0 lets the OS pick a free port; getPort then reports the one actually bound.
		http = new WebServer(0);
		http.addHandler("echo", new Echo());
		http.start();
		sso = new WebServer(0);
		// The type is set before start.
		sso.setType(WebServer.TYPE_SSO_MESSAGE);
		sso.start();
	}

	@AfterClass
	public static void stop() {
		http.shutdown();
		sso.shutdown();
	}

	private static String url(WebServer ws) {
		return "http://127.0.0.1:" + ws.getPort();
	}

	private static XmlRpcClient[] clients() throws Exception {
		// Only XmlRpcClient gets the "/RPC2" path; XmlRpcClientLite sends "/" for a URL without a
		// path, and IniRpcClient talks to the SSO-message server.
		return new XmlRpcClient[] { new XmlRpcClient(url(http) + "/RPC2"),
				new XmlRpcClientLite(url(http)), new IniRpcClient(url(sso)) };
	}

	private static Vector params() {
		Vector v = new Vector();
		// The values mix non-ASCII text, XML special characters and CR LF. The date is cut to
		// whole seconds, e.g. 1234567 ms becomes 1234000, so that it can still compare equal after
		// transport.
		v.add("안"); v.add(7);
		Hashtable h = new Hashtable();
		h.put("name", "홍길동"); h.put("n", 3); h.put("list", v);
		Vector p = new Vector();
		p.add("영업팀 abc & <x>\r\n"); p.add(-42); p.add(true); p.add(3.25);
		p.add(new Date(System.currentTimeMillis() / 1000 * 1000));
		p.add(new byte[] { 0, 1, -2, 127 }); p.add(v); p.add(h);
		return p;
	}

	@Test
	public void valuesComeBack() throws Exception {
		Vector p = params();
		XmlRpcClient[] clients = clients();
		for (int c = 0; c < clients.length; c++) {
			for (int call = 0; call < 2; call++) { // the second call reuses keep-alive connections
				Vector r = (Vector) clients[c].execute("echo.all", p);
				assertEquals(p.size(), r.size());
				for (int i = 0; i < p.size(); i++) {
					if (i == 5) {
						// Index 5 is the byte array, compared by content because arrays use
						// identity equals.
						assertArrayEquals((byte[]) p.get(i), (byte[]) r.get(i));
					} else {
						assertEquals(clients[c].getClass() + " #" + i, p.get(i), r.get(i));
					}
				}
			}
		}
	}

	@Test
	public void faultRebuildsTheServersException() throws Exception {
		XmlRpcClient[] clients = clients();
		for (int c = 0; c < clients.length; c++) {
			try {
				clients[c].execute("echo.fail", new Vector());
				fail("no fault");
			} catch (RepositoryException re) {
				assertEquals(9002, re.getCode());
				assertEquals("no more rows", re.getMessage());
			}
		}
	}

	@Test
	public void anErrorStatusOnAKeptConnectionIsNotSentAgain() throws Exception {
		// A stub server that answers its first request with 200 and an int body, and every later
		// one with an empty 503; both replies offer keep-alive.
		final ServerSocket server = new ServerSocket(0);
		// A one-element array so that the thread can count requests and the test can read the
		// count.
		final int[] requests = new int[1];
		Thread t = new Thread() {
			public void run() {
				while (!server.isClosed()) try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
					OutputStream out = s.getOutputStream();
					String ok = "<?xml version=\"1.0\"?><methodResponse><params><param><value><int>2</int></value></param></params></methodResponse>";
					for (String line; (line = in.readLine()) != null;) {
						int length = 0;
						// Reads header lines up to the blank line, then skips Content-Length chars
						// of body; with ISO-8859-1 one char is one byte.
						for (; line.length() > 0; line = in.readLine()) {
							if (line.toLowerCase().startsWith("content-length:")) {
								length = Integer.parseInt(line.substring(15).trim());
							}
						}
						in.skip(length);
						String status = ++requests[0] == 1 ? "200 OK" : "503 Service Unavailable";
						String body = requests[0] == 1 ? ok : "";
						out.write(("HTTP/1.0 " + status + "\r\nConnection: Keep-Alive\r\nContent-Length: " + body.length()
								+ "\r\n\r\n" + body).getBytes("ISO-8859-1"));
						out.flush();
					}
				} catch (IOException ignore) {
				}
			}
		};
		t.start();
		XmlRpcClientLite client = new XmlRpcClientLite("http://127.0.0.1:" + server.getLocalPort());
		// After this 200 reply with keep-alive, XmlRpcClientLite pools the socket.
		assertEquals(2, client.execute("echo.status", new Vector()));
		try {
			// The second call reuses the pooled socket and gets 503; a status line was read, so
			// execute rethrows instead of resending, and the count must stay at 2.
			client.execute("echo.status", new Vector());
			fail("no error");
		} catch (IOException ioe) {
			assertEquals("HTTP status: HTTP/1.0 503 Service Unavailable", ioe.getMessage());
		}
		// Closing the server makes accept throw, which ends the thread; join waits up to 5 s.
		server.close();
		t.join(5000);
		assertEquals(2, requests[0]);
	}

	@Test
	public void failoverMovesToTheSecondUrl() throws Exception {
		// A port that was just released, so a connection to it is expected to be refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		List urls = new ArrayList();
		urls.add(new URL("http://127.0.0.1:" + closed.getLocalPort()));
		urls.add(new URL(url(http)));

		// The call must succeed, and getURL must report the second URL afterwards.
		XmlRpcClientForFailover client = new XmlRpcClientForFailover(urls);
		Vector r = (Vector) client.execute("echo.all", params());
		assertEquals(8, r.size());
		assertEquals(urls.get(1), client.getURL());
	}
}
