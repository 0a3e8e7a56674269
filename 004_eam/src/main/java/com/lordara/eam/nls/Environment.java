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

/**
 * This class loads the Environment variables and provides methods to refer them.
 * There are two kinds of Environment variables:
 <pre>
 -----
 1. Variables from ServletConfig
    - These variables are initialized in setConfig() method.

 2. Dynamically added at run time
    - setEnvironment(): Adds authEngineServerVec and key.
 ------
</pre>
 */
public class Environment {
	/**
	 * AuthEngine url.
	 */
	private static String authEngineUrl;//Authentication Engine Server URL
	
	/**
	 * Log4j Logger.
	 */
	protected static final Logger logger = Logger.getLogger(Environment.class);	
	
	/**
	 *  Stores whether this Environment has been initialized.
	 */	
	private static boolean isInitialized = false;
	
	/**
	 *  Stores whether this Environment is in debug status: Default:false.
	 */	
	private static boolean debug = false;

	/**
	 *  Stores Environment variables as ServletConfig type.
	 */	
	private static ServletConfig config;
	
	/**
	 *  Manages NLS server information.
	 */	
	private static List nlsAddressList;
	private static List nlsDomainList;

	/**
	 *  URL List of ApplicationContext that to be protected by NLS.
	 */	
	private static List applicationContextList;

	/**
	 *  Vector for storing a authentication engine.
	 */	
	private static Vector authEngineServerVec;

	/**
	 *  To manage Error page.
	 */	
	private static String errorPage;

	/**
	 *  Stores wheter issuing time and cookie creation are a set. 
	 */	
	private static boolean isCipher = false;

	/**
	 *  Interval of cookie renewal(default 5 seconds).
	 */	
	private static int issuePeriod = 5000;

	/**
	 *  Cached key.
	 */	
	private static byte[] key;

	/**
	 *  Whether cookies are encrypted.
	 */	
	private static boolean isCookieEncrypt = false;

	private static boolean isUsePreventReplayAttack = false;

	/**
	 * 로컬 URL 전달 시 NLS를 거치도록 하는 옵션
	 */
	private static boolean isUseKeepAccessNlsUrl = false;

	
	/**
	 * Sets necessary parameters(that are not initialized yet) into Environment
	 * @param params   Vector Type parameter to initialize Environment.
	 * @return Returns whether success or failure in parameter adding.
	 */
	public static boolean setEnvironment(Vector params) {
		try {
			// Element 0 must be a Vector of Hashtables, each with a String under "url";
			// isLiveAuthEngine, isSelectedAuthEngineAlive and selectLocalAuthEngine read entries
			// that way. An empty params makes get(0) throw, so false is returned and isInitialized
			// keeps its old value.
			authEngineServerVec = (Vector)params.get(0);
			if (params.size() == 2) {
				// The key is replaced only when exactly two elements arrive; with any other size
				// the previously cached key stays.
				key = (byte[])(byte[])params.get(1);
			}
			isInitialized = true;
		} catch(ArrayIndexOutOfBoundsException aiobe) {
			logger.error("broken environment", aiobe);
			return false;
		}
		return true;
	}

	/**
	 * Sets ServletConfig data into Environment.<BR>
	 * Initializes NLS Server data[Address, Domain, Context],
	 * Error Page infomation and NexessClient information.
	 * @param servletconfig ServletConfig data from which
	 *        the variables are set.<BR>
	 * @return Returns whether success or failure to handle ServletConfig.
	 */
	public static boolean setConfig(ServletConfig servletconfig) {
		// Every later getInitParameter call reads this config, so setConfig must run before any of
		// them and before the init steps below.
		config = servletconfig;

		String debugStr = config.getInitParameter("debug");
		// Only the exact string "true" enables debug, and nothing here turns it back off on a
		// later call.
		if ("true".equals(debugStr)) {
			debug = true;
		}
		
		// A missing isCipher parameter yields false. When it is true, issuePeriod must be present
		// and numeric, otherwise parseInt throws out of setConfig and the later init steps never
		// run.
		isCipher = Boolean.valueOf(config.getInitParameter("isCipher")).booleanValue();
		if (isCipher) {
			issuePeriod = Integer.parseInt(config.getInitParameter("issuePeriod"));
		}
		
		isCookieEncrypt = (Boolean.valueOf(config.getInitParameter("CookieEncrypt"))).booleanValue();
		// The cookie encryption flag is pushed to CookieManager on every call, so the two stay in
		// step.
		CookieManager.setEncStatus(isCookieEncrypt);
		
		String strUsePreventReplayAttack = config.getInitParameter("UsePreventReplayAttack");
		// When the parameter is absent, the previous value is kept rather than reset to false.
		if (strUsePreventReplayAttack != null) {
			isUsePreventReplayAttack = (Boolean.valueOf(strUsePreventReplayAttack)).booleanValue();
		}
		
		// 로컬 URL 전달 시 NLS를 거치도록 하는 옵션 설정
		String strUseKeepAccessNlsUrl = config.getInitParameter("UseKeepAccessNlsUrl");
		if(strUseKeepAccessNlsUrl != null)
			isUseKeepAccessNlsUrl = (Boolean.valueOf(strUseKeepAccessNlsUrl)).booleanValue();

		//---------------------------------------------------------------
		// NLS Server Address Initiation
		//---------------------------------------------------------------
		initNLS();

		//---------------------------------------------------------------
		// Error Page Initiation
		//---------------------------------------------------------------
		initError();

		//---------------------------------------------------------------
		// NexessClient.ini Info Initiation
		//---------------------------------------------------------------
		initInfo();
		return true;
	}

