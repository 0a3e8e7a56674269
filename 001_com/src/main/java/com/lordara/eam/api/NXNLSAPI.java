/*
 * Checks a user's session cookie values with the authentication engine through a remote call, and
 * for the request-based call it renews the LAT and HMAC cookies on success. Both overloads pack
 * five cookie values, the two session times and the context's server URL into one ParameterVector
 * inside a Vector. They send it as "AuthEngine.readNexessCookie" through the inherited execute.
 * The reply's first element is the result code returned to the caller. Anonymous or fully blank
 * input returns "100" with no remote call.
 */
package com.lordara.eam.api;

import com.lordara.eam.base.APIException;
import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.nls.CookieManager;
import com.lordara.eam.nls.NLSHelper;
import com.lordara.eam.smartenforcer.NexessSessionCookie;

import java.net.MalformedURLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class NXNLSAPI extends NXSuperAPI {	

	/**
	* NXNLSAPI의 생성자
	* 
	* @param context - 인증된 API Context
	*/
	public NXNLSAPI(NXContext context) {
		super(context);
		// Kept so both overloads can read the server URL that is sent as the last parameter.
		con= context;
	}
	
	/**
	 * 요청의 세션 쿠키를 인증 서버에서 확인하고, 성공 시 LAT/HMAC 쿠키를 갱신한다.
	 * @param request HttpServletRequest, <br>
	 * @param response HttpServletResponse 
	 * @param sessionReuseTime
	 * @param sessionTime
	 * @return String : 결과 코드 (익명 사용자는 "100")
	 */
	public String readNexessCookie(HttpServletRequest request, HttpServletResponse response, int sessionReuseTime,	int sessionTime) throws APIException {
		String domain = null;
		NexessSessionCookie nsc = new NexessSessionCookie(request);
		
		// Anonymous sessions return before the domain lookup and the remote call, so no cookies
		// are touched.
		if(nsc.isAnonymous()) { return "100"; }
		
		try {
			domain = NLSHelper.getCookieDomain(request);
		} catch (MalformedURLException e) {
			// A bad request URL surfaces as APIException carrying the full request URL.
			throw new APIException("MalformedURLException : " + HttpUtils.getRequestURL(request).toString());
		}
			
		// Parameters are positional, so this order must match what the engine expects.
		ParameterVector pv = new ParameterVector();
		pv.addElement(nsc.userID);
		pv.addElement(nsc.userTOA);
		pv.addElement(nsc.userIP);
		pv.addElement(nsc.userLAT);
		pv.addElement(nsc.userHMAC);
		pv.addElement(""+sessionReuseTime);
		pv.addElement(""+sessionTime);
		pv.addElement(con.getServerURL());
	
		Vector argument = new Vector();
		argument.addElement(pv); 
	
		Vector info = null;		
		info = execute("AuthEngine.readNexessCookie", argument);
		// The reply is read by position: 0 is the code, 1 the new LAT, 2 the new HMAC.
		String retCode = (String) info.elementAt(0);
		String userLat = (String) info.elementAt(1);
		String userHmac = (String) info.elementAt(2);
		
		// Cookies are rewritten only when the code is "0" and both values are non-blank; otherwise
		// the browser keeps its existing cookies.
		if(retCode.equals("0") && isExist(userLat) && isExist(userHmac)) {
			CookieManager.addCookie ("LordaraEamULAT",            userLat, domain,  "/",		request, response) ;
			CookieManager.addCookie ("LordaraEamUHMAC",             userHmac, domain,  "/",		request, response) ;
		}
		return retCode;
	}

	public String readNexessCookie(String lordaraEamUID, String lordaraEamUTOA, 
			String lordaraEamUIP, String lordaraEamULAT, String lordaraEamUHMAC, 
			int sessionReuseTime, int sessionTime) throws APIException {				
				
			ParameterVector pv = new ParameterVector();
			// "100" is returned only when all five values are blank; if even one is set, the call
			// goes ahead, possibly with nulls.
			if(!isExist(lordaraEamUID) 
					&& !isExist(lordaraEamUTOA) 
					&& !isExist(lordaraEamUIP) 
					&& !isExist(lordaraEamULAT) 
					&& !isExist(lordaraEamUHMAC)) {
				return "100";
			}
			pv.addElement(lordaraEamUID);
			pv.addElement(lordaraEamUTOA);
			pv.addElement(lordaraEamUIP);
			pv.addElement(lordaraEamULAT);
			pv.addElement(lordaraEamUHMAC);
			pv.addElement(""+sessionReuseTime);
			pv.addElement(""+sessionTime);
			pv.addElement(con.getServerURL());
		
			Vector argument = new Vector();
			argument.addElement(pv); 
		
			Vector info = null;		
			info = execute("AuthEngine.readNexessCookie", argument);
			String retCode = (String) info.elementAt(0);
			return retCode;
	}
	
	/**
	 * Null or whitespace-only counts as absent, for example "  " gives false.
	 */
	private boolean isExist(String value) {
		if(value == null || value.trim().equals("")) { 
			return false;
		} else {
			return true;	
		}
	}
	

}
