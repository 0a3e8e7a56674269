/* Replacement for the maker's com.lordara.cryptox library (not available): thin wrapper over javax.crypto. */
package com.lordara.cryptox;

public class NoSuchPaddingException extends javax.crypto.NoSuchPaddingException {
    private static final long serialVersionUID = 1L;

    public NoSuchPaddingException(String msg) {
        super(msg);
    }
}
