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
 * This class allow to authenticate the user with user information in HTTP
 * request and configuration parameter in Secure Enforcer.
 */
public class Authentication
{
	private static Logger	logger	= Logger.getLogger(Authentication.class);

	/**
	 * Authenticates with the cookie domain and session settings taken from
	 * the shared configuration.
	 */
	public static int doAuth(HttpServletRequest req, HttpServletResponse res, NexessSessionCookie nsc) throws ServletException
	{
		return doAuth(req, res, nsc, null, 0, 0,  null);
	}
	
	/**
	 * Authenticate the user information. Create hmac value using internal key
	 * and compare with user information. Also check the session time. If the
	 * reuse time has passed, create hmac value from updated time and set the
	 * new time and hmac cookies.
	 * 
	 * @param req
	 * @param res
	 * @param nsc
	 *          user cookie instance
	 * @param domain
	 *          cookie domain; if null, the shared configuration is used
	 * @param sessionReuseTime
	 * @param sessionTime
	 * @param hmacKey
	 * @return
	 * @throws ServletException
	 */
	public static int doAuth(HttpServletRequest req, HttpServletResponse res,
			NexessSessionCookie nsc, String domain, int sessionReuseTime, int sessionTime, byte[] hmacKey) throws ServletException
	{
		// A null domain means the caller supplied no settings. Reuse time, session time and HMAC
		// key all come from the shared configuration, and any passed values are ignored.
		if(domain == null) {
			try {
				domain = NLSHelper.getCookieDomain(req);
			} catch (MalformedURLException mure) {
				// Falls back to the shared cookie domain when it cannot be taken from the request.
				logger.error("cookie domain from SharedMemoryEmulator", mure);
				domain= SharedMemoryEmulator.getCookieDomain();
			}
			sessionReuseTime= SharedMemoryEmulator.getSessionReuseTime();
			sessionTime= SharedMemoryEmulator.getSessionTime();
			hmacKey= SharedMemoryEmulator.getHMacKey();
		}
		
		String path = "/";
		int ret;	
		
		ret = checkCookies(req,res,nsc,domain,path);

		// Anonymous and incomplete cookies stop here, before any time or HMAC work.
		if (ret != SECode.RC_OK) {
			return ret;
		}

		long cookedLAT = 0;
		long currentTime = System.currentTimeMillis() / 1000;	
		
		try {
			cookedLAT = Long.parseLong(nsc.userLAT);
		} catch (NumberFormatException e) {
			logger.error("Nexess Session Cookie : LAT Format Exception", e);
		}

		// Runs before the HMAC check, so an expired session reports EC_SESSION_TIME even if the
		// HMAC is also wrong.
		ret = checkSessionTime(req,res, nsc.userLAT ,cookedLAT, currentTime,domain,path,sessionTime);
		
		if (ret != SECode.RC_OK) {
			return ret;
		}

		// Checks the HMAC against the cookie's current LAT before a new LAT is issued.
		ret = checkHMAC(req,res,nsc,domain,path, hmacKey);

		if (ret != SECode.RC_OK) {
			return ret;
		}	
		
		// Not absolute: a LAT in the future never triggers a refresh. With reuse time 300, a LAT
		// 400 s old gets new LAT and HMAC cookies.
		if ((currentTime - cookedLAT) > sessionReuseTime) {
			String curruentLAT = String.valueOf(currentTime);
			// The new LAT is part of the material, so the new HMAC matches only the LAT cookie set
			// with it.
			String material = nsc.userID + nsc.userIP + curruentLAT + nsc.userTOA;
			
			String hmacRet = CookieManager.makeHmac(material, hmacKey);
			if (hmacRet == null) {
				CookieManager.addErrorCookie(SECode.EC_HMAC,
						domain, path, req, res);
				logger
						.error("["+ SECode.EC_HMAC +"] : hmac cookie value is null.");
				return SECode.EC_HMAC;
			}

			CookieManager.addCookie(SECode.USER_LAT, curruentLAT, domain,
					path, req, res);

			CookieManager.addCookie(SECode.USER_HMAC, hmacRet, domain, path, req,
					res);

		}

		return ret;
	}

	protected static int checkCookies(HttpServletRequest req,
			HttpServletResponse res, NexessSessionCookie nsc, String domain,
			String path) throws ServletException {
		int ret = SECode.RC_OK;

		// Anonymous users get a code but no cookie changes.
		if (nsc.isAnonymous()) {
			ret = SECode.ANONYMOUS_USER;	
			return ret;
		} else if (nsc.isEntired() == false) {																			// missing cookie values
			// Incomplete cookies are cleared and replaced by an error cookie.
			CookieManager.removeNexessCookie(domain, res);
			CookieManager.addErrorCookie(SECode.EC_LOGIN_COOKIE, domain, path, req, res);
			ret = SECode.EC_LOGIN_COOKIE;
		}
		return ret;
	}

	protected static int checkIP(HttpServletRequest req,
			HttpServletResponse res, String strIP, String domain, String path)throws ServletException {
		int ret = SECode.RC_OK;

		String strCurIP = req.getRemoteAddr();
		
		if (strCurIP.equals(strIP) != true) {
			CookieManager.addErrorCookie(SECode.EC_IP, domain, path, req, res);
			ret = SECode.EC_IP;
			logger.debug("Request IP : " + strCurIP);
			logger.debug("Cookie IP : " + strIP);
		}

		return ret;
	}

