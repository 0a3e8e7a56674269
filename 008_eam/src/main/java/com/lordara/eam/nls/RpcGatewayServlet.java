/*
 * Relays XML-RPC requests from HTTP clients to a backend RPC server over pooled TCP sockets. Each
 * request first re-checks the server address under the servlet's lock, rebuilding the socket pool
 * when a new address is chosen. It then reads the request body by Content-Length, writes a raw
 * HTTP/1.0 POST to a pooled socket (retrying on write failure), and copies back the response body
 * found through its Content-Length header. Any failure is answered with an XML-RPC fault carrying
 * the escaped error message. The pool, address, port and pool size are instance state shared
 * between resetRpcServerAddress, createPooler, clearPooler and service.
 */
package com.lordara.eam.nls;

import com.lordara.eam.base.SharedMemoryEmulatorException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;
import org.ascentphase.poolit.CreateException;
import org.ascentphase.poolit.FetchException;
import org.ascentphase.poolit.PoolHandler;
import org.ascentphase.poolit.Pooler;
import org.ascentphase.poolit.poolers.FixedPooler;

/**
 *
 * 원격 서비스를 사용하기위한 게이트웨이 용 서블릿
 *
 * client 의 http소켓과 NLS의 RPC api가 작동하는 소켓을 중계해주는
 * Gateway 의 역할을 해주는 서블릿이다.
 * RPC 의 지원을 받기 위해서는 RPCServer가 작동해야 하므로 client 는
 * RPCServer를 네트워크상에서 접근할 수 있어야 한다.
 *
 */
public class RpcGatewayServlet extends GenericServlet {
	private static  Logger logger = Logger.getLogger( RpcGatewayServlet.class );

	private static final String encoding = "UTF-8";
	private static final String CONTENT_TYPE = "text/xml";

	private static final String CRLF = "\r\n";
	/**
	 * UTF-8 byte forms of the templates, filled once by the static block; they stay null if the
	 * encoding is rejected.
	 */
	private static byte[] CRLFByte = null;

	/**
	 * Deliberately ends after "Content-length: " so service can append the decimal body length and
	 * two CRLFs, which close the header before the body is written.
	 */
	private static final String postHeader =
	  "POST /RPC2 HTTP/1.0" + CRLF + "User-Agent: RpcGatewayServlet/1.0 (servlet)" + CRLF +
	  "Host: localhost" + CRLF + "Content-Type: " + CONTENT_TYPE + CRLF + "Connection: Keep-Alive" +
	  CRLF + "Content-length: ";

	/**
	 * The error message is written between errorHeader and errorFooter, giving a fault response
	 * whose faultCode is always 0.
	 */
	private static final String errorHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
	        "<methodResponse><fault><value><struct><member>" +
		"<name>faultString</name>" +
		"<value>";

  private static final String errorFooter = "</value></member>" +
  		"<member>" +
		"<name>faultCode</name>" +
		"<value><int>0</int></value>" +
		"</member>" +
		"</struct></value></fault></methodResponse>";

  private static byte[] errorHeaderByte = null;
  private static byte[] errorFooterByte = null;
  private static byte[] postHeaderByte  = null;

  /**
   * Static, so the value from the last init call applies to every instance; it only gates logging
   * of full request and response data.
   */
  private static boolean isDebug = false;

  /**
   * Replaced by createPooler and set to null by clearPooler; service copies it into a local under
   * the servlet lock.
   */
  protected Pooler pooler;
  protected PoolHandler ph;

  // 기본값은 아래와 같다.
  private int size = 10;  // Default 폴 크기

  // 아래 값들은 정책서버와 연동하기 위한 항목
  private int port = 0;
  /**
   * rpcServerIp and port are derived from rpcServerAddress by resetRpcServerAddress and used to
   * build the TcpPoolHandler.
   */
  private String rpcServerIp;
  private String rpcServerAddress;
  /**
   * Looked up once at class load; if that fails it stays null and resetRpcServerAddress retries
   * the lookup on each call.
   */
  private static String rpcServerLocalAddress;

  static {
	  // An encoding failure is only logged, leaving the byte arrays null.
	  try {
		  CRLFByte = CRLF.getBytes(encoding);
		  errorHeaderByte = errorHeader.getBytes(encoding);
		  errorFooterByte = errorFooter.getBytes(encoding);
		  postHeaderByte = postHeader.getBytes(encoding);

	  } catch (UnsupportedEncodingException uee) {
		  uee.printStackTrace();
		  logger.debug("unsupported encoding", uee);
	  }

	  try {
		  rpcServerLocalAddress = Environment.selectLocalAuthEngine();
			logger.debug("**** Local Policy Server : " + rpcServerLocalAddress);

	  } catch (Exception e) {
		  logger.error("Policy Server 찾는 중..", e);
	  }
  }

