package com.lordara.eam.xmlrpc;

import com.lordara.eam.base.SSLContextCreator;
import com.lordara.eam.base.SSLContextException;
import com.sun.net.ssl.SSLContext;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * Connection Manager. Server와의 Socket Connection을 관리한다. Pooling.
 */
public class ConnectionManager {
	/**
	 * log4j Logger
	 */
	private static Logger logger = Logger.getLogger(ConnectionManager.class);
	
	// Host name
	private String hostname;
	// Port number
	private int port;
	// minimum of created sockets
	private int min;
	// maximum of created sockets
	private int max;

	private int count;

	private Stack inSockets;
	private Vector outSockets;

	// 소켓 최대 대기 시간. 1/1000 sec. 5sec.
	private static final int MAX_WAIT_TIME = 5000;

	/**
	 * 외부에 나가있는 소켓의 정보를 기록하기 위한 내부 클래스
	 */
	class Outsider {
		Socket socket;
		/** 외부로 나간 시간 */
		Date date;

		Outsider(Socket socket, Date date) {
			this.socket = socket;
			this.date = date;
		}
	}

	/** SSL 작동 유무 */
	boolean isSSL;

	public ConnectionManager() {
		inSockets = new Stack();
		outSockets = new Vector();
	}

	/**
	 * SSL을 사용하는 기본 생성자
	 *
	 * @param hostname Server Host name
	 * @param port Server Port number
	 * @param min Minimum number of connections
	 * @param max Maximum number of connecions
	 */
	public ConnectionManager(String hostname, int port, int min, int max) throws ConnectionManagerException {
		this(hostname, port, min, max, true);
	}

	/**
	 * 생성자
	 *
	 * @param hostname Server Host name
	 * @param port Server Port number
	 * @param min Minimum number of connections
	 * @param max Maximum number of connecions
	 * @param isSSL 101 Channel과 SSL 연결을 사용할 것인지에 관한 설정. (default:true) 
	 */
	public ConnectionManager(String hostname, int port, int min, int max, boolean isSSL) throws ConnectionManagerException {
		inSockets = new Stack();
		outSockets = new Vector();

		this.hostname = hostname;
		this.port = port;
		this.min = min;
		this.max = max;
		this.isSSL = isSSL;

		logger.info("new (hostname, port, min, max, ssl) "
			+ hostname + ", " + port + ", " + min + ", " + max
			+ ", " + (isSSL ? "SSL" : "NO-SSL") );

		init();
	}

	/**
	 * 101 Channel 을 초기화 한다.
	 * 최초 지정된 minimum 갯수 만큼 소켓을 연다.
	 *
	 * @exception ConnectionManagerException ConnectionManager 클래스에서 발생될 수 있는 모든 예외 발생.
	 */
	public void init() throws ConnectionManagerException {
		if( isSSL ) {
			initSSL();
		} else {
			initNormal();
		}
	}

	private void initNormal() throws ConnectionManagerException {
		Socket socket = null;
		for(int i = 0; i < min; i++) {
			socket = createSocket();
			if(socket == null) break;
			inSockets.push(socket);
		}	
	}

	/**
	 * @return hostname
	 */
	protected String getHostName() {
		return hostname;
	}
	
	/**
	 * @return port
	 */
	protected int getPort() {
		return port;
	}

	private void initSSL() throws ConnectionManagerException {
		Socket socket = null;
		for(int i = 0; i < min; i++) {
			socket = createSSLSocket();
			if(socket == null) break;
			inSockets.push(socket);
		}	
	}

	private Socket createSSLSocket() throws ConnectionManagerException {
		SSLContext context = null;
		try {
			context = SSLContextCreator.getSSLContext();
			if(context == null) {
				throw new ConnectionManagerException("SSL Context를 만드는데 실패했습니다.");
			}
		} catch(SSLContextException sce) {
			logger.warn("Failed to get SSLContext", sce);
			throw new ConnectionManagerException(sce);
		}
		SSLSocketFactory factory = context.getSocketFactory();

		SSLSocket sslSocket = null;
		Socket socket = null;
		try {
			sslSocket = (SSLSocket)factory.createSocket(hostname, port);
			// 인증서가 연결하는 호스트의 것인지도 확인한다
			SSLParameters params = sslSocket.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(params);
			sslSocket.startHandshake();
			socket = sslSocket;
			logger.info("Successful SSL handshke (hostname, port) "
							+ hostname + ", " + port);
		} catch(UnknownHostException uhe) {
			logger.warn("Cannot find host [" + hostname + "]", uhe);
			throw new ConnectionManagerException(uhe);
		} catch(IOException ioe) {
			ioe.printStackTrace();
			throw new ConnectionManagerException(ioe + ",hostname[" + hostname + "], port[" + port + "]");
		}
		return socket;
	}

