/*
 * Serves authentication requests over the XML-RPC component base: password login,
 * certificate-signature login against a challenge nonce, password checks and changes, session key
 * issue, session-cookie checks, agent lookups and audit records. init reads the AuthEngine,
 * VerifyOption, GarbageNonceCleaner and RM settings, starts a timer that periodically purges stale
 * nonces, and loads the root CA certificate from the configured keystore; the engine only reaches
 * STATUS_OK when that certificate loads. Certificate login takes two calls:
 * authenticateBy3rdPartyPrepare caches a random nonce keyed by its Base64 text, and
 * authenticateBy3rdParty later looks it up, checks its age and IP, then verifies an RSA signature
 * over the user ID bytes followed by the nonce. The login and password methods read the user row
 * through queryGetIdentityByUserID. Login results are Vectors of result code, user ID, TOA and
 * sometimes a date, with code 0 meaning success.
 */
package com.lordara.eam.authengine;

import com.lordara.eam.auditmanager.Audit;
import com.lordara.eam.auditmanager.EventType;
import com.lordara.eam.base.APIException;
import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.base.PasswordCrypto;
import com.lordara.eam.base.QueryEngine;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.config.Configure;
import com.lordara.eam.config.ConfigureException;
import com.lordara.eam.config.ConfigureFactory;
import com.lordara.eam.keymanager.KeyManager;
import com.lordara.eam.nls.TicketV3;
import com.lordara.eam.smartenforcer.Authentication;
import com.lordara.eam.smartenforcer.NexessSessionCookie;
import com.lordara.eam.xmlrpc.XmlRpcComponent;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.util.Base64Util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Timer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * <code>AuthEngine</code>.
 *
 * 인증 요구의 접수, 분석 결과 채점, 관련 DB update를 담당한다.
 */
public class AuthEngine extends XmlRpcComponent {
	public static final Logger logger = Logger.getLogger(AuthEngine.class);
	/**
	 * Repository gateway used for every named query in this class; the package-visible
	 * setQueryEngine can replace it.
	 */
	private QueryEngine qe = QueryEngine.getInstance();

	/**
	 * Set from the VerifyOption ip-change attribute; when true, the IP that fetched a nonce must
	 * equal the IP that later presents it, or the result is 5532.
	 */
	private boolean CHECK_IP_CHANGE;
	/**
	 * Set from VerifyOption nonce-expired, and true when VerifyOption is absent; when true, an
	 * unknown or no longer valid nonce is rejected with 5531.
	 */
	private boolean CHECK_NONCE_EXPIRED;
	/**
	 * When set, a client certificate is accepted only if its signature verifies under the root CA
	 * public key; only trustOption="false" clears it.
	 */
	private boolean useCheckTrustedCA = true;
	
	// nonce 유효 시간(ms), 기본 300초
	static int NONCE_VALID_TIME;
	// 로그인 과정에서 받은 nonce를 강제로 삭제하는 주기(초)
	private static int garbageNonceCleanPeriod;
	/**
	 * Created by init and cancelled by halt; it runs the nonce purge task every
	 * garbageNonceCleanPeriod seconds.
	 */
	public Timer timer = null;

	/**
	 * Chosen in init from the RM type: the date-only layout for DB, the date-time layout for
	 * anything else.
	 */
	private SimpleDateFormat formatter = null;
	/**
	 * Formats the current time as yyyy-MM-dd HH:mm:ss for the last-login and password-change
	 * updates; it stays null until init has read the configuration.
	 */
	private SimpleDateFormat timeFormatter = null;

	/**
	 * isUseLastLoginInfo은 lastLoginInfo를 UPDATE할것인가? 를 나타내는 flag이다.
	 */
	private boolean isUseLastLoginInfo = true;
	/**
	 * When true, authenticateBy3rdParty leaves a used nonce in the cache, so it goes away only
	 * through deleteNonce or the periodic purge.
	 */
	private boolean usePreventReplayAttack = false;

	private static final String dbDateForm = "yyyy-MM-dd";
	private static final String ldapDateForm = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Shared parsers for the stored last-password-change value: a 10-character value uses
	 * formatter10, and 19 or more characters use formatter19.
	 */
	private static final SimpleDateFormat formatter10 = new SimpleDateFormat(dbDateForm, Locale.US);
	private static final SimpleDateFormat formatter19 = new SimpleDateFormat(ldapDateForm, Locale.US);

	// 사용자 암호 암호화를 위한 변수
	private PasswordCrypto pp = PasswordCrypto.newInstance();

	// 인증서등을 이용한 nonce의 사용을 위하여
	private Hashtable nonces = new Hashtable();
	/**
	 * Source of nonce bytes and of the session keys issued by getSessionKey.
	 */
	private SecureRandom random = new SecureRandom();

	/**
	 * Read from the keystore alias root during init; while it is null, init reports STATUS_ERROR
	 * and isIssuedFromTrustedCA cannot run.
	 */
	private X509Certificate rootCACertificate;

	static {
		// Registers the extra JCE provider once, when the class loads, so the getInstance calls
		// that name it can find it; if the name is not found they fall back to the default
		// provider list.
		Security.addProvider(new LordaraProvider());
	}

	/**
	 * 쿼리엔진을 설정한다.
	 * @param QueryEngine qe
	 */
	void setQueryEngine(QueryEngine qe) {
		this.qe = qe;
	}

	/**
	 * 버전을 물어본다.
	 * @return Version String
	 */
	public String getVersion() {
		return "$Id: AuthEngine.java,v 1.14 2007/09/14 15:45:03 builder Exp $";
	}

	/**
	 * AuthEngine 정지
	 * @return 작업 성공 유무
	 */
	protected boolean halt() {
		// Stop Timer
		if ( timer != null ) {
			// Cancelling stops further purge runs, and nulling the field makes a second halt do
			// nothing and lets a later init create a fresh timer.
			timer.cancel();
			timer = null;
		}

		status = STATUS_NONE;
		return true;
	}	

