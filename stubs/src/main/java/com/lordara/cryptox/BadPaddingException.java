/* Replacement for the maker's com.lordara.cryptox library (not available): thin wrapper over javax.crypto. */
package com.lordara.cryptox;

public class BadPaddingException extends javax.crypto.BadPaddingException {
    private static final long serialVersionUID = 1L;

    public BadPaddingException(String msg) {
        super(msg);
    }
}
