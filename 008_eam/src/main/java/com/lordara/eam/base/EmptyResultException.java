package com.lordara.eam.base;

/** Exception that occurs when an empty result set is returned
 */

public class EmptyResultException extends RepositoryException {

    /** Default Constructor 
     */
    public EmptyResultException() {
        super();
    }
    
    public EmptyResultException(int code, String msg, String nonce) {
        super(code, msg, nonce);
    }

    public EmptyResultException(int code, String msg) {
        super(code, msg);
    }
    
    public EmptyResultException(String msg) {
        super(msg);
    }

}// end of EmptyResultException
