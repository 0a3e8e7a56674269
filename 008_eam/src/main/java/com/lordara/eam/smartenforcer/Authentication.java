package com.lordara.eam.smartenforcer;

import com.lordara.eam.nls.CookieManager;
import com.lordara.eam.nls.NLSHelper;
import com.lordara.eam.seadmin.SharedMemoryEmulator;

import java.net.MalformedURLException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import org.apache.log4j.Logger;

/**
 * Nexess SE 인증 관련 API 클래스입니다.
 *
 */
public class Authentication
{
	/* Log4j logger */
	private static Logger logger = Logger.getLogger(Authentication.class);
	
	/**
	 * 인증 결과만 받고 싶다면 이 함수를 사용합니다.<br>
	 * 쿠키 도메인, 세션 유지 시간, 재발급 시간, HMAC key는 SharedMemoryEmulator의 설정 값을 사용합니다.
	 *
	 * @param req  JSP의 request.
	 * @param res  JSP의 response. 인증 실패시 Error Cookie를 셋팅한다.
	 * @param nsc  NexessSessionCookie 객체.
	 * @return ErrorCode 이상이 없을 경우 0
	 * @throws ServletException
	 */
	public static int doAuth(HttpServletRequest req, HttpServletResponse res,
							 NexessSessionCookie nsc)
		throws ServletException
	{
		// The null domain makes the full overload load domain, reuse time, session time and key
		// from shared settings, so these zeros and this null key are not used.
		return doAuth(req,res,nsc,null,0,0,null);
	}

	/**
	 * Nexess SE 인증을 수행합니다.<br>
	 * 이 때, LAT, HMAC 등을 셋팅하기 때문에 반드시 response가 필요합니다.
	 *
	 * @param req  JSP의 request.
	 * @param res  JSP의 response. 인증 실패시 Error Cookie를 셋팅한다.
	 * @param nsc  NexessSessionCookie 객체.
	 * @param domain  Nexess SE 쿠키 도메인을 넣는다.
     *                null이면 쿠키 도메인, sessionReuseTime, sessionTime, hmacKey를 모두 shared memory로부터 셋팅한다.
	 * @param sessionReuseTime LAT, HMAC 쿠키를 새로 발급하기까지의 시간. (초 단위임을 반드시 유의)
	 * @param sessionTime 접속을 유지할 시간. (초 단위임을 반드시 유의)
	 * @param hmacKey  HMAC 계산을 위한 key.
	 * @return ErrorCode 이상이 없을 경우 0
	 * @throws ServletException
	 */
	public static int doAuth(HttpServletRequest req, HttpServletResponse res,
							 NexessSessionCookie nsc, String domain,
							 int sessionReuseTime, int sessionTime, byte[] hmacKey)
		throws ServletException
	{
		// A null domain replaces all four settings together, so a caller cannot override only some
		// of them.
		if( domain == null ) {
			try {
				domain = NLSHelper.getCookieDomain(req);
			} catch(MalformedURLException mure) {
				logger.error("cookie domain from SharedMemoryEmulator", mure);
				// If no domain can be derived from the request URL, the configured domain is used;
				// the failure is only logged.
				domain = SharedMemoryEmulator.getCookieDomain();
			}
			sessionReuseTime = SharedMemoryEmulator.getSessionReuseTime();
			sessionTime = SharedMemoryEmulator.getSessionTime();
			hmacKey = SharedMemoryEmulator.getHMacKey();
		}
		// Root path, so error and reissued cookies apply to the whole site.
		String path = "/";

		/*
		 * 필수 쿠키 항목들이 빠지지 않고 있는지 확인.
		 */
		int ret = checkCookies(req, res, nsc, domain, path);
		if(ret != 0) return ret;

		long cookedLAT = 0;
		// Seconds, to match the LAT stored in the cookie and the second-based sessionTime and
		// sessionReuseTime.
		long currentTime = System.currentTimeMillis() / 1000;
		try {
			// A malformed LAT leaves cookedLAT at 0, so the session-time check below measures
			// against the whole epoch second count.
			cookedLAT = Long.parseLong(nsc.userLAT);
		} catch(NumberFormatException e) {
			logger.error("Nexess Session Cookie : LAT Format Exception", e);
		}

		/*
		 * NexessSE 접속 시간 제한을 넘지 않았는지 확인.
		 */
		ret = checkSessionTime(req, res, nsc.userLAT, cookedLAT, currentTime, domain, path, sessionTime);
		if(ret != 0) return ret;

		/*
		 * HMAC이 쿠키에서 가져온 값과 일치하는지 확인한다.
		 */
		ret = checkHMAC(req, res, nsc, domain, path, hmacKey);

		if(ret != 0) return ret;

		/*
		 * SE_NEXESS를 새로 쓰려면 LAT, HMAC을 새로 계산하여 쿠키에 셋팅해야 한다.
		 */
		if( (currentTime - cookedLAT) > sessionReuseTime) {
			// Reissue happens only after every check has passed. With sessionReuseTime 300, a LAT
			// 301 seconds old is reissued and one 300 seconds old is not.
			String curruentLAT = String.valueOf(currentTime);
			// Same field order as the checked input, UID + R_IP + R_TIME + TOA with no separators,
			// so the reissued pair verifies on the next request.
			String material = (new StringBuffer()
				.append(nsc.userID).append(nsc.userIP).append(curruentLAT).append(nsc.userTOA)).toString();
			String hmacRet = CookieManager.makeHmac(material, hmacKey);
			if(hmacRet == null) {
				CookieManager.addErrorCookie(SECode.EC_HMAC, domain, path, req, res);
				logger.error("[1002] : hmac cookie value is null.");
				return SECode.EC_HMAC;
			}
			// LAT and HMAC are written as a pair because the new HMAC covers the new LAT.
			CookieManager.addCookie(SECode.USER_LAT, curruentLAT, domain, path, req, res);
			CookieManager.addCookie(SECode.USER_HMAC, hmacRet, domain, path, req, res);
		}

		return ret;
	}

