package com.lordara.eam.xmlrpc;

import com.lordara.eam.xmlrpc.ssomsg.XmlRpcRequest;
import com.lordara.eam.xmlrpc.ssomsg.XmlRpcResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * XML-RPC 요청(XML 또는 SSO 메시지)을 받아 등록된 핸들러로 보내고 응답을 만든다.
 *
 * 메소드 이름 "Name.method" 에서 Name 으로 등록된 핸들러가 있으면 그 핸들러에
 * "method" 를 넘기고, 없으면 "$default", 그 다음 "RpcRouter" 핸들러에 전체 이름을 넘긴다.
 * 핸들러가 XmlRpcHandler 가 아니면 public 메소드를 reflection 으로 부른다.
 * 예외는 fault 가 된다: faultCode = XmlRpcException 의 code (아니면 0), faultString = 예외의 toString().
 */
public class XmlRpcServer {

	private static Logger logger = Logger.getLogger(XmlRpcServer.class);

	private Hashtable handlers = new Hashtable();

	public XmlRpcServer() {
	}

	public void addHandler(String name, Object handler) {
		handlers.put(name, handler);
	}

	public void removeHandler(String name) {
		handlers.remove(name);
	}

	public void removeHandler(List names) {
		for (Iterator i = names.iterator(); i.hasNext();) {
			handlers.remove(i.next());
		}
	}

	/**
	 * @return XmlRpcHandler(또는 AuthenticatedXmlRpcHandler) 인 핸들러는 그대로,
	 *         아니면 reflection 으로 부르는 XmlRpcHandler. 없으면 null.
	 */
	public Object getHandler(String name) {
		Object handler = handlers.get(name);
		if (handler == null || handler instanceof XmlRpcHandler
				|| handler instanceof AuthenticatedXmlRpcHandler) {
			return handler;
		}
		return new Invoker(handler);
	}

	/** 등록된 그대로의 핸들러 객체 */
	public Object getHandlerObject(String name) {
		return handlers.get(name);
	}

	public boolean existHandler(String name) {
		return handlers.containsKey(name);
	}

	/** 핸들러 이름의 복사본 (돌면서 핸들러를 지워도 된다) */
	public Set getAllHandlerNames() {
		return new HashSet(handlers.keySet());
	}

	/**
	 * methodName 자체 또는 마지막 '.' 앞부분이 핸들러 이름이면 true. 메소드는 확인하지 않는다.
	 */
	public boolean isRegisteredMethod(String methodName) {
		if (handlers.containsKey(methodName)) {
			return true;
		}
		int dot = methodName.lastIndexOf('.');
		return dot > -1 && handlers.containsKey(methodName.substring(0, dot));
	}

	public byte[] execute(InputStream is) {
		return execute(is, null, null);
	}

	/**
	 * XML-RPC 요청 하나를 실행한다. 예외를 던지지 않고, 실패하면 fault 응답을 돌려준다.
	 */
	public byte[] execute(InputStream is, String user, String password) {
		try {
			// 본문을 끝까지 읽어야 keep-alive 연결의 다음 요청이 어긋나지 않는다.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n; (n = is.read(chunk)) > 0;) {
				body.write(chunk, 0, n);
			}

			Request request = new Request();
			request.parse(new ByteArrayInputStream(body.toByteArray()));
			if (XmlRpc.debug) {
				logger.debug("method: " + request.methodName + ", params: " + request.params);
			}

			Object result = invoke(request.methodName, request.params, user, password);
			return XmlWriter.writeResponse(result);
		} catch (Throwable x) {
			logger.debug("fault", x);
			try {
				return XmlWriter.writeFault(faultCode(x), x.toString());
			} catch (Exception e) {
				logger.error("could not write the fault", e);
				return new byte[0];
			}
		}
	}

	/**
	 * SSO 메시지 요청 하나를 실행한다. 예외를 던지지 않고, 실패하면 fault 메시지를 돌려준다.
	 */
	public byte[] execute(byte[] in) {
		try {
			XmlRpcRequest request = new XmlRpcRequest(in);
			Object result = invoke(request.getMethodName(), request.getXmlRpcParameter(), null, null);
			return new XmlRpcResponse(result).getEncoded();
		} catch (Throwable x) {
			logger.debug("fault", x);
			return new XmlRpcResponse(faultCode(x), x.toString()).getEncoded();
		}
	}

	private static int faultCode(Throwable x) {
		return (x instanceof XmlRpcException) ? ((XmlRpcException) x).getCode() : 0;
	}

	private Object invoke(String methodName, Vector params, String user,
			String password) throws Exception {
		Object handler = null;
		String handlerName = null;

		int dot = methodName.lastIndexOf('.');
		if (dot > -1) {
			handlerName = methodName.substring(0, dot);
			handler = handlers.get(handlerName);
			if (handler != null) {
				methodName = methodName.substring(dot + 1);
			}
		}
		if (handler == null) {
			handler = handlers.get("$default");
		}
		if (handler == null) {
			handler = handlers.get("RpcRouter");
		}
		if (handler == null) {
			if (dot > -1) {
				throw new Exception("RPC handler object \"" + handlerName
						+ "\" not found and no default handler registered");
			}
			throw new Exception("RPC handler object not found for \"" + methodName
					+ "\": no default handler registered");
		}

		if (handler instanceof AuthenticatedXmlRpcHandler) {
			return ((AuthenticatedXmlRpcHandler) handler).execute(methodName, params, user, password);
		}
		if (handler instanceof XmlRpcHandler) {
			return ((XmlRpcHandler) handler).execute(methodName, params);
		}
		return new Invoker(handler).execute(methodName, params);
	}

	/**
	 * methodCall 문서의 파서: 메소드 이름과 인자를 모은다.
	 */
	private static class Request extends XmlRpc {
		Vector params = new Vector();

		void objectParsed(Object what) {
			params.addElement(what);
		}
	}
}