  /**
   * 로컬에 설치된 정책서버가 사용이 가능하지 확인한다.
   * 로컬에 설치된 정책서버가 사용이 가능하면 해당 정책서버의 주소를 참조한다
   * 사용이 불가능하면 새로운 정책서버 주소를 조회하여 Pooler 를 다시 생성한다.
   */
  private boolean resetRpcServerAddress() {
	  // Lookup errors are swallowed here, so a null local address just makes the later equality
	  // checks fail.
	  if( rpcServerLocalAddress == null ) {
		  try {
			  rpcServerLocalAddress = Environment.selectLocalAuthEngine();
				logger.debug("**** Local Policy Server : " + rpcServerLocalAddress);

		  } catch(Exception e) {}
	  }
	  // 설정되어져 있는 값이 재활용이 가능하면 재활용한다.
	  if( isValidRpcServerAddress() ) {
			// The current valid address is kept when it is the local server, or when a fresh
			// selection does not return the local server; only a selection that returns the local
			// server falls through to reselection.
			if( rpcServerAddress.equals(rpcServerLocalAddress) ) {
			   logger.debug("**** 로컬 Policy Server 선택됨");
			   return true;
			} else {
			   logger.debug("**** 로컬 Policy Server가 아님");
				try {
				  String address = Environment.selectAuthEngine();

				  // 선택된 정책서버가 로컬 정책서버가 아니면 현재 주소를 계속 사용한다.
				  if( !address.equals(rpcServerLocalAddress) ) {
					  logger.debug("**** Local Policy Server Not Lived!");

					  return true;
				  } else {	
 			 	   logger.debug("**** Local Policy Server Lived!");				  	
				  }
				} catch(Exception e) {}
			}
	   }

      // Reached when the current address is invalid, or when the local server is available again;
      // the pool is rebuilt even if the same address is selected.
      try {
			setRpcServerAddress();
      } catch(SharedMemoryEmulatorException e) {
			logger.error("Exception On getting new Rpc Server Address", e);
      }

      // 유효한 서버 정보가 아니면 이빨을 따 버린다.
      if( !isValidRpcServerAddress() ) {
		logger.error("new Rpc Server Address[" + rpcServerAddress + "] " + "is not valid");

		rpcServerIp = null;
   		port = 0;
		return false;
      }

	  int i = rpcServerAddress.indexOf(":", 7);
	  rpcServerIp = rpcServerAddress.substring(7, i);
	  String portStr = rpcServerAddress.substring(i+1, rpcServerAddress.length()-1);

	  try {
		  // If parsing fails, port keeps its previous value and the pool is still rebuilt with it.
		  port = Integer.parseInt(portStr);
	  } catch( NumberFormatException nfe ) {
		  logger.error(portStr + " is not valid format.");
	  }

      // 새로 설정되어진 항목으로 새로운 Pool Handler를 설정한다.
	  clearPooler();
	  createPooler();

      return true;
   }

  /**
   * 현재 저장되어져 있는 RpcServerAddress 가 유효한 값인지를
   * 판단한다. 유효할 경우 true, 이외의 경우는 모두 false
   * 가 리턴된다.
   */
  private boolean isValidRpcServerAddress() {
	  if ( rpcServerAddress == null )  return false;
	  if ( rpcServerAddress.trim().equals("") )  return false;
	  // Requires more than the 7 characters that parsing skips, so substring(7, i) has something
	  // to take.
	  if ( rpcServerAddress.trim().length() <= 7 )
		  return false;

      if (Environment.isLiveAuthEngine(rpcServerAddress)) {
		  return true;
	  }
	  return false;
  }

  /**
   * 새로운 RpcServerAddress 를 설정한다.
   */
  private void setRpcServerAddress() throws SharedMemoryEmulatorException {
   	rpcServerAddress = Environment.selectAuthEngine();
  }

  /**
   * 설정되어진 rpcServerIp와 port 를 참조하여 Pooler 를 생성한다.
   */
  private void createPooler() {
	  // If FixedPooler creation fails, pooler stays null, because clearPooler has already cleared
	  // it.
	  ph = new TcpPoolHandler(rpcServerIp, port);

	  try {
		  pooler = new FixedPooler(ph, size);
		  logger.info("New Pooler[" + rpcServerIp + ":" + port + "] is Created!");
	  } catch (CreateException e) {
		  // can't create pool
		  logger.fatal("[Fatal]: can't create pool ", e);
	  }
  }