	/**
	 * 필수 쿠키 항목을 확인하고 쿠키에 문제가 있을 경우 Nexess 쿠키를 지우고 Error Cookie를 셋팅합니다.
	 *
	 * @param req  JSP의 request.
	 * @param res  JSP의 response. 인증 실패시 Error Cookie를 셋팅한다.
	 * @param nsc  NexessSessionCookie 객체.
	 * @param domain  Nexess SE 쿠키 도메인을 넣는다.
	 * @param path  쿠키의 Path.
	 * @return ErrorCode 이상이 없을 경우 0
	 * @throws ServletException
	 */
	protected static int checkCookies(HttpServletRequest req, HttpServletResponse res,
								      NexessSessionCookie nsc,
								      String domain, String path)
		throws ServletException
	{
		// An anonymous user is reported without removing cookies or setting an error cookie,
		// unlike an incomplete cookie set.
		if( nsc.isAnonymous() )
			return SECode.ANONYMOUS_USER;
		else if( !nsc.isEntired() ) {
			// Existing Nexess cookies are removed before the error cookie is added.
			CookieManager.removeNexessCookie(domain, res);
			CookieManager.addErrorCookie(SECode.EC_LOGIN_COOKIE, domain, path, req, res);
			return SECode.EC_LOGIN_COOKIE;
		}
		return 0;
	}

	/**
	 * 접속 IP가 쿠키의 IP와 일치하는지 확인합니다.
	 *
	 * @param req  JSP의 request.
	 * @param res  JSP의 response. 인증 실패시 Error Cookie를 셋팅한다.
	 * @param strIP NexessSessionCookie로부터 가져온 사용자의 IP 주소
	 * @param domain  Nexess SE 쿠키 도메인을 넣는다.
	 * @param path  쿠키의 Path.
	 * @return ErrorCode 이상이 없을 경우 0
	 * @throws ServletException
	 */
	protected static int checkIP(HttpServletRequest req, HttpServletResponse res, String strIP, String domain, String path)
		throws ServletException
	{
		int ret = 0;

		/*
		 * 쿠키에 기록된 IP와 요청을 보낸 IP가 틀리면 안된다.
		 */

		String strCurIP = req.getRemoteAddr();
		// Plain string comparison, so two textual forms of the same address do not match.
		if(!strCurIP.equals(strIP)) {
			CookieManager.addErrorCookie(SECode.EC_IP, domain, path, req, res);
			logger.debug("Request IP : " + strCurIP);
			logger.debug("Cookie IP : " + strIP);
			return SECode.EC_IP;
		}

		return ret;
	}

	/**
	 * 사용자가 NexessSE에 접속한 시간이 제한된 시간 내에 있는지를 확인합니다.
	 *
	 * @param req  JSP의 request.
	 * @param res  JSP의 response. 인증 실패시 Error Cookie를 셋팅한다.
	 * @param strLAT	쿠키에 저장된 최근 접속 시간.
	 * @param cookedLAT	쿠키에서 가져온 시간을 Long Type으로 변환한 것.
	 * @param currentTime	현재 시간. System.currentTimeMillis() / 1000;
	 * @param domain  Nexess SE 쿠키 도메인을 넣는다.
	 * @param path  쿠키의 Path.
	 * @param sessionTime 접속을 유지할 시간. (초 단위)
	 * @return ErrorCode 이상이 없을 경우 0
	 * @throws ServletException
	 */
	protected static int checkSessionTime(HttpServletRequest req, HttpServletResponse res,
										  String strLAT, long cookedLAT, long currentTime,
										  String domain, String path, int sessionTime)
		throws ServletException
	{
		/*
		 * 접속 가능 시간 설정
		 */
		if(Math.abs(currentTime - cookedLAT) > sessionTime) {
			// Math.abs rejects a LAT too far in the future as well as one too old. With
			// sessionTime 3600, a LAT 3601 seconds old or 3601 seconds ahead fails, and exactly
			// 3600 passes.
			CookieManager.addErrorCookie(SECode.EC_SESSION_TIME, domain, path, req, res);
			String fullURL = HttpUtils.getRequestURL(req).toString();
			// The URL of the rejected request is kept in a cookie beside the error cookie.
			CookieManager.addCookie(SECode.USER_URL, fullURL, domain, path, req, res);
			return SECode.EC_SESSION_TIME;
		}
		return 0;
	}

