/*
 * Provides reversible password encryption and one-way password hashing, like the HAS160 variant
 * but with SHA-1 for both key derivation and hashing. The hash is returned as Base64 text. A
 * constructor supplies the absurd value, initJCA builds the crypto objects, and setSecretKey
 * derives the SEED key from the value's digest. encryptPassword and decryptPassword use that key
 * with a Base64 salt from makeSalt as the CBC IV. Without an absurd value, plain mode passes
 * passwords through unchanged.
 */
package com.lordara.eam.base;

import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.NoSuchPaddingException;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.cryptox.spec.SecretKeySpec;
import com.lordara.eam.config.Configure;
import com.lordara.eam.config.ConfigureFactory;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.util.Base64Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Random;

import org.apache.log4j.Logger;

public class ProtectPasswdSHA1 extends PasswordCrypto {

	/**
	 * Single-byte charset for every string/byte conversion; characters 0–255 round-trip exactly.
	 */
	private static final String encoding = "ISO-8859-1";
	private static final String CRYPT_ALGORITHM = "SEED";
	private static final String CRYPT_ALGORITHM_MODE_AND_PADDING = "SEED/CBC/PKCS5Padding";
	private static final String MESSAGEDIGEST_ALGORITHM = "SHA1";
	private static final String PROVIDER_NAME = "Lordara";
	/**
	 * The 20-byte SHA-1 digest is cut to its first 16 bytes to form the SEED key.
	 */
	private static final int KEYLEN = 16;
	/**
	 * SEED block size and salt length, so a decoded salt is a valid 16-byte IV.
	 */
	private static final int BLOCKLEN = 16;

	static {
		// Registers the provider only when it is absent, avoiding a duplicate registration when
		// another class has already added it.
		if (Security.getProvider(PROVIDER_NAME) == null) {
			Security.addProvider(new LordaraProvider());
			LordaraProvider.changeMode();
		}

		logger = Logger.getLogger(ProtectPasswd.class);
	}

	protected static Logger logger;
	/**
	 * SecureRandom in keyed mode, plain Random in plain mode; chosen by initJCA.
	 */
	private Random random;
	private MessageDigest md;
	/**
	 * One Cipher per instance; encrypt and decrypt lock it so that one thread's init and doFinal
	 * run together.
	 */
	private Cipher cip;
	private SecretKeyFactory skf;
	private SecretKey secretKey = null;
	/**
	 * True only when the no-arg constructor finds a null or empty absurd value.
	 */
	private boolean usePlainPasswd = false;

	public ProtectPasswdSHA1() {
		String absurd = getAbsurd();

		if (absurd != null && absurd.length() != 0) {
			initJCA();
			setSecretKey(absurd);
			logger.info("Use encrypted password.");
		} else {
			// Set before initJCA because initJCA reads this flag to pick the random source.
			usePlainPasswd = true;
			initJCA();
			logger.warn("Don't use encrypted password.");
		}
	}

	/**
	 * Always keyed mode; a null value throws NullPointerException at trim in setSecretKey.
	 */
	public ProtectPasswdSHA1(String absurd) {
		initJCA();
		setSecretKey(absurd);
		logger.info("Use encrypted passwords.");
	}

	/**
	 * Encrypts the password with the secret key, using the Base64 salt as IV.
	 * Returns the encrypted password as Base64.
	 */
	@Override
	public String encryptPassword(String plainPasswdStr, String salt) {
		if (usePlainPasswd) {
			return plainPasswdStr;
		}
		String encryptedPassword = null;

		// Base64 decode
		byte[] bIV = null;
		try {
			// A salt from makeSalt decodes to 16 bytes, the IV length SEED/CBC needs.
			bIV = Base64Util.decode(salt.getBytes(encoding));
		} catch (Exception e) {
			logger.error("Base64 Decode Fail", e);
			throw new IllegalStateException("Base64 Decode Fail");
		}

		byte[] bEncrypted = null;
		synchronized(cip) {
			try {
				cip.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(bIV));
				// PKCS5 padding adds 1 to 16 bytes, e.g. a 20-byte password becomes 32 bytes of
				// ciphertext.
				bEncrypted = cip.doFinal(plainPasswdStr.getBytes(encoding));
			} catch (Exception e) {
				logger.error("Password Encrypt Fail", e);
				throw new IllegalStateException("Password Encrypt Fail");
			}
		}

