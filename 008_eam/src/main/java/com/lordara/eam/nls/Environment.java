/*
 * Holds process-wide login settings in static fields shared by every caller. setConfig reads
 * servlet init parameters (flags, NLS server URLs, application contexts, session values and the
 * configured AuthEngine.N URLs), and setEnvironment supplies the live AuthEngine list and an
 * optional key. selectAuthEngine picks the AuthEngine URL to use: it prefers a listed URL
 * containing this host's IP, otherwise keeps the current choice while it is still listed, or asks
 * Utility.smartSelection for a new one. If no list was supplied, the configured URLs are probed
 * over XML-RPC and those answering status 2 form the list. setConfig must run before any getter
 * that reads config.
 */
package com.lordara.eam.nls;

import com.lordara.eam.base.SharedMemoryEmulatorException;
import com.lordara.eam.base.Utility;
import com.lordara.eam.keymanager.KeyManager;
import com.lordara.eam.xmlrpc.XmlRpc;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletConfig;

import org.apache.log4j.Logger;

public class Environment {
	/**
	 * The AuthEngine URL last chosen by selectAuthEngine, kept between calls and shared by all
	 * callers.
	 */
	private static String authEngineUrl;

	protected final static Logger logger = Logger.getLogger(Environment.class);
	
	private static boolean isInitialized = false;
	private static boolean debug = false;
	private static ServletConfig config = null;
	private static List nlsAddressList = null;
	private static List nlsDomainList = null;
	private static List applicationContextList = null;
    /**
     * Each element is a Hashtable with a String "url"; entries built by getDefaultAuthEngins also
     * carry an Integer "probability".
     */
    private static Vector authEngineServerVec = null;
	private static String errorPage = null;
	private static boolean isCipher = false;
	/**
	 * Replaced from the issuePeriod init parameter only when isCipher is true.
	 */
	private static int issuePeriod = 5000;    
	private static byte[] key = null;

	private static boolean isCookieEncrypt = false;
	
	private static boolean isUsePreventReplayAttack = false;
	private static boolean isUseKeepAccessNlsUrl = false;
	private static boolean isNexessClient = false;
	private static int sessionTime = 600;
	private static String toa1Value = null;
	private static String toa3Value = null;
	/**
	 * URLs from AuthEngine.1, AuthEngine.2, … each forced to end with "/".
	 */
	private static Vector defaultAuthEngineVec = null;
	
	/**
	 * Element 0 must be the AuthEngine Vector; a key byte array is read only when the Vector has
	 * exactly two elements. An empty Vector makes get(0) throw ArrayIndexOutOfBoundsException,
	 * which is logged and reported as false without marking the class initialized.
	 */
	public static boolean setEnvironment(Vector params) {
		try {
			authEngineServerVec = (Vector)params.get(0);
			if (params.size() == 2)
				key = (byte[])params.get(1);
			isInitialized = true;
			return true;
		} catch (ArrayIndexOutOfBoundsException aiobe) {
			logger.error("broken environment", aiobe);
			return false;
		}
	}
    
	public static boolean setConfig(ServletConfig servletconfig)
	{
		config = servletconfig;
		String debugStr = config.getInitParameter("debug"); 
		if ("true".equals(debugStr)) debug = true;
		// Boolean.valueOf yields false for a missing parameter, so cipher mode is off unless set
		// to "true".
		isCipher = Boolean.valueOf(config.getInitParameter("isCipher")).booleanValue();
		if (isCipher) {
			// A missing or non-numeric issuePeriod throws NumberFormatException out of setConfig
			// when cipher mode is on.
			issuePeriod = Integer.parseInt(config.getInitParameter("issuePeriod"));
		}
		isCookieEncrypt = Boolean.valueOf(config.getInitParameter("CookieEncrypt")).booleanValue();
        CookieManager.setEncStatus(isCookieEncrypt);
        
    	// These two flags keep their previous value when the parameter is absent.
    	String strUsePreventReplayAttack = config.getInitParameter("UsePreventReplayAttack");
    	if(strUsePreventReplayAttack != null) {
    		isUsePreventReplayAttack = Boolean.valueOf(strUsePreventReplayAttack).booleanValue();
    	}

    	String strUseKeepAccessNlsUrl = config.getInitParameter("UseKeepAccessNlsUrl");
    	if(strUseKeepAccessNlsUrl != null) {
    		isUseKeepAccessNlsUrl = Boolean.valueOf(strUseKeepAccessNlsUrl).booleanValue();
    	}
    	
		// The init steps read the config stored above; initInfo also fills defaultAuthEngineVec.
		initNLS();
		initError();
		
		initInfo();
		
		return true;
	}
	/**
	 * Reads NLS.1, NLS.2, … and stops at the first missing index, so a gap hides later entries. A
	 * malformed URL throws before either add, keeping the address and domain lists index-aligned.
	 */
	private static void initNLS() {
		nlsAddressList = new ArrayList();
		nlsDomainList = new ArrayList();
		for (int i = 1; ; i++) {
			String nls = getInitParameter("NLS."+i);
			if (nls == null)
				break;
			try {
				URL url = new URL(nls);
				nlsDomainList.add(NLSHelper.getCookieDomain(url.getHost()));
				nlsAddressList.add(nls);
			} catch (MalformedURLException mue) {
				mue.printStackTrace();
			}
		}
	}
	/**
	 * Collects Application.Context.1, 2, … up to the first missing index, plus the single
	 * errorPage parameter.
	 */
	private static void initError() {
		applicationContextList = new ArrayList();
		errorPage = getInitParameter("errorPage");
		for (int i = 1; ; i++) {
			String errorContext = getInitParameter("Application.Context."+i);
			if (errorContext == null)
				break;
			applicationContextList.add(errorContext);
		}
	}
	