	/**
	 * HMAC 입력 알고리즘 [UID + R_IP + R_TIME + TOA] 를 통해 만들어진 HMAC 값과
	 * LordaraEamUHMAC 쿠키의 값이 변조되지 않았는지 확인합니다.
	 *
	 * @param req  JSP의 request.
	 * @param res  JSP의 response. 인증 실패시 Error Cookie를 셋팅한다.
	 * @param nsc  NexessSessionCookie 객체
	 * @param domain  Nexess SE 쿠키 도메인을 넣는다.
	 * @param path  쿠키의 Path.
	 * @param hmacKey	HMAC 계산을 위해 필요한 Key
	 * @return ErrorCode 이상이 없을 경우 0
	 * @throws ServletException
	 */
	protected static int checkHMAC(HttpServletRequest req, HttpServletResponse res,
	                               NexessSessionCookie nsc, String domain, String path,
								   byte[] hmacKey)
		throws ServletException
	{
		int ret = 0;

		String material = nsc.getHMACInputString();
		String hmacRet = CookieManager.makeHmac(material, hmacKey);
		if(hmacRet == null) {
			CookieManager.addErrorCookie(SECode.EC_HMAC, domain, path, req, res);
			logger.error("[1002] : can't make hmac value to compare");
			return SECode.EC_HMAC;
		}

		// The recomputed value must match the cookie string exactly.
		if(!hmacRet.equals(nsc.userHMAC)) {
			CookieManager.addErrorCookie(SECode.EC_HMAC, domain, path, req, res);
			logger.error(new StringBuffer().append("[").append(SECode.EC_HMAC)
						 .append("] : hmac value is not equal may be that is spoiled : user.HMAC [")
						 .append(nsc.userHMAC)
						 .append("]").toString());
			return SECode.EC_HMAC;
		}

		return ret;
	}


	/*
	 * response 없이 인증을 수행하고 [결과 코드, 새 LAT, 새 HMAC]을 Vector로 돌려준다.
	 */
	public static Vector doAuth(NexessSessionCookie nexessSessionCookie,
							    int sessionReuseTime, int sessionTime, byte[] hmacKey)
	{
		String path = "/";
		// Result layout: index 0 is the result code as a string, 1 the new LAT, 2 the new HMAC.
		// Indexes 1 and 2 stay "" unless a reissue is due.
		Vector retVector = new Vector();
		retVector.addElement(String.valueOf(SECode.RC_OK));
		retVector.addElement("");
		retVector.addElement("");

		/*
		 * 필수 쿠키 항목들이 빠지지 않고 있는지 확인.
		 */
		int ret;
		// Same checks and order as the response-based doAuth, but no cookies are written.
		if(nexessSessionCookie.isAnonymous())
			ret = SECode.ANONYMOUS_USER;
		else if(!nexessSessionCookie.isEntired())
			ret = SECode.EC_LOGIN_COOKIE;
		else
			ret = SECode.RC_OK;

		if(ret != 0) {
			retVector.setElementAt(String.valueOf(ret), 0);
			return retVector;
		}

		long cookedLAT = Long.parseLong(nexessSessionCookie.userLAT);
		long currentTime = System.currentTimeMillis() / 1000;

		/*
		 * NexessSE 접속 시간 제한을 넘지 않았는지 확인.
		 */
		if(Math.abs(currentTime - cookedLAT) > sessionTime)
			ret = SECode.EC_SESSION_TIME;

		if(ret != 0) {
			retVector.setElementAt(String.valueOf(ret), 0);
			return retVector;
		}

		/*
		 * HMAC이 쿠키에서 가져온 값과 일치하는지 확인한다.
		 */
		String material = nexessSessionCookie.getHMACInputString();
		String hmacRet = CookieManager.makeHmac(material, hmacKey);

		if(hmacRet == null)
			ret = SECode.EC_HMAC;
		else if(!hmacRet.equals(nexessSessionCookie.userHMAC))
			ret = SECode.EC_HMAC;

		if(ret != 0) {
			retVector.setElementAt(String.valueOf(ret), 0);
			return retVector;
		}

		/*
		 * 재발급 시간이 지났으면 LAT, HMAC을 새로 계산하여 결과 Vector에 담는다.
		 */
		if( (currentTime - cookedLAT) > sessionReuseTime) {
			String currentLAT = String.valueOf(currentTime);
			material = (new StringBuffer().append(nexessSessionCookie.userID).append(nexessSessionCookie.userIP)
						.append(currentLAT).append(nexessSessionCookie.userTOA)).toString();
			hmacRet = CookieManager.makeHmac(material, hmacKey);

			if(hmacRet == null)
				ret = SECode.EC_HMAC;
			// Index 1 holds the new LAT in decimal seconds, and index 2 holds the HMAC computed
			// over it.
			retVector.setElementAt(currentLAT, 1);
			retVector.setElementAt(hmacRet, 2);
		}

		return retVector;
	}

}