	/**
	 *  Check cookie about session time 
	 * @param req
	 * @param res
	 * @param strLAT String
	 * @param cookedLAT long
	 * @param currentTime long
	 * @param domain String
	 * @param path String
	 * @param sessionTime int
	 * @return int
	 * @throws ServletException
	 */
	protected static int checkSessionTime(HttpServletRequest req,
			HttpServletResponse res, String strLAT, long cookedLAT,long currentTime, String domain, String path,int sessionTime)throws ServletException {
		int ret = SECode.RC_OK;

		// Absolute difference, so a LAT too far in the future also expires. With sessionTime 1800,
		// a LAT 1000 s ahead passes and 2000 s ahead fails.
		if (Math.abs(currentTime - cookedLAT) > sessionTime) {
			CookieManager.addErrorCookie(SECode.EC_SESSION_TIME, domain, path, req, res);
			ret = SECode.EC_SESSION_TIME;
			
			String fullURL = HttpUtils.getRequestURL(req).toString();
			// Stores the requested URL in a cookie alongside the expiry error.
			CookieManager.addCookie(SECode.USER_URL, fullURL, domain, path, req, res);
		}
		return ret;
	}

	protected static int checkHMAC(HttpServletRequest req,
			HttpServletResponse res, NexessSessionCookie nsc, String domain, String path, byte[] hmacKey)
			throws ServletException {
		int ret = SECode.RC_OK;
		String material = nsc.getHMACInputString();
		String hmacRet = CookieManager.makeHmac(material, hmacKey);
		if (hmacRet == null) {
			CookieManager.addErrorCookie(SECode.EC_HMAC, domain, path, req, res);
			ret = SECode.EC_HMAC;
			logger.error("["+ SECode.EC_HMAC +"] : can't make hmac value to compare");
			return ret;
		}

		// A null HMAC is handled above, so equals here never throws.
		if (!hmacRet.equals(nsc.userHMAC)) {
			CookieManager.addErrorCookie(SECode.EC_HMAC, domain, path, req, res);
			ret = SECode.EC_HMAC;
			logger.error("["+ SECode.EC_HMAC +"] : hmac value is not equal may be that is spoiled : user.HMAC ["
					+ nsc.userHMAC + "]");
			return ret;
		}

		return ret;
	}	
	
	
	
	

	/**
	 * Authenticate the user information without a servlet request. Create hmac
	 * value using the given key and compare with user information. Also check
	 * the session time. If the reuse time has passed, create hmac value from
	 * updated time.
	 * 
	 * @param nexessSessionCookie
	 *          user cookie instance
	 * @param sessionReuseTime
	 * @param sessionTime
	 * @param hmacKey
	 * @return vector of result code, new LAT and new hmac value
	 */
	public static Vector doAuth(NexessSessionCookie nexessSessionCookie,
			int sessionReuseTime, int sessionTime, byte[] hmacKey){
		
		String path = "/";
		
		// Slot 0 holds the result code as a string; slots 1 and 2 hold a new LAT and HMAC, or stay
		// "" when no refresh happens.
		Vector retVector = new Vector();
		retVector.addElement(String.valueOf(SECode.RC_OK));   //[0]
		retVector.addElement(""); //[1]
		retVector.addElement(""); //[2]

		int ret;
		if (nexessSessionCookie.isAnonymous()) {
			ret = SECode.ANONYMOUS_USER;
		} else if (nexessSessionCookie.isEntired() == false) { // missing cookie
																													 // values
			ret = SECode.EC_LOGIN_COOKIE;
		} else {
			ret = SECode.RC_OK;
		}

		if (ret != SECode.RC_OK) {
			retVector.setElementAt(String.valueOf(ret), 0);
			return retVector;
		}

		// check session expire time
		long cookedLAT = Long.parseLong(nexessSessionCookie.userLAT);
		long currentTime = System.currentTimeMillis() / 1000;

		if (Math.abs(currentTime - cookedLAT) > sessionTime) {
			ret = SECode.EC_SESSION_TIME;
		}

		if (ret != SECode.RC_OK) {
			retVector.setElementAt(String.valueOf(ret), 0);
			return retVector;
		}

		// check hmac value matching
		String material = nexessSessionCookie.getHMACInputString();
		String hmacRet = CookieManager.makeHmac(material, hmacKey);
		if (hmacRet == null) {
			ret = SECode.EC_HMAC;
		} else if (!hmacRet.equals(nexessSessionCookie.userHMAC)) {
			ret = SECode.EC_HMAC;
		}

		if (ret != SECode.RC_OK) {
			retVector.setElementAt(String.valueOf(ret), 0);
			return retVector;
		}

		// create new hmac value if reuse timeout passed
		if ((currentTime - cookedLAT) > sessionReuseTime) {

			String currentLAT = String.valueOf(currentTime);

			material = nexessSessionCookie.userID + nexessSessionCookie.userIP + currentLAT + nexessSessionCookie.userTOA;
			hmacRet = CookieManager.makeHmac(material, hmacKey);
			if (hmacRet == null) {
				ret = SECode.EC_HMAC;
			}
			retVector.setElementAt(currentLAT, 1);
			retVector.setElementAt(hmacRet, 2);
		}		 

		
		return retVector;
	}	
	
	
	
}
