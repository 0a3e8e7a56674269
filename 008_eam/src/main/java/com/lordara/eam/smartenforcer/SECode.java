/*
 * Holds the shared constant values of the enforcement API: session time bounds, result and error
 * codes, and cookie names. Codes sit in numeric bands: 0 for success, the 1000 range for check
 * failures and 1100 to 1500 for policy decisions. Finer reasons sit just above their decision
 * code, such as 1210 to 1230 under the 1200 refusal and 1511 to 1513 under 1500. The class is
 * final and declares only static constants, so callers read its values without subclassing it.
 */
package com.lordara.eam.smartenforcer;

/**
 * API 사용 시 사용되는 Constant Values들을 집대성해 놓은 클래스입니다.
 *
 */
public final class SECode
{
	// SESSION TIME 조절
	public final static int SESSION_TIME_LIMIT = 360;
	public final static int SESSION_TIME_AVAILABLE = 180;

	// 데이터 처리 완료

	public final static int RC_OK = 0;

	// Enforcement Point 데이터 검사
	public final static int ANONYMOUS_USER = 100;

	// Error Code
	public final static int EC_LOGIN_COOKIE = 1000;
	public final static int EC_SESSION_TIME = 1001;
	public final static int EC_HMAC = 1002;
	/**
	 * The value 1003 is not assigned among these error codes.
	 */
	public final static int EC_IP = 1004;

	// Policy Decision Engine
	public final static int PDE_ALLOW = 1100;
	public final static int PDE_REFUSE = 1200;
	public final static int ASCP_NOT_VALID = 1210;
	public final static int NOT_ALLOW_ASCP = 1220;
	public final static int PDE_NEWAUTH = 1300;
	public final static int PDE_REDIRECT = 1400;
	public final static int PDE_SSOAUTH = 1500;
	public final static int SSO_FAIL_ERROR = 1511;
	public final static int NO_SSO_ACCOUNT = 1512;
	public final static int NO_APPLICATION = 1513;

	/**
	 * Declared apart from its group, but 1230 falls in the refusal band next to 1210 and 1220.
	 */
	public static final int PDE_QUERY_REFUSE = 1230;

	// Cookie 이름들
	public final static String USER_ID = "LordaraEamUID";
	public final static String USER_TOA = "LordaraEamUTOA";
	public final static String USER_IP = "LordaraEamUIP";
	public final static String USER_LAT = "LordaraEamULAT";
	public final static String USER_HMAC = "LordaraEamUHMAC";
	public final static String USER_URL = "LordaraEamUURL";
	public final static String R_TOA = "LordaraEamRTOA";
	public final static String ERROR_CODE = "LordaraEamERCD";
	public final static String NLS_LDL = "LordaraEamLDL";

	// 기타 쿠키 이름들
	public final static String DEBUG_MODE = "LordaraEamDebug";
	public final static String APPLICATION_SESSION = "LordaraEamAS";
	public final static String NLS_TRACE_START = "LordaraEamTraceStart";

}