		// Base64 encode
		try {
			encryptedPassword = new String(Base64Util.encode(bEncrypted, false), encoding);
		} catch (Exception e) {
			logger.error("Base64 Encode Fail", e);
			throw new IllegalStateException("Base64 Encode Fail");
		}
		return encryptedPassword;
	}


	@Override
	public String decryptPassword(String encryptPasswdStr, String salt) {
		if (usePlainPasswd) {
			return encryptPasswdStr;
		}
		String decryptedPassword = null;

		// Base64 decode
		byte[] bIV = null;
		byte[] bEncrypted = null;
		try {
			bIV = Base64Util.decode(salt.getBytes(encoding));
			// The salt must match the one used in encryptPassword, otherwise the first decrypted
			// block differs from the original.
			bEncrypted = Base64Util.decode(encryptPasswdStr.getBytes(encoding));
		} catch (Exception e) {
			logger.error("Base64 Decode Fail", e);
			throw new IllegalStateException("Base64 Decode Fail");
		}

		byte[] bDecrypted = null;
		synchronized(cip) {
			try {
				cip.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(bIV));
				bDecrypted = cip.doFinal(bEncrypted);
			} catch (Exception e) {
				logger.error("Password Decrypt Fail", e);
				throw new IllegalStateException("Password Decrypt Fail");
			}
		}

		try {
			// Decoding with ISO-8859-1 gives back the exact characters that encryptPassword
			// encoded.
			decryptedPassword = new String(bDecrypted, encoding);
		} catch (UnsupportedEncodingException e) {
			logger.warn("UnsupportedEncodingException["+encoding+"] Use Default Encoding", e);
			decryptedPassword = new String(bDecrypted);
		}

		return decryptedPassword;
	}

	@Override
	public String hashPassword(String password, String salt) {
		byte[] bPassword = null;
		try {
			bPassword = password.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			logger.warn("UnsupportedEncodingException["+encoding+"] Use Default Encoding", e);
			bPassword = password.getBytes();
		}

		byte[] bHashed = null;
		// The shared digest keeps state, so concurrent calls are serialized; digest resets it
		// afterwards.
		synchronized(md) {
			bHashed = md.digest(bPassword);
		}

		// Base64 string of the digest
		String hashedPassword = null;
		try {
			// The 20-byte SHA-1 digest is returned as Base64 text rather than hex.
			hashedPassword = new String(Base64Util.encode(bHashed, false), encoding);
		} catch (Exception e) {
			logger.error("Base64 conversion to String Fail ", e);
			throw new IllegalStateException("Base64 conversion to String Fail");
		}

		return hashedPassword;
	}

	@Override
	public String makeSalt() {

	    // One 16-byte block of random data, Base64-encoded for storage and later decoded into the
	    // IV.
	    byte[] salt = new byte[BLOCKLEN];
		random.nextBytes(salt);
    
		try {
			return new String(Base64Util.encode(salt, false), encoding);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new IllegalStateException("[A] Base64Util I/O Error");
		}
	}

	/**
	 * Uses the named provider when it is registered, otherwise any installed provider for the same
	 * algorithms; a missing algorithm or padding becomes an IllegalStateException.
	 */
	private void initJCA() {
		try {

			if(usePlainPasswd) {
				random = new Random();
			}else {
				random = new SecureRandom();
			}

			try {
				md = MessageDigest.getInstance(MESSAGEDIGEST_ALGORITHM, PROVIDER_NAME);
				cip = Cipher.getInstance(CRYPT_ALGORITHM_MODE_AND_PADDING, PROVIDER_NAME);
				skf = SecretKeyFactory.getInstance(CRYPT_ALGORITHM, PROVIDER_NAME);
			} catch (NoSuchProviderException npe) {
				logger.debug("Cannot use Lordara Provider. Try Others", npe);
				md = MessageDigest.getInstance(MESSAGEDIGEST_ALGORITHM);
				cip = Cipher.getInstance(CRYPT_ALGORITHM_MODE_AND_PADDING);
				skf = SecretKeyFactory.getInstance(CRYPT_ALGORITHM);
			}
		} catch (NoSuchAlgorithmException nsa) {
			nsa.printStackTrace();
			logger.error("Can't initialize Cipher. Please Check Provider.", nsa);
			throw new IllegalStateException("Can't initialize Cipher. Please Check Provider.");
		} catch (NoSuchPaddingException nspe ) {
			nspe.printStackTrace();
			logger.error("Can't initialize Cipher. Please Check Provider.", nspe);
			throw new IllegalStateException("Can't initialize Cipher. Please Check Provider.");
		}

	}

	protected String getAbsurd() {
		Configure dc = ConfigureFactory.getConfigure(0);

		// The no-arg constructor treats a null or empty attribute as plain mode.
		String absurd = dc.getRootElement().getAttributeValue("absurd");

		return absurd;
	}

	private void setSecretKey(String absurd) {
		byte[] bAbsurd = null;
		try {
			bAbsurd = absurd.trim().getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			logger.warn("UnsupportedEncodingException["+encoding+"] Use Default Encoding", e);
			bAbsurd = absurd.getBytes();
		}

		// Called only during construction, before other threads can reach md, so no lock is taken.
		byte[] bHashed = md.digest(bAbsurd);

		byte[] bKey = new byte[KEYLEN];
		// Digest bytes 0–15 become the key; bytes 16–19 are dropped.
		System.arraycopy(bHashed, 0, bKey, 0, KEYLEN);

		try {
			secretKey = skf.generateSecret(
				new SecretKeySpec(bKey, CRYPT_ALGORITHM_MODE_AND_PADDING));
		} catch (Throwable t) {
			logger.error("Make SecretKey Error", t);
		}
	}
}
