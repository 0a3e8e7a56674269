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
 * <pre>
 * MD5 --> 16Byte
 * SEED -->16Byte
 * </pre>
 */
public class ProtectPasswdMD5 extends PasswordCrypto {
	//String형 변환시 사용될 Character Set
	private static final String encoding = "ISO-8859-1";

	//암호화에 사용되는 알고리즘
	private static final String CRYPT_ALGORITHM = "SEED";
	private static final String CRYPT_ALGORITHM_MODE_AND_PADDING = "SEED/CBC/PKCS5Padding";

	//메시지 다이제스트 알고리즘
	// MD5 --> 16Byte
	private static final String MESSAGEDIGEST_ALGORITHM = "MD5";

	//사용하는 프로바이더
	private static final String PROVIDER_NAME = "Lordara";

	//사용되는 키의 길이
	private static final int KEYLEN = 16;

	//사용하는 SEED블럭의 길이
	private static final int BLOCKLEN = 16;

	//Password 보호(암호화)용 알고리즘/JCA
	protected static Logger logger = Logger.getLogger(ProtectPasswd.class);
	private Random random;
	private MessageDigest md;
	private Cipher cip;
	private SecretKeyFactory skf;
	private SecretKey secretKey = null;
	private boolean usePlainPasswd = false;

    static {
        if (Security.getProvider(PROVIDER_NAME) == null)
            Security.addProvider(new LordaraProvider());
    }

	public ProtectPasswdMD5() {
		String absurd = getAbsurd();
		if (absurd == null || absurd.length() == 0) {
			//비밀문자열이 없는 경우
			usePlainPasswd = true;
			initJCA();
			logger.warn("Don't use encrypted password.");
		} else {
			//비밀문자열이 있는 경우
			initJCA();
			setSecretKey(absurd);
			logger.info("Use encrypted password.");
		}
	}

	public ProtectPasswdMD5(String absurd) {
		initJCA();
		setSecretKey(absurd);
		logger.info("Use encrypted passwords.");
	}

	/**
	 * 비밀번호를 SEED/CBC로 암호화하여 Base64 인코딩된 문자열로 리턴한다.
	 * 
	 * @param plainPasswdStr 평문 비밀번호
	 * @param salt Base64 인코딩된 Initial Vector
	 * @return Base64 인코딩된 암호화 비밀번호
	 */
	public String encryptPassword(String plainPasswdStr, String salt) {
		if (usePlainPasswd) {
			return plainPasswdStr;
		}
		String encryptedPassword = null;

		//salt(Base64) 바이트형 변환
		byte[] bIV;
		try {
			bIV = Base64Util.decode(salt.getBytes(encoding));
		} catch (Exception e) {
			logger.error("Base64 Decode Fail", e);
			throw new IllegalStateException("Base64 Decode Fail");
		}

		//패스워드 암호화
		byte[] bEncrypted;
		synchronized (cip) {
			try {
				//first argument set to Cipher.ENCRYPT_MODE(1) 
				cip.init(1, this.secretKey, new IvParameterSpec(bIV));
				bEncrypted = cip.doFinal(plainPasswdStr.getBytes(encoding));
			} catch (Exception e) {
				logger.error("Password Encrypt Fail", e);
				throw new IllegalStateException("Password Encrypt Fail");
			}
		}

		//암호화된 비밀번호 String형 변환(Base64Util 인코딩)
		try {
			encryptedPassword = new String(Base64Util.encode(bEncrypted, false), encoding);
		} catch (Exception e) {
			logger.error("Base64 Encode Fail", e);
			throw new IllegalStateException("Base64 Encode Fail");
		}

		return encryptedPassword;
	}

