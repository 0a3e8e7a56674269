/*
 * Sends mobile token requests to the MobileEngine remote methods through the execute call
 * inherited from NXSuperAPI. Tokens are stored with six arguments in a fixed order and looked up
 * by an HMAC key.
 */
package com.lordara.eam.api;

import com.lordara.eam.base.APIException;

import java.util.Vector;

public class NXMobileAPI extends NXSuperAPI {
    public NXMobileAPI(NXContext context) {
        super(context);
        
        con = context;
    }
    //사용자 ID, 로그인한 IP, TOA, TargetURL, temp 값과 현재 시각을
    //MobileEngine.setMobileToken으로 전달하고 그 결과를 반환한다.
    public Vector setMobileToken(String userId, String IP, String TOA, String targetURL, String temp) throws APIException {
        
        // Each of the five inputs must be non-null and non-blank, and every check runs before any
        // remote call.
        if(userId == null || userId.trim().length() == 0 ){
        	throw new IllegalArgumentException("userId should not be null");
        }
        if(IP == null || IP.trim().length() == 0 ){
        	throw new IllegalArgumentException("IP should not be null");
        }
        if(TOA == null || TOA.trim().length() == 0 ){
        	throw new IllegalArgumentException("TOA should not be null");
        }
        if(targetURL == null || targetURL.trim().length() == 0 ){
        	throw new IllegalArgumentException("targetURL should not be null");
        }
        if(temp == null || temp.trim().length() == 0 ){
        	throw new IllegalArgumentException("temp should not be null");
        }

        // The length limits use the untrimmed strings, so a TOA of " A" passes the blank check but
        // fails here with length 2.
        if(temp.length() > 128) throw new IllegalArgumentException("temp should not be 128 length over");
        if(TOA.length() > 1) throw new IllegalArgumentException("TOA should not be 1 length over");

        Vector args = new Vector();
        args.add(userId);
        args.add(IP);
        args.add(TOA);
        args.add(targetURL);
        args.add(temp); 
        // The current epoch time in milliseconds, as a decimal string, is sent as the sixth
        // argument after the five caller values.
        String LAT = new Long(System.currentTimeMillis()).toString();
        args.add(LAT); 
        
        Vector res = execute("MobileEngine.setMobileToken", args);
        
        return res;
    }    
    //MobileEngine.getMobileToken으로 HmacKey에 해당하는 Token을 얻어냄.
    public Vector getMobileToken(String HmacKey) throws APIException {
        // HmacKey is not validated and is passed as the single argument.
        Vector args = new Vector();
        args.add(HmacKey);

        Vector res = execute("MobileEngine.getMobileToken", args);
        
        return res;
    }
}
