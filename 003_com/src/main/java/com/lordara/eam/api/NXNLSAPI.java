package com.lordara.eam.api;

import com.lordara.eam.base.APIException;
import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.nls.CookieManager;
import com.lordara.eam.nls.NLSHelper;
import com.lordara.eam.smartenforcer.NexessSessionCookie;
import com.lordara.eam.smartenforcer.SECode;

import java.net.MalformedURLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * NXNLSAPI provides APIs to deal with single-sign-on(SSO). This API receives Nexess Session Cookie data and inspects user's validity for Nexess system.
 * This also can issue new cookies for single sign on(SSO).
 *
 */
public class NXNLSAPI extends NXSuperAPI {

	/**
	 * Constructor having {@link NXContext} as an argument.
	 * @param context
	 */
    public NXNLSAPI(NXContext context) {
        super(context);
        con = context;
    }

	/**
	 * Reads Nexess Cookie Session.<br>
	 * Based on the read session data, inspects the user's validity and current session's expiration for this Nexess system.<br>
	 * If novel current session is needed, creates and returns to NLS Client.<br>
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @param sessionReuseTime - user object's saving time in Nexess system
	 * @param sessionTime - User's actual session time
	 * @return return codes
	 * @throws APIException APIException
	 * @see com.lordara.eam.smartenforcer.SECode
	 */
    public String readNexessCookie (HttpServletRequest request,
                        HttpServletResponse response,
					    int sessionReuseTime,
                        int sessionTime)
	throws APIException
    {
		NexessSessionCookie nsc = new NexessSessionCookie(request);

		if (nsc.isAnonymous()) {
			return "100";
		}

		String domain = null;
		try {
			domain = NLSHelper.getCookieDomain(request);
		} catch (MalformedURLException e) {
			throw new APIException("MalformedURLException : " + HttpUtils.getRequestURL(request).toString());
		}

		ParameterVector pv = new ParameterVector();
		pv.addElement(nsc.userID);
		pv.addElement(nsc.userTOA);
		pv.addElement(nsc.userIP);
		pv.addElement(nsc.userLAT);
		pv.addElement(nsc.userHMAC);
		pv.addElement(""+sessionReuseTime);
		pv.addElement(""+sessionTime);

		Vector argument = new Vector();
		argument.addElement(pv);

		Vector info = execute("AuthEngine.readNexessCookie", argument);

		String retCode = (String) info.elementAt(0);
		String userLat = (String) info.elementAt(1);
		String userHmac = (String) info.elementAt(2);

		/*
		 * Adds new Latest. HMAC Code Set
		 */
		if (retCode.equals("0") && isExist(userLat) && isExist(userHmac)) {
			CookieManager.addCookie(SECode.USER_LAT, userLat, domain, "/", request, response);
			CookieManager.addCookie(SECode.USER_HMAC, userHmac, domain, "/", request, response);
		}

		return retCode;
    }

	/**
	 * Reads Nexess Cookie Session.<br>
	 * Based on the read session data, inspects the user's validity and current session's expiration for this Nexess system.<br>
	 * If novel current session is needed, creates and returns to NLS Client.<br>
	 * @param lordaraEamUID lordaraEamUID
	 * @param lordaraEamUTOA lordaraEamUTOA
	 * @param lordaraEamUIP lordaraEamUIP
	 * @param lordaraEamULAT lordaraEamULAT
	 * @param lordaraEamUHMAC lordaraEamUHMAC
	 * @param sessionReuseTime - user object's saving time in Nexess system
	 * @param sessionTime - User's actual session time
	 * @return return codes
	 * @throws APIException APIException
	 * @see com.lordara.eam.smartenforcer.SECode
	 */
	public String readNexessCookie(String lordaraEamUID,
			String lordaraEamUTOA,
			String lordaraEamUIP,
			String lordaraEamULAT,
			String lordaraEamUHMAC,
            int sessionReuseTime,
            int sessionTime)
    throws APIException {

		ParameterVector pv = new ParameterVector();

		if(!isExist(lordaraEamUID) && !isExist(lordaraEamUTOA) && !isExist(lordaraEamUIP) && !isExist(lordaraEamULAT) && !isExist(lordaraEamUHMAC)) {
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

		Vector info = execute("AuthEngine.readNexessCookie", argument);

		String retCode = (String) info.elementAt(0);

		return retCode;
	}

    private boolean isExist(String str) {
		if (str != null && !str.trim().equals(""))
			return true;
		else
			return false;
	}
}
