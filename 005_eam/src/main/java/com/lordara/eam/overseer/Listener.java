package com.lordara.eam.overseer;

import com.lordara.eam.xmlrpc.WebServer;
import com.lordara.eam.xmlrpc.WebServerException;
import com.lordara.eam.xmlrpc.XmlRpc;
import com.lordara.eam.xmlrpc.XmlRpcException;
import com.lordara.eam.xmlrpc.XmlRpcHandler;

import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Watcher로 부터 받은 정보를 처리하는 부분을 담당하는 추상 클래스이다. 
 * watch와 listen을 처리할 수 있다.
 */
public abstract class Listener implements XmlRpcHandler  {
    protected static final Logger logger = Logger.getLogger(Listener.class);
    private WebServer ws = null;
    private int port;
    
    //----- for init and stop --
    private boolean initialized = false;
    private int countOfInstance = 0;
    Object lock = new Object();
    
    /**
     * Listener 객체 생성자
     * @param port 리스너가 사용할 포트
     */    
    public Listener(int port) {
        this.port = port; 
    }
    
    /**
     * watch, listen등 XML-RPC 호출을 실행하고 그 결과값을 반환한다.
     * @param method method명 - listen, watch일 경우 실행한다.
     * @param params 인자 목록
     * @return 함수 반환값
     * @throws @see com.lordara.eam.xmlrpc.XmlRpcException, Exception
     */
    public Object execute(java.lang.String method, Vector params) 
                                                throws Exception {
        if (method.equals("listen")) {
            return new Boolean(listen(params));
        } else if (method.equals("watch")) {
            return new Integer(watch(params));
        } else {
            throw new XmlRpcException(method + "라는 함수는 없습니다.");
        }
        
    }
    
    /**
     * Listener가 시작된다.
     * @throws IOException Listener 실행 중 장애가 발생했을 때
     */
    public void start() throws IOException {
        synchronized(lock) {
            countOfInstance++;
            logger.debug("listener init called "+countOfInstance+", initialized "+initialized);
            if(initialized) return;
            
            if (this.startWebServer()) {
                initialized = true;
            }
        }
    }

    /**
     * 실제로 WebServer를 시작하는 함수
     * @throws IOException Listener 실행 중 장애가 발생했을 때
     * @return 실패시 false, 성공시 true
     */
    private boolean startWebServer() throws IOException {
        
        //for start webServer
        ws = new WebServer();
        
        try {
            XmlRpc.setDriver("xerces");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        
        try {
            ws.setPort(port);
            ws.addHandler("listener", this);
            ws.start();
            return true;
        } catch (WebServerException e) {
            e.printStackTrace();
            ws.shutdown();
            return false;
        } catch (IOException ioe) {
            logger.fatal("Faild to startup Listener [port : " + this.port + "]");
            throw ioe;
        }
    }

    /**
     * Listener가 정지된다.
     * @return 실패시 false, 성공시 true
     */
    public boolean stop() {
        logger.debug("stop called : "+countOfInstance);
        synchronized(lock) {
            if(ws != null){
                ws.shutdown();
                ws = null;
            }
            initialized = false;
            countOfInstance--;
        }
        return true;
    }
    
    /**
     * watch 메시지를 처리한다. 파생 클래스에서 각각의 watch메시지를 처리한다.
     * @param params 인자 목록
     * @return watch 처리 결과값
     */    
    protected abstract int watch(Vector params);

    /**
     * listen 메시지를 처리한다. 파생 클래스에서 각각의 listen메시지를 처리한다. 
     * @param params 인자 목록
     * @return 정상적일 경우 true, 비정상일 경우 false
     */
    protected abstract boolean listen(Vector params);

}
