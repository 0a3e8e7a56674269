/*
 * Integer result codes for authentication and password checks, used as plain constants. Values 0
 * to 2 are success outcomes, two of them carrying a password notice. Failures use 5401 upward.
 */
package com.lordara.eam.authengine;

public final class AuthCode {
    public static final int SUCCESS = 0;

    public static final int SUCCESS_AND_WARNING_PASSWORD_EXPIRATION = 1;

    public static final int SUCCESS_AND_ALLOW_PASSWORD_CHANGE = 2;

    /**
     * 5401 to 5419 and 5424 cover wrong or unknown users, account state, validity periods, server
     * and ticket problems, and password-policy rejections such as length or history.
     */
    public final static int WRONG_PASSWD = 5401;

    public final static int NO_SUCH_USER = 5402;

    public final static int NOT_ENABLE = 5403;

    public final static int DECRYPTION_ERROR = 5404;

    public final static int AFTER_VALID_PERIOD = 5405;

    public final static int BEFORE_VALID_PERIOD = 5406;

    public final static int SERVER_PROBLEM = 5407;

    public final static int ACCOUNT_LOCK_SUCCESS = 5411;

    public final static int NOT_PERMITTED_LOGIN_TYPE = 5412;

    public final static int ACCOUNT_EXPIRED = 5413;

    public final static int TICKET_PROBLEM = 5414;
    
    public static final int TOO_SHORT_PASSWORD = 5415;
	public static final int ALREADY_IN_HISTORY = 5416;
	public static final int FAILED_TO_RECONFIRM = 5417;
	public static final int TOO_LONG_PASSWORD = 5418;
	public static final int NEW_PASSWORD_EQUALS_OLD_PASSWORD = 5419;
	
	public static final int NOT_CONTAINS_NOT_LETTER_CHARACTER = 5424;
	
	/**
	 * 5531 to 5541 cover nonce expiry, a changed IP, and certificate, provider and signature
	 * failures.
	 */
	public static final int NONCE_EXPIRED = 5531;
	public static final int IP_CHANGED = 5532;

	public final static int NOT_AVAILABLE_CERTIFICATE_TYPE = 5533;
	
	public final static int NOT_CONFIGURED_PROVIDER = 5534;
	
	public final static int CERTIFICATE_PARSING_ERROR = 5535;
	
	public final static int NOT_TRUSTED_CA = 5536;
	
	public final static int SIGNATURE_GENERATION_ERROR = 5537;
	
	public final static int INVALID_PUBLIC_KEY = 5538;
	
	public final static int NOT_INITIALIZED_SIGNATURE = 5539;
	
	public final static int NOT_VERIFIED_SIGNATURE = 5540;
	
	public final static int IMPROPER_SIGNATURE = 5541;
}
