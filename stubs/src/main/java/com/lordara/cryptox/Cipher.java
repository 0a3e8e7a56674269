/* Replacement for the maker's com.lordara.cryptox library (not available): thin wrapper over javax.crypto. */
package com.lordara.cryptox;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;

public class Cipher {
    public static final int ENCRYPT_MODE = javax.crypto.Cipher.ENCRYPT_MODE;
    public static final int DECRYPT_MODE = javax.crypto.Cipher.DECRYPT_MODE;

    private final javax.crypto.Cipher cipher;
    private final boolean ecb;

    private Cipher(javax.crypto.Cipher cipher, String transformation) {
        this.cipher = cipher;
        String[] parts = transformation.split("/");
        this.ecb = parts.length < 2 || parts[1].trim().isEmpty() || parts[1].trim().equalsIgnoreCase("ECB");
    }

    /** Registered providers first, then BouncyCastle. */
    public static Cipher getInstance(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        try {
            return new Cipher(javax.crypto.Cipher.getInstance(transformation), transformation);
        } catch (NoSuchAlgorithmException | javax.crypto.NoSuchPaddingException e) {
            return getInstance(transformation, Jce.bc());
        }
    }

    public static Cipher getInstance(String transformation, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        return getInstance(transformation, Jce.provider(provider));
    }

    private static Cipher getInstance(String transformation, Provider provider)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        try {
            return new Cipher(javax.crypto.Cipher.getInstance(transformation, provider), transformation);
        } catch (javax.crypto.NoSuchPaddingException e) {
            throw Jce.cause(new NoSuchPaddingException(e.getMessage()), e);
        }
    }

    /** An IV given to an ECB cipher is dropped, as the original library did. */
    public void init(int opmode, Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (ecb && params instanceof javax.crypto.spec.IvParameterSpec) {
            cipher.init(opmode, key);
        } else {
            cipher.init(opmode, key, params);
        }
    }

    public byte[] doFinal(byte[] input) throws IllegalBlockSizeException, BadPaddingException {
        try {
            return cipher.doFinal(input);
        } catch (javax.crypto.IllegalBlockSizeException e) {
            throw Jce.cause(new IllegalBlockSizeException(e.getMessage()), e);
        } catch (javax.crypto.BadPaddingException e) {
            throw Jce.cause(new BadPaddingException(e.getMessage()), e);
        }
    }
}
