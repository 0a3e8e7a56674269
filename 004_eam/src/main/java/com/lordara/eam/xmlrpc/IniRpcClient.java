package com.lordara.eam.xmlrpc;

import com.lordara.eam.xmlrpc.ssomsg.XmlRpcData;
import com.lordara.eam.xmlrpc.ssomsg.XmlRpcDataParser;
import com.lordara.eam.xmlrpc.ssomsg.XmlRpcRequest;
import com.lordara.eam.xmlrpc.ssomsg.XmlRpcResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.EmptyStackException;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * XML over TCP/IP(SSO Message) 방식으로 통신하는 XML-RPC 클라이언트.
 */
public class IniRpcClient extends XmlRpcClient {
    private static Logger logger = Logger.getLogger(IniRpcClient.class);

    public static final int DEFAULT_MAX_RESPONSE_LENGTH = 20 * 1024 * 1024; //20MB
    private int maxResponseLength = DEFAULT_MAX_RESPONSE_LENGTH;
    /**
     * Construct a new XMLRPC client to the specified URL.
     * @param url The URL to connect to.
     */
    public IniRpcClient(URL url) {
        super(url);
    }

    /**
     * Construct a new XMLRPC client to the specified URL.
     * @param url The URL to connect to.
     * @throws MalformedURLException if the specified URL is invalid.
     */
    public IniRpcClient(String url) throws MalformedURLException {
        super(url);
    }

    /**
     * Construct a new XMLRPC client to the specified host and port.
     * @param hostname The hostname to connect to
     * @param port The port to connect at
     */
    public IniRpcClient(String hostname, int port) throws MalformedURLException {
        super(hostname, port);
    }

    public int getMaxResponseLength(){
        return maxResponseLength;
    }

    public void setMaxResponseLength(int maxResponseLength){
        this.maxResponseLength = maxResponseLength;
    }

    /**
     * Gets an idle worker thread, starting a new if necessary and all available
     * thread are busy.
     */
    synchronized Worker getWorker(boolean async) throws IOException {
        try {
            Worker w = null;

            if (pool.empty()) {
                w = new IniWorker();
            } else {
                w = (Worker) pool.pop();
            }

            if (async) {
                ++asyncWorkers;
            } else {
                ++workers;
            }
            return w;

        } catch (EmptyStackException x) {
            if (workers < XmlRpc.getMaxThreads()) {
                if (async) {
                    ++asyncWorkers;
                } else {
                    ++workers;
                }
                return new IniWorker();
            } else {
                throw new IOException("XML-RPC System overload (never reachable)");
            }
        }
    }

    /**
     * A worker that communicates with the server over TCP/IP.
     * Pool of worker threads is managed by the base class <code>XmlRpcClient</code>.
     * @see Worker
     */
    class IniWorker extends Worker implements Runnable {

        public IniWorker() {
            super();
        }

        Object execute(String method, Vector params)
                throws XmlRpcException, IOException {

            // 들어온 매개변수 데이터를 SSO 메시지 형식에 맞게 XmlRpcData 객체로 만든다.
            XmlRpcData xrd = XmlRpcDataParser.parseJava(params);

            // 메서드 이름과 매개변수 데이터로 SSOMessage 객체를 만들고,
            // 그것을 byte 로 인코딩한다.
            XmlRpcRequest xrr = new XmlRpcRequest(method, xrd);
            if (logger.isDebugEnabled()) {
                logger.debug(xrr.toString());
            }

            byte[] requestData = xrr.getEncoded();

            Socket socket = null;
            XmlRpcResponse xrrr = null;

            try {
                // 준비된 서버의 주소와 포트로 TCP/IP 방식의 커넥션을 연결한다.
                socket = new Socket(url.getHost(), url.getPort());


                // 1. 보내는 요청의 길이를 먼저 송신 스트림에 더한다.
                // 2. SSOMessage 객체를 인코딩한 byte 데이터를 DataOutpuStream 에 더한다.
                DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
                DataInputStream din = new DataInputStream(socket.getInputStream());

                dos.writeInt(requestData.length);
                dos.write(requestData);
                dos.flush();

                // 응답의 길이를 먼저 읽는다.
                // 만일 응답의 길이가 maxResponseLength 보다 클 경우
                // 메모리 등의 자원 문제를 예방하기 위해서 오류 처리한다.

                int responseLength = din.readInt();

                if (responseLength < 0) {
                    throw new IllegalArgumentException(
                            "negative response len");

                }
                if (responseLength > maxResponseLength) {
                    logger.error("response length[" + responseLength
                            + "] is more than maximun[" + maxResponseLength + "]");
                    throw new IllegalArgumentException(
                            "response too long");
                }
                byte[] responseData = new byte[responseLength];
                logger.debug("response data size = " + responseLength);
                din.readFully(responseData);

                xrrr = new XmlRpcResponse(responseData);
            } catch (IllegalArgumentException iae) {
                logger.debug("SSO Message parsing problem", iae);
                // 인자의 문제가 아니라 전송 중에 생긴 문제이므로
                // 호출하는 쪽에는 IOException 으로 알린다.
                throw new IOException(iae.getMessage());
            } catch (OutOfMemoryError oome) {
                logger.error("Too large response from server. [" + oome.getMessage() + "]");
                throw new IOException("Too large response. Not enough memory for JVM");
            } finally {
                // 자신이 만든 커넥션은 자신이 닫는다.
                if (socket != null) {
                    socket.close();
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug(xrrr.toString());
            }

            if (xrrr.isFault()) {
                XmlRpcException xre =
                        translateException(xrrr.getFaultCode(), xrrr.getFaultString());
                throw xre;
            }

            Object ret = xrrr.getData().encodeJava();
            return ret;
        }

    }

}
