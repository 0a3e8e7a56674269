<%@ page contentType="text/html; charset=UTF-8" import="com.lordara.eam.nls.CookieManager, com.lordara.eam.nls.Environment, com.lordara.eam.nls.NLSHelper" %><%
	// 로그인 서버 상태 확인 (SmartEnforcer: ?CHECKNLSSTATUS=0, NLSWatcher: ?CHECKNLSSTATUS=true)
	if (request.getParameter("CHECKNLSSTATUS") != null) {
		out.print("OK");
		return;
	}
	// SmartEnforcer 가 보낸 사용자: ?UURL=...&RTOA=...; Nexess 쿠키가 살아 있으면 UURL 로 보낸다
	String uurl = request.getParameter("UURL");
	if (uurl != null) {
		session.setAttribute("nexess.nls.uurl", uurl);
	}
	int code = CookieManager.readNexessCookie(request, response, NLSHelper.getCookieDomain(request), 10, Environment.getSessionTime());
	if (code == 0 && uurl != null) {
		response.sendRedirect(uurl);
		return;
	}
%><html>
<head><title>Nexess login</title></head>
<body>
<p>Nexess session: <%= code == 0 ? "logged in" : "none (" + code + ")" %></p>
</body>
</html>
