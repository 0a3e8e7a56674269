package com.lordara.eam.pde;

import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import com.lordara.cryptox.BadPaddingException;
import com.lordara.eam.auditmanager.Audit;
import com.lordara.eam.auditmanager.EventType;
import com.lordara.eam.base.CipherOfficer;
import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.base.QueryEngine;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.config.ConfigureException;
import com.lordara.eam.keymanager.KeyManager;
import com.lordara.eam.logmanager.CommonLogFormat;
import com.lordara.eam.xmlrpc.XmlRpcComponent;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * XML-RPC로 정책결정 서비스를 제공한다.
 */
public class PDE extends XmlRpcComponent {
	private DecisionAlgorithm decisionAlgorithm;
	private ProfileAlgorithm profileAlgorithm;
	private DisplayAlgorithm displayAlgorithm;
	
	private static Logger logger =  Logger.getLogger(PDE.class);
	
	private boolean isTest;
	private boolean doRun = false;
	private int maxPool;
	private int minPool;
	private int port;
	private static PooledExecutor pool;
	
	private boolean isCipher = false;
	
	private static boolean isProfileSort = false;
	
	public static int PACKET_SIZE = 1024;
	public static int CIPHER_PACKET_SIZE = 1390;
	
	private static Logger accessLogger =
		Logger.getLogger("accesslog") ;
	
	private QueryEngine qe = QueryEngine.getInstance();

	public static final String PATH_DELIMITER = "/";
	
	public static String INNER_PATH_DELIMITER = "/"+"|"+"/";

	/**
	 * 기본 생성자이다.
	 */
	public PDE() {
		this(false);
	}

	/**
	 * 테스트 여부를 지정하는 생성자이다.
	 * 
	 * isTest가 true이면 초기화 시 결정 알고리즘을 reset하지 않는다.
	 */
	PDE(boolean isTest) {
		this.isTest = isTest;
	}

	/**
	 * 해당 컴포넌트에 사용할 결정 알고리즘을 반환한다.
	 * 
	 * @return DecisionAlgorithm
	 */
	private DecisionAlgorithm getAlgorithm() {
		return decisionAlgorithm;
	}
	
	/* (non-Javadoc)
	 * @see com.lordara.eam.xmlrpc.XmlRpcComponent#getVersion()
	 */
	public String getVersion() {
		return "$Id: PDE.java,v 1.1 2010/09/14 05:33:19 builder Exp $";
	}
	
	/* (non-Javadoc)
	 * @see com.lordara.eam.xmlrpc.XmlRpcComponent#init()
	 */
	protected boolean init() {
		logger.debug("PDE Init");
		
		// While init runs, the status is not 2, so service calls return 9999 instead of deciding.
		this.status = STATUS_PREPARE;
		
		isCipher = ConfigHelper.getPDEisCipher();
		
		try {
			String algorithmClass = null;
			Element globalConfig = ConfigHelper.getGlobal();
			Element component = globalConfig.getChild("PDE");
			
			String separator = component.getAttributeValue("in-path-seperator");
			
			if (separator!=null && !"".equals(separator)) {
				// A missing or empty attribute keeps the default "/|/". The value is static, so it
				// is shared by every PDE instance.
				INNER_PATH_DELIMITER = separator;
			}
			
			algorithmClass = component.getChild("DecisionAlgorithm").getAttributeValue("name");
			
			decisionAlgorithm = 
				(DecisionAlgorithm) Class.forName(algorithmClass ).newInstance();
			
			String packetSize = component.getChild("DecisionAlgorithm").getAttributeValue("packet-size");
			
			int pSize = 1024;
			try {
				if ((pSize = Integer.parseInt(packetSize)) != 0) {	
					// Only 1024 and 3071 are kept as given; any other non-zero value falls back to
					// 1024. The cipher buffer follows: 3071 gives 4094, anything else gives 1390.
					// For example, packet-size="2048" yields 1024 and 1390.
					PACKET_SIZE = pSize != 1024 && pSize != 3071 ? 1024 : pSize ;
					CIPHER_PACKET_SIZE = pSize == 3071 ? 4094 : 1390 ;
				}
			} catch (NumberFormatException nfe) {
				PACKET_SIZE = 1024;
				CIPHER_PACKET_SIZE = 1390;
				pSize = 0;
			}
			
				
			// pSize is 0 when the attribute is missing, unparseable or "0" (Integer.parseInt(null)
			// also throws NumberFormatException). In that case the size comes from the algorithm
			// class: a name ending in ".AlgorithmD" gets 3071/4094, any other name gets 1024/1390.
			if (pSize == 0) {
				if (algorithmClass.endsWith(".AlgorithmD")) {
					PACKET_SIZE = 3071;
					CIPHER_PACKET_SIZE = 4094;
				} else {
					PACKET_SIZE = 1024;
					CIPHER_PACKET_SIZE = 1390;
				}
				
			} 
			
			logger.info("[Algorithm Type] "+ algorithmClass +" / " +
					"PACKET SIZE : "+PACKET_SIZE +", "+"Cipher="+CIPHER_PACKET_SIZE);
			
			// In test mode the decision algorithm keeps its state and is not reset.
			if (!isTest) decisionAlgorithm.reset();
			
			algorithmClass = component.getChild("ProfileAlgorithm")
					.getAttributeValue("name");
			
			profileAlgorithm = 
				(ProfileAlgorithm) Class.forName(algorithmClass).newInstance();
			
			String profileSort = 
				component.getChild("ProfileAlgorithm")
						.getAttributeValue("sort-code");
			
			try {
				// Boolean.valueOf yields true only for "true" in any letter case. A missing
				// attribute or any other text gives false.
				isProfileSort = Boolean.valueOf(profileSort).booleanValue();
				logger.debug("Profile Sort : " + isProfileSort);
			} catch (RuntimeException re) {
				isProfileSort = false;
			}
			// This clears the profile algorithm's cache, so it must come after profileAlgorithm is
			// assigned.
			clearCache();
			
			// Only a RuntimeException, such as a missing DisplayAlgorithm element, is tolerated
			// here; displayAlgorithm then stays null and the display methods throw
			// XmlRpcException. A class that cannot be loaded throws a checked exception, which
			// reaches the outer catch and fails init.
			try {
				algorithmClass = component.getChild("DisplayAlgorithm")
						.getAttributeValue("name");
					
				displayAlgorithm = 
					(DisplayAlgorithm) Class.forName(algorithmClass).newInstance();
			} catch (RuntimeException re) {
				logger.info("Display Algorithm is not configured or loaded.");
			}

			Element udpService = component.getChild("UDPService");
			// Without a UDPService element, UDP is not started and doRun keeps its previous value.
			if (udpService != null) {
				maxPool = ConfigHelper.getIntAttribute(udpService, "max", 100);
				minPool = ConfigHelper.getIntAttribute(udpService, "min", 1);
				// The UDP socket binds to the port configured for the XML-RPC type.
				port = getUDPPort();
				boolean on = ConfigHelper.getBooleanAttribute(udpService, "on");
				if (on) {
					doRun = true;	
					initUDPPDE();
				} else {
					doRun = on;
				}
			}
			this.status = STATUS_OK;
			
			syslog(INFO, "Initialized");
			Audit.info(EventType.SYSTEM, fillAuditLogMsg("Initialized"));
			return true;
		} catch (ConfigureException ce) {
			syslog(FATAL, "PDE config error: " + ce.getMessage());
			Vector msg = new Vector();
			msg.add("PDE config error");
			msg.add(ce.getMessage());
			Audit.fatal(EventType.SYSTEM, fillAuditLogMsg(msg));
		} catch (Exception e) {
			syslog(FATAL, "Error Occured. " + e.getMessage());
			Vector msg = new Vector();
			msg.add("an Error Occured");
			msg.add(e.getMessage());
			Audit.fatal(EventType.SYSTEM, fillAuditLogMsg(msg));
			
			logger.fatal("Error Occured.", e);
		}
		
		// Any exception during init leaves the component in STATUS_ERROR, and service calls are
		// refused.
		this.status = STATUS_ERROR;
		return false;
	}
	
