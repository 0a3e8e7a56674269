/*
 * Encrypts and decrypts user ids and passwords with Triple DES in CBC mode. The key for each value
 * comes from its salt and a master key derived from a seed, and when no seed is configured values
 * pass through unchanged. A constructor gets the seed from the configuration or its argument, sets
 * up the shared digest, cipher and key factory, then runs makeNexessKey, makeHMacKey and makeKey
 * in turn. encrypt zero-pads the text to a fixed size, encrypts it, puts the IV in front and
 * Base64-encodes the result; decrypt undoes this with the same salt.
 */
package com.lordara.eam.base;

import com.lordara.eam.config.Configure;
import com.lordara.eam.config.ConfigureFactory;
import com.lordara.eam.xmlrpc.Base64;
import com.lordara.eam.xmlrpc.Hex;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;

public class ProtectPasswdBC extends PasswordCrypto {
	/**
	 * Every byte/String conversion in the helpers uses ISO-8859-1, which maps each byte 0-255 to
	 * one char and back, so digests survive being joined into strings.
	 */
	private static final String encoding = "ISO-8859-1";
	/**
	 * Length of each derived key; only the first 16 of the 20 SHA-1 bytes are kept.
	 */
	private static final int NEXESS_KEY_SIZE = 16;

	/**
	 * Byte limits for plaintext, also the zero-padded buffer size that encrypt uses for passwords
	 * and ids.
	 */
	private static final int USER_PASSWD_MAX_SIZE = 32;
	private static final int USER_ID_MAX_SIZE = 64;
	static {
		// Registers the custom provider only when no provider by that name is present, before any
		// instance asks for algorithms.
		if (Security.getProvider("Lordara") == null) {
			Security.addProvider(new com.lordara.provider.crypto.LordaraProvider(false,false));
			com.lordara.provider.crypto.LordaraProvider.changeMode();
		}
	}

	/**
	 * A SecureRandom that supplies the IV in encrypted mode; in plain mode it stays null until
	 * makeSalt sets it.
	 */
	private Random random;

	private MessageDigest md;
	/**
	 * The Cipher and digest are shared and stateful, so encrypt and decrypt are synchronized
	 * around their init and doFinal calls.
	 */
	private Cipher cip;
	private SecretKeyFactory skf;

	private byte[] nexessKey = new byte[NEXESS_KEY_SIZE];
	private byte[] hMacKey = new byte[NEXESS_KEY_SIZE];
	private byte[] key = new byte[NEXESS_KEY_SIZE];

	private Configure dc;
	private String CRYPT_ALGORITHM = "DESede";
	private String CRYPT_ALGORITHM_MODE_AND_PADDING = CRYPT_ALGORITHM+"/CBC/PKCS5Padding";
	private String SALT_FOR_ID = "NEXESS_SALT_FOR_ID_NEXESS";

	/**
	 * Set when no seed is configured: encrypt and decrypt then return their input as is, and
	 * initJCA never runs.
	 */
	private boolean usePlainPasswd = false;

	protected static Logger logger = Logger.getLogger(ProtectPasswdBC.class);

	/**
	 * A null or empty seed selects plain mode instead of failing.
	 */
	public ProtectPasswdBC() {
		String absurd = getAbsurd();
		if(absurd == null ||  absurd.length() == 0) {
			usePlainPasswd = true;
			logger.warn("Don't use encrypted password.");
		} else {
			initJCA();
			makeNexessKey(absurd);
			logger.info("Use encrypted password.");
		}
	}

	/**
	 * Always enables encryption, with no plain-mode fallback.
	 */
	public ProtectPasswdBC(String seedKey) {
		initJCA();
		makeNexessKey(seedKey);
		logger.info("Use encrypted passwords.");
	}

	/**
	 * Protected so a subclass can supply the seed; as a side effect it also stores the
	 * configuration in dc.
	 */
	protected String getAbsurd() {
		dc = ConfigureFactory.getConfigure(0);
		return dc.getRootElement().getAttributeValue("absurd");
	}

	/**
	 * All ids share one fixed salt and so one key, but the random IV still makes each ciphertext
	 * different.
	 */
	public String encryptId(String userid) {
		return encrypt(userid, SALT_FOR_ID, USER_ID_MAX_SIZE);
	}

	public String decryptId(String encUserid) {
		return decrypt(encUserid, SALT_FOR_ID);
	}

	@Override
	public String encryptPassword(String plainPasswdStr, String salt) {
		return encrypt(plainPasswdStr, salt, USER_PASSWD_MAX_SIZE);
	}

	@Override
	public String decryptPassword(String encryptPasswdStr, String salt) {
		// Null or empty input returns "" before any Base64 or cipher work, in either mode.
		if(encryptPasswdStr == null || encryptPasswdStr.length() == 0) return "";

		return decrypt(encryptPasswdStr, salt);
	}

