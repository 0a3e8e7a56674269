/* Replacement for the maker's com.lordara.cryptox library (not available): thin wrapper over javax.crypto. */
package com.lordara.cryptox;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class Mac {
    private final javax.crypto.Mac mac;

    private Mac(javax.crypto.Mac mac) {
        this.mac = mac;
    }

    /** "HMACwithX" and "HmacWithX" are taken as "HmacX". */
    public static Mac getInstance(String algorithm, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        return new Mac(javax.crypto.Mac.getInstance(Jce.macName(algorithm), Jce.provider(provider)));
    }

    public void init(Key key) throws InvalidKeyException {
        mac.init(key);
    }

    public byte[] doFinal(byte[] input) {
        return mac.doFinal(input);
    }
}