	private int getUDPPort() throws ConfigureException {
		return ConfigHelper.getPortByType("XML-RPC");
	}
	
	/* (non-Javadoc)
	 * @see com.lordara.eam.xmlrpc.XmlRpcComponent#halt()
	 */
	protected boolean halt() {
		logger.debug("PDE Halt");
		// Caches are cleared first. Setting doRun false then lets listeners leave their loop at
		// the next timeout or socket error.
		decisionAlgorithm.clearAllCache();
		clearCache();
			
		doRun = false;
		
		this.status = STATUS_NONE;
		syslog(INFO, "Unloaded");
		Audit.info(EventType.SYSTEM, fillAuditLogMsg("Unloaded"));
		
		if (socket != null) {
			socket.close();
			
			try {
				// The one-second wait roughly matches the receive timeout, so listeners can see
				// the closed socket or doRun before the field is set to null.
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				logger.warn(ie);
			}
			socket = null;
		}
		
		// The next initUDPPDE creates a new pool.
		pool = null;
		
		return true;
	}
	
	/**
	 * <b>deprecated!!!</b><br>
	 * 대신 {@link #service(String userid, int toa, String clientip, String url)}를 사용하시오. 
	 * 호출되면 항상 RuntimeException을 던진다.
	 * 
	 * @param url java.lang.String
	 * @param userid java.lang.String
	 * @param toa int
	 * @param clientip java.lang.String
	 * @return Vector
	 */
	public Vector decide(String url, String userid, int toa, String clientip ) {
		throw new RuntimeException("SE-AdminJ! I'm deprecated!");
	}
	
	/**
	 * 결정 결과를 HTTP 상태 코드로 바꾸어 접근 로그를 남긴다.
	 * 
	 * @param dc
	 * @param req
	 */
	private void accessLog(
			Decision dc, Request req) {
		// Only error decisions change the code: NO_PERMISSION and RESTRICTED_IP give 403,
		// OUT_OF_USE_TIME gives 408, and any other error gives 401.
		int statusCode = 200;
		if (dc.isError()) {
			if ( dc == Decision.NO_PERMISSION ){
				statusCode = 403;
			} else if ( dc == Decision.OUT_OF_USE_TIME ){
				statusCode = 408;
			} else if ( dc == Decision.RESTRICTED_IP ) {
				statusCode = 403;
			} else {
				statusCode = 401;
			}
		}
		accessLogger.info(new CommonLogFormat(
				req.getClientIPString(),
				"-", // client effective uid
				req.getUserID(),
		  		new Date().toString(),
				req.getURL(),
				Integer.toString(statusCode),
				"-") ); // number of bytes sent.
		
	}
	
	/**
	 * Calls with a PDERequest always take the query-string path, passing the request's query
	 * string as it is.
	 */
	public Vector service(PDERequest request) {
		return service( request.getUserID(), request.getTOA(),
				request.getClientIP(), request.getURL(), request.getQueryString());
	}
	
	/**
	 * 입력받은 인자에 대해 인가 결정을 내린다.
	 * <p>
	 * <b>Input</b><br>
	 * <li>userid 사용자 아이디
	 * <li>url 접근을 원하는 URL
	 * <li>toa 인증서의 type of auth
	 * <li>clientip 클라이언트 IP
	 * <p>
	 * <b>Output</b><br>
	 * <li>Vector
	 * <li>[0] {@link java.lang.Integer} seErrorCode
	 * <li>[1] {@link java.lang.Integer} seTOA
	 * 
	 * @param url java.lang.String
	 * @param userid java.lang.String
	 * @param toa 인증서의 type of auth
	 * @param clientip java.lang.String
	 * @return Vector
	 */
	public Vector service(String userid, int toa, String clientip, String url) {
		// The role set starts empty, so the decision uses only the roles the algorithm finds
		// itself.
		return service(userid, toa, clientip, url, new HashSet());
	}
	
	/**
	 * 쿼리스트링을 사용하는 서버의 최상위 URL에 대한 인가 결정을 내린다.
	 * <p>
	 * <b>Input</b><br>
	 * <li>userid 사용자 아이디
	 * <li>url 접근을 원하는 경로(즉 쿼리스트링을 제외한 URL)
	 * <li>toa 인증서의 type of auth
	 * <li>clientip 클라이언트 IP
	 * <li>queryString 쿼리 스트링 문자열
	 * <p>
	 * <b>Output</b><br>
	 * <li>Vector
	 * <li>[0] {@link java.lang.Integer} seErrorCode
	 * <li>[1] {@link java.lang.Integer} seTOA
	 * 
	 * @param userid java.lang.String
	 * @param toa int
	 * @param clientip java.lang.String
	 * @param url java.lang.String
	 * @param queryString java.lang.String
	 * @return Vector
	 */
	public Vector service(String userid, int toa, String clientip, String url, String queryString) {
		return service(userid, toa, clientip, url, queryString, new HashSet());
	}
	
