/* Replacement for the maker's com.lordara.provider.crypto library (not available): JCA provider "Lordara". */
package com.lordara.provider.crypto;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/** SecretKeyFactory "SEED": raw bytes to a SEED key, cut to 16 bytes. */
public final class SeedKeyFactory extends SecretKeyFactorySpi {
    protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException {
        if (!(spec instanceof SecretKeySpec)) {
            throw new InvalidKeySpecException("SecretKeySpec expected");
        }
        byte[] key = ((SecretKeySpec) spec).getEncoded();
        return new SecretKeySpec(Arrays.copyOf(key, Math.min(key.length, 16)), "SEED");
    }

    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> spec) throws InvalidKeySpecException {
        if (spec == null || !spec.isAssignableFrom(SecretKeySpec.class)) {
            throw new InvalidKeySpecException("only SecretKeySpec is supported");
        }
        return new SecretKeySpec(key.getEncoded(), "SEED");
    }

    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        try {
            return engineGenerateSecret(new SecretKeySpec(key.getEncoded(), "SEED"));
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }
}