	/**
	 * NLS Server Address Initiation.
	 *
	 * void
	 */
	private static void initNLS() {
		nlsAddressList = new ArrayList();
		nlsDomainList  = new ArrayList();
		// Numbering starts at 1 and stops at the first missing index. With NLS.1 and NLS.3 only
		// NLS.1 is read.
		for(int i=1; true; i++ ){
			String nls = getInitParameter( "NLS." + i );
			if(nls==null) break;
			// Both adds share one try, so a malformed URL goes into neither list and the two lists
			// stay index-aligned.
			try{
				URL url = new URL( nls );
				nlsDomainList.add(NLSHelper.getCookieDomain(url.getHost()));
				nlsAddressList.add( nls );
			}catch( MalformedURLException mue ){
				mue.printStackTrace();
			}
		}
	}

	/**
	 * Error Page Initiation.
	 *
	 * void
	 */
	private static void initError() {
		applicationContextList = new ArrayList();
		errorPage = getInitParameter("errorPage");
		for(int i=1; true; i++ ){
			String errorContext = getInitParameter( "Application.Context." + i);
			if(errorContext == null) break;
			applicationContextList.add(errorContext);
		}
	}
	
	/**
	 * NexessClient.ini Info Initiation.
	 *
	 * void
	 */
	private static void initInfo() {
		// NexessClient.ini 정보 초기화
		String ncEnable = config.getInitParameter("NexessClientEnable");
		if(ncEnable != null){
			try{
				isNexessClient = Boolean.valueOf(ncEnable).booleanValue();
			}catch(Exception e){
				isNexessClient = true;
			}
		}		
		
		// TOA timeout배치 처리
		String sessionTimeStr = config.getInitParameter("SessionTime");
		// An absent SessionTime keeps the current value, while an unparsable one resets it to 600.
		if(sessionTimeStr != null){
			try{
				sessionTime = Integer.parseInt(sessionTimeStr); 
			}catch(Exception e){
				sessionTime = 600;
			}
		}				

		// TOA1/TOA3 값 설정  
		toa1Value = config.getInitParameter("TOA1");
		toa3Value = config.getInitParameter("TOA3");
		
		getLocalNexessDaemonUrls();
	}
	
	/**
	 * Reads the "AuthEngine.N" parameters once, appending a trailing "/" where missing.
	 * @return Returns the configured AuthEngine URLs.
	 */
	public static Vector getLocalNexessDaemonUrls() {
		// The list is rebuilt only while it is null or empty. With no AuthEngine.N parameters the
		// config is re-scanned on every call.
		if(defaultAuthEngineVec == null || defaultAuthEngineVec.size() == 0) {
			defaultAuthEngineVec = new Vector(); 
			for(int i = 1; true; i++){
				String authEngineURL = config.getInitParameter("AuthEngine." + i);
				logger.debug("### [getLocalNexessDaemonUrls] AuthEngine["+i+"] : " + authEngineURL);
				if(authEngineURL == null) {
					break;
				}
				if(!authEngineURL.endsWith("/"))
					authEngineURL += "/";
				defaultAuthEngineVec.add(authEngineURL);
			}
		}			
		logger.debug("### [getLocalNexessDaemonUrls] defaultAuthEngineVec return : " + defaultAuthEngineVec);
		return defaultAuthEngineVec;
	}

	/**
	 * Returns Error page address.
	 * @return Returns Error page path.
	 */
	public static String getErrorPage(){
		return errorPage;
	}

	/**
	 * This is read from the config on each call and is not cached.
	 */
	public static String getLocalNexessDaemonUrl() {
		return getInitParameter("LocalNexessDaemonUrl");
    }

	
	/**
	 * Returns NLS Server address list.
	 * @return Returns NLS Server address list.
	 */
	public static List getNLSAddressList(){
		return nlsAddressList;
	}

	/**
	 * Returns NLS Server Host address list.
	 * @return Returns NLS Server Host address list.
	 */
	public static List getNLSHostList(){
		return nlsDomainList;
	}

