/* Replacement for the maker's com.lordara.cryptox library (not available): thin wrapper over javax.crypto. */
package com.lordara.cryptox;

public class IllegalBlockSizeException extends javax.crypto.IllegalBlockSizeException {
    private static final long serialVersionUID = 1L;

    public IllegalBlockSizeException(String msg) {
        super(msg);
    }
}
