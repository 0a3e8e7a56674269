/*
 * Encrypts, decrypts and hashes passwords with SEED in CBC mode with PKCS5 padding and with SHA1,
 * using a key derived from a configured "absurd" string. The no-argument constructor reads that
 * string; if it is null or empty, the object switches to a pass-through mode where the three
 * password methods return their input unchanged. Otherwise initJCA must run before setSecretKey,
 * because setSecretKey uses md and skf. The Base64-decoded salt is the CBC IV for encryption and
 * the prefix for hashing. The shared cipher and digest are guarded by locking on them.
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

/**
 * 패스워드의 암호화, 복호화 및 해쉬를 담당한다.
 */
public class ProtectPasswdV2 extends PasswordCrypto {
	private final static String encoding = "ISO-8859-1";
	private final static String CRYPT_ALGORITHM = "SEED";
	private final static String CRYPT_ALGORITHM_MODE_AND_PADDING = "SEED/CBC/PKCS5Padding";
	private final static String MESSAGEDIGEST_ALGORITHM = "SHA1";
	private final static String PROVIDER_NAME = "Lordara";

	private final static int KEYLEN = 16;
	private final static int BLOCKLEN = 16;
	protected static Logger logger;

	// Default SecureRandom, MessageDigest, Cipher, SecretKeyFactory 객체.
	private Random random;
	private MessageDigest md;
	private Cipher cip;
	private SecretKeyFactory skf;

	/**
	 * Stays null when setSecretKey cannot build the key, because that failure is only logged.
	 */
	private SecretKey secretKey = null;
	/**
	 * Set to true only by the no-argument constructor when no absurd value is configured; the
	 * one-argument constructor leaves it false.
	 */
	private boolean usePlainPasswd = false;

	/**
	 * Lordara Security Provider를 사용한다.
	 */
	static {
		// Registers the provider only when none named "Lordara" is present, so a second copy is
		// not added if one is already registered.
		if(Security.getProvider(PROVIDER_NAME) == null) {
			Security.addProvider(new LordaraProvider());
		}
		
		logger = Logger.getLogger(ProtectPasswd.class);
	}

	/**
	 * In pass-through mode initJCA is skipped, so md, cip and skf stay null; only the
	 * usePlainPasswd checks keep the password methods from using them.
	 */
	public ProtectPasswdV2() {
		String absurd = getAbsurd();
		if (absurd == null || absurd.length() == 0) {
			usePlainPasswd = true;
			random = new Random();
			logger.warn("Don't use encrypted password.");
		} else {
			initJCA();
			setSecretKey(absurd);
			logger.info("Use encrypted password.");
		}
	}

	/**
	 * Always enables encryption; a null absurd fails in setSecretKey when trim is called on it.
	 */
	public ProtectPasswdV2(String absurd) {
		initJCA();
		setSecretKey(absurd);
		logger.info("Use encrypted passwords.");
	}
	
	/**
	 * 사용자 패스워드를 Encrypt 한다.
	 * 
	 * @param plainPasswdStr
	 */
	public String encryptPassword(String plainPasswdStr, String salt) {
		String encryptedPassword = null;
		
		if (!usePlainPasswd) {
			byte[] bIV;
			try {
				// The decoded salt becomes the 16-byte SEED CBC IV, which is what makeSalt
				// produces: 24 Base64 characters decode to 16 bytes.
				bIV = Base64Util.decode(salt.getBytes(encoding));
			} catch (Exception e) {
				logger.error("Base64 Decode Fail", e);
				throw new IllegalStateException("Base64 Decode Fail");
			}
			
			byte[] bEncrypted;
			// init and doFinal on the one shared cipher must run as a pair, so the lock keeps
			// another thread from re-initialising it between them.
			synchronized (cip) {
				try {
					// 1: 암호화 모드
					cip.init(1, secretKey, new IvParameterSpec(bIV));
					// PKCS5 always adds 1 to 16 padding bytes, so an 8-byte password gives 16
					// bytes of ciphertext and a 16-byte password gives 32.
					bEncrypted = cip.doFinal(plainPasswdStr.getBytes(encoding));
				} catch (Exception e) {
					logger.error("Password Encrypt Fail", e);
					throw new IllegalStateException("Password Encrypt Fail");
				}
			}
			
			try {
				encryptedPassword = new String(Base64Util.encode(bEncrypted, false), encoding);
			} catch (Exception e) {
				logger.error("Base64 Encode Fail", e);
				throw new IllegalStateException("Base64 Encode Fail");
			}
		}
		else {
			encryptedPassword = plainPasswdStr;
		}
		
		return encryptedPassword;
	}

	/**
	 * 사용자 패스워드를 Decrypt 한다.
	 * 
	 * @param encryptPasswdStr
	 */
	public String decryptPassword(String encryptPasswdStr, String salt) {
		String decryptedPassword = null;
		
		if (!usePlainPasswd) {
			byte[] bIV;
			byte[] bEncrypted;
			
			try {
				bIV = Base64Util.decode(salt.getBytes(encoding));
				bEncrypted = Base64Util.decode(encryptPasswdStr.getBytes(encoding));
			} catch (Exception e) {
				logger.error("Base64 Decode Fail", e);
				throw new IllegalStateException("Base64 Decode Fail");
			}
			
			byte[] bDecrypted;
			synchronized (cip) {
				try {
					// 2: 복호화 모드
					cip.init(2, secretKey, new IvParameterSpec(bIV));
					// The salt must match the one used to encrypt. Under CBC a different IV
					// changes only the first block, but in a one-block ciphertext that block also
					// holds the padding, so decryption usually throws here.
					bDecrypted = cip.doFinal(bEncrypted);
				} catch (Exception e) {
					logger.error("Password Decrypt Fail", e);
					throw new IllegalStateException("Password Decrypt Fail");
				}
			}
			
			try {
				decryptedPassword = new String(bDecrypted, encoding);
			} catch (UnsupportedEncodingException e) {
				logger.warn("UnsupportedEncodingException[" + encoding + "] Use Default Encoding", e);
				decryptedPassword = new String(bDecrypted);
			}
		}
		else {
			decryptedPassword = encryptPasswdStr;
		}
		
		return decryptedPassword;
	}
	