	/**
	 * Returns Application Context list.
	 * @return Returns Application Context list.
	 */
	public static List getApplicationContextList() {
		return applicationContextList;
	}

	/**
	 * Returns current Debug status.
	 * @return Returns current Debug status.
	 */
	public static boolean isDebug(){
		return debug;
	}

	/**
	 * Sets current Debug status.
	 * @param isdebug Debug status flag
	 */
	public static void setDebug(boolean isdebug){
		debug = isdebug;
	}

	/**
	 * Returns the ServletConfig value of name, or defaultValue if it is not set.
	 * @param name    Key String of ServletConfig data.<BR>
	 * @param defaultValue  Basic String data which will be used when the value
	 * of name in null.
	 * @return Returns value of key if vuccess, and returns defaultVaule when
	 * the value is null.
	 */
	public static String getDefaultInitParameter(String name, String defaultValue){
		String ret = getInitParameter(name);
		if(ret == null){
			return defaultValue;
		}
		return ret;
	}

	/**
	 * Returns ServletConfig value of requested property name.
	 * @param name   Key String of ServletConfig data.<BR>
	 * @return Returns ServletConfig value of requested property name.
	 */
	public static String getInitParameter(String name) {
		return config.getInitParameter(name);
	}

	/**
	 * Whether authEngineUrl is in the current AuthEngine list.
	 * @param authEngineUrl A request address of Authentication Engine data.
	 * @return Returns whether authEngineUrl is in the current AuthEngine list.
	 */				
	public static boolean isLiveAuthEngine (String authEngineUrl) {
		for (Iterator it = authEngineServerVec.iterator(); it.hasNext(); ) {
			Hashtable authEngineInfo = (Hashtable)it.next();
			String url = (String)authEngineInfo.get("url");

			if (url.equals(authEngineUrl)) {
				return true;
			}
		}
		return false;
	}
	