	/**
	 * AuthEngine 초기화
	 * @return 작업 성공 유무
	 */
	protected boolean init() {
		// The status stays at preparing until the root CA load decides between OK and ERROR.
		status = STATUS_PREPARE;
		Element AuthEngineElem = null;
		Element RMElem = null;
		try {
			AuthEngineElem = ConfigHelper.getMyComponent("AuthEngine");
			String nonceValidTime = AuthEngineElem.getAttributeValue("nonce-valid-time");

			// The default of 300 seconds becomes 300000 ms in NONCE_VALID_TIME below.
			if (nonceValidTime == null) {
				/* default timeout은 5분 */
				nonceValidTime = "300";
			}

			/* 마지막 로그인 정보를 갱신할것인가 */
			/* default는 갱신함 */
			String strIsUseLastLoginInfo = AuthEngineElem.getAttributeValue("useLastLoginInfo");
			// The flag changes only when the attribute is present; any value other than true, in
			// any case, turns last-login updates off.
			if (strIsUseLastLoginInfo != null) {
				if (strIsUseLastLoginInfo.equalsIgnoreCase("true")) {
					isUseLastLoginInfo = true;
				} else {
					isUseLastLoginInfo = false;
				}
			}
			
			/* replay attack을 방지할것인가 */   
			String strUsePreventReplayAttack = AuthEngineElem.getAttributeValue("usePreventReplayAttack");
			// Same rule as above: the attribute must be present, and only true, in any case,
			// enables keeping used nonces.
			if (strUsePreventReplayAttack != null) {
				if (strUsePreventReplayAttack.equalsIgnoreCase("true")) {
					usePreventReplayAttack = true;
				} else {
					usePreventReplayAttack = false;
				}
			}
			
			
			String strTrusted = AuthEngineElem.getAttributeValue("trustOption");
			// This flag is the reverse of the two above: only the value false disables the check,
			// and any other value keeps it on.
			if(strTrusted!=null){
				if(strTrusted.equalsIgnoreCase("false")){
					useCheckTrustedCA=false;
				}else{
					useCheckTrustedCA=true;
				}
			}

			// Converts seconds to milliseconds, e.g. nonce-valid-time="120" gives 120000; a
			// non-numeric value throws NumberFormatException, which this method does not catch.
			NONCE_VALID_TIME = Integer.parseInt(nonceValidTime) * 1000;

			// 로그인 과정 중의 IP CHANGE option을 줬을 경우 처리함
			Element VerifyOptionElem = AuthEngineElem.getChild("VerifyOption");
			// Boolean.valueOf treats a missing attribute as false. With a VerifyOption element
			// present, each check is off unless set to true. Without the element, the nonce check
			// is on and the IP check is off.
			if (VerifyOptionElem != null) {
				CHECK_IP_CHANGE = Boolean.valueOf(VerifyOptionElem.getAttributeValue("ip-change")).booleanValue();
				if (CHECK_IP_CHANGE) {
					logger.info("로그인 과정 중의 IP CHANGE 를 검사합니다");
				}
				// 로그인 과정 nonce의 EXPIRED를 검사한다.
				CHECK_NONCE_EXPIRED = Boolean.valueOf(VerifyOptionElem.getAttributeValue("nonce-expired")).booleanValue();
				if (CHECK_NONCE_EXPIRED) {
					logger.info("로그인 과정 중의 NONCE EXPIRED 를 검사합니다");
				}
			} else {
				CHECK_IP_CHANGE = false;
				CHECK_NONCE_EXPIRED = true;
			}

			// 로그인 과정으로 받은 nonce를 삭제하는 주기를 준다.
			Element GarbageNonceCleaner = AuthEngineElem.getChild("GarbageNonceCleaner");
			// A present element must carry a numeric period attribute in seconds; without the
			// element, the period is 600 seconds.
			if (GarbageNonceCleaner != null) {
				garbageNonceCleanPeriod = Integer.parseInt(GarbageNonceCleaner.getAttributeValue("period"));
			} else {
				// 600초로 default설정을 한다.
				garbageNonceCleanPeriod = 600;
			}
			logger.debug("로그인 과정에서 발생하는 nonce를 " + garbageNonceCleanPeriod + "초 마다 정리합니다.");

			// Only the exact type DB selects yyyy-MM-dd; every other RM type selects the
			// LDAP-style date-time layout.
			RMElem = ConfigHelper.getMyComponent("RM");
			String type = RMElem.getAttributeValue("type");
			// parsing format을 결정한다.
			if (type.equals("DB")) {
				formatter = new SimpleDateFormat(dbDateForm, Locale.US);
			} else {
				// LDAP
				formatter = new SimpleDateFormat(ldapDateForm, Locale.US);
			}

			timeFormatter = new SimpleDateFormat(ldapDateForm, Locale.US);

		} catch (ConfigureException ce) {
			logger.error("[A] AuthEngine이 없다?", ce);
		}

		timer = new Timer();
		// The first run and the repeat interval both equal the period in milliseconds, e.g. 600
		// seconds gives 600000 ms.
		timer.schedule(new AuthEngineClosure(this), garbageNonceCleanPeriod * 1000, garbageNonceCleanPeriod * 1000);

		// Without a root CA certificate the engine reports STATUS_ERROR and init returns false;
		// the timer started above keeps running until halt cancels it.
		loadRootCACertificate();
		if(rootCACertificate==null){
			status = STATUS_ERROR;
			return false;
		}
		
		syslog(INFO, "Initialized");
		
		Audit.info(EventType.SYSTEM, fillAuditLogMsg("Initialized"));
		
		status = STATUS_OK;
		return true;
	}

	// CS Script 가져오기 위해
	public Vector getScripts(String clientIP) {
		// Returns the first row of GET_CS_SCRIPTS, or on a repository failure a four-element error
		// vector of code, N/A, -1 and the current time.
		return queryGetCSScripts();
	}

	private Vector queryGetCSScripts() {
		Vector pv = new Vector();

		try {
			// Only the first row is returned. EmptyResultException maps to 5402, and communication
			// or repository failures map to 5407.
			Vector res = qe.queryAnyRM("GET_CS_SCRIPTS", pv);
			Vector row = (Vector) res.get(0);
			return row;
		} catch (CommunicationException ce) {
			logger.debug(ce);
			return fillAuthenticationByPasswordReturnVector(5407, "N/A", -1);
		} catch (EmptyResultException ere) {
			logger.debug(ere);
			return fillAuthenticationByPasswordReturnVector(5402, "N/A", -1);
		} catch (RepositoryException re) {
			logger.debug(re);
			return fillAuthenticationByPasswordReturnVector(5407, "N/A", -1);
		}
	}

	// SSO 데이터를 가져오기 위해
	public Vector getSSOInfo(String uid, String csid) {
		return queryGetSSOInfo(uid, csid);
	}

