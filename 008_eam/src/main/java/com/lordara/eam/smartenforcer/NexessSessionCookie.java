package com.lordara.eam.smartenforcer;

import com.lordara.eam.nls.CookieManager;

import javax.servlet.http.HttpServletRequest;

/**
 * NexessSE의 쿠키 정보를 저장하고 있는 객체.
 *
 * @see Authentication#doAuth(HttpServletRequest, javax.servlet.http.HttpServletResponse, 
 * com.lordara.eam.smartenforcer.NexessSessionCookie, String, int, int, byte[])
 */
public class NexessSessionCookie
{
	public String userID = null;
	public String userTOA = null;
	public String userIP = null;
	public String userLAT = null;
	public String userHMAC = null;

	/**
	 * 현재 세션 정보를 쿠키에서 가져와 userID, userTOA 등을 직접 채우는 생성자입니다.
	 *
	 * @param request JSP의 request
	 */
	public NexessSessionCookie(HttpServletRequest request)
	{	
		userID = CookieManager.getCookieValue(SECode.USER_ID, request);
		userTOA = CookieManager.getCookieValue(SECode.USER_TOA, request);
		userIP = CookieManager.getCookieValue(SECode.USER_IP, request);
		userLAT = CookieManager.getCookieValue(SECode.USER_LAT, request);
		userHMAC = CookieManager.getCookieValue(SECode.USER_HMAC, request);
	}

	/**
	 * 사전 정보를 이용하여 NexessSessionCookie의 값을 생성하는 생성자입니다.
	 *
	 * @param userId 사용자 UID
	 * @param userToa 인증서 정책 번호
	 * @param userIp 사용자의 IP주소
	 * @param userLat 접속 시도 시간(System.currentTimeMillis()/1000)
	 * @param userHmac HMAC 값
	 * @see com.lordara.eam.smartenforcer.SECode
	 */
	public NexessSessionCookie(String userId, String userToa, String userIp, String userLat, String userHmac)
	{
		userID = userId;
		userTOA = userToa;
		userIP = userIp;
		userLAT = userLat;
		userHMAC = userHmac;
	}
	
	/**
	 * HMAC Input String을 만들어 리턴합니다.
	 */
	public String getHMACInputString()
	{
		return (new StringBuffer().append(userID).append(userIP).append(userLAT).append(userTOA)).toString();
	}

	/**
	 * Nexess의 쿠키 항목이 모두 null인지 확인한다.
	 * @return 모든 항목이 null이면 참.
	 */
	public boolean isAnonymous()
	{
		if( userID == null && userTOA == null &&
			userIP == null && userLAT == null && userHMAC == null )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Nexess의 쿠키가 어떠한 항목 중 null인 값들이 없는지를 확인합니다.
	 * @return 쿠키 객체가 유효한 값을 가지고 있는지를 Boolean으로 알려준다.
	 */
	public boolean isEntired()
	{
		if( userID != null && userTOA != null &&
			userIP != null && userLAT != null && userHMAC != null )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 모든 항목을 null로 만들어 Anonymous 상태로 바꿉니다.
	 */
	public void setAnonymous()
	{
		userID = null;
		userTOA = null;
		userIP = null;
		userLAT = null;
		userHMAC = null;
	}
}
