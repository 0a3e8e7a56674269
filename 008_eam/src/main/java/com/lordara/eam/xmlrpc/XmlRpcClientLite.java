/*
 * Sends XML-RPC calls as hand-built HTTP/1.0 POST requests over plain or TLS sockets, and keeps a
 * socket open after a call when both the global keep-alive setting and the server's Connection
 * header allow it. LiteWorker.execute serializes the request once and tries an idle pooled
 * connection for the URL string first. If that pooled connection fails before any status line
 * arrives, execute sends the same bytes on a fresh connection. send writes the header and body,
 * reads the status, headers and body byte by byte, then returns the connection to the pool or
 * closes it before parsing the XML. The pool is a static table that all instances share, locked on
 * the table itself and capped at MAX_IDLE entries per URL.
 */
package com.lordara.eam.xmlrpc;

import com.lordara.eam.base.SSLContextCreator;
import com.lordara.eam.base.SSLContextException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * 소켓으로 직접 HTTP/1.0 POST 를 보내는 가벼운 XML-RPC 클라이언트.
 * 서버가 허락하면 연결을 keep-alive 로 다시 쓰고, https URL 은 SSLContextCreator 의
 * 키(클라이언트 인증서)로 연결한다. url 은 호출마다 다시 읽는다 (failover).
 */
public class XmlRpcClientLite extends XmlRpcClient {

	public XmlRpcClientLite() {
		super();
	}

	public XmlRpcClientLite(URL url) {
		super(url);
	}

	public XmlRpcClientLite(String url) throws MalformedURLException {
		super(url);
	}

	public XmlRpcClientLite(String hostname, int port) throws MalformedURLException {
		super(hostname, port);
	}

	/**
	 * Makes this client's workers LiteWorker instances, so its calls use the socket code below.
	 */
	Worker createWorker() {
		return new LiteWorker();
	}

	/** keep-alive 로 남겨둔 연결들: URL 문자열 -> LinkedList of LiteConnection (클라이언트 객체들이 같이 쓴다) */
	private static final Hashtable idle = new Hashtable();

	/** URL 하나에 남겨두는 연결의 최대 수 */
	private static final int MAX_IDLE = 4;

	/** 연결 하나 */
	static class LiteConnection {
		Socket socket;
		/**
		 * Pool key: openConnection sets it to the URL's external form, the same string execute
		 * passes to takeIdle.
		 */
		String url;
		BufferedInputStream input;
		BufferedOutputStream output;
		/** 서버가 이 요청에 답하기 시작했다 (그 뒤의 오류로는 다시 보내지 않는다) */
		boolean answered;

		/**
		 * Swallows the close error so that error paths can close the socket and still rethrow
		 * their own exception.
		 */
		void close() {
			try {
				socket.close();
			} catch (IOException ignore) {
			}
		}
	}

	class LiteWorker extends Worker {

		/**
		 * The request is serialized once so that the identical bytes can be resent on a second
		 * connection, and url is read once so that both attempts and the pool key use the same
		 * address.
		 */
		Object execute(String method, Vector params) throws XmlRpcException, IOException {
			byte[] request = XmlWriter.writeRequest(method, params);
			URL u = url;
			// URL.equals() 는 DNS 를 찾으므로 문자열로 비교한다.
			String key = u.toExternalForm();

			// A pooled socket may have been closed by the server while it sat idle; that only
			// shows when the write or the first read fails.
			LiteConnection c = takeIdle(key);
			if (c != null) {
				try {
					return call(c, u, request);
				} catch (SocketTimeoutException ste) {
					// A timeout is not retried on a new connection, since the server may still be
					// working on the request.
					throw ste;
				} catch (IOException ioe) {
					// keep-alive 연결이 서버에서 닫혔으면 (답이 오기 전이면) 새 연결로 한 번 더 보낸다.
					if (c.answered) {
						// call has already closed c; after a status line the request was handled,
						// so repeating it could run the call twice.
						throw ioe;
					}
				}
			}
			// Reached when nothing was idle or a pooled connection failed before answering; a
			// failure here is not retried.
			return call(openConnection(u), u, request);
		}

		/**
		 * Any IOException closes the socket so that a half-read connection never reaches the pool;
		 * an XmlRpcException comes from parseResponse, after the connection was already pooled or
		 * closed.
		 */
		private Object call(LiteConnection c, URL u, byte[] request) throws XmlRpcException, IOException {
			try {
				return send(c, u, request);
			} catch (IOException ioe) {
				c.close();
				throw ioe;
			}
		}

