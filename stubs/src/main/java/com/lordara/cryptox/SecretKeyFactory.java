/* Replacement for the maker's com.lordara.cryptox library (not available): thin wrapper over javax.crypto. */
package com.lordara.cryptox;

import com.lordara.cryptox.spec.SecretKeySpec;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

/** Turns raw key bytes into a key of the factory's algorithm; SEED keys longer than 16 bytes are cut to 16. */
public class SecretKeyFactory {
    private static final int SEED_KEY_LENGTH = 16;

    private final String algorithm;

    private SecretKeyFactory(String algorithm) {
        this.algorithm = algorithm;
    }

    public static SecretKeyFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        if (!Jce.has("Cipher", algorithm)) {
            throw new NoSuchAlgorithmException(algorithm + " SecretKeyFactory not available");
        }
        return new SecretKeyFactory(algorithm);
    }

    public static SecretKeyFactory getInstance(String algorithm, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        Jce.provider(provider);
        return getInstance(algorithm);
    }

    public SecretKey generateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof javax.crypto.spec.SecretKeySpec)) {
            throw new InvalidKeySpecException("SecretKeySpec expected");
        }
        byte[] key = ((javax.crypto.spec.SecretKeySpec) keySpec).getEncoded();
        if ("SEED".equalsIgnoreCase(algorithm) && key.length > SEED_KEY_LENGTH) {
            key = Arrays.copyOf(key, SEED_KEY_LENGTH);
        }
        return new SecretKeySpec(key, algorithm);
    }
}
