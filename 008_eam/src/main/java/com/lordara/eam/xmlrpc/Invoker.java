/*
 * Calls a public method by name. It maps each XML-RPC parameter to a type and looks up an exact
 * signature match.
 */
package com.lordara.eam.xmlrpc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * XmlRpcHandler 를 구현하지 않은 핸들러 객체의 public 메소드를 reflection 으로 부른다.
 * 핸들러가 Class 이면 그 클래스의 static 메소드를 부른다.
 */
class Invoker implements XmlRpcHandler {

	private Object invokeTarget;

	private Class targetClass;

	Invoker(Object target) {
		invokeTarget = target;
		targetClass = (target instanceof Class) ? (Class) target : target.getClass();
	}

	public Object execute(String methodName, Vector params) throws Exception {
		int size = (params == null) ? 0 : params.size();
		Class[] argClasses = new Class[size];
		Object[] argValues = new Object[size];
		for (int i = 0; i < size; i++) {
			argValues[i] = params.elementAt(i);
			// Integer, Double and Boolean values match int, double and boolean parameters. For
			// example, params [5, "a"] look up m(int, String), so a method declared m(Integer,
			// String) is not found.
			if (argValues[i] instanceof Integer) {
				argClasses[i] = Integer.TYPE;
			} else if (argValues[i] instanceof Double) {
				argClasses[i] = Double.TYPE;
			} else if (argValues[i] instanceof Boolean) {
				argClasses[i] = Boolean.TYPE;
			} else {
				argClasses[i] = argValues[i].getClass();
			}
		}

		Method method = targetClass.getMethod(methodName, argClasses);
		// Refuses methods inherited from Object, such as toString or wait, even though getMethod
		// finds them.
		if (method.getDeclaringClass() == Object.class) {
			throw new XmlRpcException(0, "Invoker can't call methods defined in java.lang.Object");
		}
		method.trySetAccessible();

		try {
			return method.invoke(invokeTarget, argValues);
		} catch (InvocationTargetException ite) {
			// Rethrows the called method's own exception instead of the reflection wrapper. A
			// throwable that is not an Exception becomes a plain Exception carrying its text.
			Throwable t = ite.getTargetException();
			if (t instanceof Exception) {
				throw (Exception) t;
			}
			throw new Exception(t.toString());
		}
	}
}
