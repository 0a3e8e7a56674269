package com.lordara.eam.xmlrpc;

import com.lordara.eam.base.ErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * XML-RPC 클라이언트. 호출마다 pool 에서 Worker 를 하나 꺼내 쓰고 돌려놓는다.
 * 서버의 fault 는 faultString 에 적힌 XmlRpcException (하위) 클래스로 다시 만들어 던진다.
 * 하위 클래스는 getWorker() 와 Worker.execute() 를 override 해서 전송 방식을 바꾼다
 * (XmlRpcClientLite, IniRpcClient).
 */
public class XmlRpcClient {

	private static Logger logger = Logger.getLogger(XmlRpcClient.class);

	/** 서버 URL. XmlRpcClientForFailover 가 호출 사이에 바꾸므로 Worker 는 호출마다 읽는다. */
	protected URL url;

	/** Basic 인증 토큰 (Base64 로 인코딩한 "user:password") */
	protected String auth;

	/** 연결과 읽기 timeout (ms). 0 이면 없음. */
	protected int timeOut;

	/** 쉬고 있는 Worker 들 */
	protected Stack pool = new Stack();

	protected int workers = 0;

	protected int asyncWorkers = 0;

	protected XmlRpcClient() {
	}

	public XmlRpcClient(URL url) {
		this.url = url;
	}

	public XmlRpcClient(String url) throws MalformedURLException {
		this(new URL(url));
	}

	public XmlRpcClient(String hostname, int port) throws MalformedURLException {
		this(new URL("http://" + hostname + ":" + port + "/RPC2"));
	}

	public URL getURL() {
		return url;
	}

	/**
	 * 원격 메소드를 부른다.
	 *
	 * @throws XmlRpcException 서버가 fault 를 돌려주었을 때 (faultString 의 클래스로 다시 만든 것)
	 * @throws IOException 통신 오류 (ConnectException, SocketTimeoutException 등은 그대로)
	 */
	public Object execute(String method, Vector params) throws XmlRpcException, IOException {
		Worker w = getWorker(false);
		try {
			return w.execute(method, params);
		} finally {
			releaseWorker(w, false);
		}
	}

	/**
	 * 원격 메소드를 별도 쓰레드에서 부르고 결과를 callback 에 알린다. callback 은 null 이어도 된다.
	 */
	public void executeAsync(String method, Vector params, AsyncCallback callback) {
		Worker w;
		try {
			w = getWorker(true);
		} catch (IOException ioe) {
			if (callback != null) {
				callback.handleError(ioe, url, method);
			}
			return;
		}
		w.start(method, params, callback);
	}

	synchronized Worker getWorker(boolean async) throws IOException {
		Worker w;
		try {
			w = (Worker) pool.pop();
		} catch (EmptyStackException x) {
			if (workers >= XmlRpc.getMaxThreads()) {
				throw new IOException("XML-RPC System overload");
			}
			w = createWorker();
		}
		if (async) {
			asyncWorkers++;
		} else {
			workers++;
		}
		return w;
	}

	/** getWorker() 가 새로 만드는 Worker. XmlRpcClientLite 가 override 한다. */
	Worker createWorker() {
		return new Worker();
	}

	synchronized void releaseWorker(Worker w, boolean async) {
		if (pool.size() < 20) {
			pool.push(w);
		}
		if (async) {
			asyncWorkers--;
		} else {
			workers--;
		}
	}

