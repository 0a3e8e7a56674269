/*
 * Protects stored passwords with a SEED cipher and a SHA-256 digest from a named JCA provider. The
 * constructor reads a secret phrase from configuration and derives a 16-byte key from its hash.
 * encryptPassword and decryptPassword use CBC with PKCS5 padding and take the IV from a Base64
 * salt such as makeSalt returns; if setup fails they pass text through unchanged. hashPassword
 * digests the password followed by the salt text. The shared digest and cipher are guarded by
 * synchronized methods.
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

public class ProtectPasswordSHA256Extend extends PasswordCrypto {
	// Constants
	private static final String encoding = "ISO-8859-1";
	/**
	 * Cryptography Algorithm.
	 */
	private static final String CRYPT_ALGORITHM = "SEED";

	/**
	 * Cryptography Algorithm Mode and Padding.
	 */
	private static final String CRYPT_ALGORITHM_MODE_AND_PADDING = "SEED/CBC/PKCS5Padding";

	/**
	 * MessageDigest Algorithm.
	 */
	private static final String MESSAGEDIGEST_ALGORITHM = "SHA256";

	/**
	 * JCA Provider Name.
	 */
	private static final String PROVIDER_NAME = "Lordara";

	/**
	 * Number of leading SHA-256 bytes kept as the SEED key.
	 */
	private static final int KEYLEN = 16;

	/**
	 * Salt byte count, matching the 16-byte block so the decoded salt serves directly as the IV.
	 */
	private static final int BLOCKLEN = 16;

	protected static Logger logger;
	
	// Members
	private Random random;
    /**
     * Shared by key derivation and hashing; digest() resets it each time.
     */
    private MessageDigest md;
    /**
     * Reused for encryption and decryption, re-initialised on every call.
     */
    private Cipher cip;
    private SecretKeyFactory skf;
    private SecretKey secretKey = null;
    
	/**
	 * True until the provider objects and the key are ready; plain mode makes encrypt and decrypt
	 * return their input.
	 */
	private boolean usePlainPasswd = true;

	// Static Members
	
	static {
		// The provider is added only if no provider with this name is registered yet.
		if (Security.getProvider(PROVIDER_NAME) == null) {
			Security.addProvider(new LordaraProvider(false, false));
			LordaraProvider.changeMode();
		}
		logger = Logger.getLogger(ProtectPasswd.class);
	}
	
	// Methods

	/**
	 * Constructor
	 */
	public ProtectPasswordSHA256Extend() {
		String absurd = getAbsurd();
		try {
			initJCA();
			// An empty or null phrase leaves plain mode on; the flag is cleared only after the key
			// is built.
			if (absurd != null && absurd.length() > 0) {
				setSecretKey(absurd);
				usePlainPasswd = false;
				logger.info("PASSWORD SECURITY OPTION INITIALIZED - [" + CRYPT_ALGORITHM_MODE_AND_PADDING+ " + "+ MESSAGEDIGEST_ALGORITHM+"]");
			}
		} catch (NoSuchPaddingException e) {
			// Each setup failure is logged, not thrown, so the object is still created in plain
			// mode.
			logger.warn(e.getMessage());
		} catch (NoSuchProviderException e) {
			logger.warn(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			logger.warn(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			logger.warn(e.getMessage());
		} catch (InvalidKeySpecException e) {
			logger.warn(e.getMessage());
		}
		if (usePlainPasswd) logger.warn("Don't use encrypted password.");	
	}
	
	/**
	 * Reads the phrase from configuration 0; any exception falls back to a fixed built-in phrase.
	 */
	protected String getAbsurd() {
		String absurd = "";
		try {
			Configure dc = ConfigureFactory.getConfigure(0);
			absurd = dc.getRootElement().getAttributeValue("absurd");
		} catch (Exception e) {
			logger.warn("Use Default ABSURD");
			absurd = "DEFAULT_ABSURD_PLACEHOLDER";
		}
		return absurd;
	}
	
	/**
	 * Builds the random source, digest, cipher and key factory in order, logging and rethrowing
	 * the first missing one.
	 */
	private void initJCA() throws NoSuchProviderException, NoSuchAlgorithmException, NoSuchPaddingException {
		try {
			random = new SecureRandom();
			md = MessageDigest.getInstance(MESSAGEDIGEST_ALGORITHM, PROVIDER_NAME);
			cip = Cipher.getInstance(CRYPT_ALGORITHM_MODE_AND_PADDING, PROVIDER_NAME);
			skf = SecretKeyFactory.getInstance(CRYPT_ALGORITHM, PROVIDER_NAME);
		} catch (NoSuchProviderException npe) {
			logger.fatal("Cannot use ["+PROVIDER_NAME+"] Provider. Try Others",npe);
			throw npe;
		} catch (NoSuchAlgorithmException nae) {
			logger.fatal("Cannot use [" + MESSAGEDIGEST_ALGORITHM + "] Alogrithm. ["+nae.getMessage()+"]");
			throw nae;
		} catch (NoSuchPaddingException e) {
			logger.fatal("Cannot use ["+ CRYPT_ALGORITHM_MODE_AND_PADDING +"] CRYPT_ALGORITHM_MODE_AND_PADDING. ["+e.getMessage()+"]");
			throw e;
		}
	}

    /**
     * Key = first 16 bytes of SHA-256 over the trimmed phrase in ISO-8859-1; errors are logged and
     * rethrown.
     */
    private void setSecretKey(String absurd)
			throws UnsupportedEncodingException, InvalidKeySpecException {
		try {
			byte[] bKey = new byte[KEYLEN];
			byte[] bAbsurd = absurd.trim().getBytes(encoding);
			byte[] bHashed = md.digest(bAbsurd);
			System.arraycopy(bHashed, 0, bKey, 0, KEYLEN);
			secretKey = skf.generateSecret(new SecretKeySpec(bKey, CRYPT_ALGORITHM_MODE_AND_PADDING));
		} catch (UnsupportedEncodingException ue) {
			logger.fatal("UnsupportedEncodingException[" + encoding
					+ "] Use Default Encoding [" + ue.getMessage() + "]");
			throw ue;
		} catch (InvalidKeySpecException ike) {
			logger.fatal("Make SecretKey Error [" + ike.getMessage() + "]");
			throw ike;
		}
	}
    
    /**
     * Encrypts the password bytes with the key and the IV decoded from the salt and returns
     * Base64; a 20-byte password pads to 32 bytes. Checked errors become IllegalStateException.
     */
    @Override
    public synchronized String encryptPassword(String plainPasswdStr, String salt) {
		if (usePlainPasswd) {
			return plainPasswdStr;
		}
		try {
			byte[] bIV = Base64.decode(salt.getBytes(encoding));
			cip.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(bIV));
			byte[] bEncrypted = cip.doFinal(plainPasswdStr.getBytes(encoding));
			return new String(Base64.encode(bEncrypted), encoding);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Base64 Decode Fail ["
					+ e.getMessage() + "]");
		} catch (IOException e) {
			throw new IllegalStateException("Base64 Decode Fail ["
					+ e.getMessage() + "]");
		} catch (InvalidKeyException e) {
			throw new IllegalStateException("Chiper initialize Fail["
					+ e.getMessage() + "]");
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException("Chiper initialize Fail["
					+ e.getMessage() + "]");
		} catch (BadPaddingException e) {
			throw new IllegalStateException("Password Encrypt Fail["
					+ e.getMessage() + "]");
		} catch (IllegalBlockSizeException e) {
			throw new IllegalStateException("Password Encrypt Fail["
					+ e.getMessage() + "]");
		} catch (IllegalStateException e) {
			throw new IllegalStateException("Password Encrypt Fail["
					+ e.getMessage() + "]");
		}
	}

    /**
     * Decodes salt and ciphertext, decrypts with the matching IV and returns the text; it needs
     * the salt used by encryptPassword.
     */
    @Override
    public synchronized String decryptPassword(String encryptPasswdStr, String salt) {
		if (usePlainPasswd) {
			return encryptPasswdStr;
		}
		try {
			byte[] bIV = Base64.decode(salt.getBytes(encoding));
			byte[] bEncrypted = Base64.decode(encryptPasswdStr
					.getBytes(encoding));

			cip.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(bIV));
			byte[] bDecrypted = cip.doFinal(bEncrypted);

			return new String(bDecrypted, encoding);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Base64 Decode Fail["
					+ e.getMessage() + "]");
		} catch (IOException e) {
			throw new IllegalStateException("Base64 Decode Fail["
					+ e.getMessage() + "]");
		} catch (InvalidKeyException e) {
			throw new IllegalStateException("Chiper initialize Fail["
					+ e.getMessage() + "]");
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException("Chiper initialize Fail["
					+ e.getMessage() + "]");
		} catch (BadPaddingException e) {
			throw new IllegalStateException("Password Decrypt Fail["
					+ e.getMessage() + "]");
		} catch (IllegalBlockSizeException e) {
			throw new IllegalStateException("Password Decrypt Fail["
					+ e.getMessage() + "]");
		} catch (IllegalStateException e) {
			throw new IllegalStateException("Password Decrypt Fail["
					+ e.getMessage() + "]");
		}
	}

	/**
	 * Digests the password and salt joined as one string, so the same password with different
	 * salts gives different hashes; for "abc" and salt "Q1" the digest input is "abcQ1". A null
	 * salt is joined as the text "null".
	 */
	@Override
	public synchronized String hashPassword(String passwd, String salt) {
		try {
			byte[] bPW = (passwd + salt).getBytes(encoding);
			byte[] bHash = md.digest(bPW);
			return new String(Base64.encode(bHash), encoding);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("UnsupportedEncodingException ["
					+ e.getMessage() + "]");
		} catch (IOException e) {
			throw new IllegalStateException("Base64 conversion to String Fail["
					+ e.getMessage() + "]");
		}
	}

	/**
	 * Hashes raw bytes with no salt, under the same lock as the shared digest.
	 */
	public synchronized byte[] hashPassword(byte[] bPW) {
		return md.digest(bPW);
	}

	@Override
	public String makeSalt() {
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