	/**
	 * Parameters are passed in the order GET_SSO_INFO expects, user ID then client ID; the error
	 * mapping matches queryGetCSScripts.
	 */
	private Vector queryGetSSOInfo(String uid, String csid) {
		Vector pv = new Vector();
		pv.add(uid);
		pv.add(csid);
		//pv[0] : userid
		//pv[1] : client id

		try {
			Vector res = qe.queryAnyRM("GET_SSO_INFO", pv);
			Vector row = (Vector) res.get(0);
			return row;
		} catch (CommunicationException ce) {
			logger.debug(ce);
			return fillAuthenticationByPasswordReturnVector(5407, "N/A", -1);
		} catch (EmptyResultException ere) {
			logger.debug(ere);
			return fillAuthenticationByPasswordReturnVector(5402, "N/A", -1);
		} catch (RepositoryException re) {
			logger.debug(re);
			return fillAuthenticationByPasswordReturnVector(5407, "N/A", -1);
		}
	}

	/**
	 * Builds a three-element result of code, user ID and TOA, with no date slot; the certificate
	 * login uses it for most of its outcomes.
	 */
	private Vector fillAuthenticationBy3rdPartyReturnVector(int authCode, String userid, int toa) {
		Vector ret = new Vector();
		ret.add(new Integer(authCode));
		ret.add(userid);
		ret.add(new Integer(toa));
		return ret;
	}

	// authenticateByPassword 에서 리턴하는 Vector 에 마지막 암호 변경일자를 포함한다.
	private Vector fillAuthenticationByPasswordReturnVector(int authCode, String userid, int toa) {
		// Puts the current time in the date slot, so error results have the same four-element
		// shape as a successful password login.
		return fillAuthenticationByPasswordReturnVector(authCode, userid, toa, new Date());
	}

	private Vector fillAuthenticationByPasswordReturnVector(int authCode, String userid, int toa, Date savedLastChange) {
		Vector ret = new Vector();
		ret.add(new Integer(authCode));
		ret.add(userid);
		ret.add(new Integer(toa));
		// A null date, for example when the stored last-change value had an unhandled length, is
		// replaced with the current time.
		if (savedLastChange == null) {
			savedLastChange = new Date();
		}
		ret.add(savedLastChange);
		return ret;
	}

	/**
	 * nonce를 생성하여 nonce를 Map에 Caching한다.
	 * 
	 * @param IP	Client의 IP info
	 * @return 생성된 nonce
	 */
	public byte[] authenticateBy3rdPartyPrepare(String IP) {
		// The NonceCache records the caller IP; makeNonce fills its preallocated nonce array in
		// place and hands the same array back.
		NonceCache nc = new NonceCache(IP);

		nc.nonce = makeNonce(nc.nonce);

		// base64로 인코딩한 nonce를 key로 사용한다.
		try {
			// The Base64 text of the nonce is the cache key, so the same bytes presented later to
			// authenticateBy3rdParty, verifyNonce or deleteNonce find this entry. If encoding
			// fails, the nonce is still returned but is not cached.
			nonces.put(new String(Base64Util.encode(nc.nonce)), nc);
		} catch (Exception e) {
			logger.error("nonce를 Base64처리하다가 익셉션", e);
		}
		return nc.nonce;
	}

