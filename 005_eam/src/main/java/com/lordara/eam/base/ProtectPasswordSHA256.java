/*
 * Protects passwords sent to the server with SEED-CBC encryption and SHA-256 hashing through the
 * Lordara provider. The constructor reads a secret from configuration. When the secret is
 * non-empty, it builds one shared digest, cipher and key factory and derives a 16-byte key from
 * the secret's hash. Otherwise encryptPassword and decryptPassword return their input unchanged. A
 * salt from makeSalt is Base64 text of 16 random bytes, which both methods decode into the CBC IV,
 * so the same salt must be passed to each side.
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
import com.lordara.eam.config.Configure;
import com.lordara.eam.config.ConfigureFactory;
import com.lordara.eam.xmlrpc.Base64;
import com.lordara.provider.crypto.LordaraProvider;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * 서버쪽으로 전송된 패스워드를 해시코드 또는
 * 복호화한다.
 * 
 */
public class ProtectPasswordSHA256 extends PasswordCrypto {    

    /**
     * Every string-to-byte conversion uses this single-byte charset, so each character from 0 to
     * 255 maps to exactly one byte and decrypted bytes turn back into the same characters.
     */
    private static final String encoding = "ISO-8859-1";
    private static final String CRYPT_ALGORITHM = "SEED";
    private static final String CRYPT_ALGORITHM_MODE_AND_PADDING 
            = "SEED/CBC/PKCS5Padding";
    private static final String MESSAGEDIGEST_ALGORITHM = "SHA256";
    private static final String PROVIDER_NAME = "Lordara";
    /**
     * SEED uses 128-bit keys and blocks, so both the key taken from the SHA-256 hash and the
     * random IV are 16 bytes.
     */
    private static final int KEYLEN = 16;
    private static final int BLOCKLEN = 16;

    protected static Logger logger;
    static {
        // Registers the provider once per JVM. Every getInstance call in initJCA looks it up by
        // PROVIDER_NAME and throws NoSuchProviderException if it is not registered.
        if (Security.getProvider(PROVIDER_NAME) == null) {
            Security.addProvider(new LordaraProvider());
            LordaraProvider.changeMode();
        }

        logger = Logger.getLogger(ProtectPasswd.class);
    }
    
    private Random random;
    private MessageDigest md;
    /**
     * Shared by encryptPassword and decryptPassword and re-initialised on every call, which is why
     * those methods are synchronized.
     */
    private Cipher cip;
    private SecretKeyFactory skf;
    private SecretKey secretKey = null;
    
    /**
     * Stays true when the configured secret is null or empty. In that case encryptPassword and
     * decryptPassword pass the text through unchanged.
     */
    private boolean usePlainPasswd = true;
    
    public ProtectPasswordSHA256() {
        String absurd = getAbsurd();
        if (absurd != null && absurd.length() > 0) {
            // initJCA must run before setSecretKey, which needs md and skf. Any failure here is
            // rethrown as IllegalStateException, so construction fails instead of falling back to
            // plain passwords.
            try {
                initJCA();
                setSecretKey(absurd);
                usePlainPasswd = false;
                logger.info("PASSWORD SECURITY OPTION INITIALIZED - ["
                    + CRYPT_ALGORITHM_MODE_AND_PADDING
                    + " + " 
                    + MESSAGEDIGEST_ALGORITHM + "]");
            } catch (NoSuchPaddingException e) {
                logger.warn(e.getMessage());
                throw new IllegalStateException(e.getMessage(), e);
            } catch (NoSuchProviderException e) {
                logger.warn(e.getMessage());
                throw new IllegalStateException(e.getMessage(), e);
            } catch (NoSuchAlgorithmException e) {
                logger.warn(e.getMessage());
                throw new IllegalStateException(e.getMessage(), e);
            } catch (UnsupportedEncodingException e) {
                logger.warn(e.getMessage());
                throw new IllegalStateException(e.getMessage(), e);
            } catch (InvalidKeySpecException e) {
                logger.warn(e.getMessage());
                throw new IllegalStateException(e.getMessage(), e);
            } 
        }
        
        if (usePlainPasswd) {
            logger.warn("Don't use encrypted password.");
        }
    }