	public static byte[] hashPasswd(String plainPasswd) {
		return null;
	}

	@Override
	public String hashPassword(String password, String salt) {
		String hashed = hashPasswdString(password);
		// this version has no hash (hashPasswd gives null): "" would match every password
		if(hashed.length() == 0) {
			throw new IllegalStateException("Hash Failed.");
		}
		return hashed;
	}

	/**
	 * Returns "" when hashing or hex conversion throws; hashPassword treats "" as a failure.
	 */
	public static String hashPasswdString(String plainPasswd) {
		try {
			return bytes2String(hashPasswd(plainPasswd));
		} catch (Exception e) {
			logger.error(" hashPasswdString : ", e);
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * The hex helpers swallow errors: this one returns "" and string2Bytes returns null.
	 */
	public static String bytes2String(byte[] bytes) {
		try {
			return Hex.byteArrayToHex(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	public static byte[] string2Bytes(String str) {
		try {
			return Hex.hexToByteArray(str);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * A missing algorithm is fatal, and the constructor throws IllegalStateException.
	 */
	private void initJCA() {
		try {
			random = new SecureRandom();

			md = MessageDigest.getInstance("SHA1");

			cip = Cipher.getInstance(CRYPT_ALGORITHM_MODE_AND_PADDING);
			skf = SecretKeyFactory.getInstance(CRYPT_ALGORITHM);
		} catch (NoSuchAlgorithmException nsa) {
			nsa.printStackTrace();
			throw new IllegalStateException("Can't initialize Cipher. Please Check Provider.");
		} catch (NoSuchPaddingException nspe) {
			nspe.printStackTrace();
			throw new IllegalStateException("[L] Can't initialize Cipher.");
		}
	}

	/**
	 * Four chained SHA-1 rounds over the seed with fixed text around it; the first 16 bytes of the
	 * result go into nexessKey, and hMacKey and key are then derived from it.
	 */
	private void makeNexessKey(String seedKey) {
		byte[] phase1 = SHA1("GGan"+seedKey+"GGan");
		byte[] phase2 = SHA1(phase1);
		byte[] phase3 = SHA1("Nexess"+makeISO8859_1String(phase2)+"EAM2");
		byte[] phase4 = SHA1(makeISO8859_1String(phase3)+"RksVndrl");
		System.arraycopy(phase4, 0, nexessKey, 0, nexessKey.length);
		makeHMacKey(nexessKey);
	}


	private void makeHMacKey(byte[] seedKey) {
		byte[] phase1 = SHA1(seedKey);
		System.arraycopy(phase1, 0, hMacKey, 0, hMacKey.length);

		makeKey(hMacKey);
	}

	private void makeKey(byte[] seedKey) {
		byte[] phase1 = SHA1(seedKey);
		System.arraycopy(phase1, 0, key, 0, key.length);
	}

	private byte[] SHA1(String input) {
		return md.digest(getBytesFromISO8859_1String(input));
	}

	private byte[] SHA1(byte[] input) {
		return md.digest(input);
	}

	/**
	 * The 20-byte SHA-1 of the salt plus nexessKey is copied into a 24-byte array, the length
	 * DESedeKeySpec reads, so the last 4 bytes stay zero.
	 */
	private SecretKey makeUserPrivateKey(String salt) throws InvalidKeySpecException, InvalidKeyException {


		byte[] hashed = SHA1(salt+makeISO8859_1String(nexessKey));
		byte[] userPrivKey = new byte[24];
		System.arraycopy(hashed, 0, userPrivKey, 0, hashed.length);

		SecretKey skey = skf.generateSecret(new DESedeKeySpec(userPrivKey));
		return skey;
	}

	@Override
	public String makeSalt() {
		// In plain mode initJCA never ran, so random would be null; a new plain Random is made on
		// each call.
		if(usePlainPasswd) random = new Random();

		byte[] salt = new byte[16];
		random.nextBytes(salt);
		try {
			return makeISO8859_1String(Base64.encode(salt));
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		throw new IllegalStateException("[A] Base64 I/O Error");
	}

	public synchronized String encrypt(String plainStr, String salt, int size) {
		if(usePlainPasswd) {
			return plainStr;
		}

		// Every value of a kind is padded to the same length, and the zero bytes mark where the
		// text ends for decrypt.
		byte[] input = new byte[size];
		for(int i = 0; i < input.length; ++i) {
			input[i] = 0x00;
		}

		// Uses the platform default charset, not ISO-8859-1; decrypt decodes with the default too,
		// so both must run under the same one.
		byte[] plain = plainStr.getBytes();
		// Example: with size 32, a 33-byte password is rejected, and a 32-byte one fills the
		// buffer with no zero after it.
		if(plain.length > size) {
			throw new IllegalArgumentException("Input is too long.");
		}

		System.arraycopy(plain, 0, input, 0, plain.length);
		SecretKey skey = null;

		byte[] output = null;

		try {
			skey = makeUserPrivateKey(salt);

			// With null parameters the cipher picks a fresh IV from random.
			cip.init(Cipher.ENCRYPT_MODE, skey, (AlgorithmParameterSpec)null, (SecureRandom)random);

			output = null;
		} catch (InvalidAlgorithmParameterException iape) {
			iape.printStackTrace();
			throw new IllegalStateException("[A] AlgorithmParameterSpec Error");
		} catch (InvalidKeyException ike) {
			ike.printStackTrace();
			throw new IllegalStateException("[A] InvalidKeyException ");
		} catch (InvalidKeySpecException ikse) {
			ikse.printStackTrace();
			throw new IllegalStateException("[A] InvalidKeyException ");
		}

		try {
			// PKCS5 always adds padding: 32 input bytes become 40 and 64 become 72.
			output = cip.doFinal(input);
		} catch (BadPaddingException bpe) {
			bpe.printStackTrace();
		} catch (IllegalBlockSizeException ibse) {
			ibse.printStackTrace();
		}

		if(output == null) {
			throw new IllegalStateException("Encrypt Failed.");
		}
		// keep the random CBC IV in front of the encrypted bytes: decrypt reads it back
		output = ByteBuffer.allocate(cip.getBlockSize() + output.length).put(cip.getIV()).put(output).array();

		// Example for a password: an 8-byte IV plus 40 cipher bytes makes 48 bytes, which are
		// Base64-encoded.
		try {
			return makeISO8859_1String(Base64.encode(output));
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		return null;
	}

	public synchronized String decrypt(String encrypted, String salt) {
		if(usePlainPasswd) {
			return encrypted;
		}

		byte[] input = null;
		try {
			// A Base64 error returns null, while the cipher errors below throw.
			input = Base64.decode(getBytesFromISO8859_1String(encrypted));
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		}

		byte[] output = null;
		SecretKey skey = null;
		try {
			skey = makeUserPrivateKey(salt);

			// The first block, 8 bytes for DESede, is the IV that encrypt wrote. A wrong salt
			// gives a different key and usually a padding error.
			cip.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec(input, 0, cip.getBlockSize()), (SecureRandom)random);

			output = null;
		} catch (InvalidAlgorithmParameterException iape) {
			iape.printStackTrace();
			throw new IllegalStateException("[A] InvalidAlgorithmParameterException Error");
		} catch (InvalidKeyException ike) {
			ike.printStackTrace();
			throw new IllegalStateException("[A] InvalidKeyException Error");
		} catch (InvalidKeySpecException ikse) {
			ikse.printStackTrace();
			throw new IllegalStateException("[A] InvalidKeySpecException Error");
		}

		try {
			// Decrypts the bytes after the IV; a padding or length error leaves output null.
			output =  cip.doFinal(input, cip.getBlockSize(), input.length - cip.getBlockSize());
		} catch (BadPaddingException bpe) {
			bpe.printStackTrace();
		} catch (IllegalBlockSizeException ibse) {
			ibse.printStackTrace();
		} 

		if(output == null) {
			throw new IllegalStateException("Decrypt Failed.");
		}

		// strip the zero padding added by encrypt
		int idx = 0;
		// Example: "abc" padded to 32 bytes decrypts back to 32 bytes, the scan stops at index 3,
		// and "abc" is returned. A zero byte inside the original text also cuts the result there.
		while(idx < output.length) {
			if(output[idx] == 0) break;
			++idx;
		}

		// Reaching the end means the text filled the whole buffer.
		if(idx < output.length) {
			return new String(output, 0, idx);
		} else {
			return new String(output);
		}
	}

	/**
	 * The catch runs only if ISO-8859-1 is unsupported, a charset every Java platform is required
	 * to support.
	 */
	private static final String makeISO8859_1String(byte[] input, int offset, int count) {
		try {
			return new String(input, offset, count, encoding);
		} catch (UnsupportedEncodingException uee) {
			logger.fatal("\u5360\uc2fb\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619. \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619!");
			uee.printStackTrace();
		}

		throw new IllegalStateException("\u5360\uc2fb\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc329\uc0bc\uc619.");
	}

	private static final String makeISO8859_1String(byte[] input) {
		return makeISO8859_1String(input, 0, input.length);
	}

	/**
	 * Same charset handling as makeISO8859_1String, in the opposite direction.
	 */
	private static final byte[] getBytesFromISO8859_1String(String str) {
		try {
			return str.getBytes(encoding);
		} catch (UnsupportedEncodingException uee) {
			logger.fatal("\u5360\uc2fb\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619. \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619!!");
			uee.printStackTrace();
		}

		throw new IllegalStateException("\u5360\uc2fb\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc329\uc0bc\uc619..");
	}


}
