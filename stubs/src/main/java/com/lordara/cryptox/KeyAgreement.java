/* Replacement for the maker's com.lordara.cryptox library (not available): thin wrapper over javax.crypto. */
package com.lordara.cryptox;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class KeyAgreement {
    private final javax.crypto.KeyAgreement ka;

    private KeyAgreement(javax.crypto.KeyAgreement ka) {
        this.ka = ka;
    }

    /** Registered providers first, then BouncyCastle. */
    public static KeyAgreement getInstance(String algorithm) throws NoSuchAlgorithmException {
        try {
            return new KeyAgreement(javax.crypto.KeyAgreement.getInstance(algorithm));
        } catch (NoSuchAlgorithmException e) {
            return new KeyAgreement(javax.crypto.KeyAgreement.getInstance(algorithm, Jce.bc()));
        }
    }

    public static KeyAgreement getInstance(String algorithm, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        return new KeyAgreement(javax.crypto.KeyAgreement.getInstance(algorithm, Jce.provider(provider)));
    }

    public void init(Key key) throws InvalidKeyException {
        ka.init(key);
    }

    public Key doPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
        return ka.doPhase(key, lastPhase);
    }

    public byte[] generateSecret() throws IllegalStateException {
        return ka.generateSecret();
    }
}
