package com.lordara.eam.xmlrpc;

import com.lordara.eam.base.SSLContextCreator;
import com.sun.net.ssl.SSLContext;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Secure Web Server
 */
public class SecureWebServer extends WebServer {

	private SSLContext context;

	private Element topElement;

	private static Logger logger = Logger.getLogger(SecureWebServer.class);

	/**
	 * Constructs a WebServer.
	 * 
	 * @param port
	 *            The port number to accept connections on.
	 */
	public SecureWebServer(int port) throws WebServerException {
		this(port, null);
	}

	/**
	 * Constructs a WebServer.
	 * 
	 * @param port
	 *            The port number to accept connections on.
	 * @param address
	 *            The InetAddress to bind to.
	 */
	public SecureWebServer(int port, InetAddress address)
			throws WebServerException {
		super(port, address);
	}

	/**
	 * Creates a ServerSocket. Override this and get a SSLServerSocket.
	 */
	protected ServerSocket createServerSocket(int port, int backlog,
			InetAddress add) throws IOException, BindException {

		logger.info("SecureWebServer " + port + ":" + backlog + ":" + add);

		try {
			context = SSLContextCreator.getSSLContext();
		} catch (Exception e) {
			logger.error("SSLContext count not be initialized.", e);
			// The cause is kept so the original failure still shows through the IOException this
			// method declares.
			IOException ioe = new IOException("SSLContext could not be initialized: " + e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}

		SSLServerSocketFactory sslSrvFact = context.getServerSocketFactory();
		SSLServerSocket ss = null;

		// Only the port is passed, so the socket uses the factory's default backlog and binds all
		// local addresses.
		ss = (SSLServerSocket) sslSrvFact.createServerSocket(port);
		// Clients must present a certificate, or the handshake fails.
		ss.setNeedClientAuth(true);

		return ss;
	}
}
