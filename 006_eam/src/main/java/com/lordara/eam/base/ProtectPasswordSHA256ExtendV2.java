/*
 * Protects passwords with a cipher key derived from a configured secret, or passes them through
 * unchanged when no secret or crypto setup is available. The constructor reads the secret through
 * getAbsurd, has initJCA obtain the digest, cipher and key factory from the registered provider,
 * then has setSecretKey turn the secret into a 16-byte key; usePlainPasswd is cleared only after
 * all of these succeed. encryptPassword and decryptPassword run SEED in CBC mode with the Base64
 * salt from makeSalt as the IV, and hashPassword digests password plus salt into a hex-digit
 * string. The digest and cipher objects are shared across calls, so the methods that use them are
 * synchronized.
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
 * Password Security via JCA
 */
public class ProtectPasswordSHA256ExtendV2 extends PasswordCrypto {
	/**
	 * ISO-8859-1 maps each byte 0 to 255 to exactly one char and back, so strings built from bytes
	 * with it convert back to the same bytes.
	 */
	private final static String encoding             = "ISO-8859-1";
	private final static String CRYPT_ALGORITHM      = "SEED";
	private final static String CRYPT_ALGORITHM_MODE_AND_PADDING = "SEED/CBC/PKCS5Padding";
	private final static String MESSAGEDIGEST_ALGORITHM  = "SHA256";
	private final static String PROVIDER_NAME        = "Lordara";
	/**
	 * SHA-256 yields 32 bytes; only the first KEYLEN of them become the cipher key.
	 */
	private final static int    KEYLEN               = 16;
	/**
	 * Also the IV length the CBC cipher expects, so makeSalt produces salts of exactly this many
	 * bytes.
	 */
	private final static int    BLOCKLEN             = 16;

	protected static Logger logger;

	private Random              random;
	private MessageDigest       md;
	private Cipher              cip;
	private SecretKeyFactory    skf;
	private SecretKey           secretKey            = null;
	/**
	 * Stays true unless the constructor completes key setup, in which case encrypt and decrypt
	 * return their input as is.
	 */
	private boolean             usePlainPasswd       = true;

	static {
		// Registers the provider once per JVM, before any getInstance call names it; a provider
		// already present is left as it is.
		if (Security.getProvider(PROVIDER_NAME) == null) {
			Security.addProvider(new LordaraProvider(false, false));
			LordaraProvider.changeMode();
		}

		logger = Logger.getLogger(ProtectPasswd.class);
	}

	public ProtectPasswordSHA256ExtendV2() {
		String absurd = getAbsurd();
		try {
			initJCA();
			// A null or empty secret skips key setup, leaving usePlainPasswd true with no error.
			if (absurd != null && absurd.length() > 0) {
				setSecretKey(absurd);
				usePlainPasswd = false;
				logger.info("PASSWORD SECURITY OPTION INITIALIZED - [" + CRYPT_ALGORITHM_MODE_AND_PADDING + " + " + MESSAGEDIGEST_ALGORITHM + "]");
			}
		} catch (NoSuchPaddingException e) { logger.warn(e.getMessage());
		} catch (NoSuchProviderException e) { logger.warn(e.getMessage());
		} catch (NoSuchAlgorithmException e) { logger.warn(e.getMessage());
		} catch (UnsupportedEncodingException e) { logger.warn(e.getMessage());
		} catch (InvalidKeySpecException e) { logger.warn(e.getMessage());
		}

		if (usePlainPasswd) {
			logger.warn("Don't use encrypted password.");
		}

	}

	/**
	 * Reads the "absurd" attribute of the root element of configuration 0; any failure while
	 * reading falls back to a fixed default.
	 */
	protected String getAbsurd() {
		String absurd = "";
		try {
			Configure dc = ConfigureFactory.getConfigure(0);
			absurd = dc.getRootElement().getAttributeValue("absurd");
		} catch (Exception e) {
			logger.warn("Use Default ABSURD");
			absurd = "<default-absurd>";
		}
		return absurd;
	}

	/**
	 * Each lookup names the provider explicitly, so a missing provider or algorithm is logged and
	 * rethrown to the constructor, which catches it and stays in plain mode.
	 */
	private void initJCA()
		throws NoSuchProviderException, NoSuchAlgorithmException, NoSuchPaddingException {

		try {
			random  = new SecureRandom();
			md      = MessageDigest.getInstance(MESSAGEDIGEST_ALGORITHM, PROVIDER_NAME);
			cip     = Cipher.getInstance(CRYPT_ALGORITHM_MODE_AND_PADDING, PROVIDER_NAME);
			skf     = SecretKeyFactory.getInstance(CRYPT_ALGORITHM, PROVIDER_NAME);

		} catch (NoSuchProviderException e) {
			logger.fatal("Cannot use [" + PROVIDER_NAME + "] Provider. Try Others", e);

			throw e;
		} catch (NoSuchAlgorithmException e) {
			logger.fatal("Cannot use [" + MESSAGEDIGEST_ALGORITHM + "] Alogrithm. [" + e.getMessage() + "]");

			throw e;
		} catch (NoSuchPaddingException e) {
			logger.fatal("Cannot use [" + CRYPT_ALGORITHM_MODE_AND_PADDING + "] CRYPT_ALGORITHM_MODE_AND_PADDING. [" + e.getMessage() + "]");

			throw e;
		}
	}