	/**
	 * <b>[가변 Role 전송 기능]<br></b>
	 * 입력받은 인자에 대해 인가 결정을 내린다.
	 * <p>
	 * <b>Input</b><br>
	 * <li>userid 사용자 아이디
	 * <li>url 접근을 원하는 URL
	 * <li>toa 인증서의 type of auth
	 * <li>clientip 클라이언트 IP
	 * <p>
	 * <b>Output</b><br>
	 * <li>Vector
	 * <li>[0] {@link java.lang.Integer} seErrorCode
	 * <li>[1] {@link java.lang.Integer} seTOA
	 * 
	 * @param userid java.lang.String
	 * @param toa int
	 * @param clientip java.lang.String
	 * @param url java.lang.String
	 * @param roles Roles
	 * @return Vector
	 *  
	 */
	public Vector service(String userid, int toa, String clientip, String url, HashSet roles) {
		Vector ret = new Vector();
		
        synchronized(this) {
			// Any status other than 2 returns [9999, 1] without consulting the algorithm. The
			// status read is synchronized on this.
			if(this.status != 2) {
				ret.addElement(new Integer(9999));
				ret.addElement(new Integer(1));
				return ret;
			}
		}
		
		logger.info("request(None QueryString) [" + url + "," + userid + "," + toa + "," + clientip + "]");
		
		boolean isAnonymous = false;
		
		// A null or empty userid is treated as an anonymous request.
		if (userid == null || userid.length() == 0) isAnonymous = true;

		Request req = new Request(url, userid, toa, clientip, isAnonymous);
		
		DecisionAlgorithm decisionAlgorithm = getAlgorithm();

		Decision dc = decisionAlgorithm.decide(req, roles);
		dc.setRequest(req);

		Integer errorCode = dc.getSeErrorCode();
		Integer TOA = dc.getSeTOA();
		// SSO_REQUIRED returns five elements: code, 0, TOA, id, password. Every other code returns
		// just two: code and TOA.
		if (errorCode.equals(Decision.SSO_REQUIRED)) {
			Vector idPass = null;
			try {
				idPass = getAccount(url,userid);
			} catch (XmlRpcException xre) {
				// If the account lookup fails, the reply is [1512, -1], and no access log entry is
				// written for this request.
				ret.addElement(new Integer(1512));
				ret.addElement(new Integer(-1));
				return ret;
			}
			// Only the first row of the query result is used; the id is in column 0 and the
			// password in column 1.
			idPass = (Vector)idPass.get(0);
			String id = (String)idPass.get(0);
			String password = (String)idPass.get(1);

			ret.addElement(errorCode);
			ret.addElement(new Integer(0));
			ret.addElement(TOA);
			ret.addElement(id);
			ret.addElement(password);
		} else {
			ret.addElement(errorCode);
			ret.addElement(TOA);
		}

		accessLog(dc, req);
		
		logger.info("response[" + dc + "]");

		return ret;
	}	
	
	/**
	 * <b>[가변 Role 전송 기능]<br></b>
	 * 쿼리스트링을 사용하는 서버의 최상위 URL에 대한 인가 결정을 내린다.
	 * <p>
	 * <b>Input</b><br>
	 * <li>userid 사용자 아이디
	 * <li>url 접근을 원하는 경로(즉 쿼리스트링을 제외한 URL)
	 * <li>toa 인증서의 type of auth
	 * <li>clientip 클라이언트 IP
	 * <li>queryString 쿼리 스트링 문자열
	 * <li>roles Roles Set
	 * <p>
	 * <b>Output</b><br>
	 * <li>Vector
	 * <li>[0] {@link java.lang.Integer} seErrorCode
	 * <li>[1] {@link java.lang.Integer} seTOA
	 * 
	 * @param userid java.lang.String
	 * @param toa int
	 * @param clientip java.lang.String
	 * @param url java.lang.String
	 * @param queryString java.lang.String
	 * @param roles Roles
	 * @return Vector
	 */
	public Vector service(String userid, int toa, String clientip, String url, String queryString, HashSet roles) {
		Vector ret = new Vector();
		
        synchronized(this) {
			// The status gate and the reply layout are the same as in the role-based service
			// without a query string.
			if(this.status != 2) {
				ret.addElement(new Integer(9999));
				ret.addElement(new Integer(1));
				return ret;
			}
		}
		
		logger.info("request(QueryString)[" + url + "," + userid + "," + toa + "," + clientip + "," + queryString + "]");
		
		boolean isAnonymous = false;
		
		if (userid == null || userid.length() == 0) isAnonymous = true;

		Request req = new Request(url, userid, toa, clientip, queryString, isAnonymous);
		
		DecisionAlgorithm decisionAlgorithm = getAlgorithm();

		Decision dc = decisionAlgorithm.decide(req, roles);
		dc.setRequest(req);

		Integer errorCode = dc.getSeErrorCode();
		Integer TOA = dc.getSeTOA();
		if (errorCode.equals(Decision.SSO_REQUIRED)) {
			Vector idPass = null;
			try {
				idPass = getAccount(url,userid);
			} catch (XmlRpcException xre) {
				ret.addElement(new Integer(1512));
				ret.addElement(new Integer(-1));
				return ret;
			}
			idPass = (Vector)idPass.get(0);
			String id = (String)idPass.get(0);
			String password = (String)idPass.get(1);

			ret.addElement(errorCode);
			ret.addElement(new Integer(0));
			ret.addElement(TOA);
			ret.addElement(id);
			ret.addElement(password);
		} else {
			ret.addElement(errorCode);
			ret.addElement(TOA);
		}

		accessLog(dc, req);
		
		logger.info("response[" + dc + "]");

		return ret;
	}
	

	/**
	 * 해당 유저의 SSO 아이디, 패스워드 정보를 반환한다. 
	 * @param url
	 * @param userid
	 * @throws CommunicationException
	 * @throws RepositoryException
	 * @return Vector
	 * @throws XmlRpcException
	 * 
	 */
	public Vector getAccount(String url, String userid) throws CommunicationException, RepositoryException, XmlRpcException{
		String servicename = PDEHelper.getApplication().getServiceName(url);
		String baseURL = PDEHelper.getApplication().getPrimaryBaseID(servicename);
		ParameterVector pv = new ParameterVector();
		pv.add(userid);
		pv.add(baseURL);
		QueryEngine qe = QueryEngine.getInstance();
		return qe.querySingleRM("GET_SSO_INFO", pv);
	}
	
	// Input has url vector
	// output has the decision code of each url
	// same index has same url and decision code.
	public Vector serviceURLs(String userid, int toa, String ip, Vector urls) {
		Vector ret = new Vector();
		// Each URL is decided separately with an empty role set. Only element 0, the error code,
		// is kept, so ret[i] belongs to urls[i].
		for(int i = 0; i < urls.size(); i++) {
			String url = (String) urls.elementAt(i);
			Vector vec = service(userid, toa, ip, url);
			ret.add(vec.elementAt(0));
		}
		return ret;
	}
	
	/**
	 *  유저의 프로파일을 반환한다. 
	 *  
	 * @param userid
	 * @param csid
	 * @throws XmlRpcException
	 * @return Vector
	 */
	public Vector getProfile(String userid, String csid) throws XmlRpcException{
		logger.debug("PDE.getProfile - Arg = " + userid + ":" + csid);
		Vector ret = (Vector)getProfile(userid, csid, new HashSet());
		return ret;
	}
	
