package com.lordara.eam.base;

/** Exception that occurs with Communication with Outside Server 
 */

public class CommunicationException extends APIException {

    public CommunicationException() {
        super();
    }

    public CommunicationException(String msg) {
        super(msg);
    }

    public CommunicationException(int code, String msg) {
        super(code, msg);
    }
    
    public CommunicationException(int code, String msg,String nonce) {
        super(code, msg,nonce);
    }
}// end of CommunicationException
