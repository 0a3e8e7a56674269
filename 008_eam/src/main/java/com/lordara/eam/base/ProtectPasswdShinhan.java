package com.lordara.eam.base;

import com.lordara.eam.config.Configure;
import com.lordara.eam.config.ConfigureFactory;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.util.Base64Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

/**
 * 패스워드 및 사용자 ID의 암호화/복호화를 담당한다.
 * <p>
 * SEED/ECB/NoPadding 방식으로 암호화하며, 암호화 키는 Salt와 넥세스 키로부터 유도한다.
 */
public class ProtectPasswdShinhan extends PasswordCrypto{
	private static final String ENCODING		= "ISO-8859-1";
	private static final int NEXESS_KEY_SIZE	= 16;
	
	// User 패스워드와 User ID의 최대 길이
	private static final int USER_PASSWD_MAX_SIZE	= 32;
	private static final int USER_ID_MAX_SIZE		= 64;
	
	/**
	 * Lordara Security Provider를 사용한다.
	 */
	static {
		// Registered when the class loads, before initJCA asks for SEED. If a provider with the
		// same name is already installed, addProvider leaves it in place.
		Security.addProvider(new LordaraProvider());
	}
	/** SecureRandom 객체 */
	private SecureRandom	random;
	/** 메시지 다이제스트 */
	private MessageDigest	md;
	/** 암호화 객체 */
	private Cipher			cip;
	/** Key 팩토리 */
	private SecretKeyFactory skf;
	
	/** 넥세스 내부에서 생성된 128비트 키 */
	private byte[]	nexessKey		= new byte[NEXESS_KEY_SIZE];
	
	/** nexessKey로부터 유도된 HMAC 키 */
	private byte[]	hMacKey			= new byte[NEXESS_KEY_SIZE];
	private byte[]	key				= new byte[NEXESS_KEY_SIZE];
	
	private Configure dc;
	
	/**
	 * ID 암호화에 사용하는 고유 Salt
	 */
	private String	SALT_FOR_ID		= "NEXESS_SALT_FOR_ID_NEXESS";
	
