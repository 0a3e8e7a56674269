/*
 * APIException variant with the same constructors except the nonce one; a nonce can still be set
 * through setNonce.
 */
package com.lordara.eam.base;

public class AuthAdminException extends APIException {

    public AuthAdminException() {
        super();
    }

    public AuthAdminException(String msg) {
        super(msg);
    }

    public AuthAdminException(int code, String msg) {
        super(code, msg);
    }
}
