<%@ page contentType="text/html; charset=UTF-8" import="com.lordara.eam.nls.CookieManager, com.lordara.eam.nls.NLSHelper" %><%
	// 로그인 뒤: 사용자가 처음 요청한 URL (SmartEnforcer 가 남긴 쿠키 LordaraEamUURL, 세션의 nexess.nls.uurl 또는 UURL 파라미터)로 보낸다
	String uurl = CookieManager.getCookieValue("LordaraEamUURL", request);
	if (uurl == null) {
		uurl = (String) session.getAttribute("nexess.nls.uurl");
	}
	if (uurl == null) {
		uurl = request.getParameter("UURL");
	}
	if (uurl != null) {
		CookieManager.removeCookie("LordaraEamUURL", NLSHelper.getCookieDomain(request), response);
		CookieManager.removeCookie("LordaraEamRTOA", NLSHelper.getCookieDomain(request), response);
		response.sendRedirect(uurl);
		return;
	}
%><html>
<head><title>Nexess login</title></head>
<body>
<p>Logged in.</p>
</body>
</html>
