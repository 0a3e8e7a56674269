/*
 * Wraps one servlet request, response and context so command handlers can read request parameters,
 * derive the cookie domain, get AuthEngine XML-RPC clients and redirect to error pages. getCommand
 * turns the cmd parameter into a class name in the command package, caching loaded classes in a
 * static map shared by all instances and creating a new Command on each call. Debug output goes to
 * the servlet context only for requests that carry the debug cookie. AuthEngine clients use
 * Environment.selectAuthEngine, so Environment must be configured first.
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

public class NLSHelper {

    public final static String NO_CACHE_NONCE_NAME = "LordaraEamNoCacheNonce";
    
	public byte[] getServerKey() {
    	return KeyManager.getFixedKey();
    }
    protected HttpServletRequest request;
    protected HttpServletResponse response;
    protected ServletContext context;
    private boolean debug = false;

	public NLSHelper(HttpServletRequest request, HttpServletResponse response, ServletContext context) {
		this.request = request;
		this.response = response;
		this.context = context;
        // Any value of the cookie turns debugging on; it is fixed for this helper's lifetime.
        debug = CookieManager.getCookieValue("LordaraEamDebug", request) != null;
	}
    
    public ServletContext getContext() {
        return this.context;
    }
	public HttpServletRequest getRequest() {
		return request;
	}
	public HttpServletResponse getResponse() {
		return response;
	}
    public void debugLog(String message) {
        if (this.debug) {
            this.context.log(message);
        }
    }
    public void debugLog(String message, Exception e) {
        if (this.debug) {
            e.printStackTrace();
            debugLog(message);
        }
    }
    public boolean isDebug() {
        return this.debug;
    }

    
	public XmlRpcClient getAuthEngineXmlRpcClient() throws MalformedURLException, SharedMemoryEmulatorException {
		String url = Environment.selectAuthEngine();
        debugLog("AuthEngine URL: " + url);
		return new XmlRpcClientLite(url);
	}

    public XmlRpcClient getAuthEngineXmlRpcClientForSSL() throws MalformedURLException, SharedMemoryEmulatorException {
        String url = convertHttps(Environment.selectAuthEngine());
        debugLog("AuthEngine URL: " + url);
        return new XmlRpcClientLite(url);
    }

	private String convertHttps(String url) {
		String result = null;
		
		if (url.indexOf("http://") == 0) {
		result = "https://" + url.substring(7);
		} else if (url.indexOf("https://") == 0) {
		result = url;
		} else {
		result = "https://"+url;
		}
		return result;
	}

    /**
     * Reads the init parameter on each call; Boolean.valueOf is true only for "true" in any case,
     * so a missing value gives false.
     */
    public boolean isNexessClientEnabled() {
        String enableStr = Environment.getInitParameter("NexessClientEnable");
        boolean enable = Boolean.valueOf(enableStr);
        return enable;
    }
    public static boolean isClientEnabled() {
        String enableStr = Environment.getInitParameter("NexessClientEnable");
        boolean enable = Boolean.valueOf(enableStr);
        return enable;
    }
    private String cookieDomain = null;
	/**
	 * Computed once per helper from the request URL's host and then reused.
	 */
	public String getCookieDomain() throws MalformedURLException {
        if (cookieDomain == null) {
                cookieDomain = getCookieDomain(request);
        }
        debugLog("getCookieDomain: "+ cookieDomain);
        return cookieDomain;
	}
    
    public static String getCookieDomain(HttpServletRequest request) throws MalformedURLException {
        StringBuffer urlSB = HttpUtils.getRequestURL(request);
        URL url = new URL(urlSB.toString());
        String urlStr = url.getHost();
    	String cookieDomain=getCookieDomain(urlStr);
        return cookieDomain;
  	}
    
    /**
     * Keeps the last two labels for com, edu, net, org, gov, mil and int hosts or any three-label
     * host, and the last three labels otherwise, always with a leading dot.
     */
    public static String getCookieDomain(String urlStr) throws MalformedURLException {
    	if(Character.isDigit(urlStr.charAt(urlStr.length()-1))) {
    		new StringBuffer().append("[").append(urlStr).append("] is IP not hostname").toString();
    		return urlStr;
    	}
    	int countDot = 0;
    	int i = 0;
    	for(i = 0; i< urlStr.length(); ++i) {
			if (urlStr.charAt(i) == '.')
				countDot++;
    	}
    	// Hosts with fewer than two dots, such as "example.com" or "localhost", are returned
    	// whole.
    	if (countDot < 2)
    		return urlStr;


    	StringTokenizer st = new StringTokenizer(urlStr, ".");
    	
    	int index = 0;
    	String lastToken = null;
    	int strCnt = st.countTokens();
    	while( st.hasMoreTokens()) {
    		lastToken = st.nextToken();
    	}

    	String extractStr = null;
    	if(
    	       lastToken.equalsIgnoreCase("com")
            || lastToken.equalsIgnoreCase("edu")
    	    || lastToken.equalsIgnoreCase("net")
    	    || lastToken.equalsIgnoreCase("org")
    	    || lastToken.equalsIgnoreCase("gov")
    	    || lastToken.equalsIgnoreCase("mil")
    	    || lastToken.equalsIgnoreCase("int")
    	    || strCnt == 3
    	    ) {
    		// Example: "a.b.example.com" drops ".com" to give "a.b.example", the last dot is at 3,
    		// and the result is ".example.com".
    		extractStr = urlStr.substring(0, (urlStr.length() - (lastToken.length() + 1)) );
    		index = extractStr.lastIndexOf(".");
    	} else {
    		// Example: "a.b.co.kr" is cut to "a.b.co" and then "a.b", the last dot is at 1, and
    		// the result is ".b.co.kr".
    		extractStr = urlStr.substring(0, urlStr.lastIndexOf("."));
    		extractStr = urlStr.substring(0, extractStr.lastIndexOf("."));
    		index = extractStr.lastIndexOf(".");
    	}
    	    	
    	String cookieDomain = urlStr.substring(index);
    	return cookieDomain;   	
    }

	public String getUURL() {
		String encodedUURL = request.getParameter("UURL");
		if (encodedUURL == null)
			return null;
		// The one-argument decode uses the platform default charset.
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
		if (qi == -1) {
			return urlSB.toString();
		}		
        return urlSB.substring(0, qi);
	}
	public String getCommandName() {
		return request.getParameter("cmd");
	}
	public Command getCommand() {
		return getCommand(getCommandName());
	}
    protected String getErrorPage(int errorCode) {
        StringBuffer temp = new StringBuffer();
        temp.append(getCommandURL()).append("?cmd=Error&errorCode=").append(errorCode);
        String errorPage = temp.toString();
        return errorPage;
    }
	public void throwError(int errorCode) throws IOException {
        response.sendRedirect(getErrorPage(errorCode));
	}
    private static HashMap loadedCommandClasses = new HashMap();
	/**
	 * A missing cmd gives ErrorCommand 5461; cmd=Login loads LoginCommand from the command
	 * package. An unknown class gives 5460 and any instantiation failure gives 5461.
	 */
	private Command getCommand(String commandName) {
		if (commandName == null) {
			return new ErrorCommand(5461);
		}
		String commandString = "com.lordara.eam.nls.command." + commandName + "Command";
		Class commandClass = (Class) loadedCommandClasses.get(commandString);
		if (commandClass == null) {
			try {
                debugLog(commandString + " is not loaded yet. Searching.");
				commandClass = Class.forName(commandString);
			} catch (ClassNotFoundException e) {
				return new ErrorCommand(5460, e);
			}
			// Only classes that were found are cached, so a missing class is searched for again on
			// every request.
			loadedCommandClasses.put(commandString, commandClass);
		} else {
            debugLog(commandString + " started");
        }
		try {
			Command ret = (Command) commandClass.newInstance();
			return ret;
		} catch (IllegalAccessException iae) {
			return new ErrorCommand(5461, iae);
		} catch (InstantiationException ie) {
            if (commandName.equals("Error"))
                ie.printStackTrace();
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
	
    /**
     * Leaves the URL unchanged unless the request carries a non-empty nonce, which is URL-encoded
     * before it is appended.
     */
    public static String addNoCacheNonceParameter(HttpServletRequest request, String url) {
        String addedUrl = url;
        String noCacheNonce = request.getParameter(NO_CACHE_NONCE_NAME);

        if ( noCacheNonce == null || noCacheNonce.equals("") ) {
            return addedUrl;
        }

        addedUrl = addNoCacheNonceParameter(url, URLEncoder.encode(noCacheNonce));
        return addedUrl;
    } 

    public static String addNoCacheNonceParameter(String url, String noCacheNonce) {
        StringBuffer addedUrl = new StringBuffer(url);
        String addedUrlStr = addedUrl.toString();

        // A URL that already has the nonce parameter is returned as is; otherwise "/a" gets "?"
        // and "/a?x=1" gets "&" before name=value.
        if ( addedUrlStr.indexOf(NLSHelper.NO_CACHE_NONCE_NAME+"=") < 0 ) {
            if ( addedUrlStr.indexOf("?") < 0 ) {
                addedUrl.append("?");
            } else {
                addedUrl.append("&");
            }

            addedUrl.append(NLSHelper.NO_CACHE_NONCE_NAME).append("=").append(noCacheNonce);
        } 

        return addedUrl.toString();
    }

}
