package com.lordara.eam.xmlrpc;

import java.io.IOException;
import java.net.Socket;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

class HttpConnection extends Connection 
{
	private static Logger logger = Logger.getLogger(HttpConnection.class);
	protected final static String CTYPE = 
			"Content-Type: text/xml\r\n";
	protected final static String CLENGTH = 
			"Content-Length: ";
	protected final static String NEWLINE = "\r\n";
	protected final static String DOUBLE_NEWLINE = "\r\n\r\n";
	protected final static String CONKEEP = 
			"Connection: Keep-Alive\r\n";
	protected final static String CONCLOSE = 
			"Connection: close\r\n";
	protected final static String OK = " 200 OK\r\n";
	protected final static String SERVER = 
			"Server: Lordara XML-RPC 1.0\r\n";

	private final static String HTTP_11 = "HTTP/1.1";
	private String user;
	private String password;
	byte [] buffer;

	
	public HttpConnection (XmlRpcServer server, Socket socket)
		throws IOException
	{
		super (server, socket);
	}


	/**
	 * Serves requests on one socket until keep-alive ends. Any exception ends the loop, and the
	 * socket is always closed in finally.
	 */
	public void run ()
	{
		long start_time = System.currentTimeMillis();
		
		try
		{
			boolean keepalive = false;
			while (true)
			{
				// reset user/password
				user = null;
				// These are reset on every pass, so credentials from one keep-alive request never
				// carry over to the next.
				password = null;
				
				String line = readLine ();
				// One empty line before the request line is skipped.
				if (line.length () == 0)
					line = readLine ();

				// the length of the content, if sent
				int contentLength = -1;

				// Use a tokenizer to split the string into pieces.
				// tokens are separated by any number of tabs and/or spaces
				StringTokenizer tokens = new StringTokenizer (line);
				// An empty request line, including one read at end of stream, ends the connection.
				if (!tokens.hasMoreTokens ())
					return;

				// The first token is the request method.
				String method = tokens.nextToken ();
				// The second token is the URL, which we ignore
				tokens.nextToken ();
				// The third token is the HTTP version string.
				String httpversion = tokens.nextToken ();
				// Keep-alive starts on only for HTTP/1.1 when it is enabled globally. A Connection
				// header below can override it either way.
				keepalive = XmlRpc.getKeepAlive () 
					&& HTTP_11.equals (httpversion);

				// Now parse headers as long as they are not empty
				while (true)
				{
					line = readLine ();
					if (line != null)
					{
						String lineLower = line.toLowerCase ();
						if (lineLower.startsWith ("content-length:"))
						{
							// 15 is the length of "content-length:". Without this header, -1 goes
							// to ServerInputStream. A non-numeric value throws, which ends the
							// connection through the catch below.
							contentLength = 
								Integer.parseInt (line.substring (15).trim ());
							if (XmlRpc.debug)
								logger.debug ("content-length: " + contentLength);
						}
						if (lineLower.startsWith ("connection:"))
						{
							keepalive = XmlRpc.getKeepAlive () 
								&& lineLower.indexOf ("keep-alive") > -1;
						}
						// only Base64 encoding is supported
						if (lineLower.startsWith ("authorization: basic "))
							parseAuth (line);
					}
					// An empty line ends the headers, and the body follows.
					if (line == null || line.length () == 0)
						break;
				}

				// we support method "POST", only
				if ("POST".equalsIgnoreCase (method))
				{
					// ok, allow the server to process method
					ServerInputStream sin = 
						new ServerInputStream (input, contentLength);
					// user and password stay null unless this request carried a parsable Basic
					// authorization header.
					byte [] result  = execute (sin, user, password);

					// write the status code
					output.write (httpversion.getBytes (XmlRpc.encoding));
					output.write (OK.getBytes (XmlRpc.encoding));

					// server identifier
					output.write (SERVER.getBytes (XmlRpc.encoding));

					// close or keep alive header ?
					if (keepalive)
						output.write (CONKEEP.getBytes (XmlRpc.encoding));
					else
						output.write (CONCLOSE.getBytes (XmlRpc.encoding));

					// content header
					output.write (CTYPE.getBytes (XmlRpc.encoding));
					// content length
					output.write (CLENGTH.getBytes (XmlRpc.encoding));
					// The length is the byte count of result, which is written unchanged below.
					output.write (Integer.toString (result.length).getBytes (XmlRpc.encoding));
					output.write (DOUBLE_NEWLINE.getBytes (XmlRpc.encoding));

					// write the content
					output.write (result);
					output.flush ();
				}
				else
				{
					output.write (httpversion.getBytes (XmlRpc.encoding));
					output.write (" 400 Bad Request\r\n".getBytes (XmlRpc.encoding));
					// server identifier
					output.write (SERVER.getBytes (XmlRpc.encoding));
					output.write (NEWLINE.getBytes (XmlRpc.encoding));
					output.write ( ("Method " + method +
							" not implemented (try POST)").getBytes (XmlRpc.encoding));
					output.flush ();
					// A rejected request always closes the connection, because its body was never
					// read.
					keepalive = false;
				}

				if (!keepalive)
					break;
			}
		}
		catch (Exception exception)
		{
			if (XmlRpc.debug)
				logger.debug("exception occurs: ", exception);
		}
		finally
		{
			try
			{
				logger.debug("process time : " + 
						(System.currentTimeMillis() - start_time));
				if (socket != null)
					socket.close ();
			}
			catch (IOException ignore)
			{
			}
		}
	}


	private String readLine () throws IOException 
	{
		// The buffer is allocated once and reused for every line on this connection.
		if (buffer == null)
			buffer = new byte [2048];
		int next;
		int count = 0;
		do
		{
			next = input.read ();
			// CR bytes are dropped, so CRLF and bare LF both end a line. End of stream returns
			// whatever was read so far.
			if (next < 0 || next == '\n')
			{
				return new String (buffer, 0, count, XmlRpc.encoding);
			} 
			else if (next != '\r') 
			{
				buffer [count++] = (byte) next;
			}
		}
		while (count < buffer.length);
		// A line with 2048 bytes or more, not counting CRs, throws here.
		throw new IOException ("HTTP Header too long");
	}


	private void parseAuth (String line) 
	{
		try 
		{
			// 21 is the length of "authorization: basic ". The rest is Base64 of "user:password".
			// The password is everything after the first colon, so it may contain colons. Bad
			// Base64 or a missing colon leaves both fields null.
			byte []  decoded = Base64.decode (line.substring (21).getBytes (XmlRpc.encoding));
			String text = new String(decoded, XmlRpc.encoding);
			int col = text.indexOf (':');
			user = text.substring (0, col);
			password = text.substring (col + 1);
		} catch (Throwable ignore) {}
	}
}