	private static void initInfo() {
		
		String ncEnable = config.getInitParameter("NexessClientEnable");
		if(ncEnable != null) {
			try {
				isNexessClient = Boolean.valueOf(ncEnable).booleanValue();
			} catch(Exception e) {
				isNexessClient = true;
			}
		}
		
		// An unparsable SessionTime falls back to 600; an absent one keeps the current value.
		String sessionTimeStr = config.getInitParameter("SessionTime");
		if(sessionTimeStr != null) {
			try { 
				sessionTime = Integer.parseInt(sessionTimeStr);
			} catch(Exception e) {
				sessionTime = 600;
			}
		}
		toa1Value = config.getInitParameter("TOA1");
		toa3Value = config.getInitParameter("TOA3");
		
		getLocalNexessDaemonUrls();
	}
	
	public static Vector getLocalNexessDaemonUrls() {
	    
		if(defaultAuthEngineVec == null || defaultAuthEngineVec.size() == 0) {
		    defaultAuthEngineVec = new Vector();
			for(int i = 1; ;i++) {
				String authEngineURL = config.getInitParameter("AuthEngine."+i);
				logger.debug("### [getLocalNexessDaemonUrls] AuthEngine["+i+"] : "+ authEngineURL);
				if(authEngineURL == null) break;
				
				if(!authEngineURL.endsWith("/")) {
					authEngineURL = authEngineURL + "/";
				}			
				defaultAuthEngineVec.add(authEngineURL);
			}
		}	
		logger.debug("### [getLocalNexessDaemonUrls] defaultAuthEngineVec return : " + defaultAuthEngineVec);
		
		return defaultAuthEngineVec;
	}
	
	public static String getErrorPage() {
		return errorPage;
	}
	public static String getLocalNexessDaemonUrl() {
		return getInitParameter("LocalNexessDaemonUrl");
	}
	public static List getNLSAddressList() {
		return nlsAddressList;
	}
	public static List getNLSHostList() {
		return nlsDomainList;
	}
    
	public static List getApplicationContextList() {
		return applicationContextList;
	}
	
	public static boolean isDebug() {
		return debug;
	}
	public static void setDebug(boolean isdebug) {
		debug = isdebug;
	}
	public static String getDefaultInitParameter(String name,String defaultValue) {
		String ret = getInitParameter(name);
		if (ret == null)
			return defaultValue;
		return ret;
	}
	public static String getInitParameter(String name) {
		return config.getInitParameter(name);
	}
    
	
	/**
	 * True only when some entry's "url" equals the argument exactly; needs authEngineServerVec to
	 * be filled first.
	 */
	public static boolean isLiveAuthEngine(String authEngineUrl){
	    Iterator it = authEngineServerVec.iterator();
	    while(it.hasNext()){
	        Hashtable authEngineInfo = (Hashtable) it.next();
	        String url = (String) authEngineInfo.get("url");
	        if(url.equals(authEngineUrl))
	            return true;
	    }
	    return false;
	}
	
	/**
	 * With no local match, the stored URL is kept while still listed, else replaced by
	 * smartSelection; with a local match, the local URL replaces any other choice.
	 */
	public static String selectAuthEngine() throws SharedMemoryEmulatorException {
	
        String localAuthEngineUrl = selectLocalAuthEngine();
        logger.debug("### [selectAuthEngine] localAuthEngineUrl : " + localAuthEngineUrl);
        
        if(localAuthEngineUrl == null) {
            
            if(!isSelectedAuthEngineAlive()) {
                authEngineUrl = Utility.smartSelection(authEngineServerVec);
                logger.debug("### [selectAuthEngine] selected url : " + authEngineUrl);                
            }
            
        } else {
        
            if(!localAuthEngineUrl.equals(authEngineUrl)) {
                
                authEngineUrl = localAuthEngineUrl;
                logger.debug("### [selectAuthEngine] selected local url : " + authEngineUrl);
                
            }
        }
        
		return authEngineUrl;
	}
    
