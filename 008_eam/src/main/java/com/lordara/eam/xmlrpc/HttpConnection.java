/*
 * Serves HTTP on one accepted socket, one request per loop pass. Each pass reads the request line
 * and headers byte by byte, picking out the content length, the keep-alive choice and Basic
 * credentials. A POST body goes, bounded by its length, to the inherited execute, and the result
 * bytes are written as a 200 response; any other method gets a 400. The loop repeats only while
 * keep-alive holds, and the socket is closed in finally.
 */
package com.lordara.eam.xmlrpc;

import java.io.IOException;
import java.net.Socket;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

class HttpConnection extends Connection {

	private static Logger logger = Logger.getLogger(HttpConnection.class);

	protected static final String CTYPE = "Content-Type: text/xml\r\n";
	protected static final String CLENGTH = "Content-Length: ";
	protected static final String NEWLINE = "\r\n";
	protected static final String DOUBLE_NEWLINE = "\r\n\r\n";
	protected static final String CONKEEP = "Connection: Keep-Alive\r\n";
	protected static final String CONCLOSE = "Connection: close\r\n";
	protected static final String OK = " 200 OK\r\n";
	protected static final String SERVER = "Server: Lordara XML-RPC 1.0\r\n";

	private static final String HTTP_11 = "HTTP/1.1";
	/**
	 * Filled by parseAuth for the current request and passed to execute.
	 */
	private String user, password;

	/**
	 * Reused by readLine for every line and allocated on first use; its 2048 bytes cap the length
	 * of a header line.
	 */
	byte[] buffer;

	public HttpConnection(XmlRpcServer server, Socket socket)
			throws IOException {
		super(server, socket);
	}

	public void run() {
		try {
			String line; // Request Line

			boolean keepalive = false;
			while (true) {
				// Cleared on each pass so credentials from one request do not carry over to the
				// next request on a kept-alive socket.
				password = null;
				user = null;

				// Get one line from the request
				// --------------------------------------------
				line = readLine();

				// skip a NEWLINE
				if (line.length() == 0) {
					// Skips one blank line, such as a line break left after the previous request's
					// body.
					line = readLine();
				}

				// --------------------------------------------
				// Parse the request line and headers
				// --------------------------------------------

				int contentLength = -1;
				StringTokenizer tokens = new StringTokenizer(line);
				// An empty line, which readLine also returns at end of stream, ends the loop and
				// closes the socket.
				if (!tokens.hasMoreTokens()) {
					break;
				}

				// get the method
				String method = tokens.nextToken();

				// get the uri
				tokens.nextToken();

				// get the version of the http protocol
				String httpversion = tokens.nextToken();
				// HTTP/1.1 keeps the connection by default when keep-alive is enabled globally; a
				// Connection header below can change this.
				keepalive = XmlRpc.getKeepAlive() && HTTP_11.equals(httpversion);

				// iterate through the request-headers
				while ((line = readLine()) != null) {
					String lineLower = line.toLowerCase();
					// Skips the 15 characters of "content-length:". A value that is not a number
					// throws, and the connection ends.
					if (lineLower.startsWith("content-length:")) {
						// for 15 characters "content-length:"
						contentLength = Integer.parseInt(line.substring(15)
								.trim());

						if (XmlRpc.debug) {
							logger.debug("content-length: " + contentLength);
						}

					}

					// The header overrides the version default, so HTTP/1.1 with "Connection:
					// close" gives false.
					if (lineLower.startsWith("connection:")) {
						keepalive = XmlRpc.getKeepAlive()
								&& lineLower.indexOf("keep-alive") > -1;
					}

					if (lineLower.startsWith("authorization: basic ")) {
						parseAuth(line);
					}

					// blank line signals the end of the headers
					if (line == null || line.length() == 0) {
						// End of stream also gives an empty line here, ending the headers.
						break;
					}
				}

				if ("POST".equalsIgnoreCase(method)) {
					// The body is bounded by contentLength, which stays -1 when no Content-Length
					// header was sent.
					ServerInputStream sin = new ServerInputStream(input,
							contentLength);

					// execute method
					byte[] result = execute(sin, user, password);

					// The status line echoes the client's own version token.
					output.write(httpversion.getBytes(XmlRpc.encoding));
					output.write(OK.getBytes(XmlRpc.encoding));
					output.write(SERVER.getBytes(XmlRpc.encoding));

					if (keepalive) {
						output.write(CONKEEP.getBytes(XmlRpc.encoding));
					} else {
						output.write(CONCLOSE.getBytes(XmlRpc.encoding));
					}

					output.write(CTYPE.getBytes(XmlRpc.encoding));
					output.write(CLENGTH.getBytes(XmlRpc.encoding));
					// Content-Length is the result's byte count, so a keep-alive client can find
					// where this response ends.
					output
							.write(Integer.toString(result.length).getBytes(
									XmlRpc.encoding));
					output.write(DOUBLE_NEWLINE.getBytes(XmlRpc.encoding));
					output.write(result);

					output.flush();
				} else {
					// only the POST method is allowed
					output.write(httpversion.getBytes(XmlRpc.encoding));
					output.write(" 400 Bad Request\r\n".getBytes(XmlRpc.encoding));
					output.write(SERVER.getBytes(XmlRpc.encoding));
					output.write(NEWLINE.getBytes(XmlRpc.encoding));
					output
							.write(("Method " + method + " not implemented (try POST)")
									.getBytes(XmlRpc.encoding));
					output.flush();

					keepalive = false; // its an error
				}

				if (!keepalive) {
					// close socket, if keep alive disabled
					break;
				}
			}
		} catch (Exception exception) {
			// A missing token in the request line, a parse error or an I/O error all end the
			// connection here.
			if (XmlRpc.debug)
				logger.debug("exception occurs: ", exception);
		} finally {
			// Be sure the socket is closed.
			try {
				if (socket != null)
					socket.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Reads bytes up to LF and drops every CR. Stops at end of stream and returns what it has
	 * collected, which may be empty. Throws once 2048 bytes arrive without an LF.
	 */
	private String readLine() throws IOException {
		// maximum length of a header line
		if (buffer == null)
			buffer = new byte[2048];

		int count = 0;

		do {
			int next = input.read();

			if (next < 0 || next == '\n')
				return new String(buffer, 0, count, XmlRpc.encoding);

			if (next != '\r')
				buffer[count++] = (byte) next;

		} while (count < buffer.length);

		throw new IOException("HTTP Header too long");
	}

	private void parseAuth(String line) {
		try {
			// Skips the 21 characters of "authorization: basic " and decodes the Base64 rest.
			byte[] c = Base64.decode(line.substring(21).getBytes(
					XmlRpc.encoding));
			String str = new String(c, XmlRpc.encoding);
			int col = str.indexOf(':');
			// Splits at the first colon, so "u:p:q" gives user "u" and password "p:q". With no
			// colon, substring throws, the catch absorbs it, and both fields stay null.
			user = str.substring(0, col);
			password = str.substring(col + 1);
		} catch (Throwable ignore) {
		}
	}
}
