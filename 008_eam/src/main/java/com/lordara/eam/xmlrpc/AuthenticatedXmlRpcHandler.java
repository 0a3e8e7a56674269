package com.lordara.eam.xmlrpc;

import java.util.Vector;

/**
 * XML/RPC의 실제 서비스 로직을 담은 구현체를 인증하는 XML/RPC Handler 인터페이스를 정의한다.
 */
public interface AuthenticatedXmlRpcHandler {
	/**
	 * 정해진 메소드(method)를 실행시킬때, 그 메소드를 실행시키는 사용자의 인증을 수행한다.
	 *
	 * @param methodName 호출할 메소드 이름
	 * @param parameters 호출하려는 메소드의 파라미터
	 * @param userDN 인증 과정에서 얻어온 사용자의 DN.
	 * @param userIP 사용자 IP 주소
	 * @return XML/RPC 서버가 실행시킨 메소드의 결과값을 반환
	 * @exception Exception Method execution 중에 발생한 예외들을 그대로 반환.
	 */
	public Object execute(String methodName, Vector parameters, String userDN, String userIP)
		throws Exception;
}
