package com.lordara.eam.smartenforcer;

import com.lordara.eam.nls.CookieManager;

import javax.servlet.http.HttpServletRequest;

/**
 * This class keeps user information of Nexess Cookie.
 */
public class NexessSessionCookie
{

	/**
	 * User ID
	 */
	public String userID	 = null;

	public String userTOA	 = null;

	/**
	 * User IP address
	 */
	public String userIP  = null;

	/**
	 * Last access time
	 */
	public String userLAT = null;

	/**
	 * HMAC value
	 */
	public String userHMAC  = null;

	public String userPID = null;


	/**
	 * Constructor reading the values from the request cookies.
	 */
	public NexessSessionCookie(HttpServletRequest request) {
		userID 		= CookieManager.getCookieValue(SECode.USER_ID,request);
		userTOA		= CookieManager.getCookieValue(SECode.USER_TOA,request);
		userIP		= CookieManager.getCookieValue(SECode.USER_IP,request);
		userLAT 	= CookieManager.getCookieValue(SECode.USER_LAT,request);
		userHMAC	= CookieManager.getCookieValue(SECode.USER_HMAC,request);
		userPID		= CookieManager.getCookieValue(SECode.USER_PID,request);
	}
    
	/**
	 * Constructor from given values.
	 */
	public NexessSessionCookie(String userId, String userToa, String userIp, String userLat, String userHmac) {
		userID 		= userId;
		userTOA		= userToa;
		userIP		= userIp;
		userLAT 	= userLat;
		userHMAC	= userHmac;
		
	}
	

	/**
	 * Presents the combined string of user value except HMAC value.
	 * HMAC is generated from this string.
	 * 
	 * @return
	 */
	public String getHMACInputString() {
		return userID + userIP + userLAT + userTOA; 
	}
	
	/**
	 * Checks anonymous user.
	 * 
	 * @return
	 */
	public boolean isAnonymous()
	{
		if ( userID==null 
			 &&  userTOA==null
			 &&  userIP==null
			 &&  userLAT==null
			 &&  userHMAC==null
		)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Checks that all user values except the PID are present.
	 *
	 * @return
	 */
	public boolean isEntired()
	{
		if ( userID!=null 
			 &&  userTOA!=null
			 &&  userIP!=null
			 &&  userLAT!=null
			 &&  userHMAC!=null
		)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
    
	/**
	 * set anonymous user info.
	 */
	public void setAnonymous() {
		userID 		= null;
		userTOA		= null;
		userIP		= null;
		userLAT 	= null;
		userHMAC	= null;
	}

}
