/*
 * Pools client sockets to one host and port, either plain TCP or SSL with host-name checking. The
 * constructor fills the idle stack with up to min sockets. getSocket reuses an idle socket or
 * opens a new one, and records it as checked out with the time it was handed out. putSocket moves
 * a checked-out socket back to the idle stack. lostSocket drops a broken one and tops the pool
 * back up to min. The two collections are the shared state, and the public methods that change
 * them synchronize on this instance.
 */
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

public class ConnectionManager {

    private static Logger logger = Logger.getLogger(ConnectionManager.class);
    /**
     * 서버 주소
     */
    private String hostname;
    /**
     * hostname 주소의 서버에 오픈된 포트
     */
    private int port;
    /**
     * 최소한으로 보장해야 할 socket 의 수
     */
    private int min;
    /**
     * 최대한 만들어 낼 수 있는 socket 의 수
     */
    private int max;
    private int count;
    /**
     * 사용 가능한 socket 을 담는 stack.
     */
    private Stack inSockets = new Stack();
    /**
     * 사용 중인 socket 을 담는다. 중간에 있는 객체를 찾기 위해 Stack 이 아닌 Vector 를 쓴다.
     */
    private java.util.Vector outSockets = new java.util.Vector();
    /**
     * Bounds how long createSocket blocks for a returned socket once the pool has reached max.
     */
    private static final int MAX_WAIT_TIME = 5000; // ms

    /**
     * Chosen once at construction; init, getSocket and lostSocket all use it to choose between
     * createSSLSocket and createSocket.
     */
    boolean isSSL;

    /**
     * Sets no host or limits and never calls init, so no sockets are opened here.
     */
    public ConnectionManager() {

    }

    public ConnectionManager(String hostname, int port, int min, int max)
            throws ConnectionManagerException {
        // Without an explicit flag the pool uses SSL.
        this(hostname, port, min, max, true);
    }

    public ConnectionManager(String hostname, int port, int min, int max, boolean isSSL)
            throws ConnectionManagerException {
        this.hostname = hostname;
        this.port = port;
        this.min = min;
        this.max = max;

        this.isSSL = isSSL;

        logger.info("new (hostname, port, min, max, ssl) "
                + hostname + ", " + port + ", " + min + ", " + max + ", " + ((isSSL) ? "SSL" : "NO-SSL"));

        // Runs inside the constructor, so a connection failure surfaces as a
        // ConnectionManagerException and no instance is returned.
        init();
    }

    /**
     * 내가 가지고 있는 socketList 를 초기화 하는 함수.
     */
    public void init() throws ConnectionManagerException {
        if (isSSL)
            initSSL();
        else
            initNormal();
    }

    private void initNormal() throws ConnectionManagerException {
        Socket socket;

        // Pushes at most min sockets and stops early at the first null. If creation throws, the
        // exception propagates and sockets already pushed stay in the stack.
        for (int i = 0; i < min; i++) {
            socket = createSocket();
            if (socket == null){
                break;
            }
            inSockets.push(socket);
        }
    }

    protected String getHostName() {
        return hostname;
    }

    protected int getPort() {
        return port;
    }

    private void initSSL() throws ConnectionManagerException {
        Socket socket;

        // Any handshake or host failure throws rather than returning null, so this loop either
        // fills min sockets or aborts.
        for (int i = 0; i < min; i++) {
            socket = createSSLSocket();
            if (socket == null){
                break;
            }
            inSockets.push(socket);
        }
    }


    private Socket createSSLSocket() throws ConnectionManagerException {
        SSLContext context = null;
        try {
            context = SSLContextCreator.getSSLContext();

            if (context == null)
                throw new
                        ConnectionManagerException("SSL Context를 만드는데 실패했습니다.");

        } catch (SSLContextException sce) {
            logger.warn("Failed to get SSLContext", sce);
            throw new ConnectionManagerException(sce);
        }

        SSLSocketFactory factory = context.getSocketFactory();
        SSLSocket sslSocket = null;
        Socket socket = null;

        try {
            sslSocket = (SSLSocket) factory.createSocket(this.hostname, this.port);
            // 인증서가 연결하는 호스트의 것인지도 확인한다
            SSLParameters params = sslSocket.getSSLParameters();
            // The handshake then fails if the server certificate does not match hostname, and that
            // IOException becomes a ConnectionManagerException below.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(params);
            // Forcing the handshake here means certificate problems appear when the socket is
            // created, not on its first write.
            sslSocket.startHandshake();
            socket = sslSocket;

            logger.info("Successful SSL handshke (hostname, port) " + hostname + ", " + port);
        } catch (UnknownHostException uhe) {
            logger.warn("Cannot find host [" + hostname + "]", uhe);
            throw new ConnectionManagerException(uhe);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new ConnectionManagerException(ioe + ",hostname[" + hostname + "], port[" + port + "]");
        }



        return socket;
    }