	/**
	 * Base64 인코딩된 암호화 비밀번호를 복호화한다.
	 * 
	 * @param encryptPasswdStr Base64 인코딩된 암호화 비밀번호
	 * @param salt Base64 인코딩된 Initial Vector
	 * @return 복호화된 비밀번호
	 */
	public String decryptPassword(String encryptPasswdStr, String salt) {
		if (usePlainPasswd) {
			return encryptPasswdStr;
		}
		String decryptedPassword = null;

		//salt 바이트형 변환
		//암호화된 비밀번호 Base64로 디코딩
		byte[] bIV;
		byte[] bEncrypted;
		try {
			//Initial Vector
			bIV = Base64Util.decode(salt.getBytes(encoding));
			bEncrypted = Base64Util.decode(encryptPasswdStr.getBytes(encoding));
		} catch (Exception e) {
			logger.error("Base64 Decode Fail", e);
			throw new IllegalStateException("Base64 Decode Fail");
		}

		//패스워드 복호화 (암호화된 비밀번호, 대칭키)  
		byte[] bDecrypted;
		synchronized (cip) {
			try {
				//first argument set to Cipher.DECRYPT_MODE(2)
				cip.init(2, this.secretKey, new IvParameterSpec(bIV));
				bDecrypted = cip.doFinal(bEncrypted);
			} catch (Exception e) {
				logger.error("Password Decrypt Fail", e);
				throw new IllegalStateException("Password Decrypt Fail");
			}
		}

		//복호화된 비밀번호 String형 변환
		try {
			decryptedPassword = new String(bDecrypted, encoding);
		} catch (UnsupportedEncodingException e) {
			logger.warn("UnsupportedEncodingException[" + encoding + "] Use Default Encoding", e);
			decryptedPassword = new String(bDecrypted);
		}

		return decryptedPassword;
	}

	/**
	 * password를 해시함수(MD5)로 해시하여 값을 리턴한다.
	 * 
	 * @param password
	 * @param salt 사용하지 않음
	 * @return Base64 인코딩된 해시값
	 */
	public String hashPassword(String password, String salt) {

		//password문자열을 입력한 그대로를 Hashing한다.
		byte[] bPassword = null;
		try {
			bPassword = password.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			logger.warn("UnsupportedEncodingException[" + encoding + "] Use Default Encoding", e);
			bPassword = password.getBytes();
		}

		//해시수행
		byte[] bHashed;
		synchronized (md) {
			bHashed = md.digest(bPassword);
		}

		//해시값 문자열변환
		//바이트배열 -> String형 변환(Base64 인코딩)
		String hashedPassword = null;
		try {
            hashedPassword = new String(Base64Util.encode(bHashed, false), encoding);
		} catch (Exception e) {
			logger.error("Hex conversion to String Fail ", e);
			throw new IllegalStateException("Hex conversion to String Fail");
		}
		return hashedPassword;
	}

	/**
	 * Password 암호화에 사용될 Random Salt를 생성한다.
	 * 
	 * CBC Mode 사용시 Initial Vector(16 bytes)를 만들어 준다.
	 * 
	 * @return	Base64 인코딩된 salt
	 */
	public String makeSalt() {

		//생성된 랜덤값을 보관할 바이트배열 사이즈 지정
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
	 * 사용 JCA(JAVA Cryptography Architecture Framework) 초기화
	 */
	private void initJCA() {
		try {
			//salt 생성에 사용되는 난수 생성기
			if (usePlainPasswd) {
				//absurd가 없거나, null이거나 공백일 경우(평문암호방식) 
				random = new Random();
			} else {
				random = new SecureRandom();
			}

			//digest, cipher, 키 팩토리 설정
			//Lordara 프로바이더가 없으면 다른 프로바이더 사용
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
		}
		catch (NoSuchPaddingException nspe) {
			nspe.printStackTrace();
			logger.error("Can't initialize Cipher. Please Check Provider.", nspe);
			throw new IllegalStateException("Can't initialize Cipher. Please Check Provider.");
		}

	} //end initJCA()

	//사용하는 비밀문자열(환경설정 파일에서 가져옴)
	protected String getAbsurd() {
		Configure dc = ConfigureFactory.getConfigure(0);
		String value = dc.getRootElement().getAttributeValue("absurd");
		return value;
	}

	//비밀문자열의 다이제스트 앞 KEYLEN 바이트로 SEED 비밀키를 생성한다.
	private void setSecretKey(String absurd) {
		//비밀문자열 앞뒤 공백제거
		byte[] bAbsurd = null;
		try {
			bAbsurd = absurd.trim().getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			logger.warn("UnsupportedEncodingException[" + encoding + "] Use Default Encoding", e);
			bAbsurd = absurd.getBytes();
		}

		//Hash Digest
		byte[] bHashed = md.digest(bAbsurd);
		byte[] bKey = new byte[KEYLEN];
		System.arraycopy(bHashed, 0, bKey, 0, KEYLEN);
		try {
			this.secretKey = skf.generateSecret(new SecretKeySpec(bKey, CRYPT_ALGORITHM_MODE_AND_PADDING));
		} catch (Throwable t) {
			logger.error("Make SecretKey Error", t);
		}
	}
}