	/**
	 * searchLevel을 이용한 프로파일을 반환한다.
	 * 
	 * @param userid
	 * @param csid
	 * @param searchLevel
	 * @throws XmlRpcException
	 * @return Vector
	 */
	public Vector getProfile(String userid, String csid, String searchPath, String searchLevel) throws XmlRpcException {
		int i = 0;
		// Here an empty level becomes 0, and non-numeric text throws NumberFormatException.
		// getLevel instead returns -1 for both cases.
		if (searchLevel != null && !searchLevel.equals("")) {
			i = new Integer(searchLevel).intValue();
		}
		logger.debug("PDE.getProfile - Arg =  " + userid + ":" + csid + ":" + searchPath + ":" + searchLevel);
		Vector ret = (Vector)getProfile(userid, csid, new HashSet(), searchPath, i);
		return ret;
	}
	
	/**
	 * searchLevel과 IP를 이용한 프로파일을 반환한다.
	 * 
	 * @param userid
	 * @param csid
	 * @param searchLevel
	 * @param ip
	 * @throws XmlRpcException
	 * @return Vector
	 */
	public Vector getProfile(String userid, String csid, String searchPath, String searchLevel, String ip) throws XmlRpcException {
		Vector vec = null;
		if (checkIP(userid, ip)) {
			vec = getProfile(userid, csid, searchPath, searchLevel);
			return vec;
		} else {
			throw(new XmlRpcException("PRE_AUTH_IP_EXCEPTION"));
		}
	}
	
	/**
	 * <b>[가변 Role 전송 기능]<br></b>
	 * getProfile (roles Set을 인자로 추가)
	 * 
	 * @param userid
	 * @param csid
	 * @param roles Roles
	 * @return Vector
	 * 
	 */
	public Vector getProfile(String userid, String csid, HashSet roles) throws XmlRpcException {
		return profileAlgorithm.getProfile(userid, csid, roles);
	}
		
	/**
	 * <b>[가변 Role 전송 기능]<br></b>
	 * getProfile (roles Set을 인자로 추가)
	 * 
	 * @param userid
	 * @param csid
	 * @param roles Roles
	 * @param searchPath 자원 Path
	 * @param searchLevel
	 * @return Vector
	 * @throws XmlRpcException
	 */
	public Vector getProfile(String userid, String csid, HashSet roles, String searchPath, int searchLevel) throws XmlRpcException {
		return profileAlgorithm.getProfile(userid, csid, roles, searchPath, searchLevel);
	}
	
	/**
	 * 프로파일 정보와 함께 자원 description등을 별도로 구성하여 반환한다. 
	 * 
	 * @param userid
	 * @param csid
	 * @throws XmlRpcException
	 * @return Vector
	 */
	public Vector getProfileNoDescPath(String userid, String csid) throws XmlRpcException{
		logger.debug("PDE.getProfile - Arg = " + userid + ":" + csid);
		Vector ret = (Vector)getProfileNoDescPath(userid, csid, new HashSet());
		return ret;
	}
	
	/**
	 * 프로파일 정보와 함께 자원 description등을 별도로 구성하여 반환한다. 
	 * 
	 * @param userid
	 * @param csid
	 * @param roles Roles
	 * @return Vector
	 * 
	 */
	public Vector getProfileNoDescPath(String userid, String csid, HashSet roles) throws XmlRpcException {
		return convertDescriptionByDefault(profileAlgorithm.getProfile(userid, csid, roles));
	}
	
	/**
	 * searchLevel을 이용해 프로파일 정보와 함꼐 자원 descrption을 별도로 구성하여 반환한다.
	 * 
	 * @param userid
	 * @param csid
	 * @param searchLevel
	 * @throws XmlRpcException
	 * @return Vector
	 */
	public Vector getProfileNoDescPath(String userid, String csid, String searchPath, String searchLevel) throws XmlRpcException {
		int i = 0;
		if (searchLevel != null && !searchLevel.equals("")) {
			i = new Integer(searchLevel).intValue();
		}
		logger.debug("PDE.getProfileNoDescPath - Arg =  " + userid + ":" + csid + ":" + searchPath + ":" + searchLevel);
		Vector ret = (Vector)getProfileNoDescPath(userid, csid, new HashSet(), searchPath, i);
		return ret;
	}
	
	/**
	 * searchLevel과 IP를 이용해 프로파일 정보와 함꼐 자원 description등을 별도로 구성하여 반환한다.
	 * 
	 * @param userid
	 * @param csid
	 * @param searchLevel
	 * @param ip
	 * @throws XmlRpcException
	 * @return Vector
	 */
	public Vector getProfileNoDescPath(String userid, String csid, String searchPath, String searchLevel, String ip) throws XmlRpcException {
		Vector vec = null;
		if (checkIP(userid, ip)) {
			vec = getProfileNoDescPath(userid, csid, searchPath, searchLevel);
			return vec;
		} else {
			throw(new XmlRpcException("PRE_AUTH_IP_EXCEPTION"));
		}
	}
	
	/**
	 * <b>[가변 Role 전송 기능]<br></b>
	 * getProfileNoDescPath (roles Set을 인자로 추가)
	 * 
	 * @param userid
	 * @param csid
	 * @param roles Roles
	 * @param searchPath
	 * @param searchLevel
	 * @return Vector
	 * @throws XmlRpcException
	 */
	public Vector getProfileNoDescPath(String userid, String csid, HashSet roles, String searchPath, int searchLevel) throws XmlRpcException {
		return convertDescriptionByDefault(profileAlgorithm.getProfile(userid, csid, roles, searchPath, searchLevel));
	}
	
	/**
	 * 프로파일의 각 자원 정보 중 description 경로를 내부 경로 구분자로 바꾼 복사본을 반환한다.(none desc, default mode)
	 * 
	 * @param vec
	 * @return Vector
	 */
	private Vector convertDescriptionByDefault(Vector vec){
		// The outer vector, each application entry, its resource list and each changed resource
		// are cloned, so the profile returned by the algorithm is not modified. Index 3 of an
		// application entry is its resource list, and index 1 of a resource is overwritten with
		// INNER_PATH_DELIMITER. Entries that are not Vectors pass through unchanged.
		Vector tempVec = (Vector)vec.clone();
		
		long ptime1 = System.currentTimeMillis();
		for (int i = 0; i < tempVec.size(); i++) {
			Object vojb = tempVec.get(i);
			if (vojb instanceof Vector) {
				Vector appVec = (Vector) ((Vector)vojb).clone();
				
				logger.debug("getProfileNoDescPath vector1 : "+appVec);
				
				Vector resourcesVec = (Vector) ((Vector)appVec.get(3)).clone();
				
				for (int j = 0 ; j < resourcesVec.size() ; j++) {
					Object robj = resourcesVec.get(j);
					if (robj instanceof Vector) {
						Vector resource = (Vector) ((Vector) robj).clone();
						logger.debug("getProfileNoDescPath vector2 : "+resource);
						resource.set(1,PDE.INNER_PATH_DELIMITER);
						resourcesVec.set(j, resource);
					}
				}
				appVec.set(3,resourcesVec);
				tempVec.set(i, appVec);
			}
		}
		
		long ptime2 = System.currentTimeMillis() - ptime1;
		logger.debug("convertDescriptionByDefault time : "+ptime2);
		return tempVec;
	}
	