    /**
     * Reads the absurd attribute from the root element of configuration 0. If reading the
     * configuration throws, a fixed default is returned, so encryption stays enabled. A null or
     * empty attribute is left to the constructor's check, which then keeps plain passwords.
     */
    protected String getAbsurd() {
        Configure configure;
        String absurd = "";
        try {
            configure = ConfigureFactory.getConfigure(0);
            absurd = configure.getRootElement()
                            .getAttributeValue("absurd");
        } catch (Exception e) { // configure fail
            logger.warn("Use Default ABSURD");
            absurd = "DEFAULT_ABSURD_PLACEHOLDER";
        }
        return absurd;
    }

    
    private void initJCA() 
            throws NoSuchProviderException, 
                    NoSuchAlgorithmException,
                    NoSuchPaddingException {
        try {
            random = new SecureRandom();
            // All three objects are requested from the Lordara provider by name. A missing
            // provider, algorithm or padding is logged as fatal and rethrown to the constructor.
            md = MessageDigest.getInstance(MESSAGEDIGEST_ALGORITHM,
                                         PROVIDER_NAME);
            cip = Cipher.getInstance(CRYPT_ALGORITHM_MODE_AND_PADDING,
                                         PROVIDER_NAME);
            skf = SecretKeyFactory.getInstance(CRYPT_ALGORITHM,
                         PROVIDER_NAME);
        } catch (NoSuchProviderException e) {
            logger.fatal("Cannot use [" + PROVIDER_NAME + "] Provider. Try Others",
                    e);
            throw e;
        } catch (NoSuchAlgorithmException e) {
            logger.fatal("Cannot use [" + MESSAGEDIGEST_ALGORITHM + "] Alogrithm."
                    + " [" + e.getMessage() + "]");
            throw e;
        } catch (NoSuchPaddingException e) {
            logger.fatal("Cannot use [" + CRYPT_ALGORITHM_MODE_AND_PADDING 
                        + "] CRYPT_ALGORITHM_MODE_AND_PADDING."
                        + " [" + e.getMessage() + "]");
            throw e;
        }
    }

    /**
     * Derives the key by hashing the trimmed secret with SHA-256 (32 bytes) and keeping only bytes
     * 0 to 15, so " abc " and "abc" give the same key. MessageDigest.digest resets the digest, so
     * md can be reused by the hash methods afterwards.
     */
    private void setSecretKey(String absurd) 
                throws UnsupportedEncodingException, InvalidKeySpecException {
        
        byte[] bKey = new byte[KEYLEN];
        byte[] bAbsurd;
        byte[] bHashed;
        
        try {
            bAbsurd = absurd.trim().getBytes(encoding);
            bHashed = md.digest(bAbsurd);
            System.arraycopy(bHashed, 0, bKey, 0, KEYLEN);
            
            secretKey = skf.generateSecret(new SecretKeySpec(bKey,
                    CRYPT_ALGORITHM_MODE_AND_PADDING));
            
        } catch (UnsupportedEncodingException e) {
            logger.fatal("UnsupportedEncodingException[" + encoding + "]" 
                    + " Use Default Encoding"
                    + " [" + e.getMessage() + "]");
            throw e;
        } catch (InvalidKeySpecException e) {
            logger.fatal("Make SecretKey Error"
                        + " [" + e.getMessage() + "]");
            throw e;
        }
    }

