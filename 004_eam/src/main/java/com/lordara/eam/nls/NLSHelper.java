/*
 * Gives login-server command code one place to reach the current servlet request, response and
 * context, and shared helpers built on them. These helpers read request parameters, build XML-RPC
 * clients for the auth engine, work out the cookie domain from the request host, and redirect to
 * the error command. The `cmd` parameter is mapped by reflection to a `Command` class, and loaded
 * classes are cached in a static map shared by all helpers. URLs are given a no-cache nonce
 * parameter when needed. The debug flag is fixed in the constructor and gates every `debugLog`
 * call.
 */
package com.lordara.eam.nls;

import com.lordara.eam.base.SharedMemoryEmulatorException;
import com.lordara.eam.keymanager.KeyManager;
import com.lordara.eam.nls.command.Command;
import com.lordara.eam.nls.command.ErrorCommand;
import com.lordara.eam.xmlrpc.XmlRpcClient;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

public class NLSHelper
{
	/**
	 * The same name is used to read the nonce from the incoming request and to write it into
	 * outgoing URLs.
	 */
	public static final String NO_CACHE_NONCE_NAME = "LordaraEamNoCacheNonce";
	
	protected HttpServletRequest request;
	protected HttpServletResponse response;
	protected ServletContext context;

	public byte[] getServerKey() {
		return KeyManager.getFixedKey();
	}	
	
	private boolean debug = false;

	public NLSHelper(HttpServletRequest request, HttpServletResponse response, ServletContext context) {
		this.request = request;
		this.response = response;
		this.context = context;
		// Debug turns on whenever the LordaraEamDebug cookie is present, whatever its value, and
		// it does not change for the life of this helper.
		debug = (CookieManager.getCookieValue("LordaraEamDebug", request) != null);
	}

