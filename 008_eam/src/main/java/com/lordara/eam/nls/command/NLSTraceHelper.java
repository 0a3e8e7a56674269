package com.lordara.eam.nls.command;

import javax.servlet.http.HttpServletRequest;

/**
 * 이 로그인 서버(NLS)의 주소.
 */
public class NLSTraceHelper {

	/**
	 * @return 요청을 받은 NLS 웹 애플리케이션의 기본 URL "scheme://host:port/context/"
	 *         ("authSuccess.jsp", "tossCredential.jsp" 의 앞에 붙는다)
	 */
	public static String thisNLS(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
				+ request.getContextPath() + "/";
	}
}