	/**
	 * A local AuthEngine always wins. Otherwise the current selection is kept while it is still
	 * listed, and smartSelection picks a new one only when it is not. selectLocalAuthEngine runs
	 * first because it may fill authEngineServerVec from the configured defaults.
	 */
	public static String selectAuthEngine() throws SharedMemoryEmulatorException {
		//일단 로컬에 설치된 AuthEngine URL을 자동으로 설정함
		String localAuthEngineUrl = selectLocalAuthEngine();
		logger.debug("### [selectAuthEngine] localAuthEngineUrl : " + localAuthEngineUrl);
		if(localAuthEngineUrl == null) {
			//로컬에 AuthEngine이 설치되지 않았거나 정상적으로 실행되지 않는 경우에만
			//AuthEngineServerVec에서 하나를 선택함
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
	 * This is false when nothing has been selected yet.
	 */
	private static boolean isSelectedAuthEngineAlive() {
		if(authEngineUrl != null) {
			logger.debug("### [isSelectedAuthEngineAlive] authEngineServerVec=" + authEngineServerVec);
			for (int i=0, n=authEngineServerVec.size(); i<n; i++) {
				Hashtable authEngineServer = (Hashtable) authEngineServerVec.get(i);
				String url = (String)authEngineServer.get("url");
				if (authEngineUrl.equals(url)) {      
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The first listed URL containing the local host address is returned. Null is returned when
	 * none matches or the local address cannot be resolved. An empty list is first replaced by the
	 * active defaults, which throws if none are active.
	 */
	public static String selectLocalAuthEngine() throws SharedMemoryEmulatorException {
		// AuthEngine 목록이 없으면 설정 파일의 AuthEngine 정보를 이용함
		if(authEngineServerVec == null || authEngineServerVec.size() == 0) {
			authEngineServerVec = Environment.getDefaultAuthEngins();
		}
		logger.debug("[selectLocalAuthEngine] authEngines=" + authEngineServerVec + ", defaultAuthEngines=" + defaultAuthEngineVec);
		String url = null;

		try {
			String localIp = InetAddress.getLocalHost().getHostAddress();
			 
			for (int i=0, n=authEngineServerVec.size(); i<n; i++) {
				Hashtable authEngineServer = (Hashtable) authEngineServerVec.get(i);
				url = (String)authEngineServer.get("url");
				if (url.indexOf(localIp) != -1) {
					return url;				
				}
			}
		} catch (UnknownHostException e) {
			logger.error("Exception on getting local ip for selecting local AuthEngine url");		 	
		}		
		 
		return null;
	}
	
	public static Vector getDefaultAuthEngins()
			throws SharedMemoryEmulatorException {
		String defaultAuthEngine = null;
		Vector authVec = new Vector();
		// This needs defaultAuthEngineVec, which is built by getLocalNexessDaemonUrls during
		// setConfig. Each configured URL is probed over XML-RPC, so the call costs one round trip
		// per engine.
		int size = defaultAuthEngineVec.size();
		logger.debug("[getDefaultAuthEngine] defaultAuthEngineVec=" + defaultAuthEngineVec);
		for (int i = 0; i < size; i++) {
			defaultAuthEngine = (String)defaultAuthEngineVec.elementAt(i);

			if (getStatus(defaultAuthEngine)) { //Status가 동작중일때만 추가
				Hashtable ht = new Hashtable();
				ht.put("url", defaultAuthEngine);//url
				authVec.add(ht);
			}
		}
		// Probabilities always sum to 100, and the last engine takes the remainder. For n=3 this
		// gives 33, 33, 34.
		for (int i = 0, n = authVec.size(); i < n; i++) {
			((Hashtable)authVec.get(i)).put("probability", new Integer(i == n - 1 ? 100 - (100 / n) * (n - 1) : 100 / n));//probability
		}
		logger.debug("[getDefaultAuthEngine] authVec(Hashtable)=" + authVec);
		// An empty result means no configured engine reported active.
		if (authVec.size() == 0) {
			throw new SharedMemoryEmulatorException("AuthEngine not initialized");
		}
		return authVec;
	}

	/**
	 * Any connection or call failure leaves status null and yields false.
	 */
	public static boolean getStatus(String authEngineURL) {
		XmlRpcClientLite xrcl = null;
		Integer status = null;

		try {		
			// The XML-RPC driver is set globally on each probe.
			XmlRpc.setDriver("xerces");
			xrcl = new XmlRpcClientLite(authEngineURL);
			status = (Integer) xrcl.execute("AuthEngine.getStatus", new Vector());
			logger.debug("Status: authEngineURL=" + authEngineURL + ", status=" + status);
		} catch (Exception e) {
			System.err.println("AuthEngine Check : failed to Connect - " + authEngineURL);
		}

		return getStatusString(status);
	}

	private static boolean getStatusString(Integer stat) {
		int status = -1;
		if (stat != null) {
			status = stat.intValue();

			// Only status 2 counts as active. Every other value, or null, counts as inactive.
			if (status == 2) { // active
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns AuthEngine list.<BR>
	 * @return Returns AuthEngine list.<BR>
	 * @exception SharedMemoryEmulatorException
	 */
	public static Vector getAuthEngines()
			throws SharedMemoryEmulatorException {
		return authEngineServerVec;
	}

	/**
	 * Returns whether current Environment is initialized.
	 * @return Returns whether current Environment is initialized.
	 */
	public static boolean isInitialized(){
		return isInitialized;
	}

	/**
	 * Returns whether cipher mode is enabled.
	 * @return Returns whether cipher mode is enabled.
	 */	
	public static boolean isCipher() {
		return isCipher;
	}

	/**
	 * Returns time interval of cookie renewal.
	 * @return Returns time interval of cookie renevwal.
	 */	
	public static int getIssuePeriod() {
		return issuePeriod;
	}
	
	/**
	 * Returns Key.
	 * @return Returns Key.
	 */
	public static byte[] getKey() {
		// With no key received through setEnvironment, the fixed key from KeyManager is returned.
		if (key == null) {
			return KeyManager.getFixedKey();
		} else {
			byte[] res = new byte[16];
			System.arraycopy(key, 0, res, 0, 16);
			return key;
		}
	}
	
	/**
	 * Returns whether NexessClient service is used
	 * @return Returns whether NexessClient service is used.
	 */
	public static boolean isNexessClientEnable(){
		return isNexessClient;
	}
	
	/**
	 * Returns TOA Random String
	 * @return Returns TOA1, TOA3 value
	 */
	public static String getTOAValue(String type){
		return "1".equals(type)? toa1Value : toa3Value;
	}
	
	/**
	 * Returns TOA Session Time
	 * @return Returns TOA Session Time
	 */
	public static int getSessionTime(){
		return sessionTime;
	}
	
	/**
	 * Returns whether replay attack prevention is used.
	 * @return Returns whether replay attack prevention is used.
	 */
	public static boolean isUsePreventReplayAttack(){
		return isUsePreventReplayAttack;
	}
	
	public static boolean isUseKeepAccessNlsUrl() { return isUseKeepAccessNlsUrl; }
	
	/**
	 * NexessClient 동작여부 저장
	 */
	private static boolean isNexessClient = false;
	
	/**
	 * SessionTime 저장
	 */
	private static int sessionTime = 600;
	/**
	 * TOA1 Value
	 */
	private static String toa1Value = null;
	/**
	 * TOA3 Value
	 */
	private static String toa3Value = null; 	
	
	/**
	 * Default AuthEngine 정보
	 */
	private static Vector defaultAuthEngineVec = null;

}