  @Override
  public void init( ) throws ServletException {
	  getServletConfig();

	  // A missing parameter makes parseInt throw, so size keeps its default of 10; size also sets
	  // the retry limit in service and the loop count in clearPooler.
	  String sizeStr = getInitParameter("PoolSize");

	  try {
		  size = Integer.parseInt(sizeStr);
	  } catch( NumberFormatException nfe ) {
		  logger.error(sizeStr + " is not valid format.");
	  }

	  logger.debug("Pool Size : " + size);

	  // Boolean.valueOf returns false for null or anything but "true" in any case.
	  String isDebugS = getInitParameter("isDebug");
	  try {
		  isDebug = Boolean.valueOf(isDebugS);
	  } catch (Exception e) {
		  isDebug = false;
	  }
	  logger.debug("isDebugS : " + isDebugS + ", isDebug : " + isDebug);
  }

  @Override
  public void service(ServletRequest req, ServletResponse res)
  throws ServletException, IOException {
	  AvailableSocket as = null;
	  Pooler usedPooler = null;
	  String errorMsg = null;
	  OutputStream clientOS = res.getOutputStream();
	  DataInputStream clientDIS =
		  new DataInputStream(req.getInputStream());

	  InputStream serverIS = null;
	  OutputStream serverOS = null;

	  try {
		  // Serialises address checks and pool rebuilds across concurrent requests; clearPooler is
		  // synchronized on the same monitor.
		  synchronized (this) {
			  if (!resetRpcServerAddress()) {
				  clearPooler();
			  }
			  // Keeping a local reference means the socket goes back to the pool it came from,
			  // even if another request replaces pooler meanwhile.
			  usedPooler = pooler;
		  }

		  int contentLength = req.getContentLength();

		  if (contentLength <= 0) {
		      throw new IOException("The Content-Length must be correct.");
		  }

		  // The whole body is buffered before any socket is fetched, so every retry resends the
		  // same bytes.
		  byte[] data = readBody(clientDIS, contentLength);
		  if( isDebug == true ) {
			  logger.debug("Request data : [" + (new String(data)) + "]");
		  }

		  int count = 0;
		  while(true) {
			  // A socket whose write fails is marked unusable and released, and another is fetched
			  // from the pool.
			  try {
				  as = (AvailableSocket)usedPooler.fetch();
				  logger.debug("connet to " + as.toString());
				  serverIS = as.getInputStream();
				  serverOS = as.getOutputStream();

				  // write http header
				  serverOS.write(postHeaderByte);
				  // Completes the open Content-length header; the two CRLFs end that line and the
				  // header block.
				  serverOS.write(("" + contentLength).getBytes(encoding));
				  serverOS.write(CRLFByte);
				  serverOS.write(CRLFByte);

				  // write xmlrpc request message
				  serverOS.write(data);
				  serverOS.flush();
			  } catch (IOException ioe) {
				logger.debug("", ioe);
				// data가 정상적으로 쓰여지지 않았으면 사용할 수 없는 소켓이다.
				as.setNotAvailable();
				usedPooler.release(as);
				as = null;
				// 최대 (폴 크기 + 2)회까지 재시도한다.
				count++;
				// With the default size of 10, failures 1 to 11 retry and the twelfth rethrows
				// into the fault path.
				if (count < (size + 2))
			    continue;
				throw ioe;
			  }

			  break;
		  } // end while

		  // parse response message
		  byte[] ret = parseResponse(serverIS);

		  // return message
		  res.setContentLength(ret.length);
		  res.setContentType(CONTENT_TYPE);

		  clientOS.write(ret);
		  clientOS.flush();

		  // release socket
		  usedPooler.release(as);
		  // Returning here skips the fault response below; the socket is released without being
		  // marked unusable, so it can be reused.
		  return;

	  } catch (FetchException fe) {
	      errorMsg = fe.getMessage()
	               + "\nMay be server down "
	                 + "[http://" + rpcServerIp + ":" + port + "/rpc2]";

	      logger.error(errorMsg, fe);

	  } catch (Exception e) {
        logger.error("", e);
		// e.getMessage() -> NullPointException Bug
		errorMsg = (e.getMessage() == null) ? e.toString() : e.getMessage();
	  }

	  // 미처 해제되지 않은 소켓을 정리한다.
	  if (as != null) {
		  // A socket still held after a failure, such as one whose response could not be parsed,
		  // is marked unusable before release so it is not handed out again.
		  as.setNotAvailable();
		  if (usedPooler != null) {
			  usedPooler.release(as);
          }
	  }

	  // Ampersands are replaced first, so the &lt; and &gt; entities added afterwards are not
	  // escaped a second time.
	  clientOS = res.getOutputStream();
	  // faultString 값에 들어가므로 XML 특수문자를 이스케이프한다.
	  errorMsg = errorMsg.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  	  byte[] errData = errorMsg.getBytes(encoding);
	  // The length is counted in encoded bytes, not characters, since the message may contain
	  // multi-byte UTF-8 text.
	  int contentLength = errorHeaderByte.length
	                      + errData.length
	                      + errorFooterByte.length;

	  res.setContentLength(contentLength);
	  res.setContentType(CONTENT_TYPE);

	  try {
		  clientOS.write(errorHeaderByte);
		  clientOS.write(errData);
		  clientOS.write(errorFooterByte);
	  } catch (IOException ioe) {
		  logger.error("can't write XmlRpc Fault Message", ioe);
	  }

  }