	private void setSecretKey(String absurd)      // [16byte]
		throws UnsupportedEncodingException, InvalidKeySpecException {
		try {
			byte[] bKey    = new byte[KEYLEN];

			// Trimming first means secrets differing only in surrounding whitespace yield the same
			// key.
			byte[] bAbsurd = absurd.trim().getBytes(encoding);

			byte[] bHashed = md.digest(bAbsurd);
			// Keeps bytes 0 to 15 of the 32-byte digest and drops the rest.
			System.arraycopy(bHashed, 0, bKey, 0, KEYLEN);

			secretKey = skf.generateSecret(new SecretKeySpec(bKey, CRYPT_ALGORITHM_MODE_AND_PADDING));
		} catch (UnsupportedEncodingException e) {
			logger.fatal("UnsupportedEncodingException[" + encoding + "] Use Default Encoding [" + e.getMessage() + "]");

			throw e;
		} catch (InvalidKeySpecException e) {
			logger.fatal("Make SecretKey Error [" + e.getMessage() + "]");

			throw e;
		}
	}

	@Override
	public synchronized String encryptPassword(String plainPasswdStr, String salt) {
		if (usePlainPasswd) {
			return plainPasswdStr;
		}
		try {

			byte[] bIV = Base64.decode(salt.getBytes(encoding));    // base64 decode for serialization

			// Re-initializing on every call resets the shared cipher with this call's IV before
			// doFinal.
			cip.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(bIV));

			byte[] bEncrypted = cip.doFinal(plainPasswdStr.getBytes(encoding));
			return new String(Base64.encode(bEncrypted), encoding);  // base64 encode from serialization
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Base64 Decode Fail [" + e.getMessage() + "]");
		} catch (java.io.IOException e) {
			throw new IllegalStateException("Base64 Decode Fail [" + e.getMessage() + "]");
		} catch (InvalidKeyException e) {
			throw new IllegalStateException("Chiper initialize Fail[" + e.getMessage() + "]");
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException("Chiper initialize Fail[" + e.getMessage() + "]");
		} catch (BadPaddingException e) {
			throw new IllegalStateException("Password Encrypt Fail[" + e.getMessage() + "]");
		} catch (IllegalBlockSizeException e) {
			throw new IllegalStateException("Password Encrypt Fail[" + e.getMessage() + "]");
		} catch (IllegalStateException e) {
			throw new IllegalStateException("Password Encrypt Fail[" + e.getMessage() + "]");
		}
	}

	@Override
	public synchronized String decryptPassword(String encryptPasswdStr, String salt) {
		if (usePlainPasswd) {
			return encryptPasswdStr;
		}
		try {
			byte[] bIV =
				Base64.decode(salt.getBytes(encoding));    // base64 decode for serialization

			byte[] bEncrypted =
				Base64.decode(encryptPasswdStr.getBytes(encoding));    // base64 decode for serialization

			cip.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(bIV));
			byte[] bDecrypted = cip.doFinal(bEncrypted);
			// Decoding through ISO-8859-1 restores the exact string encryptPassword received, if
			// it used only chars in that charset.
			return new String(bDecrypted, encoding);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Base64 Decode Fail[" + e.getMessage() + "]");
		} catch (java.io.IOException e) {
			throw new IllegalStateException("Base64 Decode Fail[" + e.getMessage() + "]");
		} catch (InvalidKeyException e) {
			throw new IllegalStateException("Chiper initialize Fail[" + e.getMessage() + "]");
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException("Chiper initialize Fail[" + e.getMessage() + "]");
		} catch (BadPaddingException e) {
			throw new IllegalStateException("Password Decrypt Fail[" + e.getMessage() + "]");
		} catch (IllegalBlockSizeException e) {
			throw new IllegalStateException("Password Decrypt Fail[" + e.getMessage() + "]");
		} catch (IllegalStateException e) {
			throw new IllegalStateException("Password Decrypt Fail[" + e.getMessage() + "]");
		}
	}

	@Override
	public synchronized String hashPassword(String password, String salt) {
		try {
			String sumPassword = password + salt;
			byte[] bPassword = sumPassword.trim().getBytes(encoding);
			byte[] bHashed = md.digest(bPassword);
			return bytes2String(new String(Base64.encode(bHashed), encoding).getBytes());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("UnsupportedEncodingException [" + e.getMessage() + "]");
		} catch (java.io.IOException e) {
			throw new IllegalStateException("Base64 conversion to String Fail[" + e.getMessage() + "]");
		}
	}

	//Hex값으로 변환
	public static String bytes2String(byte[] bytes){
        // Any failure is printed and turns into an empty string instead of being thrown.
        try {
            return byteArrToHexOneEnd(bytes);
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

	public synchronized byte[] hashPassword(byte[] bPW) {
		// Digests the raw bytes with no salt and no trimming.
		return md.digest(bPW);
	}

	@Override
	public String makeSalt() {
		try {
			byte[] salt = new byte[BLOCKLEN];
			random.nextBytes(salt);
			return new String(Base64.encode(salt), encoding);
		} catch (java.io.IOException ioe) {
			ioe.printStackTrace();
			throw new IllegalStateException("[A] Base64Util I/O Error");
		}
	}

	// keeps only the last hex digit of each byte
	public static String byteArrToHexOneEnd(byte[] ba) {
            // Null or empty input returns null instead of an empty string.
            if (ba == null || ba.length == 0) {
                return null;
            }
            StringBuffer sb = new StringBuffer(ba.length);
            String hexNumber;
            for (int x = 0; x < ba.length; x++) {
                // The leading "0" keeps at least two chars, and only the last is kept: 0x3A gives
                // "03a", then "a", and 0x05 gives "05", then "5". Each input byte therefore yields
                // exactly one output char.
                hexNumber = "0" + Integer.toHexString(0xff & ba[x]);
                sb.append(hexNumber.substring(hexNumber.length() - 1));
            }
            return sb.toString().toUpperCase();
        }
}