	private Socket createSocket() throws ConnectionManagerException {
		// XXX: SyncroLock 잘 썼나 확인해 볼 필요.
		Socket socket = null;

		if( inSockets.size() + outSockets.size() < max ) {
			try {
				socket = new Socket(hostname, port);
			} catch (UnknownHostException uhe) {
				throw new ConnectionManagerException(uhe);
			} catch (IOException ioe) {
				throw new ConnectionManagerException(ioe);
			}
		} else {
			synchronized ( this ) {
				// 반납되는 소켓을 최대 MAX_WAIT_TIME 동안 기다린 뒤 꺼내온다.
				try {
					wait(MAX_WAIT_TIME);
				} catch ( InterruptedException ie ) {
					// Do nothing
				}
				try {
					socket = (Socket) inSockets.pop();
				} catch(EmptyStackException ese) {
				}
			}
		}

		return socket;
	}

	/**
	 * 들어와있는 소켓들을 모두 닫는다.
	 */
	synchronized public void closeAllSocket() {
		while(!inSockets.empty()) {
			Socket socket = (Socket)inSockets.pop();
			try {
				socket.close();
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * 101채널을 요청하여 새 Socket Connection을 가져온다.
	 * 
	 * @return Connect된 Java Socket 객체.
	 * @exception ConnectionManagerException ConnectionManager 클래스에서 발생될 수 있는 모든 예외 발생.
	 */
	public synchronized Socket getSocket() throws ConnectionManagerException {
		Socket socket = null;
		if( !inSockets.empty() ) {
			socket = (Socket) inSockets.pop();
		} else if( isSSL ) {
			socket = createSSLSocket();
		} else {
			socket = createSocket();
		}
		if( socket != null ) {
			outSockets.addElement(new Outsider(socket, new Date()));
		}
		return socket;
	}

	/**
	 * 외부로 나간 소켓을 지정된 대로 검색한다
	 */
	private int searchOutSocket(Socket socket) {
		int i = 0;
		boolean found = false;
		Outsider outsider=null;
		for(i=0; i < outSockets.size(); i++) {
			outsider = (Outsider)outSockets.elementAt(i);
			if( outsider.socket == socket) {
				found = true;
				break;
			}
		}
		return found ? i : -1;
	
	}

	/**
	 * Socket을 반환한다.
	 * 101 채널이 어떠한 경우에 예기치 못한 Close가 되었을 때, 이를 연결이 끊겼다고
	 * 처리하고 삭제한다.
	 * 이 경우, 소켓을 반납하지 않고 바로 Close되기 때문에 putSocket()을 사용할 수 없다.
	 * (putSocket을 통해서 반납된 소켓은 재사용이 가능해야 한다.)<br>
	 * 전체 소켓 수가 min 보다 적어지면 새로 생성한다.
	 *
	 * @param socket 끊겨버린 socket
	 * @exception ConnectionManagerException ConnectionManager 클래스에서 발생될 수 있는 모든 예외 발생.
	 */
	synchronized public void lostSocket(Socket socket) throws ConnectionManagerException {
		if(socket == null) {
			throw new NullPointerException("Do not lose null socket");
		}

		int i = searchOutSocket(socket);

		if(i != -1) {
			outSockets.removeElementAt(i);
		} else {
			logger.warn("Not my socket");
			new IllegalArgumentException("Not my socket.");
		}

		if( outSockets.size() + inSockets.size() < min ) {
			if(isSSL)
				socket = createSSLSocket();
			else
				socket = createSocket();

			if( socket != null ) {
				inSockets.push(socket);
				notify();
			}
		}
	}

	/**
	 * 사용이 끝난 Socket을 풀에 반납한다.
	 *
	 * @param socket 받은 Socket Connection을 반납한다.
	 */
	synchronized public void putSocket(Socket socket)
	{
		if(socket == null) {
			throw new NullPointerException("Do not put null socket to me");
		}

		int i = searchOutSocket(socket);

		if(i != -1) {
			Outsider outsider = (Outsider)outSockets.elementAt(i);
			outSockets.removeElementAt(i);
			inSockets.push(outsider.socket);
			notify();
		} else {
			logger.warn("Not my socket!");
			new IllegalArgumentException("Not my socket!");
		}
	}

	/**
	 * 소켓이 사용될수 있는 한계 수량을 리턴한다.
	 *
	 * @return max 에서 (현재 사용 안하는 가용 소켓 + 사용중인 소켓)을 뺀 값.
	 */
	public int getLimit() {
		return max - getAvailable() - getInUse();
	}

	/**
	 * @return 현재 반납되어 잇어 사용할 수 있는 소켓.
	 */
	public int getAvailable() {
		return inSockets.size();
	}

	/**
	 * @return 현재 밖에 나가 사용중인 소켓.
	 */
	public int getInUse() {
		return outSockets.size();
	}
}
