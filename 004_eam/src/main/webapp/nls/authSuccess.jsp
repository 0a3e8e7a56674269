<%@ page contentType="text/html; charset=UTF-8" %><%
	// Nexess Client 가 켜진 로그인 서버의 로그인 성공 페이지: UURL 로 보낸다
	String uurl = request.getParameter("UURL");
	if (uurl != null) {
		response.sendRedirect(uurl);
		return;
	}
%><html>
<head><title>Nexess login</title></head>
<body>
<p>Logged in.</p>
</body>
</html>