	public ProtectPasswdShinhan() {
		dc = ConfigureFactory.getConfigure(0);
		// A null seed is concatenated as the text "null" in makeNexessKey, so it yields a key
		// rather than an error.
		String absurd = dc.getRootElement().getAttributeValue("absurd");
		initJCA();
		// A derivation failure is only printed; the instance is still created.
		try {
			makeNexessKey(absurd);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Crypto 알고리즘 객체초기화 및 넥세스 키의 유도
	 * @param seedKey 넥세스 키 유도에 사용할 문자열
	 */
	public ProtectPasswdShinhan(String seedKey) {
		initJCA();
		
		try {
			makeNexessKey(seedKey);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * userID를 ID 전용 SALT를 Key로 사용하여 암호화 한다.
	 * @param userid
	 */
	public String encryptId(String userid) {
		// The ID salt is the same for every user, so a given ID always encrypts to the same
		// string.
		return encrypt(userid, SALT_FOR_ID, USER_ID_MAX_SIZE);
	}
	
	/**
	 * userid를 Decrypt 한다.
	 * @param encUserid
	 */
	public String decryptId(String encUserid) {
		return decrypt(encUserid, SALT_FOR_ID);
	}
	
	/**
	 * 사용자 패스워드를 Encrypt 한다.
	 * @param plainPasswdStr
	 */
	public String encryptPassword(String plainPasswdStr, String salt) {
		return encrypt(plainPasswdStr, salt, USER_PASSWD_MAX_SIZE);
	}
	
	/**
	 * 사용자 패스워드를 Decrypt 한다.
	 * @param encryptPasswdStr
	 */
	public String decryptPassword(String encryptPasswdStr, String salt) {
		return decrypt(encryptPasswdStr, salt);
	}
	
	/**
	 * Cryptography Algorithm 들을 초기화 한다.
	 * <ul>
	 * <li>SecureRandom으로 X9.17 사용</li>
	 * <li>SHA1 - MessageDigest</li>
	 * <li>SEED - BlockCipher Mode : ECB - Padding Type : NoPadding</li>
	 * <li>SEED 초기자 팩토리</li>
	 * </ul>
	 */
	private void initJCA() {
		try {
			// initialize secureRandom.
			try {
				// If no installed provider offers X9.17, the platform default SecureRandom is
				// used.
				random = java.security.SecureRandom.getInstance("X9.17");
				
			} catch(NoSuchAlgorithmException nsae) {
				random = new java.security.SecureRandom();
			}
			
			// initialize digest and cipher.
			md = java.security.MessageDigest.getInstance("SHA1");
			cip = Cipher.getInstance("SEED/ECB/NoPadding");
			skf = SecretKeyFactory.getInstance("SEED");
			Base64Util.setLineCut(false);
		} catch(NoSuchAlgorithmException nsa) {
			nsa.printStackTrace();
			throw new IllegalStateException("Can't initialize Cipher. Please Check Provider.");
		} catch(NoSuchPaddingException nspe) {
			nspe.printStackTrace();
			throw new IllegalStateException("[L] Can't initialize Cipher.");
		}
	}
	
	/**
	 * seedKey로부터 128비트 넥세스 키를 유도하고, 이로부터 HMAC용 키와 암호화 용 키를 유도해낸다. 
	 * @param seedKey 넥세스 키 유도에 사용할 문자열
	 */
	private void makeNexessKey(String seedKey) throws Exception {
		byte[] nexessKeySrc = null;
		
		// Each round feeds the previous 20-byte digest back in as Latin-1 text, which keeps every
		// byte value. Changing any literal, the round count or the encoding changes every derived
		// key, and existing values then no longer decrypt.
		nexessKeySrc = SHA1("GGan" + seedKey + "GGan");
		nexessKeySrc = SHA1(nexessKeySrc);
		nexessKeySrc = SHA1("Nexess"+new String(nexessKeySrc, ENCODING)+"EAM2");
		nexessKeySrc = SHA1(new String(nexessKeySrc, ENCODING)+"RksVndrl");
		
		// NEXESS_KEY_SIZE 128비트 만큼 잘라낸다.
		System.arraycopy(nexessKeySrc, 0, this.nexessKey, 0, this.nexessKey.length);
		makeHMacKey(this.nexessKey);
	}
	
	/**
	 * 유도된 nexessKey로부터 HMAC Key 와 Encryption용 Key를 유도해낸다.
	 * @param seedKey
	 */
	private void makeHMacKey(byte[] seedKey) {
		byte[] hmacKeySrc = null;
		hmacKeySrc = SHA1(seedKey);
		
		// NEXESS_KEY_SIZE 128비트 만큼 잘라낸다.
		System.arraycopy(hmacKeySrc, 0, this.hMacKey, 0, this.hMacKey.length);
		makeKey(this.hMacKey);
	}
	
	/**
	 * 128비트 KEY를 생성해낸다. 
	 * @param seedKey
	 */
	private void makeKey(byte[] seedKey) {
		byte[] keySrc = null;
		keySrc = SHA1(seedKey);
		
		// NEXESS_KEY_SIZE 128비트 만큼 잘라낸다.
		System.arraycopy(keySrc, 0, this.key, 0, this.key.length);
	}

	/**
	 * SHA1 해쉬 메시지를 돌려준다.
	 * @param msg SHA1으로 해쉬하고 싶은 메시지를 String형태로 전달한다.
	 */
	private byte[] SHA1(String msg) {
		try {
			return md.digest(msg.getBytes(ENCODING));
		} catch(UnsupportedEncodingException uee) {
			uee.printStackTrace();
			return md.digest(msg.getBytes());
		}
	}
	
	/**
	 * SHA1 해쉬 메시지를 돌려준다.
	 * @param msg SHA1으로 해쉬하고 싶은 메시지를 byte 배열 형태로 전달한다.
	 */
	private byte[] SHA1(byte[] msg) {
		return md.digest(msg);
	}
	
	/**
	 * SecureRandom을 이용한 16바이트 Salt를 Base64 문자열로 생성해낸다.
	 */
	public String makeSalt() {
		// 16 random bytes give a 24-char Base64 salt, ending in "==".
		byte[] saltSrc = new byte[NEXESS_KEY_SIZE];
		random.nextBytes(saltSrc);
		
		try {
			return new String(Base64Util.encode(saltSrc), ENCODING);
		} catch(IOException ioe) {
			ioe.printStackTrace();
			throw new IllegalStateException("[A] I/O Error"+ioe.getMessage());
		}
	}

	/** 사용자 비밀 키 (사용자 SALT, 넥세스 키) */
	private SecretKey makeUserPrivateKey(String salt) throws InvalidKeySpecException {
		byte[] userPrivKeySrc = null;
		
		// 사용자 비밀 키  
		try {
			// The key material is SHA-1 of the salt text followed by nexessKey as Latin-1 chars.
			// The salt string itself is hashed, not its Base64-decoded bytes.
			userPrivKeySrc = SHA1(salt+(String)new String(nexessKey, ENCODING));
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
			userPrivKeySrc = SHA1(salt+(String)new String(nexessKey));
		}
		
		SecretKey skey = skf.generateSecret(new SecretKeySpec(userPrivKeySrc, "SEED"));
		return skey;
	}
	
	/**
	 * cip and the digest are single objects per instance. init and doFinal from different threads
	 * must not interleave, so encrypt and decrypt share this lock.
	 */
	public synchronized String encrypt(String plainStr, String salt, int size) {
		byte[] plain = null;
		// The buffer has a fixed size, so the ciphertext length does not depend on the input.
		// NoPadding requires a multiple of the 16-byte SEED block. For example, 32 bytes become 44
		// Base64 chars and 64 bytes become 88.
		byte[] secretSrc = new byte[size];

		// 입력 버퍼를 0으로 채운다.
		for(int i=0; i< secretSrc.length;i++) {
			secretSrc[i] = 0;
		}
		try {
			plain = plainStr.getBytes(ENCODING);
		} catch(UnsupportedEncodingException uee) {
			uee.printStackTrace();
			plain = plainStr.getBytes();
		}
		// The limit counts ISO-8859-1 bytes, one per char. A 32-char password fits; 33 chars
		// throws.
		if(plain.length > size) {
			throw new IllegalArgumentException("Input is too long.");
		}
		
		System.arraycopy(plain, 0, secretSrc, 0, plain.length);
		SecretKey skey;
		byte[] output = null;
		try {
			skey = makeUserPrivateKey(salt);
			// ECB takes no IV, so the same plaintext, salt and key always give the same
			// ciphertext.
			cip.init(Cipher.ENCRYPT_MODE, skey, (AlgorithmParameterSpec)null, random);
		} catch(InvalidAlgorithmParameterException iape) {
			iape.printStackTrace();
			throw new IllegalStateException("[A] AlgorithmParameterSpec Error");
		} catch(InvalidKeyException ike) {
			ike.printStackTrace();
			throw new IllegalStateException("[A] InvalidKeyException ");
		} catch(InvalidKeySpecException ikse) {
			ikse.printStackTrace();
			throw new IllegalStateException("[A] InvalidKeyException ");
		}

		try {
			output = cip.doFinal(secretSrc);
		} catch(BadPaddingException bpe) {
			bpe.printStackTrace();
		} catch(IllegalBlockSizeException ibse) {
			ibse.printStackTrace();
		}
		
		// Cipher errors above are only printed and leave output null, so they surface here as
		// IllegalStateException.
		if(output == null) {
			throw new IllegalStateException("Encrypt Failed.");
		} 
		
		try {
			return new String(Base64Util.encode(output), ENCODING);
		} catch(IOException ioe){
			ioe.printStackTrace();
		}
		
		// Reached only when Base64 encoding throws IOException.
		return null;
	}

	/**
	 * The decoded input must be a multiple of 16 bytes; otherwise doFinal fails and this ends as
	 * "Decrypt Failed."
	 */
	public synchronized String decrypt(String encrypted, String salt) {
		byte[] input = null;
		byte[] output = null;

		try {
			input = Base64Util.decode(encrypted.getBytes(ENCODING));
		} catch(IOException ioe) {
			ioe.printStackTrace();
			return null;
		}
		
		SecretKey skey;

		try {
			skey =makeUserPrivateKey(salt);
			cip.init(Cipher.DECRYPT_MODE, skey, (AlgorithmParameterSpec)null, random);
		} catch(InvalidAlgorithmParameterException iape) {
			iape.printStackTrace();
			throw new IllegalStateException("[A] InvalidAlgorithmParameterException Error");
		} catch(InvalidKeyException ike) {
			ike.printStackTrace();
			throw new IllegalStateException("[A] InvalidKeyException Error");
		}catch(InvalidKeySpecException ikse) {
			ikse.printStackTrace();
			throw new IllegalStateException("[A] InvalidKeySpecException Error");
		}
		
		try {
			output = cip.doFinal(input);
		} catch(BadPaddingException bpe) {
			bpe.printStackTrace();
		} catch(IllegalBlockSizeException ibse) {
			ibse.printStackTrace();
		}
		
		if(output == null) {
			throw new IllegalStateException("Decrypt Failed.");
		}
		
		// 0으로 채워진 나머지 부분을 잘라낸다.
		int idx;
		// Stops at the first zero byte. This drops the zero fill added by encrypt, but it also
		// cuts a plaintext that itself contains a 0x00 byte at that point.
		for(idx = 0; idx < output.length; idx++) {
			if(output[idx] == 0) break;
		}
		
		try {
			if(idx < output.length) {
				return new String(output, 0, idx, ENCODING);
			} else {
				return new String(output, ENCODING);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static void main(String args[]) throws Exception{
		ProtectPasswd ep = new ProtectPasswd();
		String salt = "dummy_salt";
		
		String[] id = {"USER01", "USER02", "USER03", "USER04", "USER05", "USER06", "USER07"};
		String[] passwd = {"passwd01", "passwd02", "passwd03", "passwd02", "passwd04", "passwd02", "passwd05"};
		
		for(int i=0 ; i < id.length; i++) {
			String encPasswd = ep.encryptPassword(passwd[i], salt);
			
			System.out.println("UPDATE IDENTITY SET ENCPASSWD='"+encPasswd+"' WHERE USERID = '"+id[i]+"'");
		}
	}
	
	public String hashPassword(String password, String salt) {
		// This class only encrypts; hashing always throws.
		throw new IllegalStateException("Not Implemented");
	}
}
