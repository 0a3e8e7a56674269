package com.lordara.eam.nls;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Cookie 정보 확인을 위한 데이터를 파라미터에서 획득하는 헬퍼클래스.
 * 데이터 해석시 설정을 참조하여, 암호화된 데이터는 복호화하여 반환한다.
 *
 */
public class NLSParameterHelper {
	private static Logger logger = Logger.getLogger(NLSParameterHelper.class);
	
	public static final int PLAIN_TEXT = 0;
	public static final int ENCRYPTED_TEXT = 1;
	
	private static String[] GP_NAMES = {  "userid", "userip", "LordaraEamUID", "LordaraEamUIP" };
	private String[] encryptNames = null;
	
	private static NLSParameterHelper instance = null;
	/**
	 * Created on the first call with GP_NAMES; every later call returns that same instance.
	 */
	public static NLSParameterHelper getInstance(){
		if (null == instance) {
			instance = new NLSParameterHelper(GP_NAMES);
		}
		return instance;
	}
	
	private NLSParameterHelper( String[] names ){
		if (null == names) {
			encryptNames = new String[0];
		} else {
			// The array is stored as given, not copied.
			encryptNames = names;	
		}
	}

	/**
	 * 데이터 암호화 설정의 정보를 반환한다.
	 * CookieManager의 쿠키 암호화 상태를 반환한다.
	 * @return CookieEncrypt 설정내용
	 */
	private boolean isCookieEncrypt(){
		// ENC OR PLAIN ?
		boolean isCookieEncrypt = CookieManager.getEncStatus();
		if (logger.isDebugEnabled()) logger.debug("#9 Environment.getInitParameter(CookieEncryp)->" + Environment.getInitParameter("CookieEncrypt"));
		if (logger.isDebugEnabled()) logger.debug("#9 isCookieEncrypt->" + isCookieEncrypt);
		return isCookieEncrypt;
	}
	/**
	 * 데이터 암호화를 수행한다.
	 * 쿠키 암호화 설정을 참조하여 암호화를 수행한다.
	 * 암호화 수행 도중에 에러가 발생할 경우 에러 로그를 출력하고 plainText 그대로 반환한다.
	 * @param plainText 일반 텍스트
	 * @return 암호화된 텍스트
	 */
	public String encryptByConfigured( String plainText ){
		String result = null;
		
		// The encryption setting is read on every call, not cached.
		if (isCookieEncrypt()) {
			try {
				result = CookieManager.encryptWithSEED(plainText);
				if (logger.isDebugEnabled()) logger.debug("#9 encrypt value->" + plainText);
			} catch (Exception e) {
				// On failure the plain text is returned, so the caller cannot tell whether the
				// value was encrypted.
				logger.warn("#9 encrypt Error->" + e.getMessage() + ", so return plain text");
				result = plainText;
			}
		} else {
			result = plainText;
		}
		return result;
	}
	
	public String encryptQueryByConfigured( String query ){

		if (isCookieEncrypt()) {
			StringBuffer sb = new StringBuffer();
			// With encryption on, a null query throws here. Trailing empty pairs are dropped by
			// split, so "a=1&&" comes back as "a=1".
			String[] pairs = query.split("&");
			int initIndex = 0;
			
			for ( int i = 0; i < pairs.length; i++){
				// The limit of 2 keeps any '=' inside the value, e.g. "userid=a=b" gives name
				// "userid" and value "a=b".
				String[] paramInfo = pairs[i].split("=", 2);
				boolean matched = false;
				
				for ( int j = 0; j < encryptNames.length; j++) {
					// A pair with no '=' never matches and is copied unchanged by the block below.
					if ( paramInfo.length > 1 && encryptNames[j].equals(paramInfo[0]) ){
						String cryptedString;
						try {
							cryptedString = CookieManager.encryptWithSEED(paramInfo[1]);
							if (logger.isDebugEnabled()) logger.debug("#9 encrypt value->" + paramInfo[1]);
						} catch (Exception e) {
							logger.warn("#9 encrypt Error->" + e.getMessage() + ", so return plain text");
							cryptedString = paramInfo[1];
						}
						sb.append(paramInfo[0]).append('=').append(cryptedString);
						// '&' goes only between pairs, so the result has no trailing separator.
						if ( (pairs.length-1) != i ) {
							sb.append('&');
						}
						
						initIndex = j;
						matched = true;
					}
				}
				if ( !matched ) {
					sb.append(pairs[i]);
					if ( (pairs.length-1) != i ) {
						sb.append('&');
					}
				}
			}
			return sb.toString();
		} else {
			return query;
		}
	}
	
	/**
	 * 설정된 암호화 여부에 따라 복호화 수행
	 * @see com.lordara.eam.nls.NLSParameterHelper#getParameter(HttpServletRequest, String, boolean)
	 * @param request 요청 
	 * @param paramName 조회할 데이터 이름
	 * @return 복호화된 매개 변수의 값.
	 */
	public String getParameter( HttpServletRequest request, String paramName) {
		return getParameter(request, paramName, isCookieEncrypt());
	}
	/**
	 * HTTP 요청(Request)에 포함된 매개 변수의 값을 복호화하여 반환한다.
	 * @param request 요청
	 * @param paramName 조회할 데이터 이름
	 * @param isEncryptText 암호화 여부
	 * @return <ul><b>NULL</b><br><br><ul><li>암호화 여부를 무관하게 매개 변수의 이름을 찾을 수 없는 경우</li></ul> <b>이름에 대응하는 매개 변수 값</b><br><ul><li>암호화 여부가 적절한 경우</li><li>암호화 되지 않은 데이터 경우</li></ul></ul>
	 */
	public String getParameter( HttpServletRequest request, String paramName, boolean isEncryptText ) {
		
		String paramRawValue = request.getParameter( paramName );
		String paramValue = null;
		
		try {
			if ( isEncryptText ) {
				// If decryption throws, the raw value is returned. An unencrypted value therefore
				// passes through unchanged.
				paramValue = CookieManager.decryptWithSEED( paramRawValue );
			} else {
				paramValue = paramRawValue;
			}
		} catch (Exception e) {
			logger.warn("#9 encrypt Error->" + e.getMessage() + ", so return plain text");
			paramValue = paramRawValue;
		}
		
		if (logger.isDebugEnabled()) logger.debug("#9 getParameter( " + paramName + " )->" + paramValue );
		return paramValue;
	}
	
	/**
	 * 등록된 매개 변수 리스트를 복호화하여 반환한다.
	 * @param request HTTP요청
	 * @return Key Name 으로 매개 변수의 이름을 사용하고 복호화된 데이터를 가지는Map 객체
	 */
	public Map decryptByConfigured( HttpServletRequest request ) {
		
		// Only names present in the request become keys; absent names are left out rather than
		// mapped to null.
		Map paramMap = new HashMap();
		for ( int i = 0; i < encryptNames.length; i++ ){
				
			String parameter = request.getParameter(encryptNames[i]);
			if( null != parameter ){
								
				if( isCookieEncrypt() ){
				
					String decryptedCookieValue = null;
	
					try
					{
						decryptedCookieValue = CookieManager
								.decryptWithSEED(parameter);
						paramMap.put(encryptNames[i], decryptedCookieValue);
					} catch (Exception e)
					{
						logger.warn("#9 encrypt Error->" + e.getMessage()
								+ ", so return plain text");
						paramMap.put(encryptNames[i], parameter);
					}
				}
				else{
					paramMap.put(encryptNames[i], parameter);
				}
			}
		}
		return paramMap;
	}
	
}
