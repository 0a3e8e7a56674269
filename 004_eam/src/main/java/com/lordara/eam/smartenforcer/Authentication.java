/*
 * Checks a request's session cookie and, when it passes, refreshes its last-access time (LAT) and
 * HMAC. The servlet form of doAuth runs checkCookies, checkSessionTime and checkHMAC in that order
 * and stops at the first nonzero code, each of which has already written an error cookie through
 * CookieManager. The Vector form repeats the same steps without touching any request or response,
 * returning the code, new LAT and new HMAC to its caller instead.
 */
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
 * Cookie관련 검사를 한다.
 */
public class Authentication
{
	private static Logger logger = Logger.getLogger(Authentication.class);
	
	/**
	 * 모든필요한 상태를 다 가져와서 인증을 수행한다.
	 * @return 성공할 경우 0
	 */
	public static int doAuth(HttpServletRequest req, HttpServletResponse res, NexessSessionCookie nsc)
	throws ServletException{
		// With a null domain, the full overload reads the domain, both session times and the HMAC
		// key from SharedMemoryEmulator.
		return doAuth(req,res,nsc,null,0,0,null);
	}
	
	public static int doAuth(HttpServletRequest req, HttpServletResponse res, NexessSessionCookie nsc, String domain,
							int sessionReuseTime, int sessionTime, byte[] hmacKey)
	throws ServletException
	{
		 // The other three settings are replaced only in this branch, so a caller that supplies a
		 // domain must also supply the times and key it wants used.
		 if(domain == null){
			try{
				// If the domain can't be derived from the request URL, the shared configured
				// domain is used instead.
				domain = NLSHelper.getCookieDomain(req);
			}catch(MalformedURLException mure){
				logger.error("cookie domain from SharedMemoryEmulator", mure);
				domain = SharedMemoryEmulator.getCookieDomain();
			}
			sessionReuseTime	= SharedMemoryEmulator.getSessionReuseTime();
			sessionTime			= SharedMemoryEmulator.getSessionTime();
			hmacKey				= SharedMemoryEmulator.getHMacKey();
		 }
		 
		 // cookie path는 고정
		 String path	= "/";
		 
		// From here on, any nonzero code is returned at once and the later checks don't run.
		int ret = checkCookies(req, res, nsc, domain, path);
		if (ret !=0) return ret;

		// long type 으로 lat을 변경
		// 현재 시각과 비교해야 하므로...
		long cookedLAT = 0;
		// 현재 시각을 구해서 비교한다.
		long currentTime = System.currentTimeMillis() / 1000;
		try{
			// A non-numeric LAT leaves cookedLAT at 0, so the elapsed time is the whole epoch in
			// seconds and checkSessionTime returns 1001 unless sessionTime is at least that large.
			cookedLAT = Long.parseLong(nsc.userLAT);
		}catch(NumberFormatException e){
			logger.error("Nexess Session Cookie : LAT Format Exception", e);
		}

		ret = checkSessionTime(req, res, nsc.userLAT, cookedLAT, currentTime, domain, path, sessionTime);
		if (ret !=0) return ret;

		// The HMAC is verified only after expiry passes, and before any new LAT is issued.
		ret = checkHMAC(req, res, nsc, domain, path, hmacKey);
		if (ret !=0) return ret;

		// 다음 체크로부터 필요해지는 정보들
		String value;
        String curruentLAT;

		// Example: LAT 1000, now 1400, reuse 300 gives 400 > 300, so LAT 1400 and a new HMAC are
		// written; at now 1200 the gap is 200 and the cookies stay unchanged.
		if((currentTime - cookedLAT) > sessionReuseTime)
		{
			//in order to make value for LAT
			curruentLAT = String.valueOf(currentTime);

		  	//in order to verify value to HMAC(Message Authentication Code)
		  	value = nsc.userID
                    + nsc.userIP
                    + curruentLAT
                    + nsc.userTOA;

		  	// 갱신된 LAT으로 새 HMAC을 만든다
            value = CookieManager.makeHmac(value,hmacKey);

            // The fields are joined without separators; checkHMAC on the next request passes only
            // if getHMACInputString builds this same string from the refreshed cookie.
            if (value == null)
			{
				CookieManager.addErrorCookie(1002, domain, path, req, res);
				logger.error("[1002] : hmac cookie value is null.");
				return 1002;
			}

			// Both cookies are written together so that the LAT and the HMAC computed over it stay
			// a matching pair.
			CookieManager.addCookie("LordaraEamULAT", curruentLAT, domain, path, req, res);
			CookieManager.addCookie("LordaraEamUHMAC", value, domain, path, req, res);
		}
		return ret; //0
	}
	
	protected static int checkCookies(HttpServletRequest req, HttpServletResponse res, NexessSessionCookie nsc,
                                      String domain, String path)
	throws ServletException
	{
		// An anonymous cookie returns 100 without clearing cookies or adding an error cookie.
		if (nsc.isAnonymous())
		{
			return 100;
		}

		// An incomplete cookie set is cleared first, and then error cookie 1000 is added.
		if (!nsc.isEntired())
		{
			// 서로 쌍으로 오지 않았다.	
			CookieManager.removeNexessCookie(domain, res);
			CookieManager.addErrorCookie(1000, domain, path, req, res);
			return 1000;
		}

		return 0;
	}

	protected static int checkIP(HttpServletRequest req, HttpServletResponse res, String strIP,
                                 String domain, String path)
	throws ServletException
	{
		int ret = 0;
		// The remote address must match the cookie IP string exactly; otherwise error cookie 1004
		// is set and 1004 is returned.
		String strCurIP = req.getRemoteAddr();

		if (!strCurIP.equals(strIP))
		{
			CookieManager.addErrorCookie(1004, domain, path, req, res);
			logger.debug("Request IP : " + strCurIP);
			logger.debug("Cookie IP : " + strIP);
			ret = 1004;
		}
		
		return ret;
	}

