package com.lordara.eam.xmlrpc;

import com.lordara.eam.base.CircularQueue;
import com.lordara.eam.base.EmptyResultException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Failover를 위한 클라이언트로서, 기본적으로 LITE XMLRPCClient 기능을 가지고 있다.
 * 연결이 실패하였을 경우 서버 리스트를 이동하면서 순차적으로 연결을 시도한다.
 * 연결이 실패한 서버리스트는 맨뒤로 이동이 된다.
 */

public class XmlRpcClientForFailover extends XmlRpcClientLite {
  private CircularQueue urlQueue;
  private Logger logger = Logger.getLogger(XmlRpcClientForFailover.class);
  /**
   * 첫번째로 연결을 시도할 URL를 포함하여 사용하는 생성자이다.
   * 연결이 실패한다면, 서버리스트를 이동하면서 연결을 시도한다.
   * @param url 처음에 접속하이 위해 사용될 서버 URL
   */
  public XmlRpcClientForFailover(URL url) {
    super(url);
    setInitUrlToUrlQueue();
  }

  /**
   * @param url 처음에 접속하이 위해 사용될 서버 URL
   * @throws MalformedURLException 잘못된 URL을 입력하였을때 발생.
   */
  public XmlRpcClientForFailover(String url) throws MalformedURLException {
    super(url);
    setInitUrlToUrlQueue();
  }

  /**
   * @param hostname URL의 HostName
   * @param port URL의 port
   * @throws MalformedURLException hostName을 이용하여 URL을 생성할수 없을때.
   */
  public XmlRpcClientForFailover(String hostname,int port) throws MalformedURLException {
    super(hostname,port);
    setInitUrlToUrlQueue();
  }

  /**
   * 순환큐를 이용한 생성자로서 서버리스트가 만들어진 큐안에서 해당될 서버에 연결을 시도한다.
   * @param urls URL의 목록
   * @throws IllegalArgumentException List의 요소들이 URL이 아닐때 발생
   */
  public XmlRpcClientForFailover(CircularQueue urls){
    // An empty list passes this check and leaves url unset. Any non-URL element rejects the whole
    // list.
    if(isEveryElementsURL(urls.getList())){
      this.urlQueue=urls;
      if(!this.urlQueue.empty()){
        this.url=(URL)this.urlQueue.front();
      }
    }
    else{
      throw new IllegalArgumentException("urls must be java.net.URL");
    }
  }

  /**
   * 순환큐를 이용한 생성자로서 서버리스트가 만들어진 큐안에서 해당될 서버에 연결을 시도한다.
   * 연결 timeout을 설정할수 있다.
   * @param urls URL의 목록
   * @param timeout timeout을 설정할대 사용
   * @throws IllegalArgumentException List의 요소들이 URL이 아닐때 발생
   */
  public XmlRpcClientForFailover(List urls,int timeout){
    this(new CircularQueue(urls));
    this.timeOut=timeout;
  }

  /**
   * Empty Constructor
   */
  public XmlRpcClientForFailover() {
    this.urlQueue=new CircularQueue();
  }

  /**
   * A queue holding only the constructor's URL means execute has no other server to fail over to.
   */
  private void setInitUrlToUrlQueue(){
    this.urlQueue=new CircularQueue();
    this.urlQueue.push(this.url);
  }

  private boolean isEveryElementsURL(List urls){
    int size=urls.size();
    for(int i=0;i<size;i++){
      if(!(urls.get(i) instanceof URL)) return false;
    }
    return true;
  }

  /**
   * 서버에 XML RPC 요청을 한다. 연결이 안될경우 서버리스트중 다음 연결을 시도한다.
   * 하나의 URL만 가지고 있을때는 한번만 연결을 시도한다.
   * @param method 서버쪽에서 구현된 method 이름
   * @param params 파라미터
   * @return Object 결과값을 Object형태로 리턴
   * @throws XmlRpcException 서버쪽에서 에러가 나거나 연결서버가 없을때 발생.
   * @throws IOException 연결시 에러가 발생.
   */
  @Override
  public Object execute(String method, Vector params) throws XmlRpcException, IOException {
    Object result=null;
    // Each URL is tried at most once per call, so a single-URL client makes one attempt. An empty
    // queue, as left by the no-argument constructor, skips the loop and throws at once.
    for(int i=0;i<urlQueue.size();i++){
      try{
        result=super.execute(method,params);
        return result;
      }catch(ConnectException e)  {
        logger.warn("connection fail [" + super.getURL() + "]");
      }catch(SocketTimeoutException soex){
        logger.warn("[WARN] Socket Timeout  [" + super.getURL() + "] - " + this.timeOut);
      }catch(IOException dex){
        System.out.println("[WARN] Socket Write Or Read Errer");
        logger.warn("Socket Write Or Read Errer");
      }catch (XmlRpcException ex) {
        if(!(ex instanceof EmptyResultException)){
          System.out.println("[ERROR] SERVICE FAIL method [" + method + "] params [" + "****" + "] \n - message : " + ex.getMessage());
          logger.error("SERVICE FAIL method [" + method + "] params [" + "****" + "] \n - message : " + ex.getMessage());
        }
        throw ex;
      }
      // This is reached only after an I/O failure. The failed URL moves to the tail, and after a
      // success the working URL stays at the front for later calls.
      nextUrl();
    }
    throw new XmlRpcException("All Servers are invalid");
  }

  /**
   * 이 메소드는 연결에 실패했을때 다음 URL로 이동할때 사용된다.
   */
  public void nextUrl(){
    urlQueue.moveToTail();
    // Keeps url equal to the queue head after rotation.
    this.url=(URL)urlQueue.front();
  }
}
