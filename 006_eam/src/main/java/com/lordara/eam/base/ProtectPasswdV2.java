/*
 * Encrypts, decrypts and hashes passwords under one master SEED key derived from the configured
 * "absurd" value. If that value is missing or empty, passwords pass through unchanged. The key is
 * the first 16 bytes of SHA-1 over the trimmed value. Each password's Base64 salt is decoded and
 * used as the CBC IV with PKCS5 padding, and results are Base64-encoded. Hashing is SHA-1 over the
 * decoded salt followed by the password bytes. The shared Cipher and MessageDigest are locked
 * around each use, because they keep state between init and doFinal.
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
import com.lordara.eam.xmlrpc.Base64;
import com.lordara.provider.crypto.LordaraProvider;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Random;

import org.apache.log4j.Logger;

public class ProtectPasswdV2 extends PasswordCrypto {

	/** 암호화할때 사용할 Encoding. 디폴트 시스템 디폴트로 할경우 문제가 발생할수 있음 */
	private static final String encoding = "ISO-8859-1";
	/** 암호 알고리즘 */
	private static final String CRYPT_ALGORITHM = "SEED";
	/** 암호 알고리즘 and Mode and Padding */
	private static final String CRYPT_ALGORITHM_MODE_AND_PADDING = CRYPT_ALGORITHM +
		"/" + "CBC" + "/" + "PKCS5Padding";
	
	/** 
	 * Message Digest 알고리즘. 키 생성과 비번 Hash에 사용한다.
	 */
	private static final String MESSAGEDIGEST_ALGORITHM = "SHA1";
	/*
	 * 아래에서 사용할 provider name
	 */
	private static final String PROVIDER_NAME = "Lordara";

	/** 암호 알고리즘의 키 길이 */
	private static final int KEYLEN = 16;
	/** 암호 알고리즘의 블럭 암호이기 때문에 블럭길이 128bit 즉 16byte 이다. */
	private static final int BLOCKLEN = 16;

	/** 랜덤 발생기. Salt를 생성할때 사용한다.  */
	private Random random;
	/** Message Digest 객체 */
	private MessageDigest md;
	/** Cipher */
	private Cipher cip;
	/** SecretKeyFactory */
	private SecretKeyFactory skf;
	
	/**
	 * Set once in setSecretKey; if key creation throws there, it stays null and the error is only
	 * logged.
	 */
	private SecretKey secretKey = null;
	
	/**
	 * Created in the static block under the ProtectPasswd class name.
	 */
	protected static Logger logger = null;

	/** 
	 * 일반 비번(즉 암호화 안된 비번) 사용할 것인가.
	 * 한번 초기화 되면 못건드리게 하기 위해서 Property가 없다. 
	 */
	private boolean usePlainPasswd = false;
	
	static {
		// Registers the provider only if none with PROVIDER_NAME is installed yet, so it is not
		// added a second time.
		if (Security.getProvider(PROVIDER_NAME) == null) {
			Security.addProvider(new LordaraProvider(false, false));
			LordaraProvider.changeMode();		
		}
		// 로그 초기화
		logger = Logger.getLogger(ProtectPasswd.class);
	}

	/**
	 * Plain mode builds no cipher or digest; every public method checks usePlainPasswd before
	 * touching them, and makeSalt uses a plain Random.
	 */
	public ProtectPasswdV2() {
		String absurd = getAbsurd();
		if (absurd == null || absurd.length() == 0) {
			// 평문 비번사용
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
	 * Always runs in encrypted mode, whatever the configuration holds.
	 */
	public ProtectPasswdV2(String absurd) {
		initJCA();
	
		setSecretKey(absurd);

		logger.info("Use encrypted passwords.");
	}

	public String encryptPassword(String plainPasswdStr, String salt) {
		String encryptedPassword = null;
		
		if (usePlainPasswd == false) {
			// Salt는 IV로 사용한다. Base64로 인코딩된 ASCII String을 디코딩 한다. 
			byte[] bIV = null;
			try {
				// The decoded salt becomes the IV; makeSalt yields BLOCKLEN (16) bytes, matching
				// the SEED block.
				bIV = Base64.decode(salt.getBytes(encoding));
			} catch (Exception e) {
				logger.error("Base64 Decode Fail", e);
				throw new IllegalStateException("Base64 Decode Fail");
			}

			// synchronized일때만 안전하다.
			byte[] bEncrypted = null;
			// The cipher is shared and init followed by doFinal must not interleave between
			// threads.
			synchronized (cip) {
				try {
					// 1: 암호화 모드
					cip.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(bIV));
					// PKCS5 padding rounds up to whole blocks. For example, a 9-byte password
					// encrypts to 16 bytes, and a 16-byte password encrypts to 32 bytes.
					bEncrypted = cip.doFinal(plainPasswdStr.getBytes(encoding));
				} catch (Exception e) {
					logger.error("Password Encrypt Fail", e);
					throw new IllegalStateException("Password Encrypt Fail");
				}
			}

			try {
				encryptedPassword = new String(Base64.encode(bEncrypted), encoding);
			} catch (Exception e) {
				logger.error("Base64 Encode Fail", e);
				throw new IllegalStateException("Base64 Encode Fail");
			}
		} else {
			// 평문
			encryptedPassword = plainPasswdStr;
		}
		
		return encryptedPassword;
	}

	public String decryptPassword(String encryptPasswdStr, String salt) {
		String decryptedPassword = null;

		if (usePlainPasswd == false) {
			// Salt는 IV로 사용한다. Base64로 인코딩된 ASCII String을 디코딩 한다. 
			byte[] bIV = null;
			byte[] bEncrypted = null;
			try {
				bIV = Base64.decode(salt.getBytes(encoding));
				// Both the salt and the ciphertext must be Base64 text produced by makeSalt and
				// encryptPassword.
				bEncrypted = Base64.decode(encryptPasswdStr.getBytes(encoding));
			} catch (Exception e) {
				logger.error("Base64 Decode Fail", e);
				throw new IllegalStateException("Base64 Decode Fail");
			}
			byte[] bDecrypted = null;
			// synchronized일때만 안전하다
			synchronized (cip) {
				try {
					// 2: 복호화 모드
					cip.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(bIV));
					// Any failure, such as a padding mismatch from a wrong salt or key, is
					// rethrown as IllegalStateException.
					bDecrypted = cip.doFinal(bEncrypted);
				} catch (Exception e) {
					logger.error("Password Decrypt Fail", e);
					throw new IllegalStateException("Password Decrypt Fail");
				}
			}

			try {
				/*
				 * MS-949 String Character는 Loss를 방지하래 ISO-8859-1을 쓸 필요가 있다.
				 */
				decryptedPassword = new String(bDecrypted, encoding);
			} catch (UnsupportedEncodingException e) {
				logger.warn("UnsupportedEncodingException[" + encoding + "] Use Default Encoding", e);
				decryptedPassword = new String(bDecrypted);
			}
		} else {
			// 평문
			decryptedPassword = encryptPasswdStr;
		}

		return decryptedPassword;
	}

	/**
	 * For example, a 16-byte decoded salt plus a 9-byte password form a 25-byte buffer, which is
	 * hashed to 20 bytes and then Base64-encoded. In plain mode the password is returned as given.
	 */
	public String hashPassword(String password, String salt) {
		String hashedPassword = null;
		
		if (usePlainPasswd == false) {
			// Salt는 Base64로 인코딩된 ASCII String을 디코딩 한다.
			byte[] bPassword = null;
			byte[] bSalt = null;
			try {
				bSalt = Base64.decode(salt.getBytes(encoding));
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
			
			/*
			 * Salt 뒤에 Password를 Append하여 Hash한다.
			 */
			byte[] bBeforeHash = new byte[bSalt.length + bPassword.length];
			System.arraycopy(bSalt, 0, bBeforeHash, 0, bSalt.length);
			System.arraycopy(bPassword, 0, bBeforeHash, bSalt.length, bPassword.length);

			byte[] bHashed = null;
			// The digest is shared, so the lock keeps concurrent hashes apart.
			synchronized (md) {
				bHashed = md.digest(bBeforeHash);
			}
			try {
				hashedPassword = new String(Base64.encode(bHashed), encoding);
			} catch (Exception e) {
				logger.error("Base64 Encode Fail", e);
				throw new IllegalStateException("Base64 Encode Fail");
			}
		} else {
			// 평문
			hashedPassword = password;
		}

		return hashedPassword;
	}

	/**
	 * Returns 16 random bytes as Base64 text; the same salt serves as the IV in encryption and as
	 * the prefix in hashing.
	 */
	public String makeSalt() {
		byte[] salt = new byte[BLOCKLEN];

		random.nextBytes(salt);

		try {
			return new String(Base64.encode(salt), encoding);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new IllegalStateException("[A] Base64Util I/O Error");
		}
	}

	private void initJCA() {
		try {
			if (usePlainPasswd == true) {
				random = new Random();
			} else {
				random = new SecureRandom();
			}
			
			try {
				// Prefers the provider named PROVIDER_NAME, and falls back to any installed
				// provider only when that name is not registered.
				md = MessageDigest.getInstance(MESSAGEDIGEST_ALGORITHM, PROVIDER_NAME);
				cip = Cipher.getInstance(CRYPT_ALGORITHM_MODE_AND_PADDING,
					PROVIDER_NAME);
				skf = SecretKeyFactory.getInstance(CRYPT_ALGORITHM, PROVIDER_NAME);
			} catch(NoSuchProviderException npe) {
				logger.debug("Cannot use " + PROVIDER_NAME + " Provider. Try Others", npe);
				md = MessageDigest.getInstance(MESSAGEDIGEST_ALGORITHM);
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
	 * 구성파일에서 마스터 키를 만드는 absurd를 얻는다.
	 * @return absurd 값
	 */
	protected String getAbsurd() {
		// Reads the "absurd" attribute from the root element of configuration 0; it may be null.
		Configure dc = ConfigureFactory.getConfigure(0);
		return dc.getRootElement().getAttributeValue("absurd");
	}

	/**
	 * Secret Key를 생성한다.
	 * @param absurd
	 */
	private void setSecretKey(String absurd) {
		byte[] bAbsurd = null;
		try {
			// Trimming means surrounding whitespace in the configured value does not change the
			// key.
			bAbsurd = absurd.trim().getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			logger.warn("UnsupportedEncodingException[" + encoding + "] Use Default Encoding", e);
			bAbsurd = absurd.getBytes();
		}
		
		// Keeps the first KEYLEN bytes of the 20-byte SHA-1 digest.
		byte[] bHashed = md.digest(bAbsurd);
		byte[] bKey = new byte[KEYLEN];

		System.arraycopy(bHashed, 0, bKey, 0, KEYLEN);

		try {
			// Errors are logged rather than thrown, so construction still succeeds.
			secretKey = skf.generateSecret(new SecretKeySpec(bKey, CRYPT_ALGORITHM_MODE_AND_PADDING));
		} catch (Throwable t) {
			logger.error("Make SecretKey Error", t);
		}
	}

}
