/* Replacement for the maker's com.lordara.cryptox library (not available): thin wrapper over javax.crypto. */
package com.lordara.cryptox.spec;

import com.lordara.cryptox.SecretKey;

public class SecretKeySpec extends javax.crypto.spec.SecretKeySpec implements SecretKey {
    private static final long serialVersionUID = 1L;

    public SecretKeySpec(byte[] key, String algorithm) {
        super(key, algorithm);
    }
}
