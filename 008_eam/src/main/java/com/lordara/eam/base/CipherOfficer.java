/*
 * Runs a SEED cipher in ECB mode with PKCS5 padding and carries the ciphertext as Base64. encrypt
 * ciphers and then Base64-encodes, while decrypt Base64-decodes and then deciphers, so encrypt's
 * output under the same key bytes is what decrypt expects. Each call builds a fresh Cipher and
 * secret key, asking a named provider first and falling back to the default lookup when that
 * provider is absent. No state is kept between calls.
 */
package com.lordara.eam.base;

import com.lordara.cryptox.BadPaddingException;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.IllegalBlockSizeException;
import com.lordara.cryptox.NoSuchPaddingException;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.cryptox.spec.SecretKeySpec;
import com.lordara.util.Base64Util;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public class CipherOfficer {

    /**
     * Padding fills out whole 16-byte SEED blocks, so a 20-byte value becomes 32 bytes of
     * ciphertext before Base64.
     */
    public final static String ENCRYPTION_ALGORITHM = "SEED/ECB/PKCS5Padding";

    /**
     * Names the key algorithm given to the key factory and SecretKeySpec, not the cipher
     * transformation.
     */
    public final static String ENCRYPTION_KEY = "SEED";

    public static byte[] encrypt(byte[] value, byte[] iniKey) throws IOException, BadPaddingException {
        Cipher cip = null;
        // This 16-byte zero array is returned when a caught exception is raised before doFinal
        // completes. BadPaddingException and IOException are not caught and reach the caller.
        byte[] result = new byte[16];
        try {
            try {
                // Only NoSuchProviderException triggers the fallback lookup; other failures go to
                // the outer handlers.
                cip = Cipher.getInstance(ENCRYPTION_ALGORITHM, "Lordara");
            } catch (java.security.NoSuchProviderException npe) {
                cip = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            }

            SecretKey skey = makeSecretKey(iniKey, ENCRYPTION_KEY);
            // mode 1: encrypt
            cip.init(Cipher.ENCRYPT_MODE, skey, new IvParameterSpec("abcdefghabcdefgh".getBytes()));
            result = cip.doFinal(value);
            // The returned bytes are the Base64 text of the ciphertext, not the raw cipher output.
            result = Base64Util.encode(result);
        } catch (InvalidAlgorithmParameterException iape) {
            iape.printStackTrace();
        } catch (NoSuchAlgorithmException nsa) {
            nsa.printStackTrace();
        } catch (InvalidKeyException ike) {
            ike.printStackTrace();
        } catch (IllegalBlockSizeException ibse) {
            ibse.printStackTrace();
        } catch (NoSuchPaddingException nspe) {
            nspe.printStackTrace();
        } catch (InvalidKeySpecException ikse) {
            ikse.printStackTrace();
        }
        return result;
    }

    public static byte[] decrypt(byte[] value, byte[] iniKey) throws IOException, BadPaddingException {
        // The input is Base64-decoded first, and doFinal deciphers those decoded bytes.
        byte[] result = Base64Util.decode(value);
        Cipher cip = null;
        try {
            try {
                cip = Cipher.getInstance(ENCRYPTION_ALGORITHM, "Lordara");
            } catch (java.security.NoSuchProviderException npe) {
                cip = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            }

            SecretKey skey = makeSecretKey(iniKey, ENCRYPTION_KEY);
            // mode 2: decrypt
            cip.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec("abcdefghabcdefgh".getBytes()));
            result = cip.doFinal(result);
        } catch (InvalidAlgorithmParameterException iape) {
            // Unlike encrypt, each setup or block-size failure is rethrown wrapped in IOException,
            // so the caller gets no result in these cases.
            throw new IOException(iape);
        } catch (NoSuchAlgorithmException nse) {
            throw new IOException(nse);
        } catch (NoSuchPaddingException nspe) {
            throw new IOException(nspe);
        } catch (InvalidKeySpecException ikse) {
            throw new IOException(ikse);
        } catch (InvalidKeyException ike) {
            throw new IOException(ike);
        } catch (IllegalBlockSizeException ibse) {
            throw new IOException(ibse);
        }
        return result;
    }

    /**
     * Wraps the raw key bytes in a SecretKeySpec for the given algorithm and passes it through the
     * factory, so a key the provider rejects surfaces as InvalidKeySpecException.
     */
    private static SecretKey makeSecretKey(byte[] iniKey, String keyAlgorithm) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        SecretKeyFactory skf = null;
        try {
            skf = SecretKeyFactory.getInstance(keyAlgorithm, "Lordara");
        } catch (java.security.NoSuchProviderException npe) {
            skf = SecretKeyFactory.getInstance(keyAlgorithm);
        }
        SecretKey skey = skf.generateSecret(new SecretKeySpec(iniKey, keyAlgorithm));
        return skey;
    }
}