    /**
     * False when nothing has been chosen yet or the chosen URL no longer appears in
     * authEngineServerVec.
     */
    private static boolean isSelectedAuthEngineAlive() {

        if(authEngineUrl != null) {
            
            logger.debug("### [isSelectedAuthEngineAlive] authEngineServerVec=" + authEngineServerVec);
            
            Hashtable authEngineServer;
            String url;

            int n = authEngineServerVec.size();       
            for(int i=0; i<n; i++) {
                authEngineServer = (Hashtable)authEngineServerVec.get(i);
                url = (String)authEngineServer.get("url");
            
                if(authEngineUrl.equals(url)) return true;
            }
        }
        
        return false;
    }

    
    /**
     * An empty or missing list is replaced by the probed defaults, which throws
     * SharedMemoryEmulatorException if none answer. Returns the first URL containing this host's
     * IP as a substring, or null when none match or the local address cannot be found.
     */
    public static String selectLocalAuthEngine() throws SharedMemoryEmulatorException{

        if(authEngineServerVec == null || authEngineServerVec.size() == 0) {
            authEngineServerVec = getDefaultAuthEngins();
        } 
        logger.debug("[selectLocalAuthEngine] authEngines="+authEngineServerVec+", defaultAuthEngines="+defaultAuthEngineVec);
        
        try {
            String localIp = InetAddress.getLocalHost().getHostAddress();
            
            Hashtable authEngineServer;
            String url;

            int n = authEngineServerVec.size();
            for(int i=0; i<n; i++) {
                authEngineServer = (Hashtable)authEngineServerVec.get(i);
                url = (String)authEngineServer.get("url");
                if(url.indexOf(localIp) != -1) {
                    return url;
                }
            }
        
        } catch (UnknownHostException e) {
            logger.error("Exception on getting local ip for selecting local AuthEngine url");
        }
        return null;
    }
	
	/**
	 * Probes each configured URL with getStatus and keeps only the live ones.
	 */
	public static Vector getDefaultAuthEngins() throws SharedMemoryEmulatorException {
		String defaultAuthEngine=null;
		
		Vector authVec = new Vector();

		int size = defaultAuthEngineVec.size();
				
		logger.debug("[getDefaultAuthEngine] defaultAuthEngineVec="+defaultAuthEngineVec);
		 
		for(int i = 0; i <size; i++) {
			defaultAuthEngine = (String)defaultAuthEngineVec.elementAt(i);
			
			if(getStatus(defaultAuthEngine)) {
				Hashtable ht = new Hashtable();
				
				
				ht.put("url", defaultAuthEngine);
				// The share divides by the configured count, not the live count: with 3 configured
				// and 2 alive, each kept entry gets 100/3 = 33.
				ht.put("probability", new Integer(100/size));
				
				authVec.add(ht);
				
			}
		}
		
		logger.debug("[getDefaultAuthEngine] authVec(Hashtable)="+authVec);
		 
		if(authVec.size() == 0) {
			throw new SharedMemoryEmulatorException("AuthEngine not initialized");
		} else {
			return authVec;
		}
	}
	
	/**
	 * Calls AuthEngine.getStatus with no arguments; any failure leaves status null, which reads as
	 * not alive.
	 */
	public static boolean getStatus(String authEngineURL) {
		
		XmlRpcClientLite xrcl  = null;
		Integer status = null;
		try {
			XmlRpc.setDriver("xerces");
			xrcl = new XmlRpcClientLite(authEngineURL);
			status = (Integer) xrcl.execute("AuthEngine.getStatus", new Vector());
			
			logger.debug("Status: authEngineURL="+authEngineURL+", status="+status);
			
		} catch (Exception e) {
			System.err.println("AuthEngine Check : failed to Connect - " + authEngineURL);			
		}

		return getStatusString(status);
	}
	
	private static boolean getStatusString(Integer stat) {
		int status = -1;
		if (stat != null) {
            status = ((Integer)stat).intValue();
            // 2 means the AuthEngine is alive
            if (status == 2) {
            	return true;
            }
		}
        return false;
	}
	
	public static Vector getAuthEngines() throws SharedMemoryEmulatorException {
	    return authEngineServerVec;
	}
	
	public static boolean isInitialized() {
		return isInitialized;
	}
    public static boolean isCipher() {
        return isCipher;
    }    
    
    public static int getIssuePeriod() {
        return issuePeriod;
    }  
    
    /**
     * Falls back to KeyManager.getFixedKey when setEnvironment gave no key; a supplied key shorter
     * than 16 bytes makes arraycopy throw.
     */
    public static byte[] getKey() {
    	if (key == null)
    		return KeyManager.getFixedKey();
    	byte[] res = new byte[16];
    	System.arraycopy(key, 0, res, 0, 16);
    	return key;
    }
	
    public static boolean isNexessClientEnable() {
    	return isNexessClient;
    }
    
    public static String getTOAValue(String type) {
    	// "1" selects TOA1; any other value, null included, selects TOA3.
    	return "1".equals(type)?toa1Value:toa3Value;
    }
    public static int getSessionTime() {
    	return sessionTime;
    }
    
    public static boolean isUsePreventReplayAttack() {
    	return isUsePreventReplayAttack;
    }
    
    public static boolean isUseKeepAccessNlsUrl() {
    	return isUseKeepAccessNlsUrl;
    }
}
