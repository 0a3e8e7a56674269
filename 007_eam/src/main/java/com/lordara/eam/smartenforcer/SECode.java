package com.lordara.eam.smartenforcer;

/**
 * This class defines the return code and request parameter name of Security
 * Enforcer.
 */
public final class SECode				 
{

	/**
	 * Session time duation limit
	 */
	public static final int SESSION_TIME_LIMIT 		 = 360;
	
	/**
	 * Session time duration
	 */
	public static final int SESSION_TIME_AVAILABLE = 180;

	/**
	 * Normal return code
	 */
	public static final int RC_OK = 0;

	/**
	 * No cookie
	 */
	public static final int ANONYMOUS_USER = 100;

	/**
	 * Error code :  EC ::=  Error Cookie
	 */
	public static final int EC_LOGIN_COOKIE = 1000;				// missing/different/insufficient cookie values
	public static final int EC_SESSION_TIME = 1001;				
	public static final int EC_HMAC = 1002;				
	public static final int EC_IP = 1004;			 //ip주소

	public static final int EC_PID = 1005;			// 올바르지 않은 ascp
	
	public static final int PDE_ALLOW = 1100;		// policy result : allow
	public static final int PDE_REFUSE = 1200;	// policy result : refuse
	public static final int ASCP_NOT_VALID = 1210;

	public static final int NOT_ALLOW_ASCP = 1220;		// policy result : refuse
	public static final int PDE_NEWAUTH = 1300;	// policy result : need new/different authentication :
																							//          this reference value 
																							//          can't be set by actual policy evaluation,
																							//          used as error code
	public static final int PDE_REDIRECT = 1400;	// policy result : redirect request to RedirectObligation.url
																							//          this reference value 
																							//          can't be set by actual policy evaluation,
																							//          used as error code

	public static final int PDE_SSOAUTH = 1500;  // policy result : SSO인증과 관련된 특수 ResultCode 값.
	public static final int SSO_FAIL_ERROR = 1511; //패턴이 맞지 않는 경우. Failed Signon
	public static final int NO_SSO_ACCOUNT = 1512; //계정을 찾을 수 없을 경우. User not Found
	public static final int NO_APPLICATION = 1513;
	public static final int PDE_QUERY_REFUSE = 1230;	// PDE 질의 응답 결과값


	
	/**
	 * request parameters
	 * 
	 * user cookie info
	 * 인증 쿠키를 구성하는 정보 (값의 변경 금지)
	 */
	public static final String USER_ID		 = "LordaraEamUID";
	public static final String USER_TOA	 	 = "LordaraEamUTOA";
	public static final String USER_PID		 = "LordaraEamUPID";
	public static final String USER_IP  	 = "LordaraEamUIP";
	public static final String USER_LAT 	 = "LordaraEamULAT";
	public static final String USER_HMAC	 = "LordaraEamUHMAC";
	public static final String USER_URL    = "LordaraEamUURL";
	
	public static final String R_TOA       = "LordaraEamRTOA";
	
	public static final String ERROR_CODE 	 = "LordaraEamERCD";
	
	public static final String NLS_LDL	= "LordaraEamLDL";
	
	public static final String DEBUG_MODE = "LordaraEamDebug";			// request parameter 
		
	public static final String APPLICATION_SESSION = "LordaraEamAS";
		
	public static final String NLS_TRACE_START = "LordaraEamTraceStart";

}