	public Vector getDisplay(String contextId, String userId) throws XmlRpcException {
		logger.debug("PDE.getDisplay - Arg = " + userId + ":" + contextId);
		Vector ret = null;
		if (displayAlgorithm != null) {
			ret = displayAlgorithm.getDisplay(contextId, userId);
			logger.debug("getDispley [" + userId + ":" + contextId + "] - " + ret);
			return ret;
		} else {
			throw(new XmlRpcException("Display Algorithm is not defined at nexess.xml."));
		}
	}
	
	public Vector getDisplay(String contextId, String userId, String searchPath, String searchLevel) throws XmlRpcException {
		logger.debug("PDE.getDisplay - Arg =  " + userId + ":" + contextId + ":" + searchPath + ":" + searchLevel);
		Vector ret = null;
		if (displayAlgorithm != null) {
			ret = displayAlgorithm.getDisplay(contextId, userId, searchPath, getLevel(searchLevel));
			logger.debug("getDispley [" + userId + ":" + contextId + ":" + searchPath + ":" + searchLevel + "] - " + ret);
			return ret;
		} else {
			throw(new XmlRpcException("Display Algorithm is not defined at nexess.xml."));
		}
	}
	
	public Vector getDisplay(String contextId, String userId, String searchPath, String searchLevel, String localIp) throws XmlRpcException {
		logger.debug("PDE.getDisplay - Arg =  " + userId + ":" + contextId + ":" + searchPath + ":" + searchLevel + ":" + localIp);
		Vector ret = null;
		if (displayAlgorithm != null) {
			if (checkIP(userId, localIp)) {
				ret = displayAlgorithm.getDisplay(contextId, userId, searchPath, getLevel(searchLevel));
				logger.debug("getDispley [" + userId + ":" + contextId + ":" + searchPath +  ":" + searchLevel + ":" + localIp +"] - " + ret);
				return ret;
			} else {
				throw(new XmlRpcException("PRE_AUTH_IP_EXCEPTION"));
			}
		} else {
			throw(new XmlRpcException("Display Algorithm is not defined at nexess.xml."));
		}
	}
	
	/**
	 *  표시 알고리즘의 경량 표시 정보를 반환한다.
	 * @param contextId
	 * @param userId
	 * @throws XmlRpcException
	 * @return Vector
	 */
	public Vector getLightDisplay(String contextId, String userId) throws XmlRpcException {
		logger.debug("PDE.getLigthDisplay - Arg = " + userId + ":" + contextId);
		Vector ret = null;
		if (displayAlgorithm != null) {
			ret = displayAlgorithm.getLightDisplay(contextId, userId);
			logger.debug("getLightDispley [" + userId + ":" + contextId + "] - " + ret);
			return ret;
		} else {
			throw(new XmlRpcException("Display Algorithm is not defined at nexess.xml."));
		}		
	}
	
	/**
	 *  표시 알고리즘의 경량 표시 정보를 반환한다.
	 * @param contextId
	 * @param userId
	 * @param searchPath
	 * @param searchLevel
	 * @throws XmlRpcException
	 * @return Vector
	 */
	public Vector getLightDisplay(String contextId, String userId, String searchPath, String searchLevel) throws XmlRpcException {
		logger.debug("PDE.getLightDisplay - Arg =  " + userId + ":" + contextId + ":" + searchPath + ":" + searchLevel);
		Vector ret = null;
		if (displayAlgorithm != null) {
			ret = displayAlgorithm.getLightDisplay(contextId, userId, searchPath, getLevel(searchLevel));
			logger.debug("getDispley [" + userId + ":" + contextId + ":" + searchPath + ":" + searchLevel + "] - " + ret);
			return ret;
		} else {
			throw(new XmlRpcException("Display Algorithm is not defined at nexess.xml."));
		}
	}
	
	/**
	 *  IP 검증 후 표시 알고리즘의 경량 표시 정보를 반환한다.
	 *  
	 * @param contextId
	 * @param userId
	 * @param searchPath
	 * @param searchLevel
	 * @param localIp
	 * @throws XmlRpcException
	 * @return Vector
	 */
	public Vector getLightDisplay(String contextId, String userId, String searchPath, String searchLevel, String localIp) throws XmlRpcException {
		logger.debug("PDE.getLightDisplay - Arg =  " + userId + ":" + contextId + ":" + searchPath + ":" + searchLevel + ":" + localIp);
		Vector ret = null;
		if (displayAlgorithm != null) {
			if (checkIP(userId, localIp)) {
				ret = displayAlgorithm.getLightDisplay(contextId, userId, searchPath, getLevel(searchLevel));
				logger.debug("getDispley [" + userId + ":" + contextId + ":" + searchPath +  ":" + searchLevel + ":" + localIp +"] - " + ret);
				return ret;
			} else {
				throw(new XmlRpcException("PRE_AUTH_IP_EXCEPTION"));
			}
		} else {
			throw(new XmlRpcException("Display Algorithm is not defined at nexess.xml."));
		}
	}
	
	/**
	 * 사용자가 권한을 가진 컨텍스트 목록을 반환한다.
	 * 
	 * @param userId
	 * @param containerId
	 * @throws XmlRpcException
	 * @return Vector
	 */
	public Vector getAuthorityContextList(String userId, String containerId) throws XmlRpcException {
		logger.debug("PDE.getAuthorityContextList - Arg =  " + userId + ":" + containerId);
		Vector ret = null;
		if (displayAlgorithm != null) {
			ret = displayAlgorithm.getContextListAuthority(userId, containerId);
			logger.debug("Authority Contexts [" + userId + "/" + containerId + "] " + ret);
			return ret;
		} else {
			throw(new XmlRpcException("Display Algorithm is not defined at nexess.xml."));
		}
	}
	
	/**
	 * 메뉴 목록에 대한 사용자의 권한을 반환한다.
	 * 
	 * @param userId
	 * @param contextId
	 * @param menuList
	 * @throws XmlRpcException
	 * @return Vector
	 */
	public Vector getAuthorityMenuList(String userId, String contextId, Vector menuList) throws XmlRpcException {
		logger.debug("PDE.getAuthorityMenuList - Arg =  " + userId + ":" + contextId + ":" + menuList.toString());
		Vector ret = null;
		if (displayAlgorithm != null) {
			ret = displayAlgorithm.getMenuListAuthority(userId, contextId, menuList);
			logger.debug("Menu List Authority [" + userId + "/" + contextId + "] " + ret);
			return ret;
		} else {
			throw(new XmlRpcException("Display Algorithm is not defined at nexess.xml."));
		}
	}
	
