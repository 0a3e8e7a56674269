package com.lordara.eam.xmlrpc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * XML-RPC 요청을 받는 서버.
 *
 * 받은 연결마다 type 에 따라 HttpConnection (HTTP XML-RPC) 또는 SimpleConnection (SSO 메시지)을
 * 만들어 작업 쓰레드에서 돌린다. 핸들러 목록은 JVM 의 모든 WebServer 가 함께 쓴다
 * (컴포넌트는 XML-RPC 포트에만 등록되지만 SSO, SSL, URGENT 포트에서도 불려야 한다).
 * URGENT 포트(urgent = true)는 작업 쓰레드 수에 제한이 없는 자기 pool 을 쓴다.
 */
public class WebServer implements Runnable {

	/** SSO 메시지 포트 */
	public static final int TYPE_SSO_MESSAGE = 0;

	/** HTTP XML-RPC 포트 (기본) */
	public static final int TYPE_XML_RPC = 1;

	private static Logger logger = Logger.getLogger(WebServer.class);

	/**
	 * Static, so handlers added through any WebServer are callable on every port of this JVM.
	 */
	private static final XmlRpcServer xmlrpc = new XmlRpcServer();

	protected int port;

	protected InetAddress address;

	protected ServerSocket serverSocket;

	private int type = TYPE_XML_RPC;

	private boolean urgent;

	private volatile Thread listener;

	private ThreadPoolExecutor pool;

	/** 포트는 setPort() 로 정한다. */
	public WebServer() {
	}

	public WebServer(int port) {
		this.port = port;
	}

	public WebServer(int port, boolean urgent) {
		this.port = port;
		this.urgent = urgent;
	}

	public WebServer(int port, InetAddress address) {
		this.port = port;
		this.address = address;
	}

	/** 모든 WebServer 가 함께 쓰는 XmlRpcServer */
	public static XmlRpcServer getXmlRpcServer() {
		return xmlrpc;
	}

	/**
	 * ServerSocket 을 만든다. SecureWebServer 가 SSLServerSocket 을 만들도록 override 한다.
	 */
	protected ServerSocket createServerSocket(int port, int backlog,
			InetAddress address) throws IOException {
		return new ServerSocket(port, backlog, address);
	}

	/**
	 * 포트를 열고(bind 실패는 IOException) 연결을 받기 시작한다.
	 */
	public synchronized void start() throws IOException {
		// A second start while running does nothing.
		if (listener != null) {
			return;
		}
		// Allows a backlog of 50 pending connections. Port 0 binds any free port, which getPort
		// then reports.
		serverSocket = createServerSocket(port, 50, address);
		if (serverSocket == null) {
			throw new IOException("Could not create the server socket on port " + port);
		}

		final String name = "XML-RPC " + serverSocket.getLocalPort();
		ThreadFactory threads = new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		};
		// URGENT ports take any number of concurrent connections. Other ports take at most
		// XmlRpc.getMaxThreads() at once.
		int max = urgent ? Integer.MAX_VALUE : XmlRpc.getMaxThreads();
		// With no core threads and a SynchronousQueue, nothing is queued. Each connection needs an
		// idle or new thread, and idle threads end after 60 seconds. Past max, execute throws
		// RejectedExecutionException.
		pool = new ThreadPoolExecutor(0, max, 60, TimeUnit.SECONDS,
				new SynchronousQueue(), threads);

		listener = new Thread(this, name + " listener");
		listener.start();
		logger.info("WebServer started on port " + serverSocket.getLocalPort()
				+ (type == TYPE_SSO_MESSAGE ? " (SSO message)" : "")
				+ (urgent ? " (urgent)" : ""));
	}

	/**
	 * 연결을 받아 작업 쓰레드에 넘긴다.
	 */
	public void run() {
		// Kept in a local because shutdown sets serverSocket to null.
		ServerSocket ss = serverSocket;
		while (listener != null) {
			Socket socket;
			try {
				socket = ss.accept();
			} catch (IOException ioe) {
				// shutdown closes the socket to end accept. That expected exception is not logged.
				if (listener != null) {
					logger.error("accept failed on port " + port, ioe);
				}
				continue;
			}
			try {
				Connection con = (type == TYPE_SSO_MESSAGE)
						? new SimpleConnection(xmlrpc, socket)
						: new HttpConnection(xmlrpc, socket);
				pool.execute(con);
			} catch (RejectedExecutionException ree) {
				logger.warn("XML-RPC System overload");
				close(socket);
			} catch (IOException ioe) {
				logger.debug("could not open a connection", ioe);
				close(socket);
			}
		}
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException ignore) {
		}
	}

	/**
	 * 포트를 닫고 연결 받기를 멈춘다. 처리 중인 연결은 끝까지 처리된다.
	 */
	public synchronized void shutdown() {
		// Cleared before the socket is closed, so the listener sees null after accept fails and
		// leaves the loop.
		listener = null;
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException ignore) {
			}
			serverSocket = null;
		}
		if (pool != null) {
			// Running connections are allowed to finish. New tasks are refused.
			pool.shutdown();
			pool = null;
		}
	}

	/**
	 * @throws WebServerException 이미 시작되었거나 포트 번호가 잘못되었을 때
	 */
	public synchronized void setPort(int port) throws WebServerException {
		if (listener != null) {
			throw new WebServerException("WebServer is already running on port " + getPort());
		}
		// 0 is allowed and means any free port.
		if (port < 0 || port > 65535) {
			throw new WebServerException("Invalid port " + port);
		}
		this.port = port;
	}

	/** 시작된 뒤에는 실제로 열린 포트, 그 전에는 설정된 포트 */
	public int getPort() {
		ServerSocket ss = serverSocket;
		return (ss != null) ? ss.getLocalPort() : port;
	}

	/**
	 * @param type 0 (TYPE_SSO_MESSAGE) 이면 SSO 메시지 포트, 그 밖에는 HTTP XML-RPC 포트.
	 *             start() 전에 정해야 한다.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public void addHandler(String name, Object handler) {
		xmlrpc.addHandler(name, handler);
	}

	public void removeHandler(String name) {
		xmlrpc.removeHandler(name);
	}

	public Object getHandlerObject(String name) {
		return xmlrpc.getHandlerObject(name);
	}

	public boolean existHandler(String name) {
		return xmlrpc.existHandler(name);
	}

	public Set getAllHandlerNames() {
		return xmlrpc.getAllHandlerNames();
	}
}