    /**
     * Encrypts with SEED-CBC under the derived key and the IV decoded from salt, and returns the
     * ciphertext as Base64 text.
     */
    @Override
    public synchronized String encryptPassword(
            String plainPasswdStr, String salt) {
        if (usePlainPasswd) {
            return plainPasswdStr;
        }
        byte[] bIV;
        byte[] bEncrypted;
        
        try {
            // The salt is the Base64 form of the IV, as produced by makeSalt. decryptPassword must
            // receive the same salt to rebuild the same IV.
            bIV = Base64.decode(salt.getBytes(encoding));
            cip.init(1,
                     secretKey, new IvParameterSpec(bIV));
            // PKCS5 padding always adds 1 to 16 bytes. A 5-byte password gives 16 bytes of
            // ciphertext (24 Base64 characters), and a 16-byte password gives 32 bytes.
            bEncrypted = cip.doFinal(plainPasswdStr.getBytes(encoding));
            return new String(Base64.encode(bEncrypted), encoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Base64 Decode Fail " 
                    + "[" + e.getMessage() + "]");
        } catch (IOException e) {
            throw new IllegalStateException("Base64 Decode Fail " 
                    + "[" + e.getMessage() + "]");
        } catch (InvalidKeyException e) {
            throw new IllegalStateException("Chiper initialize Fail"
                    + "[" + e.getMessage() + "]");
        } catch (InvalidAlgorithmParameterException e) {
            throw new IllegalStateException("Chiper initialize Fail"
                    + "[" + e.getMessage() + "]");
        } catch (BadPaddingException e) {
            throw new IllegalStateException("Password Encrypt Fail"
                    + "[" + e.getMessage() + "]");
        } catch (IllegalBlockSizeException e) {
            throw new IllegalStateException("Password Encrypt Fail"
                    + "[" + e.getMessage() + "]");
        } catch (IllegalStateException e) {
            throw new IllegalStateException("Password Encrypt Fail"
                    + "[" + e.getMessage() + "]");
        }
    }

     
    /**
     * 인자로 받은 패스워드를 복호화한다.
     * 
     * @param encryptPasswdStr
     * @param salt
     */
    @Override
    public synchronized String decryptPassword(
                String encryptPasswdStr, String salt) {
        // With encryption off the argument is returned as-is, matching encryptPassword.
        if (usePlainPasswd) {
            return encryptPasswdStr;
        }
        byte[] bIV;
        byte[] bEncrypted;
        
        try {
            bIV = Base64.decode(salt.getBytes(encoding));
            // Reverses encryptPassword by Base64-decoding both the salt and the ciphertext first.
            // A wrong salt or key, or a ciphertext whose length is not a multiple of 16, usually
            // ends in BadPaddingException or IllegalBlockSizeException, both reported as Password
            // Decrypt Fail.
            bEncrypted = Base64.decode(encryptPasswdStr.getBytes(encoding));
            
            cip.init(2, secretKey, new IvParameterSpec(bIV));
            byte[] bDecrypted = cip.doFinal(bEncrypted);
            // Decoding with the same single-byte charset restores the exact characters that were
            // encrypted.
            return new String(bDecrypted, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Base64 Decode Fail"
                    + "[" + e.getMessage() + "]");
        } catch (IOException e) {
            throw new IllegalStateException("Base64 Decode Fail" 
                    + "[" + e.getMessage() + "]");
        } catch (InvalidKeyException e) {
            throw new IllegalStateException("Chiper initialize Fail"
                     + "[" + e.getMessage() + "]");
        } catch (InvalidAlgorithmParameterException e) {
            throw new IllegalStateException("Chiper initialize Fail"
                + "[" + e.getMessage() + "]");
        } catch (BadPaddingException e) {
            throw new IllegalStateException("Password Decrypt Fail"
                + "[" + e.getMessage() + "]");
        } catch (IllegalBlockSizeException e) {
            throw new IllegalStateException("Password Decrypt Fail" 
                    + "[" + e.getMessage() + "]");
        } catch (IllegalStateException e) {
            throw new IllegalStateException("Password Decrypt Fail"
                    + "[" + e.getMessage() + "]");
        }
        
    }


    /**
     * 인자로 받은 패스워드를 hash한다.
     * 
     * @param password
     * @param salt
     */
    @Override
    public synchronized String hashPassword(String password, String salt) {
        // Hashes the ISO-8859-1 bytes of the password with the shared SHA-256 digest and
        // Base64-encodes the 32-byte result, which gives 44 characters. The synchronized modifier
        // keeps concurrent calls from mixing input in md.
        byte[] bPassword;
        byte[] bHashed;
        
        try {
            bPassword = password.getBytes(encoding);
            bHashed = md.digest(bPassword);
            System.out.println(bHashed);
            return new String(Base64.encode(bHashed), encoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UnsupportedEncodingException"
                    + " [" + e.getMessage() + "]");
        } catch (IOException e) {
            throw new IllegalStateException("Base64 conversion to String Fail"
                    + "[" + e.getMessage() + "]");
        }
        
    }

    /**
     * Byte variant that returns the raw 32-byte digest with no encoding, synchronized for the same
     * shared md.
     */
    public synchronized byte[] hashPassword(byte[] bPW) {
        return md.digest(bPW);
    }
    
    @Override
    public String makeSalt() {
        // Builds the salt from 16 SecureRandom bytes, one SEED block, and Base64-encodes it to 24
        // characters. encryptPassword and decryptPassword decode it back into the CBC IV.
        try {
            byte[] salt = new byte[BLOCKLEN];
            random.nextBytes(salt);
            return new String(Base64.encode(salt), encoding);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new IllegalStateException("[A] Base64Util I/O Error");
        }
    }
}