	/**
	 * 표시 알고리즘의 캐시를 비운다.
	 * 
	 * @return Vector
	 */
	public Vector clearDisplay(){
		// The vector is always empty and serves only as the XML-RPC return value.
		Vector ret = new Vector(1, 1);
		if (displayAlgorithm != null) {
			displayAlgorithm.clearCache();
		}
		return ret;
	}
	
	private int getLevel(String searchLevel) {
		int level = -1;
		try {
			// Null, empty or non-numeric input all give -1. A parse failure is only logged.
			level = (searchLevel != null && !"".equals(searchLevel)) ? new Integer(searchLevel).intValue() : -1;
		} catch (NumberFormatException e) {
			logger.warn("Search Level is not Number Format!!!");
		}
		return level;
	}
	
	/**
	 * 등록된 IP와 다른 IP로 인한 중복로그인이 발생한지를 체크한다.
	 * 
	 * @param id 사용자 아이디
	 * @param ip 검증대상 IP
	 * @throws XmlRpcException
	 * @return Vector
	 */
	public Vector isDuplicatedLogin(String id, String ip) throws XmlRpcException {
		Vector vec = new Vector();
		if (checkIP(id, ip)) {
			// "FALSE" means the IP matched or no check was possible, and "TRUE" means the IPs
			// differ.
			vec.add("FALSE");
			logger.debug("중복로그인 발생치 않음[" + id + "," + ip + "]");
		} else {
			vec.add("TRUE");
			logger.debug("중복로그인 발생함 [" + id + "," + ip + "]");
		}
		return vec;
	}
	
	/**
	 * ProfileAlgorithm의 Cache를 Clear한다.
	 * 
	 * @return Vector 
	 */
	public Vector clearAlgorithm() {
		profileAlgorithm.clearCacheAlgorithm();
		return new Vector(1,1);
	}
	
	/**
	 * 정책관련 캐시를 비운다.
	 * 
	 * @return Vector
	 */
	public Vector resetRoleCache() {
		Vector ret = new Vector(1,1);
		profileAlgorithm.clearCache();
		return ret;
	}
	
	/**
	 * 정책관련 캐시를 비운다.
	 * 
	 * @return Vector
	 */
	public Vector clearCache() {
		return resetRoleCache();
	}
	
	
	/**
	 * 아이피가 등록된 값과 다를 경우 false 리턴..
	 * 
	 * @param ip 검증대상 IP
	 * @param id 사용자 아이디
	 * @return boolean
	 */
	private boolean checkIP(String id, String ip) {
		// The check passes unless a non-empty registered IP differs from ip. A missing IP, an
		// empty result or any query error also passes.
		boolean isSameIP = true;
		try {
			Vector pv = new Vector();
			pv.add(id);
			Vector res = qe.queryAnyRM("GET_USER_INFO", pv);
			
			Vector row = (Vector) res.get(0);
			// The registered IP is column 7 of the first GET_USER_INFO row.
			String authedIP = (String) row.get(7);			
			
			if (authedIP != null && !authedIP.equals("")){			
			    if(!authedIP.equals(ip)) {
			        isSameIP  = false;    			
			    }
			}
		} catch (Exception e) {
			logger.error("아이피 검증 중 오류 발생", e);
		}
				
		return isSameIP;
	}
	
	/**
	 * 해당 유저에게 직접 할당된 권한아이디와 권한이름, 설명을 반환한다.
	 * 
	 * @param userid  사용자 아이디
	 * @throws XmlRpcException
	 * @return Vector 관련권한의 id, name, description
	 */
	public Vector getDirectlyAssignedRoles(String userid) throws XmlRpcException {
		Vector ret = new Vector();
		Set roleSet = PDEHelper.getDirectlyAssignedRoles(userid);
		Iterator i = roleSet.iterator();
		
		while (i.hasNext()){
			String roleid = (String) i.next();
			Role role = PDEHelper.getRole(roleid);
			Vector row = new Vector();
			row.add(roleid);
			row.add(role.getRolename());
			row.add(role.getDescription());
			ret.add(row);
		}
		return ret;
	}
	
	/**
	 * 해당 유저에게 직접 할당된 상속된 권한아이디와 권한이름, 설명을 반환한다.
	 * 
	 * @param userid 사용자 아이디
	 * @throws XmlRpcException
	 * @return Vector 할당된 권한의 id, name, description
	 */
	public Vector getDerivedDirectlyAssignedRoles(String userid) throws XmlRpcException {
		Vector ret = new Vector();
		Set roleSet = PDEHelper.getDerivedDirectlyAssignedRoles(userid);
		Iterator i = roleSet.iterator();
		
		while (i.hasNext()){
			String roleid = (String) i.next();
			Role role = PDEHelper.getRole(roleid);
			Vector row = new Vector();
			row.add(roleid);
			row.add(role.getRolename());
			row.add(role.getDescription());
			ret.add(row);
		}
		return ret;
	}
	
	/**
	 * 해당 유저에게 직접 할당된 승격된 권한아이디와 권한이름, 설명을 반환한다.
	 * 
	 * @param userid 사용자 아이디
	 * @throws XmlRpcException
	 * @return Vector 승격된 권한의 id주소, 롤 이름, 설명
	 */
	public Vector getPromotedRoles(String userid) throws XmlRpcException {
		Vector ret = new Vector();
		Set roleSet = PDEHelper.getPromotedRoles(userid);
		Iterator i = roleSet.iterator();
		
		while (i.hasNext()){
			String roleid = (String) i.next();
			Role role = PDEHelper.getRole(roleid);
			Vector row = new Vector();
			row.add(roleid);
			row.add(role.getRolename());
			row.add(role.getDescription());
			ret.add(row);
		}
		logger.debug("getPromotedRoles[" + userid + "]" + ret);
		
		return ret;
	}
	
	/**
	 * 해당 유저에게 직접 할당된 상속된 승격된 권한아이디와 권한이름, 설명을 반환한다.
	 * 
	 * @param userid 사용자 아이디
	 * @throws XmlRpcException
	 * @return Vector 승격된 권한의 id주소, 롤 이름, 설명
	 */
	public Vector getDerivedPromotedRoles(String userid) throws XmlRpcException {
		Vector ret = new Vector();
		Set roleSet = PDEHelper.getDerivedPromotedRoles(userid);
		Iterator i = roleSet.iterator();
		
		while (i.hasNext()){
			String roleid = (String) i.next();
			Role role = PDEHelper.getRole(roleid);
			Vector row = new Vector();
			row.add(roleid);
			row.add(role.getRolename());
			row.add(role.getDescription());
			ret.add(row);
		}
		logger.debug("getDerivedPromotedRoles[" + userid + "]" + ret);
		
		return ret;
	}

