/*
 * Defines integer status codes shared across the program: success at 1000, grouped user and domain
 * errors in the 2000s, infrastructure errors in the 9000s, and unknown errors below zero. A static
 * initializer loads a properties resource that maps each code, written as its decimal text, to a
 * description, and getDescription looks codes up there. Codes reach callers either as plain ints
 * or wrapped in a one-element Vector through makeErrorVector and getErrorCodeFromVector.
 */
package com.lordara.eam.base;

import java.util.Vector;

public class ErrorCode
{

    private static final String DESCRIPTION_FILE = "com/lordara/eam/base/ErrorCode.properties";
    private static ErrorDescriptionFetcher fetcher;

    static {
        // A load failure is only printed to standard error, so class initialization still
        // completes but leaves fetcher unassigned; getDescription depends on this load having
        // worked.
        try {
            fetcher = new ErrorDescriptionFetcher(DESCRIPTION_FILE);
        } catch (Exception e) {
            System.err.println("[A] Invalid File Path : " + DESCRIPTION_FILE);
            e.printStackTrace();
        }
    }

    /**
     * The only code that marks a successful outcome; every other constant here reports an error or
     * status condition.
     */
    public static final int SUCCESS = 1000;

    /// USER ERROR
    public static final int DUPLICATE_ID = 2100;
    public static final int INVALID_ID = 2101;
    public static final int ID_NOT_FOUND = 2102;
    public static final int LIKE_ID_NOT_FOUND = 2103;

    public static final int INVALID_NAME = 2110;
    public static final int INVALID_MAIL_ADDRESS = 2111;
    public static final int MAIL_ADDRESS_NOT_FOUND = 2112;
    public static final int NAME_NOT_FOUND = 2113;
    public static final int LIKE_MAIL_ADDRESS_NOT_FOUND = 2114;
    public static final int LIKE_NAME_NOT_FOUNT = 2115;
    
    public static final int NO_USER_HAS_SPECIFIC_ATTRIBUTE_VALUE = 2120;
    public static final int NO_USER_HAS_SPECIFIC_APPLICATION = 2121;

    public static final int USER_HAS_NO_APPLICATION = 2130;
    
    public static final int NOT_SAVED_USER_INFO = 2140;
    
    public static final int CANNOT_ADD_ADDITIONAL_VALUE_TO_SINGLE_VALUE_FIELD = 2150;
    public static final int VAGUE_TARGET = 2151;

    /// USER PASSWORD
    public static final int PASSWORD_ = 2200;
    public static final int INVALID_PASSWORD = 2201;
    public static final int WRONG_PASSWORD = 2202;

    /// ATTRIBUTE
    public static final int ATTRIBUTE_NOT_FOUND = 2300;
    public static final int ATTRIBUTE_VALUE_NOT_FOUND = 2310;
    public static final int DUPLICATE_ATTRIBUTE_VALUE = 2311;

    /// ACCOUNT
    public static final int ACCOUNT_NOT_FOUND = 2400;
    public static final int DUPLICATE_ACCOUNT = 2410;

    /// SERVICE
    public static final int SERVICE_NOT_FOUND = 2500;
    public static final int WRONG_APPLICATION_TYPE = 2510;
    public static final int NOT_MENU_TYPE_APPLICATION = 2520;

    /// ROLE
    public static final int ALREADY_DESCENT_ASSIGN_USER = 2600;
    public static final int ALREADY_ASSIGN_USER = 2601;
    public static final int NOT_EXIST_ROLE = 2602;
    public static final int NOT_EXIST_USER = 2603;
    public static final int NOT_ASSIGN_USER = 2604;
    public static final int ALREADY_PROMOTE_ASSIGN_USER = 2605;

    /// IO
    public static final int IO_ERROR = 2700;

    /// XMLRPC
    public static final int XMLRPC_ERROR = 2710;

    /// ILLEGAL ARGUMENT
    public static final int ILLEGAL_ARGUMENT_EXCEPTION = 2800;

    /// PARSING
    public static final int PARSING_ERROR = 2810;

    /// REPOSITORY MANAGERS
    public static final int GENERIC_REPOSITORY_MANAGER = 9000;
    public static final int JDBC_CONNECTION_POOL = 9001;
    public static final int NO_MORE_ROWS = 9002;
    public static final int RM_STATUS_ERROR = 9003;
    public static final int RM_STATUS_PREPARE = 9004;
    public static final int NO_RUNNING_RMS = 9005;
    public static final int NO_RM_EXCEPTION = 9006;
    public static final int ANALYTIC_EXCEPTION = 9007;

    /// Authenticators
    public static final int AUTH_ADMIN_SERVER = 9500;
    public static final int AAS_NO_SUCH_ADMINID = 9501;

    /// AE COMMUNICATOR
    public static final int AE_INITIALIZING = 9101;
    public static final int YOOHOO_NEVER_SPOKE = 9102;
    public static final int YOOHOO_STOPPED = 9103;
    public static final int AE_DOWN = 9104;
    public static final int DETERMINING_AE_RANK = 9105;

    /// UNKNOWN
    public static final int UNKNOWN_ERROR = -1000;
    public static final int DEFAULT_CODE = -91035;

    /**
     * Wraps the code in a Vector sized for exactly one element, the format that
     * getErrorCodeFromVector reads back; for example, 2101 becomes [2101].
     */
    public static final Vector makeErrorVector (int error)
    {
        Vector errorVec = new Vector(1);

        errorVec.add(new Integer(error));

        return errorVec;
    }

    /**
     * Reads only element 0 and expects an Integer there, so an empty Vector throws
     * ArrayIndexOutOfBoundsException and any other element type throws ClassCastException; a
     * vector from makeErrorVector(2700) yields 2700.
     */
    public static final int getErrorCodeFromVector (Vector errVec)
    {
        return ((Integer)errVec.elementAt(0)).intValue();
    }

    public static String getDescription (int code) {
        // Concatenation gives the plain decimal form used as the properties key, so -1000 becomes
        // "-1000"; a code with no entry yields null from the fetcher.
        String codeStr = "" + code;
        return fetcher.fetch(codeStr);
    }
}