	/**
	 * fault 를 예외로 바꾼다. faultString 이 "클래스이름: 메시지" 이고 그 클래스가
	 * XmlRpcException 의 하위 클래스이면 그 클래스로 만든다 (예: RepositoryException 9002).
	 * 그 밖의 클래스는 만들지 않는다. 9007(ANALYTIC_EXCEPTION) 의 메시지 끝 " :nonce"
	 * (RepositoryException.getMessage() 가 붙인 것) 는 떼어 (code, message, nonce) 생성자로 넘긴다.
	 */
	XmlRpcException translateException(int code, String faultString) {
		int colon = (faultString == null) ? -1 : faultString.indexOf(": ");
		if (colon > 0) {
			String className = faultString.substring(0, colon);
			String message = faultString.substring(colon + 2);
			int nonce = message.lastIndexOf(" :");
			try {
				Class c = Class.forName(className, false, XmlRpcClient.class.getClassLoader());
				if (XmlRpcException.class.isAssignableFrom(c)) {
					try {
						if (code == ErrorCode.ANALYTIC_EXCEPTION && nonce > -1) {
							Constructor ctor = c.getConstructor(new Class[] { Integer.TYPE, String.class, String.class });
							return (XmlRpcException) ctor.newInstance(new Object[] { new Integer(code),
									message.substring(0, nonce), message.substring(nonce + 2) });
						}
						Constructor ctor = c.getConstructor(new Class[] { Integer.TYPE, String.class });
						return (XmlRpcException) ctor.newInstance(new Object[] { new Integer(code), message });
					} catch (NoSuchMethodException nsme) {
						Constructor ctor = c.getConstructor(new Class[] { String.class });
						return (XmlRpcException) ctor.newInstance(new Object[] { message });
					}
				}
			} catch (Exception e) {
				logger.debug("could not rebuild " + className, e);
			}
		}
		return new XmlRpcException(code, faultString);
	}

	/**
	 * 호출 하나를 처리하는 작업자. 기본 전송은 HttpURLConnection 으로 하는 HTTP POST.
	 */
	class Worker extends XmlRpc implements Runnable {

		boolean fault;

		Object result;

		private String method;

		private Vector params;

		private AsyncCallback callback;

		public Worker() {
			super();
		}

		/** 비동기 호출을 새 쓰레드에서 시작한다. */
		void start(String method, Vector params, AsyncCallback callback) {
			this.method = method;
			this.params = params;
			this.callback = callback;
			Thread t = new Thread(this, "XML-RPC client");
			t.setDaemon(true);
			t.start();
		}

		public void run() {
			try {
				Object res = execute(method, params);
				if (callback != null) {
					callback.handleResult(res, url, method);
				}
			} catch (Exception x) {
				if (callback != null) {
					callback.handleError(x, url, method);
				}
			} finally {
				method = null;
				params = null;
				callback = null;
				releaseWorker(this, true);
			}
		}

		Object execute(String method, Vector params) throws XmlRpcException, IOException {
			byte[] request = XmlWriter.writeRequest(method, params);

			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "text/xml");
			if (auth != null) {
				con.setRequestProperty("Authorization", "Basic " + auth);
			}
			if (timeOut > 0) {
				con.setConnectTimeout(timeOut);
				con.setReadTimeout(timeOut);
			}
			OutputStream out = con.getOutputStream();
			out.write(request);
			out.close();

			InputStream in = con.getInputStream();
			try {
				return parseResponse(in);
			} finally {
				in.close();
			}
		}

		/**
		 * methodResponse 를 파싱한다. fault 이면 translateException() 으로 만든 예외를 던진다.
		 */
		Object parseResponse(InputStream in) throws XmlRpcException, IOException {
			fault = false;
			result = null;
			try {
				parse(in);
			} catch (IOException ioe) {
				throw ioe;
			} catch (Exception e) {
				throw new IOException("Invalid XML-RPC response: " + e);
			}

			if (fault) {
				Hashtable f = (Hashtable) result;
				int code = Integer.parseInt(f.get("faultCode").toString());
				throw translateException(code, ((String) f.get("faultString")).trim());
			}
			return result;
		}

		void objectParsed(Object what) {
			result = what;
		}

		public void startElement(String name, AttributeList atts) throws SAXException {
			if ("fault".equals(name)) {
				fault = true;
			} else {
				super.startElement(name, atts);
			}
		}
	}
}
