/* Replacement for the maker's com.lordara.cryptox library (not available): thin wrapper over javax.crypto. */
package com.lordara.cryptox.spec;

import java.math.BigInteger;

public class DHParameterSpec extends javax.crypto.spec.DHParameterSpec {
    public DHParameterSpec(BigInteger p, BigInteger g) {
        super(p, g);
    }
}