	public ServletContext getContext() {
		return context;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public void debugLog(String message) {
		if (debug) {
			context.log(message);
		}
	}
	
	public void debugLog(String message, Exception e) {
		if (debug) {
			// The stack trace goes to standard error, and the message goes to the servlet log,
			// only while debug is on.
			e.printStackTrace();
			debugLog(message);
		}
	} 
	
	public boolean isDebug() {
		return debug;
	}
	
	public XmlRpcClient getAuthEngineXmlRpcClient()
			throws MalformedURLException, SharedMemoryEmulatorException {
		String url = Environment.selectAuthEngine();

		debugLog("AuthEngine URL: " + url);
		return new XmlRpcClientLite(url);
	}
	
	public XmlRpcClient getAuthEngineXmlRpcClientForSSL()
		throws MalformedURLException, SharedMemoryEmulatorException {
		// The host picked by `selectAuthEngine` is forced onto the https scheme before the client
		// is built.
		String url = convertHttps(Environment.selectAuthEngine());
		debugLog("AuthEngine URL: " + url);
		return new XmlRpcClientLite(url);
	}
	
	private String convertHttps(String url) {
		
		String result = null;
		if(url.indexOf("http://") == 0){
			result = "https://" + url.substring(7);
		} else if(url.indexOf("https://") == 0){
			result = url;
		} else {
			result = "https://" + url;
		}
		
		return result;
	}	
	
	public boolean isNexessClientEnabled(){
		// `Boolean.valueOf` gives true only for "true" in any case, so a missing or other value
		// means disabled.
		return Boolean.valueOf(Environment.getInitParameter("NexessClientEnable")).booleanValue();
	}
	
	public static boolean isClientEnabled(){
		return Boolean.valueOf(Environment.getInitParameter("NexessClientEnable")).booleanValue();
	}

	/**
	 * 이 로그인 서버의 provider id (Nexess 쿠키 LordaraEamUPID 의 값): init-param "ProviderID", 없으면 "".
	 */
	public static String getProviderID() {
		return Environment.getDefaultInitParameter("ProviderID", "");
	}
	

	private String cookieDomain = null;

	public String getCookieDomain()
			throws MalformedURLException {

		// The domain is computed on the first call and reused for every later call on this helper.
		if (cookieDomain == null) {			
			cookieDomain = getCookieDomain(this.request);
		}
		
		debugLog("getCookieDomain: "+cookieDomain);
		
		return cookieDomain;
	}

	public static String getCookieDomain(HttpServletRequest request)
			throws MalformedURLException {
		StringBuffer urlSB = HttpUtils.getRequestURL(request);
		
		URL url = new URL(urlSB.toString());
		// Only the host is kept, so the port, path and query play no part in the domain.
		String urlStr = url.getHost();
		
		String cookieDomain = getCookieDomain(urlStr);
		return cookieDomain;
	}
	
	public static String getCookieDomain(String urlStr)
			throws MalformedURLException {
				
		// Ip Number가 Sub Domain내에 포함되어 있는 지 확인..
		// Hostname 이 입력되는 경우도 있지만, Sub Domain내에 Ip Number가 포함되는 경우도 있음.
		// 이 때는 발생하는 Exception을 해결하기 위해...IP Number는 그대로 return 해준다.		
		if (Character.isDigit(urlStr.charAt(urlStr.length()-1))) {
			String debugMessage = "["+urlStr+"] is IP not hostname";
			return urlStr; 
		}
			
		int countDot = 0;
		
		for (int i = 0; i < urlStr.length(); i++) {
			if (urlStr.charAt(i) == '.')
				countDot++;
		}
	
		// A host with fewer than two dots, such as "localhost" or "example.com", is returned
		// unchanged and without a leading dot.
		if (countDot < 2)
			return urlStr;
		
		StringTokenizer st = new StringTokenizer(urlStr, ".");
		
		String lastToken = null;
		String extractStr = null;
		int index = 0;
		int postfix = 0;
		int strCnt = st.countTokens();
		
		while(st.hasMoreTokens())
			lastToken = st.nextToken();
		
		// generic top-level domains and three-label hosts keep the last two labels,
		// other hosts keep the last three
		if (lastToken.equalsIgnoreCase("com") || lastToken.equalsIgnoreCase("edu") ||
			lastToken.equalsIgnoreCase("net") || lastToken.equalsIgnoreCase("org") ||
			lastToken.equalsIgnoreCase("gov") || lastToken.equalsIgnoreCase("mil") ||
			lastToken.equalsIgnoreCase("int") || lastToken.equalsIgnoreCase("web") || strCnt == 3) {
			extractStr = urlStr.substring(0, urlStr.length()-(lastToken.length()+1));
			
			index = extractStr.lastIndexOf(".");
			postfix = index;
		} else {
			extractStr = urlStr.substring(0, urlStr.lastIndexOf("."));
			extractStr = urlStr.substring(0, extractStr.lastIndexOf("."));
			
			index = extractStr.lastIndexOf(".");
			postfix = index;
		}

		// Cutting at the dot keeps it at the front, so the cookie covers the parent domain and its
		// subdomains.
		String cookieDomain = urlStr.substring(postfix);
		
		return cookieDomain;
	}

	public String getUURL() {
		String encodedUURL = request.getParameter("UURL");
		if (encodedUURL == null) {
			return null;
		}
		// UURL arrives URL-encoded and is decoded here; null means the parameter was absent.
		return URLDecoder.decode(encodedUURL);
	}

	public String getTOA() {
		String toa = request.getParameter("TOA");
		return toa;
	}

	public String getRTOA() {
		String rtoa = request.getParameter("RTOA");
		return rtoa;
	}

	public String getIP() {
		String ip = request.getRemoteAddr();
		return ip;
	}

	public String getUserId() {
		String userId = request.getParameter("userid");
		return userId;
	}

	public String getPassword() {
		String password = request.getParameter("password");
		return password;
	}

	public String getCommandURL() {
		StringBuffer urlSB = HttpUtils.getRequestURL(request);
		String urlStr = urlSB.toString();
		int qi = urlStr.indexOf("?");
		// Anything from "?" onward is cut off, so the error page and other command links start
		// from a bare URL.
		if (qi == -1)
			return urlSB.toString();
		else
			return urlSB.substring(0, qi);
	}

	public String getCommandName() {
		return request.getParameter("cmd");
	}

	public Command getCommand() {
		return getCommand(getCommandName());
	}

	protected String getErrorPage(int errorCode) {
		// The error goes back through this same servlet as the "Error" command, with the code as a
		// query parameter.
		return getCommandURL()+"?cmd=Error&errorCode="+errorCode;
	}

	public void throwError(int errorCode)
			throws IOException {
		response.sendRedirect(getErrorPage(errorCode));
	}

	/**
	 * Maps a full class name to its loaded `Class`, so each command class is looked up only once
	 * per JVM while a new instance is still made on every call.
	 */
	private static HashMap loadedCommandClasses = new HashMap();

	private Command getCommand(String commandName) {
		if (commandName == null) {
			// A missing `cmd` gives an `ErrorCommand` instead of null, so callers always get a
			// `Command` to run.
			return new ErrorCommand(5461);
		}

		// For example, cmd=Error resolves to `com.lordara.eam.nls.command.ErrorCommand`. The name
		// is used as given, so its case must match the class name.
		String commandString = "com.lordara.eam.nls.command." + commandName + "Command";

		Class commandClass = (Class)loadedCommandClasses.get(commandString);

		if (commandClass == null) {
			try {
				debugLog(commandString + " is not loaded yet. Searching.");				
				commandClass = Class.forName(commandString);
			} catch (ClassNotFoundException e) {
				// Only a class that is not found returns 5460; the class is not cached, so a later
				// request will look it up again.
				return new ErrorCommand(5460, e);
			}
			loadedCommandClasses.put(commandString, commandClass);
		} else {
			debugLog(commandString + " started");
		}

		try {
			Command ret = (Command)commandClass.newInstance();
			return ret;
		} catch (IllegalAccessException iae) {
			return new ErrorCommand(5461, iae);
		} catch (InstantiationException ie) {
			// The stack trace is printed only when the error command itself cannot be built.
			if (commandName.equals("Error")) {
				ie.printStackTrace();
			}
			return new ErrorCommand(5461, ie);
		} catch (ExceptionInInitializerError eiie) {
			return new ErrorCommand(5461, eiie);
		} catch (SecurityException se) {
			return new ErrorCommand(5461, se);
		}
	}

	public HttpSession getSession() {
		return request.getSession();
	}
	
	public static String addNoCacheNonceParameter(HttpServletRequest request, String url) {
		String addedUrl = url;
		String noCacheNonce = request.getParameter(NLSHelper.NO_CACHE_NONCE_NAME);
		
		// A missing or empty nonce leaves the URL untouched; otherwise the nonce is URL-encoded
		// before it is appended.
		if (noCacheNonce != null && !noCacheNonce.equals("")) {
			addedUrl = addNoCacheNonceParameter(url, URLEncoder.encode(noCacheNonce));
		}
		
		return addedUrl;
	}
	
	public static String addNoCacheNonceParameter(String url, String noCacheNonce) {
		StringBuffer addedUrl = new StringBuffer(url);
		String addedUrlStr = addedUrl.toString();
		
		// A URL that already carries the nonce is returned unchanged. Otherwise "/login" becomes
		// "/login?LordaraEamNoCacheNonce=n1", and "/login?cmd=X" gets "&LordaraEamNoCacheNonce=n1"
		// added instead.
		if (addedUrlStr.indexOf(NLSHelper.NO_CACHE_NONCE_NAME + "=") < 0) { 
		
			if (addedUrlStr.indexOf("?") < 0) {
				addedUrl.append("?");
			} else {
				addedUrl.append("&");
			}
		
			addedUrl.append(NLSHelper.NO_CACHE_NONCE_NAME)
					.append("=")
					.append(noCacheNonce);
		}
		
		return addedUrl.toString();
	}
	
} // class NLSHelper
