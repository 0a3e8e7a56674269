/*
 * Authenticates users by password or by a signed nonce plus certificate, and also changes
 * passwords, issues session keys, checks session cookies and records logouts. init reads options
 * from the AuthEngine config element and chooses date formats from the RM type. It then starts a
 * timer that purges invalid entries from the nonce table and loads the root CA certificate; status
 * ends at 2 on success or 3 when that certificate is missing. The certificate flow takes two
 * calls: authenticateBy3rdPartyPrepare stores a random nonce with the caller IP, keyed by its
 * Base64 text, and authenticateBy3rdParty, verifyNonce or deleteNonce later find it by the same
 * key. User rows come from the GET_IDENTITY_BY_USERID query, and callers read them by column
 * index; results are Vectors whose first element is a numeric code, 0 meaning success.
 */
package com.lordara.eam.authengine;

import com.lordara.eam.auditmanager.Audit;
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
import com.lordara.eam.nls.TicketV3;
import com.lordara.eam.smartenforcer.Authentication;
import com.lordara.eam.smartenforcer.NexessSessionCookie;
import com.lordara.eam.xmlrpc.Base64;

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
import java.util.Timer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class AuthEngine extends com.lordara.eam.xmlrpc.XmlRpcComponent {
	public static final Logger logger = Logger.getLogger(AuthEngine.class);
	private QueryEngine qe = QueryEngine.getInstance();
	/**
	 * Both verify flags are set in init. Without a VerifyOption element, the IP check is off and
	 * the nonce check is on.
	 */
	private boolean CHECK_IP_CHANGE;
	private boolean CHECK_NONCE_EXPIRED;
	/**
	 * Stays false unless a trustOption attribute is present with any value other than "false".
	 */
	private boolean useCheckTrustedCA = false;
	/**
	 * Milliseconds, set by init from the nonce-valid-time attribute in seconds (default 300,
	 * giving 300000). It is static, so every instance shares the last value set.
	 */
	static int NONCE_VALID_TIME;
	/**
	 * Seconds between cleaner runs (default 600). The timer multiplies it by 1000 to get
	 * milliseconds.
	 */
	private static int garbageNonceCleanPeriod;

	/**
	 * Created by init and cancelled by halt. While it is set, a background thread runs
	 * garbageNonceCleaner.
	 */
	public Timer timer = null;
	private SimpleDateFormat formatter = null;
	private SimpleDateFormat timeFormatter = null;
	/**
	 * When false, queryUpdateLastLoginInfo returns at once, so successful logins write no
	 * last-login record.
	 */
	private boolean isUseLastLoginInfo = true;
	/**
	 * When false, authenticateBy3rdParty removes the nonce as soon as it looks it up. When true,
	 * the entry stays until the cleaner or deleteNonce removes it.
	 */
	private boolean usePreventReplayAttack = false;

	private static final String dbDateForm = "yyyy-MM-dd";
	private static final String ldapDateForm = "yyyy-MM-dd HH:mm:ss";
	/**
	 * authenticateByPassword chooses between these two by the length of the stored last-change
	 * text, 10 or 19 characters.
	 */
	private static final SimpleDateFormat formatter10 = new SimpleDateFormat(dbDateForm, java.util.Locale.US);
	private static final SimpleDateFormat formatter19 = new SimpleDateFormat(ldapDateForm, java.util.Locale.US);

	/**
	 * isUseHash decides whether stored passwords are compared against a salted hash or compared as
	 * plain text.
	 */
	private PasswordCrypto pp = PasswordCrypto.newInstance();

	/**
	 * Package-visible, so code in the same package can replace the singleton QueryEngine used by
	 * every query method.
	 */
	void setQueryEngine(QueryEngine qe) {
		this.qe = qe;
	}

	public String getVersion() {
		return "$Id: AuthEngine.java,v 1.1 2010/09/14 05:33:30 khpark Exp $";
	}

	/**
	 * Cancelling the timer stops its thread; without this step a halted component would keep
	 * purging nonces. It always returns true.
	 */
	protected boolean halt() {
		if (timer != null) {
                        timer.cancel();
                	timer = null;
		}
		this.status = 0;
		return true;
	}

	/**
	 * Status is 1 while loading, 3 if no root CA certificate could be loaded, and 2 once
	 * everything succeeded.
	 */
	protected boolean init() {
		this.status = 1;

		Element AuthEngineElem = null;
		Element RMElem = null;
		String nonceValidTime = "";
		try {
			AuthEngineElem = ConfigHelper.getMyComponent("AuthEngine");
			nonceValidTime = AuthEngineElem.getAttributeValue("nonce-valid-time");
			// An absent attribute means 300 seconds.
			if (nonceValidTime == null) {
				nonceValidTime = "300";
			}

			String strIsUseLastLoginInfo = AuthEngineElem.getAttributeValue("useLastLoginInfo");
			// Only "true", in any case, turns the option on, and any other present value turns it
			// off. An absent attribute keeps the field default of true.
			if (strIsUseLastLoginInfo != null) {
				if (strIsUseLastLoginInfo.equalsIgnoreCase("true")) {
					this.isUseLastLoginInfo = true;
				} else {
					this.isUseLastLoginInfo = false;
				}
			}

			String strUsePreventReplayAttack = AuthEngineElem.getAttributeValue("usePreventReplayAttack");
			if (strUsePreventReplayAttack != null) {
				if (strUsePreventReplayAttack.equalsIgnoreCase("true")) {
					this.usePreventReplayAttack = true;
				} else {
					this.usePreventReplayAttack = false;
				}
			}

			// The if/else has no braces. An absent attribute leaves the check off, and any value
			// other than "false" turns it on.
			String strTrusted = AuthEngineElem.getAttributeValue("trustOption");
			if(strTrusted != null)
				if(strTrusted.equalsIgnoreCase("false"))
					this.useCheckTrustedCA = false;
				else
					this.useCheckTrustedCA = true;

			// A non-numeric value throws NumberFormatException, which the ConfigureException catch
			// below does not handle, so init ends without a status of 2.
			NONCE_VALID_TIME = Integer.parseInt(nonceValidTime) * 1000;

			Element VerifyOptionElem = AuthEngineElem.getChild("VerifyOption");
			if (VerifyOptionElem != null) {
				// Boolean.valueOf(null) is false, so a missing ip-change or nonce-expired
				// attribute disables that check.
				CHECK_IP_CHANGE = Boolean.valueOf(VerifyOptionElem.getAttributeValue("ip-change")).booleanValue();
				if (CHECK_IP_CHANGE)
					logger.info("로그인 과정 중의 IP CHANGE 를 검사합니다");
				CHECK_NONCE_EXPIRED = Boolean.valueOf(VerifyOptionElem.getAttributeValue("nonce-expired")).booleanValue();
				if (CHECK_NONCE_EXPIRED)
					logger.info("로그인 과정 중의 NONCE EXPIRED 를 검사합니다");
			} else {
				CHECK_IP_CHANGE = false;
				CHECK_NONCE_EXPIRED = true;
			}

			Element GarbageNonceCleaner = AuthEngineElem.getChild("GarbageNonceCleaner");
			if (GarbageNonceCleaner != null) {
				// remove allowed garbage nonce user records
				garbageNonceCleanPeriod = Integer.parseInt(GarbageNonceCleaner.getAttributeValue("period"));
			} else {
				// 10min
				garbageNonceCleanPeriod = 600;
			}

			logger.debug("로그인 과정에서 발생하는 nonce를 "+garbageNonceCleanPeriod + "초 마다 정리합니다.");

			RMElem = ConfigHelper.getMyComponent("RM");
			String type = RMElem.getAttributeValue("type");
			// A "DB" repository gets a date-only pattern; any other type gets date and time.
			if (type.equals("DB")) {
				this.formatter = new SimpleDateFormat(dbDateForm, java.util.Locale.US);
			} else {
				this.formatter = new SimpleDateFormat(ldapDateForm, java.util.Locale.US);
			}
			// Date-time pattern used for the timestamps passed to the last-login and
			// change-password queries.
			this.timeFormatter = new SimpleDateFormat(ldapDateForm, java.util.Locale.US);
		} catch (ConfigureException ce) {
			logger.error("[A] AuthEngine이 없다?",ce);
		}

		/*
		 * garbage nonce를 지우기 위한 스케줄러를 활성화 또는 재활성화한다.
		 * */
		timer = new Timer();
	    // The first run waits one full period, and later runs repeat at that period; 600 seconds
	    // means every 600000 ms. The task runs on the timer thread while request threads use the
	    // same Hashtable.
	    timer.schedule(new java.util.TimerTask(){
	        public void run(){
	        		logger.debug("performing garbageNonceCleaner task");
	    			garbageNonceCleaner();
	        	}
	        }, garbageNonceCleanPeriod*1000, garbageNonceCleanPeriod*1000);

		// A failed load leaves rootCACertificate null, and that null is what ends init with status
		// 3.
		loadRootCACertificate();
		if(this.rootCACertificate == null){
			this.status = 3;
			return false;
		}

		// 여기까지 왔으면 정상일 것이다.
		syslog(20000, "Initialized");
		Audit.info(com.lordara.eam.auditmanager.EventType.SYSTEM,fillAuditLogMsg("Initialized"));
		this.status = 2;
		return true;
	}

	public Vector getScripts(String clientIP) {
		return queryGetCSScripts();
	}

	/**
	 * On success it returns the first result row. On failure it returns a four-element code
	 * vector, (code, "N/A", -1, now), so callers get a Vector either way and must tell the two
	 * apart by content.
	 */
	private Vector queryGetCSScripts() {
		Vector pv = new Vector();
		// Query Engine 에 질의.
		try {
			Vector res = this.qe.queryAnyRM("GET_CS_SCRIPTS", pv);
			Vector row = (Vector)res.get(0);
			return row;
		} catch(CommunicationException ce) {
			logger.debug(ce);
			return fillAuthenticationByPasswordReturnVector(5407, "N/A", -1);
		} catch(EmptyResultException ere) {
			logger.debug(ere);
			return fillAuthenticationByPasswordReturnVector(5402, "N/A", -1);
		} catch(RepositoryException re) {
			logger.debug(re);
			return fillAuthenticationByPasswordReturnVector(5407, "N/A", -1);
		}
	}

	public Vector getSSOInfo(String uid, String csid) {
		return queryGetSSOInfo(uid, csid);
	}

	/**
	 * uid and csid are bound in that order. Results and failure vectors have the same shape as
	 * queryGetCSScripts.
	 */
	private Vector queryGetSSOInfo(String uid, String csid) {
		Vector pv = new Vector();
		pv.add(uid);
		pv.add(csid);
		// Query Engine 에 질의.
		try {
			Vector res = this.qe.queryAnyRM("GET_SSO_INFO", pv);
			Vector row = (Vector)res.get(0);
			return row;
		} catch(CommunicationException ce) {
			logger.debug(ce);
			return fillAuthenticationByPasswordReturnVector(5407, "N/A", -1);
		} catch(EmptyResultException ere) {
			logger.debug(ere);
			return fillAuthenticationByPasswordReturnVector(5402, "N/A", -1);
		} catch(RepositoryException re) {
			logger.debug(re);
			return fillAuthenticationByPasswordReturnVector(5407, "N/A", -1);
		}
	}

	/**
	 * Three elements: code, userid and type of authentication. The password variant adds a fourth,
	 * a Date.
	 */
	private Vector fillAuthenticationBy3rdPartyReturnVector(int authCode, String userid, int toa) {
		Vector ret = new Vector();
		ret.add(new Integer(authCode));
		ret.add(userid);
		ret.add(new Integer(toa));

		return ret;
	}

	/**
	 * Fills the fourth element with the current time.
	 */
	private Vector fillAuthenticationByPasswordReturnVector(int authCode, String userid, int toa) {
		return fillAuthenticationByPasswordReturnVector(authCode, userid, toa, new Date());
	}

	/**
	 * @param savedLastChange 반드시 이 필드를 채우도록 한다. 널을 대입할 경우 그냥 현 시간이 들어가게 됨
	 */
	private Vector fillAuthenticationByPasswordReturnVector(int authCode, String userid, int toa, Date savedLastChange) {
		// Order is code, userid, toa, date, and callers read the elements by these positions.
		Vector ret = new Vector();
		ret.add(new Integer(authCode));
		ret.add(userid);
		ret.add(new Integer(toa));
		if (savedLastChange == null)
			savedLastChange = new Date();
		ret.add(savedLastChange);

		return ret;
	}

	/**
	 * Keyed by the Base64 text of the nonce, because byte arrays use identity equality and could
	 * not be looked up by content. Hashtable methods are synchronized, which the timer thread and
	 * the request threads rely on.
	 */
	private Hashtable nonces = new Hashtable();
	/**
	 * Set by loadRootCACertificate. Its public key is what isIssuedFromTrustedCA verifies against.
	 */
	private X509Certificate rootCACertificate;

	/**
	 * The NonceCache records the caller IP; its own nonce buffer is filled in place and then
	 * stored. If Base64 encoding fails, the nonce is still returned but never stored, so any later
	 * lookup for it fails.
	 */
	public byte[] authenticateBy3rdPartyPrepare(String IP){
		NonceCache nc = new NonceCache(IP);
		nc.nonce = makeNonce(nc.nonce);

		try {
			nonces.put(new String(Base64.encode(nc.nonce)), nc);
		} catch (Exception e) {
			logger.error("nonce를 Base64처리하다가 익셉션",e);
		}

		return nc.nonce;
	}

	/**
	 * Fills the given array in place and returns that same array. If the named algorithm or
	 * provider is missing, it falls back to the default SecureRandom.
	 */
	private byte[] makeNonce(byte[] nonce){
		try {
			SecureRandom random = SecureRandom.getInstance("FIPS186-2Appendix3","Lordara");
			random.nextBytes(nonce);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// 제공자를 쓸 수 없으면 기본 SecureRandom으로 채운다.
			new SecureRandom().nextBytes(nonce);
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			new SecureRandom().nextBytes(nonce);
		}

		return nonce;
	}

	/**
	 * Hashtable.keys() returns an Enumeration that is not fail-fast, so entries can be removed
	 * during the loop without a ConcurrentModificationException. The counter only feeds the log
	 * line.
	 */
	private void garbageNonceCleaner(){
		// make nonces Enumeration
		Enumeration keys = nonces.keys();
		String nonceStr;
		NonceCache nc;
		int i = 0;
		while(keys.hasMoreElements()){
			nonceStr = (String)keys.nextElement();
			nc = (NonceCache)nonces.get(nonceStr);
			if (!nc.isValid()) {
				i++;
				// remove from Hashtable
				nonces.remove(nonceStr);
			}
		}
		if(i != 0)
			logger.debug("Removed ["+i+"] nonces from cache");
		else
			logger.debug("no nonce removed");
	}

	/**
	 * Keeps the first 10 characters, so "yyyy-MM-dd HH:mm:ss" text becomes "yyyy-MM-dd".
	 * java.sql.Date.valueOf then yields local midnight of that day, or throws
	 * IllegalArgumentException for any other layout.
	 */
	private Date changeType(String s) {
		if (s.length() > 10){
			s = s.substring(0, 10);
		}

		return java.sql.Date.valueOf(s);
	}

	/**
	 * 현재 시각이 시작일과 종료일(종료일 당일 포함) 사이에 있는지 검사한다.
	 */
	private boolean checkExpired(String start, String end) {
		// Returns true when now lies inside the window, and true again when both bounds are empty.
		// With only an end date, now must be before midnight starting that day. With only a start
		// date, now must be after midnight starting it.
		Date current = new Date();

		// 둘다 빈문자열이면
		if((start == null || start.equals("")) && (end == null || end.equals("")))
			return true;

		if(start == null || start.equals("")) {
			return current.before(changeType(end));
		} else if(end == null || end.equals("")) {
			return current.after(changeType(start));
		} else {
			if(!current.after(changeType(start)))
				return false;

			Date expire_date = changeType(end);
			// Adding 86,400,000 ms moves the end to midnight of the next day, so the whole end day
			// counts when both bounds are set.
			expire_date.setTime(expire_date.getTime()+1000*60*60*24);

			if(!current.before(expire_date))
				return false;

			return true;
		}
	}

	/**
	 * The steps run in this order: identity lookup, enable flag, validity window, nonce lookup,
	 * optional expiry and IP checks, and certificate parsing. Then come an optional CA check and a
	 * SHA1withRSA check of the signature over userid bytes plus nonce. On success it updates last
	 * login and returns (0, userid, toa).
	 */
	public Vector authenticateBy3rdParty(String userid, String userIP,
								byte[] nonce, int toa,
								byte[] signature, byte[] certificateByte) {
		Vector tempRet = queryGetIdentityByUserID(userid);
		// The error row wrapped by queryGetIdentityByUserID holds the code at index 0. Only that
		// code is copied into a fresh vector.
		if(tempRet.get(0).equals(Boolean.FALSE)) {
			return fillAuthenticationByPasswordReturnVector(((Integer)((Vector)(tempRet.get(1))).get(0)).intValue(), "N/A", -1);
		}

		Vector ret = (Vector)(tempRet.get(1));
		String savedEnable = (String)ret.get(0);
		savedEnable = savedEnable.trim();
		// Column 0 holds the enable flag; trimming means surrounding spaces do not matter, but
		// only "T" passes.
		if(!savedEnable.equals("T"))
			return fillAuthenticationByPasswordReturnVector(5403, "N/A", -1);

		/*
		 * 기간 만료 여부 체크
		 */
		String startValid = (String)ret.get(6);
		// Columns 6 and 7 hold the validity start and end. checkExpired returns false when now
		// lies outside them, which gives 5413.
		String endValid = (String)ret.get(7);

		boolean isExpired = checkExpired(startValid, endValid);
		if(!isExpired) {
			return fillAuthenticationBy3rdPartyReturnVector(5413, "N/A", -1);
		}

		NonceCache savedNC = null;
		try {
			// Builds the same Base64 key that authenticateBy3rdPartyPrepare used to store the
			// nonce.
			String key = new String(Base64.encode(nonce));
			savedNC = (NonceCache)nonces.get(key);
			// 리플레이 어택 방지 옵션이 꺼져 있으면 사용한 nonce를 캐시에서 바로 삭제한다.
			if (!usePreventReplayAttack)
			{
				nonces.remove(key);
			}
		} catch (IOException ioe) {
			logger.error("Failed to base64 encode nonce",ioe);
			return fillAuthenticationBy3rdPartyReturnVector(5531, "N/A", -1);
		}

		// With this check on, an unknown nonce and one that is no longer valid both return 5531.
		if(CHECK_NONCE_EXPIRED) {
			if(savedNC == null) {
				return fillAuthenticationBy3rdPartyReturnVector(5531, "N/A", -1);
			}
			if(!savedNC.isValid()) {
				return fillAuthenticationBy3rdPartyReturnVector(5531, "N/A", -1);
			}
		}
		// The caller IP must equal the IP recorded when the nonce was issued, or 5532 is returned.
		if(CHECK_IP_CHANGE) {
			String savedIP = savedNC.IP;
			if(!(userIP.equals(savedIP))) {
				return fillAuthenticationBy3rdPartyReturnVector(5532, "N/A", -1);
			}
		}

		// The signed data is the userid bytes in the platform default charset followed by the
		// nonce; a 5-byte userid and a 20-byte nonce give 25 bytes. The signer must sign exactly
		// this concatenation.
		byte[] useridByte = userid.getBytes();
		byte[] originalData = new byte[useridByte.length + nonce.length];
		System.arraycopy(useridByte, 0, originalData, 0, useridByte.length);
		System.arraycopy(nonce, 0, originalData, useridByte.length, nonce.length);

		// The userid bytes are turned back into a String, and that String is the id returned on
		// success.
		String decryptID = new String(useridByte);
		logger.debug("decryptID = " + decryptID);

		// Without certificate bytes the method ends with 5535.
		if(certificateByte != null) {
			CertificateFactory cf;
			try {
				try { // trying Lordara Provider
					// Tries the named provider first and falls back to any installed X.509
					// factory.
					cf = CertificateFactory.getInstance("X.509","Lordara");
				} catch (java.security.NoSuchProviderException npe){
					// trying other Provider
					logger.debug("Cannot use Lordara Provider. Try Others",npe);
					cf = CertificateFactory.getInstance("X.509");
				}
			} catch (java.security.cert.CertificateException ce) {
				logger.error("the certificate type(X.509) is not available"
						+"from the specified provider", ce);
				return fillAuthenticationBy3rdPartyReturnVector(5533, "N/A", -1);
			}

			// 넘어온 인증서 바이트 배열에서 인증서를 하나 얻어온다.
			X509Certificate cert;
			try {
				cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificateByte));
			} catch (java.security.cert.CertificateException ce) {
				logger.error("유저가 보내온 certificate byte로부터 certificate를 파싱하는데 실패하였습니다", ce);
				return fillAuthenticationBy3rdPartyReturnVector(5535, "N/A", -1);
			}

			// check if certificate is issued from trusted CA or not
			if(useCheckTrustedCA && !isIssuedFromTrustedCA(cert)) {
				return fillAuthenticationBy3rdPartyReturnVector(5536, "N/A", -1);
			}

			RSAPublicKey publicKey = (RSAPublicKey)cert.getPublicKey();
			Signature sign;
			try {
				try {
					sign = Signature.getInstance("SHA1withRSA", "Lordara");
				} catch (java.security.NoSuchProviderException npe){
					// trying other Provider
					logger.debug("Cannot use Lordara Provider. Try Others",npe);
					sign = Signature.getInstance("SHA1withRSA");
				}
			} catch (NoSuchAlgorithmException nsae) {
				logger.error("the algorithm(SHA1withRSA)" +
			 				"is not avilable in the environment", nsae);
				return fillAuthenticationBy3rdPartyReturnVector(5537, "N/A", -1);
			}

			try {
				sign.initVerify(publicKey);
			} catch (InvalidKeyException ike) {
					logger.error("publicKey is invalid"+publicKey, ike);
					return fillAuthenticationBy3rdPartyReturnVector(5538, "N/A", -1);
			}

			try {
				sign.update(originalData);
			} catch (SignatureException se) {
				logger.error("this signature object is not initialized property", se);
				return fillAuthenticationBy3rdPartyReturnVector(5539, "N/A", -1);
			}

			try {
				// The last-login update runs before returning code 0 and does not change that
				// result.
				if(sign.verify(signature)) {
						queryUpdateLastLoginInfo(decryptID, userIP, toa);
						return fillAuthenticationBy3rdPartyReturnVector(0, decryptID, toa);
				} else {
					return fillAuthenticationBy3rdPartyReturnVector(5540, "N/A", -1);
				}
			} catch (SignatureException se) {
				logger.error("this signature object is not initialized properly, "
								+"or the passed-in signature is improperly encoded "
								+"or of the wrong type, etc.", se);
				return fillAuthenticationBy3rdPartyReturnVector(5541, "N/A", -1);
			}
		} else {
			return fillAuthenticationBy3rdPartyReturnVector(5535, "N/A", -1);
		}
	}

	/**
	 * Verifies the certificate's signature with the root CA public key. Any exception the verify
	 * call declares makes the result false.
	 */
	private boolean isIssuedFromTrustedCA(X509Certificate certificate){
		boolean isTrusted = true;
		PublicKey pubkey = this.rootCACertificate.getPublicKey();

		try {
			certificate.verify(pubkey);
		} catch (NoSuchAlgorithmException nsae) {
			logger.error("no such algorithm exception",nsae);
			isTrusted = false;
		} catch (InvalidKeyException ike) {
			logger.error("on incorrect key",ike);
			isTrusted = false;
		} catch (NoSuchProviderException nspe) {
			logger.error("there's no default provider",nspe);
			isTrusted = false;
		} catch (SignatureException se) {
			logger.error("on signature errors",se);
			isTrusted = false;
		} catch (CertificateException ce) {
			logger.error("on encoding errors",ce);
			isTrusted = false;
		}

		return isTrusted;
	}

	/**
	 * Reads the KeyStore name and password under Host, SSLServer and Context in configuration 0; a
	 * missing element raises the NullPointerException caught below. It opens the name as a
	 * classpath resource first and as a file second, then loads it as JKS, returning null at any
	 * failure.
	 */
	private KeyStore getKeyStore() {
		String keyStoreName;
		String keyStorePassword;

		/*
		 * 키스토어 값을 읽어온다.
		 */
		try {
			Configure dc = ConfigureFactory.getConfigure(0);
			Element sslServer = dc.getRootElement().getChild("Host").getChild("SSLServer");
			Element store = sslServer.getChild("Context");
			keyStoreName = store.getChild("KeyStore").getAttributeValue("name");
			keyStorePassword = store.getChild("KeyStore").getAttributeValue("password");
		} catch (NullPointerException npe) {
			logger.fatal("Error in configuration XML SSLServer>Context>*Store",npe);
			return null;
		}

		/*
		 *   Create an empty KeyStore instance.
		 */
		KeyStore ks;
		try {
			ks = KeyStore.getInstance("JKS");
		} catch (KeyStoreException kse) {
			logger.error("the requested keystore type is not available " +
			"in the default provider package or "+
			"any of the other provider packages that were searched", kse);
			return null;
		}

		/*
		 * Open the keystore file using the keystore file
		 */
		InputStream keyIn = getClass().getResourceAsStream("/"+keyStoreName);
		if (keyIn == null){
			try {
				keyIn = new FileInputStream(keyStoreName);
			} catch (FileNotFoundException fe) {
				logger.fatal("Could not load ["+keyStoreName+"]");
				return null;
			}
		}

		/*
		 * Load internal data of the KeyStore object from the input
		 * stream using the password given.
		 */
		try {
			ks.load(keyIn, keyStorePassword.toCharArray());
		} catch(IOException ioe) {
			logger.error("there is an I/O or format problem with the keystore data", ioe);
			return null;
		} catch(NoSuchAlgorithmException nsae) {
			logger.error("the algorithm used to check the integrity of the keystore"+
			" cannot be found", nsae);
			return null;
		} catch(CertificateException ce) {
			logger.error("any of the certificates in the keystore could not be loaded", ce);
			return null;
		}

		return ks;
	}

	/**
	 * Reads the file attribute of RootCAStore under the same Context and parses the first X.509
	 * certificate in that file. Any exception is only logged, which leaves the field unchanged,
	 * null on a first init.
	 */
	private void loadRootCACertificate(){
		logger.debug("loadRootCACertificate");
		try{
			String RootCAStore;
			Configure dc = ConfigureFactory.getConfigure(0);
			Element sslServer = dc.getRootElement().getChild("Host").getChild("SSLServer");
			Element store = sslServer.getChild("Context");
			RootCAStore = store.getChild("RootCAStore").getAttributeValue("file");
			System.out.println("############# RootCAStore : "+RootCAStore);
			logger.debug("############# RootCAStore : "+RootCAStore);

			CertificateFactory cf = CertificateFactory.getInstance("X.509", "Lordara");
			rootCACertificate = (X509Certificate)cf.generateCertificate(
									new FileInputStream(RootCAStore));
		} catch(Exception e){
			e.printStackTrace();
			logger.error("Root CA Certificate is not X.509 format",e);
		}
	}

	/**
	 * Looks up the user, requires the enable flag "T", derives the last-change date, then compares
	 * the password. On a match it updates last login and returns (0, userid, TOA, lastChange);
	 * otherwise it returns 5401 with the userid.
	 */
	public Vector authenticateByPassword(String userid, String password, String IP, int TOA) {	// 평범한 패스워드 인증.

		// 실제 검색
		Vector pv = new Vector();
		pv.add(userid);
		Vector tempRet = queryGetIdentityByUserID(userid);

		// On lookup failure the wrapped four-element error vector is returned unchanged.
		if(tempRet.get(0).equals(Boolean.FALSE))
			return (Vector)(tempRet.get(1));

		Vector ret = (Vector)(tempRet.get(1));
		String savedEnable = (String)ret.get(0);
		if(!savedEnable.trim().equals("T"))
			return fillAuthenticationByPasswordReturnVector(5403, "N/A", -1);

		// Column 1 holds the stored password, plain or hashed, and column 3 the last login IP.
		String savedPassword = (String)ret.get(1);
		String savedLastLoginIP = (String)ret.get(3);	// 현재 사용안함.

		int size = 0;
		Date savedLastChange = null;
		try {
			String saveLastStr;
			// Column 4 is used when column 2 is null. By length, 19 parses as date-time, 10 as
			// date, and longer text is cut to 19, so 21 characters with ".0" become 19. Any other
			// length leaves null, which the fill method turns into now.
			if (ret.get(2) == null){
				size = ret.get(4).toString().length();
				saveLastStr = (String)ret.get(4);
			}
			else {
				size = ret.get(2).toString().length();
				saveLastStr = (String)ret.get(2);
			}

			if (size == 19)
				savedLastChange = formatter19.parse(saveLastStr);
			else if (size == 10)
				savedLastChange = formatter10.parse(saveLastStr);
			else if (size > 19)
				savedLastChange = formatter19.parse(saveLastStr.substring(0,19));
		} catch (IllegalArgumentException iae) {
			logger.warn(ret.get(2) + " or " + ret.get(4) + " is not a valid Date illegal-format for uid=[" + userid + "]");
			// An unparseable value falls back to the current time, so the login can still succeed.
			savedLastChange = new Date();
		} catch (ParseException e){
			logger.warn(ret.get(2) + " or " + ret.get(4) + " is not a valid Date at parsing-format for uid=[" + userid + "]");
			savedLastChange = new Date();
		}

		String savedLastLoginAuthLevel = (String)ret.get(5);
		Vector retVt = new Vector();

		boolean isMatchPasswd = false;

		// In hash mode, the salt is the row's last column and hashPassword(password, salt) must
		// equal the stored value. Otherwise the plain strings must be equal.
		if (this.pp.isUseHash()) {
			String salt = (String)ret.lastElement();
			String hashedPassword = pp.hashPassword(password, salt);

			/*
			 * salt + password를 해싱한것과 해당 유저에 저장된 패스워드를 비교한다.
			 * */
			if(hashedPassword.equals(savedPassword)) {
				isMatchPasswd = true;
			}

		} else {
			if(password.equals(savedPassword)) {
				isMatchPasswd = true;
			}
		}

		if(isMatchPasswd) {
			queryUpdateLastLoginInfo(userid, IP, TOA);
			return fillAuthenticationByPasswordReturnVector(0, userid, TOA, savedLastChange);
		}

		return fillAuthenticationByPasswordReturnVector(5401, userid, -1);
	}

	/**
	 * On success it returns [TRUE, first row]. On failure it returns [FALSE, code vector], with
	 * 5402 for an empty result and 5407 for communication or repository errors. Callers must check
	 * element 0 before casting element 1.
	 */
	private Vector queryGetIdentityByUserID(String userid) {
		Vector pv = new Vector();
		pv.add(userid);

		// Query Engine 에 질의.
		try {
			Vector res = this.qe.queryAnyRM("GET_IDENTITY_BY_USERID", pv);
			Vector row = (Vector)res.get(0);
			Vector ret = new Vector();
			ret.add(Boolean.TRUE);
			ret.add(row);
			return ret;
		} catch(CommunicationException ce) {
			logger.debug(ce);
			Vector ret = new Vector();
			ret.add(Boolean.FALSE);
			Vector row = fillAuthenticationByPasswordReturnVector(5407, "N/A", -1);
			ret.add(row);
			return ret;
		} catch(EmptyResultException ere) {
			logger.debug(ere);
			Vector ret = new Vector();
			ret.add(Boolean.FALSE);
			Vector row = fillAuthenticationByPasswordReturnVector(5402, "N/A", -1);
			ret.add(row);
			return ret;
		} catch(RepositoryException re) {
			logger.debug(re);
			Vector ret = new Vector();
			ret.add(Boolean.FALSE);
			Vector row = fillAuthenticationByPasswordReturnVector(5407, "N/A", -1);
			ret.add(row);
			return ret;
		}
	}

	/**
	 * Returns a one-element Vector holding a Boolean. A failed lookup gives false, and the enable
	 * flag is not checked.
	 */
	public Vector isMatchedPassword(String userId, String password) {
		
		Vector retVt = new Vector();
		boolean isMatchPasswd = false;

		Vector tempRet = this.queryGetIdentityByUserID(userId);
		if(tempRet.get(0).equals(Boolean.FALSE)) {
			// 조회 실패 시 오류 벡터와 비교하지 않는다.
			retVt.addElement(new Boolean(false));
			return retVt;
		}
		Vector ret = (Vector)(tempRet.get(1));

		String savedPassword = (String)ret.get(1);

		if(this.pp.isUseHash()){
			String salt = (String)ret.lastElement();
			String hashedPassword = pp.hashPassword(password, salt);

			/*
			 * salt + password를 해싱한것과 해당 유저에 저장된 패스워드를 비교한다.
			 * */
			if(hashedPassword.equals(savedPassword)) {
				isMatchPasswd = true;
			}

		} else {
			if(password.equals(savedPassword)) {
				isMatchPasswd = true;
			}
		}

		retVt.addElement(new Boolean(isMatchPasswd));
		return retVt;
	}

	/**
	 * Binds userid and enable character. It returns 5407 when the query reports no update, and
	 * 5413 in every other case, including exceptions.
	 */
	private Vector querySetEnableUser(String userid, String enableChar) {
		Vector pv = new Vector();
		pv.add(userid);
		pv.add(enableChar);

		/*
		 * SET_ENABLE_USER 결과값을 가져와서 체크한다.
		 */
		try{
			Vector re = qe.querySingleRM("SET_ENABLE_USER", pv);
			if (!qe.isUpdated(re)){
				return fillAuthenticationByPasswordReturnVector(5407, "N/A", -1);
			}
		} catch(Exception e){
			logger.error("계정에 락을 거는 도중 오류가 발생하였습니다.");
			return fillAuthenticationByPasswordReturnVector(5413, "N/A", -1);
		}

		return fillAuthenticationByPasswordReturnVector(5413, "N/A", -1);
	}

	/**
	 * Parameter order is timestamp, IP, TOA as text, then userid. Errors are only logged, so a
	 * failed update never changes the login result.
	 */
	private void queryUpdateLastLoginInfo(String userid, String IP, int TOA) {
		if (!this.isUseLastLoginInfo){
			logger.debug("Not use lastLoginInfo update");
			return;
		}

		logger.debug("lastLoginInfo update: "+ userid + ", " + new java.util.Date().toString()+", " + IP + ", " + TOA);
		Vector pv = new Vector();

		pv.add(this.timeFormatter.format(new java.util.Date()));
		pv.add(IP);
		pv.add("" + TOA);
		pv.add(userid);
		try {
			this.qe.querySingleRM("UPDATE_USER_LAST_LOGIN_INFO", pv);
		} catch(CommunicationException ce) {
			logger.debug("updateLastLoginInfo 도중 저장소와 통신 에러", ce);
		} catch(RepositoryException re) {
			logger.debug("UPDATE_USER_LAST_LOGIN_INFO 저장소 에러", re);
		}
	}

	/**
	 * 기존 패스워드를 확인한 뒤 DB에 패스워드를 변경시키는 메소드를 호출한다.
	 */
	public int changePassword(String userid, String oldPassword,String newPassword){

		// The method takes the same lookup, enable and password steps as authenticateByPassword,
		// but returns a bare int code.
		Vector para = new Vector();
		para.add(userid);

		Vector tempRet = this.queryGetIdentityByUserID(userid);
		if(tempRet.get(0).equals(Boolean.FALSE)) {
			return ((Integer)((Vector)tempRet.get(1)).get(0)).intValue();
		}

		Vector ret = (Vector)(tempRet.get(1));
		String savedEnable = (String)ret.get(0);
		String savedPassword = (String)ret.get(1);

		if(!savedEnable.equals("T")){
			logger.error("["+userid+"]는 사용 가능하지 않습니다");
			return 5403;
		}

		boolean isMatchPasswd = false;

		if(this.pp.isUseHash()){
			// In hash mode, the salt for the old password is read from column 8.
			String salt = (String)ret.get(8);
			logger.debug("authenticateByPassword salt["+salt+"]");
			String hashedPassword = pp.hashPassword(oldPassword, salt);

			/*
			 * salt + password를 해싱한것과 해당 유저에 저장된 패스워드를 비교한다.
			 * */
			if(hashedPassword.equals(savedPassword)) {
				isMatchPasswd = true;
			}

		} else {
			if(oldPassword.equals(savedPassword)) {
				isMatchPasswd = true;
			}
		}

		if(isMatchPasswd){
			try {

				return queryChangePassword(userid, oldPassword, newPassword);

			} catch (IllegalArgumentException iae) {
				// A message beginning with "[" carries a code inside brackets; "[5402] ..." yields
				// 5402. Any other message is rethrown.
				String mes = iae.getMessage();
				if (mes.indexOf("[") == 0)
					return new Integer(mes.substring(1, mes.indexOf("]"))).intValue();
				else
					throw iae;
			}
		} else {
			return 5401;
		}
	}


	/**
	 * Query Engine param에 변경할 password, oldPassword, userId와 변경 시각을 넣어 CHANGE_PASSWORD 질의를 수행한다.
	 * @return 변경이 성공하면 0, 실패하면 0이 아닌 값을 반환한다.
	 */
	private int queryChangePassword(String userid, String oldPassword,String newPassword) {

		// CHANGE_PASSWORD binds new password, old password, userid and timestamp in that order.
		Vector pv = new Vector();
		pv.add(newPassword);
		pv.add(oldPassword);
		pv.add(userid);
		pv.add(timeFormatter.format(new java.util.Date()));
		try {
			Vector res = this.qe.querySingleRM("CHANGE_PASSWORD", pv);
			Vector row = (Vector)res.get(0);
			// The first element of the first row reports the outcome: true gives 0, and false
			// gives 5407.
			if(((Boolean)row.get(0)).booleanValue()){
				return 0;
			}else{
				return 5407;
			}
		} catch(CommunicationException ce) {
			logger.error("During change password of " + userid, ce);
			return 5407;
		} catch(EmptyResultException ere) {
			return 5402;
		} catch(RepositoryException re) {
			logger.error("During change password of " + userid, re);
			return 5407;
		}
	}

	/**
	 * 세션키를 생성하고, 세션키와 IP, 시간을 암호화한 값 및 세션 시간을 돌려준다.
	 */
	public Vector getSessionKey(String IP) {

		byte[] sessionKey = new byte[16];
		try {
			SecureRandom random = SecureRandom.getInstance("FIPS186-2Appendix3","Lordara");
			random.nextBytes(sessionKey);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// 제공자를 쓸 수 없으면 기본 SecureRandom으로 채운다.
			new SecureRandom().nextBytes(sessionKey);
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			new SecureRandom().nextBytes(sessionKey);
		}

		//세션키와 IP, 시간을 암호화한다.
		String encSKIPAndTime = null;
		try {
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
			//WebSession 시간을 가져온다
			Element global = ConfigHelper.getGlobal();
			Element webSession = global.getChild("WebSession");
			int sessionTime = ConfigHelper.getIntAttribute(webSession, "sessiontime");
			res.add(new Integer(sessionTime));
		} catch (Exception e) {
			logger.error("[A] there isn't sessiontime?",e);
		}

		return res;
	}
	
	/**
	 * Arguments 0 to 4 are cookie fields, with empty strings turned into null. Arguments 5 and 6
	 * are the reuse time and session time as text, parsed with new Integer, so non-numeric text
	 * throws NumberFormatException.
	 */
	public Vector readNexessCookie (Vector args) throws APIException {
		String userId		= (String)args.elementAt(0);
		if (userId.equals("")) userId		= null;

		String userToa	= (String)args.elementAt(1);
		if (userToa.equals("")) userToa		= null;

		String userIp		= (String)args.elementAt(2);
		if (userIp.equals("")) userIp		= null;

		String userLat	= (String)args.elementAt(3);
		if (userLat.equals("")) userLat		= null;

		String userHmac	= (String)args.elementAt(4);
		if (userHmac.equals("")) userHmac	= null;

		String sessionReuseTime	= (String)args.elementAt(5);
		String sessionTime	= (String)args.elementAt(6);

		// Config values replace the two times only when both arguments are "0". If the config
		// cannot be read, 10 and 6000 are used.
		if (sessionReuseTime.equals("0") && sessionTime.equals("0")) {
			try {
				Element global = ConfigHelper.getGlobal();
				Element webSession	= global.getChild("WebSession");
				int configSessionTime = ConfigHelper.getIntAttribute(webSession, "sessiontime");
				int configSessionReuseTime = ConfigHelper.getIntAttribute(webSession, "reusetime");
				sessionReuseTime = String.valueOf(configSessionReuseTime);
				sessionTime = String.valueOf(configSessionTime);
			} catch (Exception e) {
				sessionReuseTime = "10";
				sessionTime = "6000";
			}
		}

		NexessSessionCookie nexessSessionCookie = new NexessSessionCookie(userId, userToa, userIp, userLat, userHmac);
		
		Vector retVector = Authentication.doAuth(nexessSessionCookie, new Integer(sessionReuseTime).intValue(), new Integer(sessionTime).intValue(), com.lordara.eam.keymanager.KeyManager.getFixedKey());

		return retVector;
	}

	/**
	 * A null key makes the length log throw; that exception is caught, and the key is still passed
	 * to the superclass.
	 */
	public boolean setKey(byte[] key) {
		try {
			logger.debug("******** setkey length = " + key.length);
		} catch(Exception e) {
			logger.debug("모냐");
		}
		return super.setKey(key);
	}
	
	public Vector logout(String id, String ip) {
		// Passing a null column skips the logout timestamp update.
		return logout(id, ip, null);
	}

	/**
	 * Always returns ["1"]. It writes an audit record (id, ip, "LOGOUT", "0", ""), and when a
	 * column name is given it stores the current timestamp in that column for the id. Any
	 * exception is only logged.
	 */
	public Vector logout(String id, String ip, String columnName) {
		Vector retVector = new Vector();
		retVector.add("1");

		try {

			Vector auditLogData = new Vector();
			auditLogData.add(id);
			auditLogData.add(ip);
			auditLogData.add("LOGOUT");
			auditLogData.add("0");
			auditLogData.add("");
			com.lordara.eam.auditmanager.Audit.info(com.lordara.eam.auditmanager.EventType.AUTHENTICATION, auditLogData);

			
			/* 로그아웃 시각을 입력해주는 부분.
			 * 이미 등록된 column이름을 사용하도록 해야 한다.
			 * 
			 * id하고 날짜를 잘 넣어주면 된다.
			 */
			if ((columnName != null) && (!columnName.equals(""))) { // null이 아닐 때 아래를 쓰는 구간
				
				String date = (new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)).format(new java.util.Date());
				
				String sql = "UPDATE_USERS_EXTERNAL_FIELD_DATE";
				ParameterVector columns = new ParameterVector();
				columns.add(columnName);

				ParameterVector pv = new ParameterVector();
				pv.add(date);
				pv.add(id);
				
				qe.dynamicQuerySingleRM(sql, columns, pv);
			}
		} catch(Exception e) {
			logger.error("로그아웃 감사로그 남기는중 오류 발생", e);
		}

		return retVector;
	}

	/**
	 * Runs the same expiry and IP checks as authenticateBy3rdParty but never removes the entry. It
	 * returns a single code: 0, 5531 or 5532.
	 */
	public Vector verifyNonce(byte[] nonce, String userIP) {
		Vector retVector = new Vector();
		NonceCache savedNC = null;
		try {
			String key = new String(Base64.encode(nonce));
			savedNC = (NonceCache) nonces.get(key);
		} catch (IOException ioe) {
			logger.error("Failed to base64 encode nonce",ioe);
			retVector.add(new Integer(5531));
			return retVector;
		}

		if(CHECK_NONCE_EXPIRED) {
			if(savedNC == null) {
				retVector.add(new Integer(5531));
				return retVector;
			}
			if(!savedNC.isValid()) {
				retVector.add(new Integer(5531));
				return retVector;
			}
		}
		if(CHECK_IP_CHANGE) {
			String savedIP = savedNC.IP;
			if(!(userIP.equals(savedIP))) {
				retVector.add(new Integer(5532));
				return retVector;
			}
		}

		retVector.add(new Integer(0));
		return retVector;
	}

	/**
	 * Removes the nonce entry by its Base64 key. A key that is not present is simply ignored.
	 */
	public Vector deleteNonce(byte[] nonce){
		Vector retVector = new Vector();
		try {
			String key = new String(Base64.encode(nonce));
			nonces.remove(key);
		} catch (IOException e) {
			logger.error("Failed to base64 encode nonce", e);
			retVector.add(new Integer(5531));
		}
		retVector.add(new Integer(0));
		return retVector;
	}
}