    /**
     * 새로 socket 을 만들어 내는 함수.
     * max 갯수에 도달했으면 반납되는 socket 을 기다린다.
     */
    private Socket createSocket() throws ConnectionManagerException {
        Socket socket = null;

        //자신의 초기화 작업중에도 불려집니다. 그래서 synchronized 로 걸면 안됩니다.

        if (inSockets.size() + outSockets.size() < max) {
            try {
                socket = new Socket(hostname, port);
            } catch (UnknownHostException uhe) {
                throw new ConnectionManagerException(uhe);
            } catch (IOException ioe) {
                throw new ConnectionManagerException(ioe);
            }

        }
        //만들 수 있는 socket 수가 넘었을 때는 따로 기다린다.
        else {
            synchronized (this) {
                /**
                 * wait 동안 사용하던 socket 이 반납되기를 정해진 시간 만큼 기다려 본다.
                 */
                try {
                    // wait releases this monitor, so putSocket or lostSocket on another thread can
                    // push a socket and notify. Otherwise it returns after MAX_WAIT_TIME, and an
                    // interrupt is ignored.
                    this.wait(MAX_WAIT_TIME);
                } catch (InterruptedException ie) {
                }

                try {
                    // If nothing was returned during the wait the stack is empty and the method
                    // yields null.
                    socket = (Socket) inSockets.pop();
                } catch (EmptyStackException ese) {
                    /**
                     * 비어 있으면 null 을 돌려준다.
                     */
                }
            }
        }

        return socket;
    }

    /**
     * inSockets 에 남아 있는 socket 을 모두 닫는다.
     */
    public synchronized void closeAllSocket() {
        Socket _socket = null;
        // Closes only idle sockets; sockets still in outSockets are left open.
        while (!inSockets.empty()) {
            _socket = (Socket) inSockets.pop();
            try {
                _socket.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * 설정에 따라 SSL 또는 일반 socket 을 얻어 온다.
     */
    public synchronized Socket getSocket() throws ConnectionManagerException {
        Socket socket = null;

        // Reuse comes first, and a new connection is opened only when no idle socket remains.
        if (!inSockets.empty())
            socket = (Socket) inSockets.pop();
        else if (isSSL)
            socket = createSSLSocket();
        else
            socket = createSocket();

        // A null socket from a timed-out wait is passed back to the caller without being recorded.
        if (socket != null)
            outSockets.addElement(new ConnectionManager.Outsider(socket, new Date()));

        return socket;
    }

    private int searchOutSocket(Socket socket) {
        ConnectionManager.Outsider outSocket = null;
        for (int i = 0; i < outSockets.size(); i++) {
            outSocket = (ConnectionManager.Outsider) outSockets.elementAt(i);
            // Matches by reference identity, not equals, so only the exact object handed out is
            // found.
            if (outSocket.socket == socket) {
                return i;
            }
        }
        return -1;
    }

    /* 사용중인 놈이 에러가 날 경우 그 놈을 지우고, min 보다 적어지면 새로 만든다. */
    public synchronized void lostSocket(Socket socket)
            throws ConnectionManagerException {
        if (socket == null) {
            throw new NullPointerException("Do not lose null socket");
        }
        int index = searchOutSocket(socket);
        if (index != -1) {
            outSockets.removeElementAt(index);
        } else {
            // outSockets 에서 떼어내질 못한 것이다.
            logger.warn("Not my socket");
            new IllegalArgumentException("Not my socket.");
        }

        // With min 3, if one out and one idle remain after the removal, their total of 2 is below
        // 3, so one replacement is created and pushed.
        if ((outSockets.size() + inSockets.size()) < min) {
            if (isSSL)
                socket = createSSLSocket();
            else
                socket = createSocket();

            if (socket != null) {
                inSockets.push(socket);
                // Wakes one thread blocked in createSocket's wait so it can pop the new socket.
                this.notify();
            }
        }
    }


    /**
     * 사용이 종료된 socket 은 돌려 받는다.
     */
    public synchronized void putSocket(Socket socket) {
        if (socket == null) {
            throw new NullPointerException("Do not put null socket to me");
        }

        int index = searchOutSocket(socket);
        if (index != -1) {
            ConnectionManager.Outsider outSocket =
                    (ConnectionManager.Outsider) outSockets.elementAt(index);
            outSockets.removeElementAt(index);
            // Stack order means the most recently returned socket is the next one handed out.
            inSockets.push(outSocket.socket);
            this.notify();
        } else {
            logger.warn("Not my socket!");
            new IllegalArgumentException("Not my socket!");
        }
    }

    public int getLimit() {
        // Remaining room to grow: with max 10, 3 idle and 2 in use this gives 5.
        return max - getAvailable() - getInUse();
    }

    public int getAvailable() {
        return inSockets.size();
    }

    public int getInUse() {
        return outSockets.size();
    }

    /**
     * Pairs a checked-out socket with the Date it was handed out; searchOutSocket finds entries by
     * the socket field.
     */
    class Outsider {
        Socket socket;
        Date date;

        Outsider(Socket socket, java.util.Date date) {
            this.socket = socket;
            this.date = date;
        }
    }
}
