package com.lordara.eam.smartenforcer;

import com.lordara.eam.nls.CookieManager;

import javax.servlet.http.HttpServletRequest;

//
// Session 데이터를 관리 및 Enforcer간 로그인/인증 객체를 주고 받는 쿠기를 공유하는 방법을 정의한다.
//
public class NexessSessionCookie {
	public String userID = null;
	public String userTOA = null;
	public String userIP = null;
	public String userLAT = null;
	public String userHMAC = null;
	


	// Request가 들어오면 (Authentication 이든 Authorization 이든 Request 로부터 User 정보를 가지고 생성한다.)
	public NexessSessionCookie(HttpServletRequest request) {
		userID = CookieManager.getCookieValue("LordaraEamUID", request);
		userTOA = CookieManager.getCookieValue("LordaraEamUTOA", request);
		userIP = CookieManager.getCookieValue("LordaraEamUIP", request);
		userLAT = CookieManager.getCookieValue("LordaraEamULAT", request);
		userHMAC = CookieManager.getCookieValue("LordaraEamUHMAC", request);
	}
	public NexessSessionCookie(String userId, String userToa, String userIp, String userLat, String userHmac) {
		userID = userId;
		userTOA = userToa;
		userIP = userIp;
		userLAT = userLat;
		userHMAC = userHmac;
	}

	// Cookie 값을 이용해 HMAC값을 계산할 때 사용할 데이터를 리턴한다.
	public String getHMACInputString() {
		return userID + userIP + userLAT + userTOA;
	}

	// User 정보가 없으면(anonymous) True 가 리턴된다.
	public boolean isAnonymous() {
		if (userID==null && userTOA==null && userIP==null && userLAT==null && userHMAC==null)
			return true;
		else
			return false;
	}

	// User 정보가 완전히 있으면(정식 계정) True 가 리턴된다.
	public boolean isEntired() {
		if (userID!=null && userTOA!=null && userIP!=null && userLAT!=null && userHMAC!=null)
			return true;
		else
			return false;
	}

	public void setAnonymous() {
		userID = null;
		userTOA = null;
		userIP = null;
		userLAT = null;
		userHMAC = null;
	}
}