  /**
   * 요청 본문을 length 바이트만큼 읽는다. 버퍼는 실제로 받은 데이터만큼만 늘어난다.
   */
  private static byte[] readBody(InputStream in, int length) throws IOException {
	  // For a declared length of 20000, reads request at most 8192, 8192 and 3616 bytes; reads may
	  // return fewer, and the loop continues until all 20000 arrive.
	  ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
	  byte[] buf = new byte[8192];
	  int remaining = length;
	  while (remaining > 0) {
		  int n = in.read(buf, 0, Math.min(buf.length, remaining));
		  // A stream that ends before the declared length is reached fails instead of returning a
		  // short body.
		  if (n < 0) {
			  throw new EOFException();
		  }
		  out.write(buf, 0, n);
		  remaining -= n;
	  }
	  return out.toByteArray();
  }

  /**
   * socket으로 부터 받은 http 메시지를 xml rpc 메시지파트만 추출한다.
   */
  protected byte[] parseResponse(InputStream is) throws IOException {
	  DataInputStream dis = new DataInputStream(is);

	  try {
		  String line;
		  String length = null;

		  // Reads header lines until the blank separator line or the end of the stream.
		  while (true) {
		      line = dis.readLine();

		      if (isDebug == true ) {
		          logger.debug("Response line : [" + line + "]");
		      }

		      if (line == null) break;

		      // The header name is matched case-insensitively; if it appears more than once, the
		      // last value wins.
		      if (line.toLowerCase().startsWith("content-length")) {
                  // Skips the 15-character header name and colon plus one more character, so
                  // "Content-Length: 123" yields "123"; surrounding spaces are trimmed later.
                  length = line.substring(
                              ("Content-length:".length()+1), line.length());
		      }

	          // 헤더부와 바디부 분리자를 확인한다.
		      if (line.length() == 0) break;
		  }

		  // Without a length the body cannot be delimited, so the stream is closed and the request
		  // fails.
		  if (length == null) {
          	  is.close();
			  logger.error("The Content-Lenght must be specified.");
			  throw new IOException("The Content-Length must be specified.");
		  }

		  int len = 0;
		  try {
			len = Integer.parseInt(length.trim());
		  } catch (NumberFormatException nfe) {
          	is.close();
          	logger.debug("", nfe);
			throw new IOException("The Content-Length must be correct. ["
                                   + length.trim() + "]");
		  }
		  byte[] body = new byte[len];

		  int i = 0;
		  int bufferSize = 512;
		  int read = 0;

		  // Reads in chunks of at most 512 bytes; for len 1200 with full reads this takes 512, 512
		  // and then 176.
		  while (i < len) {
		      if ((i + bufferSize) < len) {
		        read = dis.read(body, i, bufferSize);
		      } else {
		        read = dis.read(body, i, len - i);
		      }

		      // A premature end of stream aborts instead of looping forever on -1.
		      if (read < 0) {
		        throw new IOException("Unexpected end of stream.");
		      }

		      i += read;
		  }

		  if (isDebug==true) {
		      logger.debug("Response data : " + (new String(body, encoding)));
		  }

		  return body;
	  } catch (IOException e) {
		  throw e;
	  }
  }

  /**
   * 현재 할당된 폴 크기를 초기화 한다.
   */
  private synchronized void clearPooler() {
      logger.debug("clear pooler");
      
	  if (pooler == null) return;

	  // Fetches and closes size sockets one by one; fetch or close errors are logged and the loop
	  // goes on, then the pool reference is dropped.
	  for ( int i = 0; i < size; i++ )
	  {
	      try {
        	  AvailableSocket bs = (AvailableSocket)pooler.fetch();
        	  bs.close();
	      } catch (IOException ioe) {
        	logger.debug("", ioe);
	      } catch (FetchException fe) {
        	logger.debug("", fe);
	      }
	  }

	  pooler = null;
  }

  /**
   * Closes the pooled backend sockets when the container takes the servlet out of service.
   */
  public void destroy() {
	  clearPooler();
  }
}