	protected static int checkSessionTime(HttpServletRequest req, HttpServletResponse res, String strLAT, long cookedLAT, long currentTime,
                                          String domain, String path, int sessionTime)
	throws ServletException
	{
		// Because of Math.abs, a LAT in the future fails as well; for example, sessionTime 3600,
		// LAT 1000 and now 4700 give 3700 > 3600, so 1001.
		if (Math.abs(currentTime - cookedLAT) > sessionTime)
		{
			CookieManager.addErrorCookie(1001, domain, path, req, res);
			// HttpUtils.getRequestURL gives scheme, host, port and path without the query string,
			// and this is stored in its own cookie.
			String fullURL = HttpUtils.getRequestURL(req).toString();
            CookieManager.addCookie("LordaraEamUURL", fullURL, domain, path, req, res);
			return 1001;
		}
		
		return 0;
	}
	
	protected static int checkHMAC(HttpServletRequest req, HttpServletResponse res, NexessSessionCookie nsc, String domain,
                                   String path, byte[] hmacKey)
	throws ServletException
	{
		int ret = 0;
		String value = nsc.getHMACInputString();
		// hmac 만들기
		value = CookieManager.makeHmac(value,hmacKey);
		// If no HMAC can be computed, the result is the same code, 1002, as a mismatch.
		if (value == null)
		{

			CookieManager.addErrorCookie(1002, domain, path, req, res);
			ret = 1002;
			logger.error("[1002] : can't make hmac value to compare");
			return ret;
		}
		

        if (!value.equals(nsc.userHMAC)) {
            CookieManager.addErrorCookie(1002, domain, path, req, res);
            ret = 1002;
            logger.error("[1002] : hmac value is not equal may be that is spoiled : user.HMAC ["+
            		nsc.userHMAC+"]");
		}
		return ret;
	}

	/**
	 * Element 0 holds the code as a string; elements 1 and 2 start empty. No cookies are written,
	 * and only the result codes are reported.
	 */
	public static Vector doAuth(NexessSessionCookie nexessSessionCookie, int sessionReuseTime, int sessionTime, byte[] hmacKey) {
		System.out.println("===========================================");
		System.out.println("doAuth");
		System.out.println("===========================================");
		// cookie path는 고정
		String path = "/";
		String value;
		String currentLAT;
		long cookedLAT;
		long currentTime;
		Vector retVector = new Vector();
		
		//ret
		retVector.addElement(String.valueOf(0));
		//LAT
		retVector.addElement("");
		//HMACKey
		retVector.addElement("");
		
		//check COOKIE
		int ret = 0;
		if (nexessSessionCookie.isAnonymous()) {
			ret = 100;
		}else if(!nexessSessionCookie.isEntired()) {
			// 서로 쌍으로 오지 않았다.	
			ret = 1000;
		}
		if(ret!=0) {
			retVector.setElementAt(String.valueOf(ret), 0);
			return retVector;
		}
		
		// long type 으로 lat을 변경
		// 현재 시각과 비교해야 하므로...
		cookedLAT = 0;
		// 현재 시각을 구해서 비교한다.
		currentTime = System.currentTimeMillis() / 1000;

		// Unlike the servlet form, a non-numeric LAT throws NumberFormatException out of this
		// method.
		cookedLAT = Long.parseLong(nexessSessionCookie.userLAT);
		// check LAT for session time
		System.out.println("currentTime ==================>>> " + currentTime);
		System.out.println("cookedLAT ====================>>> " + cookedLAT);
		System.out.println("sessionTime ==================>>> " + sessionTime);
		if(Math.abs(currentTime - cookedLAT) > sessionTime) {
			ret = 1001;
		}
		if(ret!=0) {
			retVector.setElementAt(String.valueOf(ret), 0);
			return retVector;
		}
		
		//check HMAC - check to be spoiled for user.ID to TOA
        //make hmac  - hmac key for verify to user cookie
		value = nexessSessionCookie.getHMACInputString();
		// hmac 만들기
		value = CookieManager.makeHmac(value,hmacKey);
		if (value == null) {
			ret = 1002;
		}
        else if (!value.equals(nexessSessionCookie.userHMAC)) {
			ret = 1002;
		}
		if(ret!=0) {
			retVector.setElementAt(String.valueOf(ret), 0);
			return retVector;
		}

		// sessionReuseTime이 지났으면 LAT과 HMAC을 새로 만든다
		System.out.println("sessionReuseTime ==================>>> " + sessionReuseTime);
		if((currentTime - cookedLAT) > sessionReuseTime) {
			System.out.println("3333333333333333");
			//in order to make value for LAT
			currentLAT = String.valueOf(currentTime);

		  	//in order to verify value to HMAC(Message Authentication Code)
		  	value = nexessSessionCookie.userID
                      + nexessSessionCookie.userIP
                      + currentLAT
                      + nexessSessionCookie.userTOA;

		  	// 갱신된 LAT으로 새 HMAC을 만든다
            value = CookieManager.makeHmac(value,hmacKey);

            if (value == null)
			{
				ret = 1002;
			}
			
			// Elements 1 and 2 are filled only when the reuse time has passed; otherwise they stay
			// empty, which lets the caller tell a refresh from no change.
			retVector.setElementAt(currentLAT, 1);
			retVector.setElementAt(value, 2);

		}
		return retVector;
	}

}
