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

/**
 * NEXESS API for User Login.
 * 
 * User can login to NEXESS using NXNLSAPI.
 *  
 */
public class NXNLSAPI extends NXSuperAPI {

	/**
	 * Constructor.
	 * @param	con		NXContext
	 * @see		NXContext
	 */
	public NXNLSAPI(NXContext con) {
		super(con);
        this.con = con;
	}
	
	/**
	 * Checks whether Nexess SMSession is valid or not.
	 *
	 * @param	req		A HttpServletRequest
	 * @param	res		A HttpServletResponse
	 * @param	interval		Session reuse time in Nexess
	 * @param	timeout			Session timeout in Nexess
	 * @return	resultCode	100 : No nexess cookies			0 : SMSession is valid
	 */
    public String readNexessCookie(HttpServletRequest req, HttpServletResponse res, int interval, int timeout) throws APIException{
        NexessSessionCookie  nsc= new NexessSessionCookie(req); 
		if(nsc.isAnonymous()) {
		    return "100";
		} else {
		    String domain = null;
		    try{
		        domain = NLSHelper.getCookieDomain(req);
		    }catch(MalformedURLException e){
                throw new APIException("MalformedURLException : "+ HttpUtils.getRequestURL(req).toString());
            }
		    ParameterVector pv = new ParameterVector();
            pv.addElement(nsc.userID);
            pv.addElement(nsc.userTOA);
            pv.addElement(nsc.userIP);
            pv.addElement(nsc.userLAT);
            pv.addElement(nsc.userHMAC);
            pv.addElement(""+interval);
            pv.addElement(""+timeout);
            
            Vector argument = new Vector();
            argument.addElement(pv);
            Vector info = execute("AuthEngine.readNexessCookie", argument);
            
            String retCode = (String)info.elementAt(0);
            String userLat = (String)info.elementAt(1);
            String userHmac = (String)info.elementAt(2);
            
            if(retCode.equals("0") && isExist(userLat) && isExist(userHmac)) {
                CookieManager.addCookie("LordaraEamULAT", userLat, domain, "/", req, res);
                CookieManager.addCookie("LordaraEamUHMAC", userHmac, domain, "/", req, res);
            }
            return retCode;
		}
		
	}

	/**
	 * Checks whether Nexess SMSession is valid or not.
	 *
	 * @param	lordaraEamUID		User ID in Nexess
	 * @param	lordaraEamUTOA		User TOA in Nexess
	 * @param	lordaraEamUIP		User IP in Nexess
	 * @param	lordaraEamULAT		User LAT in Nexess
	 * @param	lordaraEamUHMAC		User HMAC in Nexess
	 * @param	interval		Session reuse time in Nexess
	 * @param	timeout		Session timeout in Nexess
	 * @return	resultCode	100 : No nexess cookies			0 : SMSession is valid
	 */
	public String readNexessCookie(String lordaraEamUID, String lordaraEamUTOA, String lordaraEamUIP, String lordaraEamULAT, String lordaraEamUHMAC, int interval, int timeout) throws APIException{
	    ParameterVector pv = new ParameterVector();
	    
	    if(!isExist(lordaraEamUID) && !isExist(lordaraEamUTOA) && !isExist(lordaraEamUIP) &&
	            !isExist(lordaraEamULAT) && !isExist(lordaraEamUHMAC)) {
	        return "100";
	    }
	    pv.addElement(lordaraEamUID);
        pv.addElement(lordaraEamUTOA);
        pv.addElement(lordaraEamUIP);
        pv.addElement(lordaraEamULAT);
        pv.addElement(lordaraEamUHMAC);
        pv.addElement(""+interval);
        pv.addElement(""+timeout);
        pv.addElement(con.getServerURL());
        
        Vector argument = new Vector();
        argument.addElement(pv);
        Vector info = execute("AuthEngine.readNexessCookie", argument);
        
        String retCode = (String)info.elementAt(0);
        
        return retCode;
	}

	private boolean isExist(String str) {
	    if(str != null && !str.trim().equals("")) return true;
	    
	    else  
	        return false;
	}
}
