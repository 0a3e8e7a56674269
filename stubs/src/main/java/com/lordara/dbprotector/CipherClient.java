/* Replacement for the maker's com.lordara.dbprotector library (not available). */
package com.lordara.dbprotector;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way password hash. The original algorithm is unknown: this uses the MessageDigest named by the
 * system property lordara.dbprotector.hash (default SHA-256), so hashes differ from the original library's.
 */
public class CipherClient {
    public static byte[] hash(byte[] data) {
        String algorithm = System.getProperty("lordara.dbprotector.hash", "SHA-256");
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("lordara.dbprotector.hash: unknown algorithm " + algorithm, e);
        }
    }
}