	/**
	 * Hashes with a single SHA1 pass over the salt bytes followed by the password bytes. For
	 * example, a 16-byte salt plus "passwd01" gives 24 input bytes, a 20-byte digest and 28 Base64
	 * characters.
	 */
	public String hashPassword(String password, String salt) {
		String hashedPassword = null;
		
		if (!usePlainPasswd) {
			byte[] bPassword = null;
			byte[] bSalt = null;
			
			try {
				bSalt = Base64Util.decode(salt.getBytes(encoding));
			} catch (Exception e) {
				logger.error("Base64 Decode Fail", e);
				throw new IllegalStateException("Base64 Decode Fail");
			}

			try {
				bPassword = password.getBytes(encoding);
			} catch (UnsupportedEncodingException e) {
				logger.warn("UnsupportedEncodingException[" + encoding + "] Use Default Encoding", e);
				bPassword = password.getBytes();
			}
			
			byte[] bBeforeHash = new byte[bSalt.length + bPassword.length];
			System.arraycopy(bSalt, 0, bBeforeHash, 0, bSalt.length);
			System.arraycopy(bPassword, 0, bBeforeHash, bSalt.length, bPassword.length);
			
			byte[] bHashed;
			// digest resets md after each call; the lock keeps concurrent callers from mixing
			// their input into one digest.
			synchronized (md) {
				bHashed = md.digest(bBeforeHash);
			}
			
			try {
				hashedPassword = new String(Base64Util.encode(bHashed, false), encoding);
			} catch (Exception e) {
				logger.error("Base64 Encode Fail", e);
				throw new IllegalStateException("Base64 Encode Fail");
			}
		}
		else {
			hashedPassword = password;
		}
		
		return hashedPassword;
	}
	
 	/**
 	 * Produces 16 random bytes, which encode to 24 Base64 characters ending in "==". In
 	 * pass-through mode the bytes come from a plain Random.
 	 */
 	public String makeSalt() {
 		byte[] salt = new byte[BLOCKLEN];
 		
 		random.nextBytes(salt);
 		
 		try {
 			return new String(Base64Util.encode(salt, false), encoding);
 		} catch(IOException ioe) {
 			ioe.printStackTrace();
 			throw new IllegalStateException("[A] Base64Util I/O Error");
 		}
 	}

	private void initJCA() {
		try {
			if (usePlainPasswd) {
				random = new Random();
			}
			else {
				random = new SecureRandom();
			}
			
			// Tries the Lordara provider first. On NoSuchProviderException it falls back to any
			// registered provider. A missing algorithm on either path reaches the outer catch and
			// becomes an IllegalStateException.
			try {
				md = java.security.MessageDigest.getInstance(MESSAGEDIGEST_ALGORITHM, PROVIDER_NAME);
				cip = Cipher.getInstance(CRYPT_ALGORITHM_MODE_AND_PADDING, PROVIDER_NAME);
				skf = SecretKeyFactory.getInstance(CRYPT_ALGORITHM, PROVIDER_NAME);
			} catch (NoSuchProviderException npe) {
				logger.debug("Cannot use " + PROVIDER_NAME + " Provider. Try Others", npe);
				
				md = java.security.MessageDigest.getInstance(MESSAGEDIGEST_ALGORITHM);
				cip = Cipher.getInstance(CRYPT_ALGORITHM_MODE_AND_PADDING);
				skf = SecretKeyFactory.getInstance(CRYPT_ALGORITHM);
			}
		} catch (NoSuchAlgorithmException nsa) {
			nsa.printStackTrace();
			logger.error("Can't initialize Cipher. Please Check Provider.", nsa);
			throw new IllegalStateException("Can't initialize Cipher. Please Check Provider.");
		} catch (NoSuchPaddingException nspe) {
			nspe.printStackTrace();
			logger.error("Can't initialize Cipher. Please Check Provider.", nspe);
			throw new IllegalStateException("Can't initialize Cipher. Please Check Provider.");
		}
	}

	/**
	 * Reads the "absurd" attribute from the root element of configuration 0.
	 */
	protected String getAbsurd() {
		Configure dc = ConfigureFactory.getConfigure(0);
		return dc.getRootElement().getAttributeValue("absurd");
	}
	
	/**
	 * The key is the first 16 of the 20 SHA1 bytes of the trimmed string, so " abc " and "abc"
	 * give the same key when ISO-8859-1 is available.
	 */
	private void setSecretKey(String absurd) {
		byte[] bAbsurd = null;
		try {
			bAbsurd = absurd.trim().getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			logger.warn("UnsupportedEncodingException[" + encoding + "] Use Default Encoding", e);
			bAbsurd = absurd.getBytes();
		}
		
		byte[] bHashed = md.digest(bAbsurd);
		
		byte[] bKey = new byte[KEYLEN];
		System.arraycopy(bHashed, 0, bKey, 0, KEYLEN);
		
		try {
			// Errors are only logged here, leaving secretKey unchanged.
			secretKey = skf.generateSecret(new SecretKeySpec(bKey, CRYPT_ALGORITHM_MODE_AND_PADDING));
		} catch (Throwable t) {
			logger.error("Make SecretKey Error", t);
		}
	}
}