	/**
	 * 사용자의 유효한 롤을 중복 없이 반환한다. 사용하는 클라이언트 쪽에서는 벡터로 처리된다.
	 * @param userid 사용자 아이디
	 * @throws XmlRpcException
	 * @return Vector 관련권한의 id, name, description
	 */
			
	public Vector getRoles(String userid) throws XmlRpcException {
		Vector ret = new Vector();
		Set roleSet = PDEHelper.getAllEffectiveRoles(userid);
		Iterator i = roleSet.iterator();
				
		while (i.hasNext()){
			String roleid = (String) i.next();
			Role role = PDEHelper.getRole(roleid);
			Vector row = new Vector();
			row.add(roleid);
			row.add(role.getRolename());
			row.add(role.getDescription());
			ret.add(row);
		}
		logger.debug("getRoles[" + userid + "]" + ret);
		
		return ret;
	}	
	
	
	public Vector getRoles(String userid, String description) throws XmlRpcException {
		Vector ret = new Vector();
		Set roleSet = PDEHelper.getAllEffectiveRoles(userid);
		Iterator i = roleSet.iterator();
				
		while (i.hasNext()){
			String roleid = (String) i.next();
			Role role = PDEHelper.getRole(roleid);
			// Only roles whose description equals the argument exactly, with matching case, are
			// returned.
			if (role.getDescription().equals(description)) {                           //-----description check
				Vector row = new Vector();
				row.add(roleid);
				row.add(role.getRolename());
				row.add(role.getDescription());
				ret.add(row);
			}
		}
		logger.debug("getRoles[userid=" + userid + ", description=" + description + "]" + ret);
		
		return ret;
	}
	
	/**
	 * 모든 롤을 가져온다.
	 * @return Vector 관련권한의 id, name, description
	 */
			
	public Vector getRoles() throws XmlRpcException {
		Vector ret = new Vector();
		Roles roles = PDEHelper.getRoles();
		for(int i = 0; i < roles.size(); i++) {
			String roleid = roles.getRoleid(i);
			String rolename = roles.getRoleName(i);
			String description = roles.getDescription(i);
			Vector row = new Vector();
			row.add(roleid);
			row.add(rolename);
			row.add(description);
			ret.add(row);
		}
		logger.debug("getRoles: " + ret);
		
		return ret;
		
		
	}
	
	
	/**
	 * 해당 url에 대한 카테고리 명과 기본 URL을 얻어 돌려준다.
	 * 
	 * @param url 접근경로
	 * @throws RepositoryException
	 * @throws CommunicationException
	 * @throws XmlRpcException
	 * @return Vector [로컬 카테고리, 자원기본URL]
	 */
	public Vector getServiceNameAndBaseURL(String url) throws RepositoryException, CommunicationException, XmlRpcException{
		String servicename = PDEHelper.getApplication().getServiceName(url);
		String baseURL = PDEHelper.getApplication().getPrimaryBaseID(servicename);
		Vector res = new Vector();
		res.add(servicename);
		res.add(baseURL);
		return res;
	}

	/**
	 * assigns the role to the user.
	 * 
	 * @param rolename The role name to assign.
	 * @param userid The user id to get the role.
	 * @throws RepositoryException
	 * @throws CommunicationException
	 * @throws XmlRpcException
	 * @return Boolean TRUE when the assignment is successful.
	 */
	public Vector assignUser(String rolename, String userid)throws RepositoryException, CommunicationException, XmlRpcException{
		Vector vec = PDEHelper.assignUser(rolename, userid);
		String str = ParameterVector.unpackSingleElementTable(vec).toString();
		String res = null;
		Vector result = new Vector();
		// Only a single result of "1" counts as success. The audit entry is written for both
		// outcomes.
		if(str.equals("1")){
			result.add(Boolean.TRUE);
			res = "SUCCESS";			
		}
		else{
			result.add(Boolean.FALSE);
			res = "FAILED";
		}
		Vector args = new Vector();
		args.add(rolename);
		args.add(userid);
		Audit.makeAPIAudit("ASSIGN_USER", args,res);
		return result;
	}

	/**
	 * de-assigns the role to the user.
	 * 
	 * @param rolename The role name to de-assign.
	 * @param userid The user id to remove the role.
	 * @throws RepositoryException
	 * @throws CommunicationException
	 * @throws XmlRpcException
	 * @return Boolean result of the operation. TRUE means success.
	 */
	public Vector deAssignUser(String rolename, String userid) throws RepositoryException, CommunicationException, XmlRpcException{
		Vector vec = PDEHelper.deAssignUser(rolename, userid);
		String str = ParameterVector.unpackSingleElementTable(vec).toString();
		String res = null;
		Vector result = new Vector();
		if(str.equals("1")){
			result.add(Boolean.TRUE);
			res = "SUCCESS";
		}
		else{
			result.add(Boolean.FALSE);
			res = "FAILED";
		}
		Vector args = new Vector();
		args.add(rolename);
		args.add(userid);
		Audit.makeAPIAudit("DEASSIGN_USER", args,res);
		return result;
	}
	
	/**
	 * 프로파일의 정렬 여부를 반환한다.
	 * 
	 * @return boolean
	 */
	protected static boolean isSortProfile() {
		return isProfileSort;
	}
	
	public void initUDPPDE() {
    	// The static pool survives across init calls until halt sets it to null. With a negative
    	// keep-alive time, idle pool threads wait indefinitely instead of timing out.
    	if (pool == null) {
			pool = new PooledExecutor();
    		pool.setKeepAliveTime(-1);
    	}
    	
    	// The pool sizes are applied on every init, so changes from the UDPService element take
    	// effect even when the pool is reused.
    	pool.setMinimumPoolSize(minPool);
    	pool.setMaximumPoolSize(maxPool);
	    
		// An existing socket is reused. halt sets it to null, so each restart binds again.
		if (socket == null) {
			SocketException se = null;
			// Binding is tried up to 10 times, one second apart, so init can block for about ten
			// seconds when the port is busy.
			for (int i = 0; i < 10; i++) {
				try {
					socket = new DatagramSocket(port);
	
					// Both socket buffers are 60 * 4096 = 245760 bytes.
					socket.setReceiveBufferSize(60 * 4096);
					socket.setSendBufferSize(60 * 4096);
					// The 1000 ms receive timeout makes receive throw an InterruptedIOException
					// every second, so each listener re-checks doRun and can leave its loop after
					// halt.
					socket.setSoTimeout(1000);
				} catch (SocketException sse) {
					logger.debug("socket exception occured : " + sse);
					se = sse;
				}
	
				if (socket != null)
					break;
	
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
				}
			}
	
			if (socket == null) {
				// doRun stays true even when binding fails. The listeners started below then
				// receive a null socket and turn doRun off on their first pass. init still goes on
				// to report STATUS_OK.
				doRun = true;
				logger.fatal("Could not bind UDP", se != null ? se : new Exception(
						"Never happens"));
				syslog(INFO, "Failed to Initialize PDE(UDP)");
				Vector msg = new Vector();
				msg.add("Failed to Initialize PDE(UDP)");
				Audit.info(EventType.SYSTEM, fillAuditLogMsg("Failed to Initialize PDE(UDP)"));
			}
		}
    			
