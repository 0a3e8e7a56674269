/*
 * An XmlRpcException carrying a code and message plus an optional nonce, which stays null unless
 * set by the four-argument constructor or setNonce.
 */
package com.lordara.eam.base;

import com.lordara.eam.xmlrpc.XmlRpcException;

public class APIException extends XmlRpcException {
    String nonce;

    public APIException() {
        super();
    }

    public APIException(String msg) {
        super(msg);
    }

    public APIException(int code, String msg) {
        super(code, msg);
    }
    
    public APIException(int code, String msg,String nonce) {
        super(code, msg);
        this.nonce=nonce;
    }
    
    public void setNonce(String nonce) {
    	this.nonce = nonce;
    }
    
    public String getNonce() {
    	return nonce;
    }

}