	/**
	 * 넌스값을 생성하여 리턴함.
	 * 넌스값은 캐시에 있는 것과 중복되지 않음.
	 * 
	 */
	private byte[] makeNonce(byte[] nonce) {
		for (;;) {
			// Refills the same array until its Base64 key is not already cached, so two cached
			// nonces never share a key; an encoding failure simply leads to another try.
			random.nextBytes(nonce);
			try {
				String key = new String(Base64Util.encode(nonce));
				if (!nonces.containsKey(key))
					return nonce;
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Walks the cache, drops every entry whose isValid reports false, then logs how many entries
	 * were removed.
	 */
	final void garbageNonceCleaner() {
		Enumeration keys = nonces.keys();
		int i = 0;

		while (keys.hasMoreElements()) {
			String nonceStr = (String) keys.nextElement();
			NonceCache nc = (NonceCache) nonces.get(nonceStr);
			if (!nc.isValid()) {
				i++;
				nonces.remove(nonceStr);
			}
		}
		if (i != 0) {
			logger.debug("Removed [" + i + "] nonces from cache");
		} else {
			logger.debug("no nonce removed");
		}
	}

	/**
	 * Keeps only the first ten characters, the yyyy-MM-dd part; for example, a 19-character
	 * date-time string is reduced to its date. java.sql.Date.valueOf throws
	 * IllegalArgumentException for any other layout.
	 */
	private Date changeType(String s) {
		if (s.length() > 10) {
			s = s.substring(0, 10);
		}
		return java.sql.Date.valueOf(s);
	}
	/**
	 * 현재 시간과 저장된 시간을 비교하여 Expired 여부를 결정
	 *
	 * @param start 인증서 인증 시작 시간
	 * @param end 인증서 인증 끝 시간
	 * @return 유효 여부(true:유효, false:만료됨)
	 */
	private boolean checkExpired(String start, String end) {
		// Returns true when now lies inside the window, and an empty bound is open, so two empty
		// bounds give true. Bounds are taken as dates at midnight and compared strictly, so on the
		// end date itself now is no longer before end and the result is false.
		Date current = new Date();
		if (start == null || start.equals("")) {
			if (end == null || end.equals("")) {
				return true;
			} else if (current.before(changeType(end))) {
				return true;
			} else {
				return false;
			}
		} else {
			if (end == null || end.equals("")) {
				if (current.after(changeType(start))) {
					return true;
				} else {
					return false;
				}
			} else {
				if (!current.after(changeType(start))) {
					return false;
				}
				if (!current.before(changeType(end))) {
					return false;
				}
				return true;
			}
		}
	}

	/**
	 *   IP, nonce, 사용자ID, 인증서 정보, 그리고 Sign값이 일치하는지 검증한다.
	 *
	 * @param	userid 사용자의 ID
	 * @param	userIP 사용자의 IP정보
	 * @param	nonce authenticateBy3rdPartyPrepare메소드를 통해 받은 값
	 * @param	toa 사용자의 TOA값
	 * @param	signature 사용자ID와 nonce에 대한 사용자의 서명 값
	 * @param	certificateByte 사용자의 인증서
	 * @return	결과 처리 값
	 */

	public Vector authenticateBy3rdParty(String userid, String userIP, byte[] nonce, int toa, byte[] signature, byte[] certificateByte) {
		// 1. 아이디 존재 검사
		Vector tempRet = queryGetIdentityByUserID(userid);
		// A failed identity lookup carries its code in the nested vector, and that code is
		// rewrapped into a fresh four-element result.
		if (tempRet.get(0).equals(Boolean.FALSE)) {
			return fillAuthenticationByPasswordReturnVector(((Integer) ((Vector) tempRet.get(1)).get(0)).intValue(), "N/A", -1);
		}

		Vector ret = (Vector) tempRet.get(1);

		// 1.1 아이디 활성화 검사
		String savedEnable = (String) ret.get(0);
		// The enable flag is trimmed before the comparison, so a padded column value still matches
		// T.
		savedEnable = savedEnable.trim();
		if (!(savedEnable.equals("T"))) {
			return fillAuthenticationByPasswordReturnVector(5403, "N/A", -1);
		}


		// 1.2 인증서 만료 검사
		String startValid = (String) ret.get(6);
		String endValid = (String) ret.get(7);
		boolean isExpired = checkExpired(startValid, endValid);

		if (isExpired == false) {
			return fillAuthenticationBy3rdPartyReturnVector(5413, "N/A", -1);
		}

		// 2. Nonce 만료 및 사용 유무와 IP Change 여부 검사
		NonceCache savedNC = null;
		String key = null;
		try {
			key = new String(Base64Util.encode(nonce));
			savedNC = (NonceCache) nonces.get(key);
			
			// With usePreventReplayAttack false, the nonce is removed here, before any check, so a
			// failed attempt also uses it up. With it true, the entry stays in the cache for
			// verifyNonce or deleteNonce.
			if(!usePreventReplayAttack)
				nonces.remove(key);
			
		} catch (IOException ioe) {
			logger.error("Failed to base64 encode nonce", ioe);
			return fillAuthenticationBy3rdPartyReturnVector(5531, "N/A", -1);
		}
		// With CHECK_NONCE_EXPIRED off, an unknown nonce is not rejected here, and only the
		// signature decides the outcome.
		if (CHECK_NONCE_EXPIRED) {
			if (savedNC == null) {
				return fillAuthenticationBy3rdPartyReturnVector(5531, "N/A", -1);
			}
			if (!savedNC.isValid()) {
				return fillAuthenticationBy3rdPartyReturnVector(5531, "N/A", -1);
			}
		}

		if (CHECK_IP_CHANGE) {
			String savedIP = savedNC.IP;
			if (!userIP.equals(savedIP)) {
				return fillAuthenticationBy3rdPartyReturnVector(5532, "N/A", -1);
			}
		}

		// 3. 서명값 검증
		byte[] useridByte = userid.getBytes();
		byte[] originalData = new byte[useridByte.length + nonce.length];
		System.arraycopy(useridByte, 0, originalData, 0, useridByte.length);
		System.arraycopy(nonce, 0, originalData, useridByte.length, nonce.length);
		
		// 결과와 로그에 쓸 사용자 ID
		String decryptID = new String(useridByte);
		logger.debug("decryptID = " + decryptID);


		if (certificateByte != null){
			CertificateFactory cf;
			try {
				try {
					// The provider registered in the static block is tried first; if it is not
					// installed, the default provider list is used.
					cf = CertificateFactory.getInstance("X.509", "Lordara");
				} catch (NoSuchProviderException npe) {
					logger.debug("Cannot use Lordara Provider. Try Others", npe);
					cf = CertificateFactory.getInstance("X.509");
				}
			} catch (CertificateException ce) {
				logger.error("the certificate type(X.509) is not available" + "from the specified provider", ce);
				return fillAuthenticationBy3rdPartyReturnVector(5533, "N/A", -1);
			}
			X509Certificate cert;
			try {
				// The certificate bytes may be in any encoding the factory accepts; a parse
				// failure ends the login with 5535.
				cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificateByte));
			} catch (CertificateException ce) {
				logger.error("유저가 보내온 certificate byte로부터 certificate를 파싱하는데 실패하였습니다", ce);
				return fillAuthenticationBy3rdPartyReturnVector(5535, "N/A", -1);
			}
	
			// With trust checking on, the client certificate's signature must verify under the
			// root CA public key; otherwise the result is 5536.
			if (useCheckTrustedCA && !isIssuedFromTrustedCA(cert)) {
				return fillAuthenticationBy3rdPartyReturnVector(5536, "N/A", -1);
			}
	
			// 서명값 verify
			RSAPublicKey publicKey = (RSAPublicKey) cert.getPublicKey();
			Signature sign;
			try {
				try {
					sign = Signature.getInstance("SHA1withRSA", "Lordara");
				} catch (NoSuchProviderException npe) {
					logger.debug("Cannot use Lordara Provider. Try Others", npe);
					sign = Signature.getInstance("SHA1withRSA");
				}
			} catch (NoSuchAlgorithmException nsae) {
				logger.error("the algorithm(SHA1withRSA)" + "is not avilable in the environment", nsae);
				return fillAuthenticationBy3rdPartyReturnVector(5537, "N/A", -1);
			}
	
			try {
				sign.initVerify(publicKey);
			} catch (InvalidKeyException ike) {
				logger.error("publicKey is invalid" + publicKey, ike);
				return fillAuthenticationBy3rdPartyReturnVector(5538, "N/A", -1);
			}
	
			try {
				sign.update(originalData);
			} catch (SignatureException se) {
				logger.error("this signature object is not initialized property", se);
				return fillAuthenticationBy3rdPartyReturnVector(5539, "N/A", -1);
			}
	
			try {
				if (sign.verify(signature)) {
					// 4.서명값이 일치하면, 사용자 아이디, IP, TOA를 DB에 Update
					queryUpdateLastLoginInfo(decryptID, userIP, toa);
					return fillAuthenticationBy3rdPartyReturnVector(0, decryptID, toa);
				} else {
					return fillAuthenticationBy3rdPartyReturnVector(5540, "N/A", -1);
				}
			} catch (SignatureException se) {
				logger.error(
					"this signature object is not initialized properly, " + "or the passed-in signature is improperly encoded or of the wrong type, etc.",
					se);
				return fillAuthenticationBy3rdPartyReturnVector(5541, "N/A", -1);
			}
		}else{
			// A missing certificate ends the login with the same code as an unparsable one.
			return fillAuthenticationBy3rdPartyReturnVector(5535, "N/A", -1);
		}
		
	}

	/**
	 * Relies on rootCACertificate loaded by init; any exception thrown by verify, including a
	 * signature mismatch, makes the result false.
	 */
	private boolean isIssuedFromTrustedCA(X509Certificate certificate) {
		boolean isTrusted = true;
		PublicKey pubkey = rootCACertificate.getPublicKey();
		try {
			certificate.verify(pubkey);
		} catch (NoSuchAlgorithmException nsae) {
			logger.error("no such algorithm exception", nsae);
			isTrusted = false;
		} catch (InvalidKeyException ike) {
			logger.error("on incorrect key", ike);
			isTrusted = false;
		} catch (NoSuchProviderException nspe) {
			logger.error("there's no default provider", nspe);
			isTrusted = false;
		} catch (SignatureException se) {
			logger.error("on signature errors", se);
			isTrusted = false;
		} catch (CertificateException ce) {
			logger.error("on encoding errors", ce);
			isTrusted = false;
		}

		return isTrusted;
	}

	private KeyStore getKeyStore() {
		String keyStoreName;
		String keyStorePassword;

		try {
			// Reads the KeyStore name and password under Host, SSLServer and Context in the first
			// configuration; a missing element surfaces as the NullPointerException caught below.
			Configure dc = ConfigureFactory.getConfigure(0);
			Element sslServer = dc.getRootElement().getChild("Host").getChild("SSLServer");

			Element store = sslServer.getChild("Context");
			keyStoreName = store.getChild("KeyStore").getAttributeValue("name");
			keyStorePassword = store.getChild("KeyStore").getAttributeValue("password");
		} catch (NullPointerException npe) {
			logger.fatal("Error in configuration XML " + "SSLServer>Context>*Store", npe);
			return null;
		}

		KeyStore ks;
		try {
			ks = KeyStore.getInstance("JKS"); // JKS(Java KeyStore)
		} catch (KeyStoreException kse) {
			logger.error("the requested keystore type is not available" + " in the default provider package or any of the other provider packages that were searched", kse);
			return null;
		}

		// The keystore name is tried first as a classpath resource and then as a file path.
		InputStream keyIn = this.getClass().getResourceAsStream("/" + keyStoreName);
		if (keyIn == null) {
			try {
				keyIn = new FileInputStream(keyStoreName);
			} catch (FileNotFoundException fe) {
				logger.fatal("Could not load [" + keyStoreName + "]");
				return null;
			}
		}
		try {
			// Any load failure returns null, which leaves rootCACertificate unset and makes init
			// fail.
			ks.load(keyIn, keyStorePassword.toCharArray());
		} catch (IOException ioe) {
			logger.error("there is an I/O or format problem with the keystore data", ioe);
			return null;
		} catch (NoSuchAlgorithmException nsae) {
			logger. error("the algorithm used to check the integrity of the keystore cannot be found", nsae);
			return null;
		} catch (CertificateException ce) {
			logger.error("any of the certificates in the keystore could not be loaded", ce);
			return null;
		}
		return ks;
	}

	private void loadRootCACertificate() {
		logger.debug("loadRootCACertificate");

		KeyStore ks;
		// The root CA must be stored under the alias root; if that alias is missing,
		// getCertificate yields null and init fails.
		String alias = "root";
		ks = getKeyStore();
		if (ks == null) {
			return;
		}

		try {
			rootCACertificate = (X509Certificate) ks.getCertificate(alias);
			logger.debug("Root CA Certificate: " + rootCACertificate);
		} catch (KeyStoreException kse) {
			logger.error("the keystore has not been initialized", kse);
		} catch (ClassCastException cce) {
			logger.error("Root CA Certificate is not X.509 format", cce);
		}
	}

	/**
	 *  ID/Password를 이용하여 사용자 인증을 수행한다.
	 *  인증 결과로 vector를 반환한다.
	 *
	 *  @param userid 사용자의 id
	 *  @param password 사용자의 password
	 *  @param IP 사용자의 접속 IP(XXX.XXX.XXX.XXX형식)
	 *  @param TOA 사용자 접속 TOA
	 *  @return 인증 결과 Vector(인증결과코드, id, TOA, 마지막 암호 변경일)
	 */
	public Vector authenticateByPassword(String userid, String password, String IP, int TOA) {
		// 1. 아이디 존재 검사
		Vector pv = new Vector();
		pv.add(userid);
		Vector tempRet = queryGetIdentityByUserID(userid);
		if (tempRet.get(0).equals(Boolean.FALSE)) {
			// The failure entry from the lookup already has the four-element result shape, so it
			// is returned unchanged.
			return ((Vector) tempRet.get(1));
		}
		Vector ret = (Vector) tempRet.get(1);

		String savedEnable = (String) ret.get(0);
		if (!savedEnable.trim().equals("T")) {
			return fillAuthenticationByPasswordReturnVector(5403, "N/A", -1);
		}

		// Row layout used here: column 1 is the stored password, column 2 (or column 4) the last
		// password change, column 3 the last login IP, and column 5 the last login level.
		String savedPassword = (String) ret.get(1);
		String savedLastLoginIP = (String) ret.get(3);
		Date savedLastChange = null;
		try {
			int size = 0;
			String saveLastStr;
			// Column 2 is used for the last-change value, and column 4 is read instead when column
			// 2 is null.
			if (ret.get(2) == null) {
				size = ret.get(4).toString().length();
				saveLastStr = (String) ret.get(4);
			} else {
				size = ret.get(2).toString().length();
				saveLastStr = (String) ret.get(2);
			}
			// The string length picks the parser: 19 characters is yyyy-MM-dd HH:mm:ss, 10 is
			// yyyy-MM-dd, and longer values such as timestamps with fractions are cut to 19. Any
			// other length leaves the date null, which becomes now in the result.
			if (size == 19) {
				savedLastChange = formatter19.parse(saveLastStr);
			} else if (size == 10) {
				savedLastChange = formatter10.parse(saveLastStr);
			} else if (size > 19) {
				// Timestamp용 parser
				savedLastChange = formatter19.parse(saveLastStr.substring(0, 19));
			}
		} catch (IllegalArgumentException iae) {
			// A date that cannot be parsed does not fail the login; it is logged and the date
			// falls back to the current time.
			logger.warn(ret.get(2) + " or " + ret.get(4) + " is not a valid Date illegal-format for uid=[" + userid + "]");
			savedLastChange = new Date();
		} catch (ParseException pe) {
			logger.warn(ret.get(2) + " or " + ret.get(4) + " is not a valid Date at parsing-format for uid=[" + userid + "]");
			savedLastChange = new Date();
		}
		String savedLastLoginAuthLevel = (String) ret.get(5);
		Vector retVt = new Vector();

		boolean isMatchPasswd = false;
		// Without hashing, the stored and given passwords are compared directly. With hashing, the
		// salt is the last column of the row, and the salted hash of the given password must equal
		// the stored value.
		if (pp.isUseHash() == false) {
			if (password.equals(savedPassword)) {
				isMatchPasswd = true;
			}
		} else {
			String salt = (String)ret.lastElement();
			String hashedPassword = pp.hashPassword(password, salt);
			if (hashedPassword.equals(savedPassword)) {
				isMatchPasswd = true;
			}
		}

		if (!isMatchPasswd) {
			return fillAuthenticationByPasswordReturnVector(5401, "N/A", -1);
		} else {
			// On success the last-login data is recorded first, then the method returns code 0,
			// the ID, the TOA and the parsed last-change date.
			queryUpdateLastLoginInfo(userid, IP, TOA);
			return fillAuthenticationByPasswordReturnVector(0, userid, TOA, savedLastChange);
		}
	}

	private Vector queryGetIdentityByUserID(String userid) {
		Vector pv = new Vector();
		pv.add(userid);

		try {
			// Wraps the outcome as a Boolean and a vector: TRUE with the first identity row, or
			// FALSE with a four-element error result, 5402 for no such user and 5407 for a
			// repository or communication failure.
			Vector res = qe.queryAnyRM("GET_IDENTITY_BY_USERID", pv);
			Vector row = (Vector) res.get(0);
			Vector ret = new Vector();
			ret.add(Boolean.TRUE);
			ret.add(row);
			return ret;
		} catch (CommunicationException ce) {
			logger.debug(ce);
			Vector ret = new Vector();
			ret.add(Boolean.FALSE);
			Vector row = fillAuthenticationByPasswordReturnVector(5407, "N/A", -1);
			ret.add(row);
			return ret;
		} catch (EmptyResultException ere) {
			logger.debug(ere);
			Vector ret = new Vector();
			ret.add(Boolean.FALSE);
			Vector row = fillAuthenticationByPasswordReturnVector(5402, "N/A", -1);
			ret.add(row);
			return ret;
		} catch (RepositoryException re) {
			logger.debug(re);
			Vector ret = new Vector();
			ret.add(Boolean.FALSE);
			Vector row = fillAuthenticationByPasswordReturnVector(5407, "N/A", -1);
			ret.add(row);
			return ret;
		}
	}

	/**
	 * 해당 유저의 저장된 패스워드와 주어진 패스워드가 일치하는지를 검사한다.
	 *
	 * @param	userId 유저의 아이디
	 * @param	password 유저의 패스워드
	 * 
	 * @return	매칭되면 TRUE 그렇지 않으면 FALSE
	 */
	public Vector isMatchedPassword(String userId, String password) {

		Vector retVt = new Vector();
		boolean isMatchPasswd = false;

		Vector tempRet = queryGetIdentityByUserID(userId);
		// A failed lookup, including an unknown user, is reported as a non-match; no result code
		// is exposed to the caller.
		if (tempRet.get(0).equals(Boolean.FALSE)) {
			retVt.addElement(new Boolean(false));
			return retVt;
		}

		Vector ret = (Vector) tempRet.get(1);
		String savedPassword = (String) ret.get(1);

		if (pp.isUseHash() == false) {
			if (password.equals(savedPassword)) {
				isMatchPasswd = true;
			}
		} else {
			// Uses the same salt position as authenticateByPassword, the last column of the
			// identity row.
			String salt = (String)ret.lastElement();
			String hashedPassword = pp.hashPassword(password, salt);
			if (hashedPassword.equals(savedPassword)) {
				isMatchPasswd = true;
			}
		}
		
		retVt.addElement(new Boolean(isMatchPasswd));
		
		return retVt;
	}

	/**
	 * Writes the enable flag for a user. It returns 5407 when the repository reports no update,
	 * and 5413 in every other case, including after an exception.
	 */
	private Vector querySetEnableUser(String userid, String enableChar) {
		Vector pv = new Vector();
		pv.add(userid);
		pv.add(enableChar);

		try {
			Vector re = qe.querySingleRM("SET_ENABLE_USER", pv);
			if (!qe.isUpdated(re)) {
				return fillAuthenticationByPasswordReturnVector(5407, "N/A", -1);
			}

		} catch (Exception e) {
			logger.error("계정에 락을 거는 도중 오류가 발생하였습니다.");
			return fillAuthenticationByPasswordReturnVector(5413, "N/A", -1);
		}
		return fillAuthenticationByPasswordReturnVector(5413, "N/A", -1);
	}

	private void queryUpdateLastLoginInfo(String userid, String IP, int TOA) {
		// When useLastLoginInfo is configured off, no repository write happens.
		if (!isUseLastLoginInfo) {
			logger.debug("Not use lastLoginInfo update");
			return;
		}

		// 사용자 정보를 lastLoginInfo에 갱신
		logger.debug("lastLoginInfo update: " + userid + ", " + new Date().toString() + ", " + IP + ", " + TOA);
		Vector pv = new Vector();
		// Parameter order follows UPDATE_USER_LAST_LOGIN_INFO: time, IP, TOA as text, then the
		// user ID as the key. Repository errors are only logged, so a login never fails at this
		// step.
		pv.add(timeFormatter.format(new Date()));
		pv.add(IP);
		pv.add("" + TOA);
		pv.add(userid);
		try {
			qe.querySingleRM("UPDATE_USER_LAST_LOGIN_INFO", pv);
		} catch (CommunicationException ce) {
			logger.debug("updateLastLoginInfo 도중 저장소와 통신 에러", ce);
		} catch (RepositoryException re) {
			logger.debug("UPDATE_USER_LAST_LOGIN_INFO 저장소 에러", re);
		}

	}

	/**
	 * <code>changePassword()</code>. ID/Password를 이용하여 암호 변경을 시도한다.
	 * 1. USER 본인 인증
	 * 2. 새로운 암호로 변경
	 *
	 * @param	userid 사용자의 id
	 * @param	oldPassword 사용자의 현재 password
	 * @param	newPassword 사용자가 변경하고자 하는 password
	 * @return	다음과 같은 값 중에 선택
	 * 			0(Success) 5401(Invalid password) 5402(User DB에 ID가 없음)
	 * 			5403(IDentity가 활성화상태가 아님) 5407(Server error)
	 */
	public int changePassword(String userid, String oldPassword, String newPassword) {
		// 1. 아이디 존재 검사
		Vector para = new Vector();
		para.add(userid);

		Vector tempRet = queryGetIdentityByUserID(userid);
		if (tempRet.get(0).equals(Boolean.FALSE)) {
			return ((Integer) ((Vector) tempRet.get(1)).get(0)).intValue();
		}

		Vector ret = (Vector) tempRet.get(1);
		String savedEnable = (String) ret.get(0);
		String savedPassword = (String) ret.get(1);
		


		// 1.1 아이디 활성화 검사
		if (!savedEnable.equals("T")) {
			logger.error("[" + userid + "]는 사용 가능하지 않습니다");
			return 5403;
		}


		boolean isMatchPasswd = false;
		if (pp.isUseHash() == false) {
			if (oldPassword.equals(savedPassword)) {
				isMatchPasswd = true;
			}
		} else {
			// On the hashing path this method reads the salt from column 9 of the identity row.
			String salt = (String)ret.get(9);
			logger.debug("authenticateByPassword salt[" + salt + "]");
			String hashedPassword = pp.hashPassword(oldPassword, salt);
			if (hashedPassword.equals(savedPassword)) {
				isMatchPasswd = true;
			}
		}
		
		if (isMatchPasswd) {
			try {
				return queryChangePassword(userid, oldPassword, newPassword);
			} catch (IllegalArgumentException iae) {
				// "[코드]..." 형식의 메시지이면 코드를 돌려준다.
				String mes = iae.getMessage();
				// An IllegalArgumentException whose message starts with [ carries a result code:
				// the text up to the first ] is parsed, so [42]text returns 42. Any other message
				// is rethrown.
				if (mes.indexOf("[") == 0) {
					return new Integer(mes.substring(1, mes.indexOf("]")));
				} else {
					throw iae;
				}
			}
		} else {
			return 5401;
		}
	}

	private int queryChangePassword(String userid, String oldPassword, String newPassword) {
		// Parameter order for CHANGE_PASSWORD: new password, old password, user ID, change time.
		Vector pv = new Vector();
		pv.add(newPassword);
		pv.add(oldPassword);
		pv.add(userid);
		pv.add(timeFormatter.format(new Date()));

		try {
			Vector res = qe.querySingleRM("CHANGE_PASSWORD", pv);
			Vector row = (Vector) res.get(0);
			// The first column of the first result row reports success; false maps to 5407, and an
			// empty result maps to 5402.
			if ((Boolean) row.get(0) == false) {
				return 5407;
			}
		} catch (CommunicationException ce) {
			logger.error("During change password of " + userid, ce);
			return 5407;
		} catch (EmptyResultException ere) {
			return 5402;
		} catch (RepositoryException re) {
			logger.error("During change password of " + userid, re);
			return 5407;
		}

		return 0;
	}

	/**
	 * 세션키를 생성하여 반환한다.
	 * 추가적으로 session timeout 시간을 반환한다. 단, 성공시에만 반환한다.
	 *
	 *  @param IP 사용자의 접속 IP(XXX.XXX.XXX.XXX형식)
	 *  @return 세션 키
	 */
	// IP도 같이 TK 에 저장해서 리턴
	public Vector getSessionKey(String IP) {
		// A fresh 16-byte random key is returned in raw form, followed by its encrypted form bound
		// to the IP and time.
		byte[] sessionKey = new byte[16];
		random.nextBytes(sessionKey);

		String encSKIPAndTime = null;
		try {
			// An encryption failure becomes an unchecked IllegalStateException instead of a result
			// code.
			encSKIPAndTime = TicketV3.encrypteSKIPAndTime(sessionKey, IP);
		} catch (Exception e) {
			logger.error("getSessionKey failed", e);
			throw new IllegalStateException(e.getMessage());
		}

		logger.debug("encSKIPAndTime : " + encSKIPAndTime);

		Vector res = new Vector();
		res.add(sessionKey);
		res.add(encSKIPAndTime);

		try {
			// The session time from the global WebSession settings is appended as a third element
			// only when it can be read, so callers may receive two or three elements.
			Element global = ConfigHelper.getGlobal();
			Element webSession = global.getChild("WebSession");
			int sessionTime = ConfigHelper.getIntAttribute(webSession, "sessiontime");
			// sessionTime 반환
			res.add(new Integer(sessionTime));
		} catch (Exception e) {
			logger.error("[A] there isn't sessiontime?", e);
		}
		return res;
	}

	/**
	 * <code>readNexessCookie()</code>. cookie의 정보를 분석하여 authentication결과를 돌려줌
	 *
	 * @param	args user_id, user_toa, user_ip, user_lat, user_hmac,
	 *			session_reuse_time, session_time, server_url
	 *
	 * @return	Vector auth_result 
	 */
	public Vector readNexessCookie(Vector args) throws APIException {
		// cookie로부터 user_id, user_toa, user_ip, user_lat, user_hmac를 읽어들인다.

		String userId = (String)args.elementAt(0);
		// Empty strings in the first five fields become null before the cookie object is built.
		if(userId.equals(""))
			userId = null;
		
		String userToa = (String)args.elementAt(1);
		if(userToa.equals(""))
			userToa = null;
		
		String userIp = (String)args.elementAt(2);
		if(userIp.equals(""))
			userIp = null;
		
		String userLat = (String)args.elementAt(3);
		if(userLat.equals(""))
			userLat = null;
		
		String userHmac = (String)args.elementAt(4);
		if(userHmac.equals(""))
			userHmac = null;
		
		// The session times arrive as decimal text; new Integer below throws NumberFormatException
		// for non-numeric values.
		String sessionReuseTime = (String)args.elementAt(5);
		String sessionTime = (String)args.elementAt(6);
		
		String serverUrl = (String)args.elementAt(7);
		
		// 둘 다 0이면 설정 파일의 값을 사용한다.
		if(sessionReuseTime.equals("0") && sessionTime.equals("0")) {
			int configSessionTime;
			int configSessionReuseTime;
			try {
				Element global = ConfigHelper.getGlobal();
				Element webSession = global.getChild("WebSession");
				configSessionTime = ConfigHelper.getIntAttribute(webSession, "sessiontime");
				configSessionReuseTime = ConfigHelper.getIntAttribute(webSession, "reusetime");
				
				sessionReuseTime = String.valueOf(configSessionReuseTime);
				sessionTime = String.valueOf(configSessionTime);
			} catch (Exception e) {
				sessionReuseTime = "10";
				sessionTime = "6000";
			}
		}
		
		NexessSessionCookie nexessSessionCookie = new NexessSessionCookie(userId, userToa, userIp, userLat, userHmac);
		// The cookie check runs with the two times and the fixed key from KeyManager, and its
		// result vector is returned unchanged.
		Vector retVector = Authentication.doAuth(nexessSessionCookie, new Integer(sessionReuseTime).intValue(), new Integer(sessionTime).intValue(), KeyManager.getFixedKey());
		
		return retVector;
	}

	/**
	 * Component간에 암호 통신을 원활하게 수행하기 위해 공용 대칭키를 설정한다.
	 * 필수적으로 수행해야 한다.
	 * @return boolean type
	 */
	public boolean setKey(byte[] key) {
		try
		{
			// A null key makes the length lookup throw; that exception is caught, so the call
			// still reaches super.setKey, whose result is returned.
			logger.debug("******** setkey, length = " + key.length);
		}
		catch (Exception e)
		{
			logger.debug("모냐");
		}

		return super.setKey(key);
	}

	/**
	 * 감사로깅을 위해 로그아웃을 알린다.
	 *
	 * @param id userID
	 * @param ip IP addr
	 * @return Vector
	 */
	public Vector logout(String id, String ip) {
		return logout(id, ip, null);
	}
	public Vector logout(String id, String ip, String columnName) {
		Vector retVector = new Vector();
		// The result is the single string 1 in every case, even when the audit write or the column
		// update fails.
		retVector.add("1");

		try {
			// Audit row layout: ID, IP, LOGOUT, 0, empty.
			Vector auditLogData = new Vector();
			auditLogData.add(id);
			auditLogData.add(ip);
			auditLogData.add("LOGOUT");
			auditLogData.add("0");
			auditLogData.add("");
			Audit.info(EventType.AUTHENTICATION, auditLogData);

			// When a column name is given, the logout time is written into that user column
			// through a dynamic query whose column list holds only that name.
			if (columnName != null && !columnName.equals("")) {
				String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
				String sql = "UPDATE_USERS_EXTERNAL_FIELD_DATE";
				ParameterVector columns = new ParameterVector();
				columns.add(columnName);
				ParameterVector pv = new ParameterVector();
				pv.add(date);
				pv.add(id);
				qe.dynamicQuerySingleRM(sql, columns, pv);
			}
		} catch (Exception e) {
			logger.error("로그아웃 감사로그 남기는중 오류 발생", e);
		}

		return retVector;
	}

	// 에이전트 검증: 등록된 도메인과 IP 의 에이전트이면 [TRUE, 메시지], 아니면 [FALSE, 메시지]
	public Vector agentValidate(String domainName, String agentIP) throws APIException {
		Vector pv = new Vector();
		pv.add(domainName);
		pv.add(agentIP);
		Vector ret = new Vector();
		try {
			// Only the presence of a row matters; an empty result turns into FALSE, and the row
			// content is never read.
			qe.queryAnyRM("GET_AGENT", pv);
			ret.add(Boolean.TRUE);
			ret.add("registered agent");
		} catch (EmptyResultException ere) {
			ret.add(Boolean.FALSE);
			ret.add("unregistered agent");
		}
		return ret;
	}

	// SAML 에이전트의 ACS(Assertion Consumer Service) URL: [[acsURL]] (등록되지 않은 EntityID 는 fault 9002)
	public Vector getSAMLAcsURLForEnitityID(String entityID) throws APIException {
		Vector pv = new Vector();
		pv.add(entityID);
		// The query result is returned as is, and exceptions from the query, including an empty
		// result, propagate to the caller.
		return qe.queryAnyRM("GET_SAML_ACS_URL", pv);
	}

	// nonce verification
	public Vector verifyNonce(byte[] nonce, String userIP) {
		Vector retVector = new Vector();

		NonceCache savedNC = null;
		try {
			// Runs the same nonce and IP checks as authenticateBy3rdParty, but never removes the
			// nonce; deleteNonce or the purge removes it.
			String key = new String(Base64Util.encode(nonce));
			savedNC = (NonceCache) nonces.get(key);
		} catch (IOException ioe) {
			logger.error("Failed to base64 encode nonce", ioe);
			retVector.add(new Integer(5531));
			return retVector;
		}

		if (CHECK_NONCE_EXPIRED) {
			if (savedNC == null) {
				retVector.add(new Integer(5531));
				return retVector;
			}
			if (!savedNC.isValid()) {
				retVector.add(new Integer(5531));
				return retVector;
			}
		}

		if (CHECK_IP_CHANGE) {
			String savedIP = savedNC.IP;
			if (!userIP.equals(savedIP)) {
				retVector.add(new Integer(5532));
				return retVector;
			}
		}

		retVector.add(new Integer(0));
		return retVector;
	}

	// nonce 삭제
	public Vector deleteNonce(byte[] nonce) {
		Vector retVector = new Vector();

		try {
			// Removing a key that is not cached does nothing; the result ends with 0.
			String key = new String(Base64Util.encode(nonce));
			nonces.remove(key);

		} catch (IOException e) {
			logger.error("Failed to base64 encode nonce", e);
			retVector.add(new Integer(5531));
		}

		retVector.add(new Integer(0));
		return retVector;
	}

	/**
	 * 에이전트를 거친 서비스 접근 이력을 감사로그에 남긴다. (NXUserAPI.agentAccessHistory)
	 * 한 줄: AUTHENTICATION|userId|userIP|AGENT_ACCESS|result|serviceName|agentType
	 *
	 * @return [Boolean.TRUE]
	 */
	public Vector agentAccessHistory(String userId, String userIP, String serviceName, String agentType,
			String result) {
		// Audit row order: user ID, IP, AGENT_ACCESS, result, service name, agent type.
		Vector auditLogData = new Vector();
		auditLogData.add(userId);
		auditLogData.add(userIP);
		auditLogData.add("AGENT_ACCESS");
		auditLogData.add(result);
		auditLogData.add(serviceName);
		auditLogData.add(agentType);
		return accessHistory(auditLogData);
	}

	/**
	 * 접근 이력을 감사로그에 남긴다. (NXUserAPI.setAccessHistory)
	 * 한 줄: AUTHENTICATION|id|ip|ACCESS|result|app|mac|toa|desc
	 *
	 * @return [Boolean.TRUE]
	 */
	public Vector setAccessHistory(String app, String mac, String ip, String id, String toa,
			String result, String desc) {
		// The parameters are reordered into the audit layout: ID, IP, ACCESS, result, app, MAC,
		// TOA, description.
		Vector auditLogData = new Vector();
		auditLogData.add(id);
		auditLogData.add(ip);
		auditLogData.add("ACCESS");
		auditLogData.add(result);
		auditLogData.add(app);
		auditLogData.add(mac);
		auditLogData.add(toa);
		auditLogData.add(desc);
		return accessHistory(auditLogData);
	}

	private Vector accessHistory(Vector auditLogData) {
		// Writes an AUTHENTICATION audit event and reports TRUE whatever was logged.
		Audit.info(EventType.AUTHENTICATION, auditLogData);
		Vector retVector = new Vector();
		retVector.add(Boolean.TRUE);
		return retVector;
	}
}