    	// Just create listeners.
    	// These listeners would call the service method after
    	// receiving the UDP packet.
    	new Listener(socket, pool).start();
    	// Three listeners share one socket and one pool. Each hands every received packet to the
    	// pool as a separate Worker.
    	new Listener(socket, pool).start();
    	new Listener(socket, pool).start();
    	
    	syslog(INFO, "Initialized(UDP)");
    	Audit.info(EventType.SYSTEM, fillAuditLogMsg("Initialized(UDP)"));
    }
    private DatagramSocket  socket = null;
    
    /**
     * This counter is used only to name listener threads. It keeps growing across restarts.
     */
    static int    udpCount = 0;
    class Listener extends Thread {
    	DatagramSocket    socket;
		PooledExecutor    pool;
    	Listener(DatagramSocket socket,
				 PooledExecutor	pool) {
			if(socket == null)
				logger.fatal("socket is lost??", new Exception());
			this.socket = socket;
			this.pool   = pool;
			udpCount++;
			setName("UDP Listener " + udpCount);
    	}
    	
    	public void run() {
    		logger.debug("Running " + getName());
    		logger.debug("doRun : "+doRun);
    		try {
    			byte[]   buffer = null;
    			// The buffer size is read once, when the listener starts. PACKET_SIZE,
    			// CIPHER_PACKET_SIZE and isCipher must already be set by init before initUDPPDE
    			// runs. Only the length of this array is used.
    			if ( isCipher ) {
    				buffer = new byte[CIPHER_PACKET_SIZE];
    			}else {
    				buffer = new byte[PACKET_SIZE];
    			}
    				
    			// socket이 null이면 doRun을 끄고 리스너를 멈춘다.
    			while (doRun) {
    				try {
   						// A listener started without a socket turns doRun off for every listener,
   						// because doRun is a field of the enclosing PDE.
   						if (socket == null) {
							doRun = false;
   							continue;
    					}
    					
    					DatagramPacket  packet
							= new DatagramPacket(new byte[buffer.length], buffer.length);
    			
    					socket.receive(packet);
    					
    					pool.execute(new Worker(packet));
    				} catch (InterruptedIOException iioe) {
						// A receive timeout is expected; the loop simply checks doRun again. This
						// catch must stay ahead of the IOException catch, which would otherwise
						// swallow it.
						;
					} catch (InterruptedException ie) {
						// The pool can be interrupted while handing off a Worker. The packet is
						// dropped and the loop continues.
						logger.error(ie);
					} catch (SocketException soe) {
						logger.error(soe);
						doRun = false;
					} catch (IOException ioe) {
						logger.error(ioe);
					}
     			}
      		} catch (Exception e) {
    			logger.error(e);
     		}
     	}
    }
    
    class Worker implements Runnable {
    	DatagramPacket in;
    	Worker(DatagramPacket in) {
    		this.in = in;
    	}
    	
    	public void run() {
    		Vector ret = null;
			logger.debug("isCipher = "+ isCipher);
    		try {
    			
				// getData returns the whole receive buffer, not just the received bytes.
				// Decryption and PDERequest therefore see buffer.length bytes, with any unused
				// tail still zero.
				byte[] input = in.getData();
				logger.debug("input size = "+input.length);
				logger.debug("input = "+ new String(input));
				
				if ( isCipher ) {
					if (key == null )
						input = CipherOfficer.decrypt(input, KeyManager.getFixedKey());
					else
						input = CipherOfficer.decrypt(input, key);
				}
  				ret = service(new PDERequest(input));
				logger.debug("ret code = "+ (ret.isEmpty() ? null : ret.firstElement()));
			} catch (Exception e) {
				logger.fatal("error ocurred in PDE service", e);
			}

			// When decryption, request parsing or service throws, the sender still receives this
			// fixed four-element reply rather than no reply.
			if (ret == null) {
				ret = new Vector();
				ret.add(new Integer(1550)); 
				ret.add(new Integer(8)); 
				ret.add(new Integer(7)); 
				ret.add("123");				 
			}

			PDEResponse pRes = new PDEResponse(ret);
			logger.debug("pRes = "+ pRes );
			
			byte[] outBuffer = pRes.encode();   
            logger.debug("old out size = "+outBuffer.length);
                       
			try {
				if ( isCipher ) {
					try {
						if (key == null )
							outBuffer = CipherOfficer.encrypt(outBuffer, KeyManager.getFixedKey());
						else
							outBuffer = CipherOfficer.encrypt(outBuffer, key);
					}catch ( BadPaddingException bad) {
						logger.debug("***********bad Padding*******");
					}
				}
			}catch (IOException ioe) {
					logger.error("fail to encrypt");
			}
		
			logger.debug("out size = "+outBuffer.length);
			
			// The reply goes back to the address and port the request came from.
			DatagramPacket out = new DatagramPacket(outBuffer, outBuffer.length, 
					in.getAddress(), in.getPort());
				
			try {
				// This sends through the PDE's own socket field, not the listener's copy. After
				// halt sets that field to null, a reply can no longer be sent this way.
				socket.send(out);
				logger.debug("success send");
			} catch (IOException ioe) {
				logger.error(ioe);
			}
    	}
    }

	/**
	 * IMMS(3분류) 프로파일: getProfile 의 행위 유형별 자원 목록을 하나로 모은 것.
	 * NXProfile_mms 가 "General" 행위 유형(C/R/U/D) 아래에 붙인다. contextName 은 getProfile 의 csid.
	 */
	public Vector getProfileFromIMMS(String userid, String contextName) throws XmlRpcException {
		return resourcesOf(getProfile(userid, contextName));
	}

	public Vector getProfileFromIMMS(String userid, String contextName, String searchPath, String searchLevel) throws XmlRpcException {
		return resourcesOf(getProfile(userid, contextName, searchPath, searchLevel));
	}

	public Vector getProfileFromIMMS(String userid, String contextName, String searchPath, String searchLevel, String ip) throws XmlRpcException {
		return resourcesOf(getProfile(userid, contextName, searchPath, searchLevel, ip));
	}

	/**
	 * The resource lists at index 3 of each application entry are joined in profile order into one
	 * flat vector.
	 */
	private Vector resourcesOf(Vector profile) {
		Vector resources = new Vector();
		for (int i = 0; i < profile.size(); i++) {
			resources.addAll((Vector) ((Vector) profile.get(i)).get(3));
		}
		return resources;
	}

	/**
	 * 3분류 사용자의 프로파일 캐시를 비운다. (clearAlgorithm)
	 */
	public Vector clearCacheAlgorithmForMMS() {
		return clearAlgorithm();
	}
}
