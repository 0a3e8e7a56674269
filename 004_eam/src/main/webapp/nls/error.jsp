<%@ page contentType="text/html; charset=UTF-8" %><%
	// 로그인 서버의 오류 페이지 (ErrorCommand, 명령들의 "/error.jsp?errorCode=N")
	String errorCode = request.getParameter("errorCode");
	if (errorCode == null) {
		errorCode = "";
	}
%><html>
<head><title>Nexess login error</title></head>
<body>
<h1>Nexess login error</h1>
<p>errorCode=<%= errorCode %></p>
</body>
</html>
