package com.lordara.eam.xmlrpc;

import java.net.URL;

/**
 * 비동기 호출의 결과를 전달받기 위한 콜백 인터페이스.
 */
public interface AsyncCallback
{
	/**
	 * Method execute 결과를 받을 함수.
	 * @param result AyncCall의 결과.
	 * @param url 호출한 URL 주소.
	 * @param method 호출한 메소드 이름
	 */
	public void handleResult(Object result, URL url, String method);
	
	/**
	 * 호출 결과를 못 가져온 경우를 위한 에러 핸들러
	 * @param exception 받은 Exception
	 * @param url 호출한 URL 주소.
	 * @param method 호출한 메소드 이름
	 */
	public void handleError(Exception exception, URL url, String method);
}