		private Object send(LiteConnection c, URL u, byte[] request) throws XmlRpcException, IOException {
			boolean keepalive = XmlRpc.getKeepAlive();
			// Reset because a pooled connection still carries the flag from its previous request.
			c.answered = false;
			// Applied on every call because a pooled socket keeps whatever timeout it was given
			// when it was opened.
			c.socket.setSoTimeout(timeOut);

			// getFile returns the path plus the query; a URL given only as scheme, host and port
			// yields an empty string, which becomes "/".
			String path = u.getFile();
			if (path == null || path.length() == 0) {
				path = "/";
			}
			StringBuffer header = new StringBuffer();
			header.append("POST ").append(path).append(" HTTP/1.0\r\n");
			header.append("User-Agent: ").append(XmlRpc.version).append("\r\n");
			// The port goes into Host only when the URL names one, e.g. port 8080 gives
			// "host:8080", and no port gives just the host.
			header.append("Host: ").append(u.getHost());
			if (u.getPort() != -1) {
				header.append(':').append(u.getPort());
			}
			header.append("\r\n");
			if (keepalive) {
				header.append("Connection: Keep-Alive\r\n");
			}
			header.append("Content-Type: text/xml\r\n");
			header.append("Content-Length: ").append(request.length).append("\r\n");
			if (auth != null) {
				header.append("Authorization: Basic ").append(auth).append("\r\n");
			}
			header.append("\r\n");
			c.output.write(header.toString().getBytes("US-ASCII"));
			c.output.write(request);
			c.output.flush();

			// 상태 줄과 헤더
			String line = readLine(c.input);
			// Set on any status line, even an error status, so from here on execute will not
			// resend this request on another connection.
			c.answered = true;
			StringTokenizer tokens = new StringTokenizer(line);
			// Needs at least two tokens with the first starting "HTTP/"; e.g. "HTTP/1.0 503
			// Service Unavailable" passes here and fails the status check below with the whole
			// line in the message.
			if (tokens.countTokens() < 2 || !tokens.nextToken().startsWith("HTTP/")) {
				throw new IOException("Invalid HTTP response: " + line);
			}
			if (!"200".equals(tokens.nextToken())) {
				throw new IOException("HTTP status: " + line);
			}
			// -1 marks that no Content-Length header was seen.
			int contentLength = -1;
			boolean serverKeepalive = false;
			// readLine drops CR, so the blank CRLF that ends the headers comes back as an empty
			// string.
			while ((line = readLine(c.input)).length() > 0) {
				String lower = line.toLowerCase();
				if (lower.startsWith("content-length:")) {
					// The match ignores case; substring(15) skips the 15 characters of
					// "content-length:", so "Content-Length: 123" gives 123.
					contentLength = Integer.parseInt(line.substring(15).trim());
				} else if (lower.startsWith("connection:")) {
					// If the server sends several Connection headers, the last one decides.
					serverKeepalive = lower.indexOf("keep-alive") > -1;
				}
			}

			// 본문
			byte[] body;
			if (contentLength >= 0) {
				body = new byte[contentLength];
				// readFully consumes exactly contentLength bytes or fails, which leaves the stream
				// at the start of the next response for reuse.
				new DataInputStream(c.input).readFully(body);
			} else {
				// With no length, the body ends only when the server closes the stream, so this
				// socket cannot be kept.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				for (int ch; (ch = c.input.read()) >= 0;) {
					bos.write(ch);
				}
				body = bos.toByteArray();
				serverKeepalive = false;
			}
			// Pooled only when both sides asked for keep-alive; this happens before parsing, so a
			// fault in the body does not cost the connection.
			if (keepalive && serverKeepalive) {
				putIdle(c);
			} else {
				c.close();
			}
			return parseResponse(new ByteArrayInputStream(body));
		}

		private LiteConnection openConnection(URL u) throws IOException {
			// getDefaultPort supplies the scheme's port, e.g. 443 for https and 80 for http.
			int port = (u.getPort() == -1) ? u.getDefaultPort() : u.getPort();
			Socket s;
			if ("https".equalsIgnoreCase(u.getProtocol())) {
				try {
					// Created unconnected so that connect below can apply timeOut.
					s = SSLContextCreator.getSSLContext().getSocketFactory().createSocket();
					// 인증서가 연결하는 호스트의 것인지도 확인한다
					SSLParameters params = ((SSLSocket) s).getSSLParameters();
					params.setEndpointIdentificationAlgorithm("HTTPS");
					((SSLSocket) s).setSSLParameters(params);
				} catch (SSLContextException sce) {
					// Rethrown as an IOException so that callers see one failure type; the message
					// keeps the cause's text.
					throw new IOException("SSLContext could not be initialized: " + sce.getMessage());
				}
			} else {
				s = new Socket();
			}
			LiteConnection c = new LiteConnection();
			try {
				// timeOut bounds both the connect and each later read; on failure the socket is
				// closed before the exception propagates.
				s.connect(new InetSocketAddress(u.getHost(), port), timeOut);
				s.setSoTimeout(timeOut);
				c.input = new BufferedInputStream(s.getInputStream());
				c.output = new BufferedOutputStream(s.getOutputStream());
			} catch (IOException ioe) {
				s.close();
				throw ioe;
			}
			c.socket = s;
			c.url = u.toExternalForm();
			return c;
		}

		/**
		 * Reads one byte at a time, drops CR, stops at LF and decodes ISO-8859-1 so each byte
		 * becomes one char. End of stream before LF throws, which is how a pooled socket the
		 * server closed shows up.
		 */
		private String readLine(BufferedInputStream input) throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream(64);
			for (int c; (c = input.read()) != '\n';) {
				if (c < 0) {
					throw new IOException("Connection closed by the server");
				}
				if (c != '\r') {
					line.write(c);
				}
			}
			return line.toString("ISO-8859-1");
		}
	}

	private static LiteConnection takeIdle(String url) {
		synchronized (idle) {
			LinkedList list = (LinkedList) idle.get(url);
			// Takes the oldest idle connection, since putIdle appends at the end; an emptied list
			// stays in the table.
			return (list == null || list.isEmpty()) ? null : (LiteConnection) list.removeFirst();
		}
	}

	private static void putIdle(LiteConnection c) {
		synchronized (idle) {
			LinkedList list = (LinkedList) idle.get(c.url);
			if (list == null) {
				list = new LinkedList();
				idle.put(c.url, list);
			}
			// With MAX_IDLE connections already idle for this URL, e.g. four, the new one is
			// closed outside the lock instead.
			if (list.size() < MAX_IDLE) {
				list.addLast(c);
				return;
			}
		}
		c.close();
	}
}
