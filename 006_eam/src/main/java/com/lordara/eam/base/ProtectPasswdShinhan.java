/*
 * Encrypts and decrypts user IDs and passwords with the SEED block cipher in CBC mode, under a key
 * derived from a salt and a server key. Each constructor first sets up the JCA objects in initJCA,
 * then hashes a seed string through a chain of SHA1 steps into nexessKey. Encrypt zero-fills the
 * text to a fixed, block-aligned size and encrypts it under SHA1(salt + nexessKey) with a random
 * IV. It then puts the IV in front and returns Base64. Decrypt reverses these steps and cuts the
 * text at the first zero byte. The digest and cipher objects are shared instance state, and
 * encrypt and decrypt are synchronized on the instance.
 */
package com.lordara.eam.base;

import com.lordara.eam.config.Configure;
import com.lordara.eam.config.ConfigureFactory;
import com.lordara.eam.xmlrpc.Base64;
import com.lordara.provider.crypto.LordaraProvider;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ProtectPasswdShinhan extends PasswordCrypto {

	private static final String ENCODING = "ISO-8859-1";
	/**
	 * SEED keys and blocks are 16 bytes, so each derived key keeps only the first 16 of SHA1's 20
	 * output bytes.
	 */
	private static final int NEXESS_KEY_SIZE = 16;
	/**
	 * Both size limits are multiples of the 16-byte SEED block, which NoPadding requires of the
	 * zero-filled buffer that encrypt builds.
	 */
	private static final int USER_PASSWD_MAX_SIZE = 32;
	private static final int USER_ID_MAX_SIZE = 64;
	
	static {
		// Registers the provider once, when the class loads and before any constructor runs
		// initJCA, so the SEED cipher and key factory lookups there can find it.
		Security.addProvider(new com.lordara.provider.crypto.LordaraProvider(false, false));
		LordaraProvider.changeMode();
	}

	private SecureRandom random;
	private MessageDigest md;
	private Cipher cip;
	private SecretKeyFactory skf;

	private byte[] nexessKey = new byte[NEXESS_KEY_SIZE];
	private byte[] hMacKey = new byte[NEXESS_KEY_SIZE];
	private byte[] key = new byte[NEXESS_KEY_SIZE];
	private Configure dc;
	
	/**
	 * The same salt is used for every user ID, so a given ID always gets the same key; only the
	 * random IV varies its ciphertext.
	 */
	private String SALT_FOR_ID = "NEXESS_SALT_FOR_ID_NEXESS";	
	
	public ProtectPasswdShinhan() {

		dc = ConfigureFactory.getConfigure(0);
        // The seed for key derivation is the absurd attribute on the root element of configuration
        // 0.
        String absurd = dc.getRootElement().getAttributeValue("absurd");
		
        // initJCA must run before makeNexessKey, because SHA1 uses md and md stays null until
        // initJCA sets it.
        initJCA();
        try {
			makeNexessKey(absurd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public ProtectPasswdShinhan(String seedKey) {
		initJCA();
		try {
			makeNexessKey(seedKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String encryptId(String userid) {
		return encrypt(userid, SALT_FOR_ID, USER_ID_MAX_SIZE);
	}
	
	public String decryptId(String encUserid) {
		return decrypt(encUserid, SALT_FOR_ID);
	}
	
	public String encryptPassword(String plainPasswdStr, String salt) {
		return encrypt(plainPasswdStr, salt, USER_PASSWD_MAX_SIZE);
	}

	public String decryptPassword(String encryptPasswdStr, String salt) {
		return decrypt(encryptPasswdStr, salt);
	}

	private void initJCA() {
		try {
			/*
			 * SecureRandom  객체 생성
			 */
			try {
				// Falls back to the platform default generator when no installed provider offers
				// X9.17.
				random = SecureRandom.getInstance("X9.17");
			}
			catch (NoSuchAlgorithmException nsae) {
				random = new SecureRandom();	// DEFAULT RANDOM
			}

			/*
			 *  SHA1 MessageDigest 객체 초기화
			 */
			md = MessageDigest.getInstance("SHA1");
			/*
			 * SEED/CBC/NoPadding 방식으로 설정 
			 */
			cip = Cipher.getInstance("SEED/CBC/NoPadding");
			/*
			 * SecretKeyFactory 객체 사용하여 skf 초기화.
			 */
			skf = SecretKeyFactory.getInstance("SEED");
		} catch (NoSuchAlgorithmException nsa) {
			nsa.printStackTrace();
			// If SHA1, the SEED cipher or the SEED key factory is missing, the constructor fails
			// with an unchecked exception instead of leaving null fields behind.
			throw new IllegalStateException("Can't initialize Cipher. Please Check Provider.");
		} catch (NoSuchPaddingException nspe) {
			nspe.printStackTrace();
			throw new IllegalStateException("[L] Can't initialize Cipher.");
		}
	}

	/**
	 * Nexess Server Key 생성 			<br>
	 * 입력 문자열로부터 16byte (=128bit)의 Nexess Key, Hmac Key, 암호화 Key 를 생성 <br>
	 *                        <br>
	 * @param seedKey
	 * @throws Exception
	 */
	private void makeNexessKey(String seedKey) throws Exception {

		// Each step passes hash bytes through ISO-8859-1, which maps every byte 0-255 to one char
		// and back, so each 20-byte digest reaches the next SHA1 unchanged; only the first 16
		// bytes of the last digest become nexessKey.
		byte[] phase1 = SHA1("GGan" + seedKey + "GGan");
		byte[] phase2 = SHA1(phase1);
		byte[] phase3 = SHA1("Nexess" + new String(phase2, ENCODING) + "EAM2");
		byte[] phase4 = SHA1(new String(phase3, ENCODING) + "RksVndrl");
		System.arraycopy(phase4, 0, nexessKey, 0, nexessKey.length);
		// hMacKey and then key are derived in turn, each being the first 16 bytes of SHA1 of the
		// key before it.
		makeHMacKey(nexessKey);
	}

    /**
     * HMACKEY
     */
	private void makeHMacKey(byte[] seedKey) {
		byte[] phase1 = SHA1(seedKey);
		System.arraycopy(phase1, 0, hMacKey, 0, hMacKey.length);
		makeKey(hMacKey);		
	}

	/**
	 * 실질적인 암호화시 사용되는 키 
	 * @param seedKey
	 */
	private void makeKey(byte[] seedKey) {
		byte[] phase1 = SHA1(seedKey);
		System.arraycopy(phase1, 0, key, 0, key.length);
	}
	
    /**
     * 지정한 Bytes에 대해서 SHA1 Hash를 생성 <br>
     * 생성된 Hash 는 20Bytes <br>
     * @param String input
     * @return byte[20] hashed
     */
	private byte[] SHA1(String input) {
		try {
			// digest also resets md, so consecutive calls never mix their inputs.
			return md.digest(input.getBytes(ENCODING));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return md.digest(input.getBytes());
		}		
	}

    /**
     * 지정한 Bytes에 대해서 SHA1 Hash를 생성 <br>
     * 생성된 Hash 는 20Bytes <br>
     * @param byte[] input
     * @return byte[20] hashed
     */
	private byte[] SHA1(byte[] input) {
		return md.digest(input);
	}


	/**
	 * Salt16의 경우 16이나 Base64등롖라 16byte * 4/3 byte의 길이가 된다.
	 * @see com.lordara.eam.base.PasswordCrypto#makeSalt()
	 */
	public String makeSalt() {
		// Standard Base64 turns these 16 random bytes into 24 characters.
		byte[] salt = new byte[16];	// 16byte (=128bit)
		random.nextBytes(salt);
		
		try {
			return new String(Base64.encode(salt), ENCODING);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new IllegalStateException("[A] I/O Error" + ioe.getMessage());
		}		
	}

	private SecretKey makeUserPrivateKey(String salt) throws InvalidKeySpecException {
    		byte[] userPrivKey = null;
    		try {
    			// The user key is SHA1 of the salt followed by nexessKey's 16 bytes read as
    			// ISO-8859-1, so the same salt always rebuilds the same key for decrypt.
    			userPrivKey = SHA1(salt + new String(nexessKey, ENCODING));
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    			userPrivKey = SHA1(salt + new String(nexessKey));
    		}
    		SecretKey skey = skf.generateSecret(new SecretKeySpec(userPrivKey, "SEED"));
    		return skey;
	}

	public synchronized String encrypt(String plainStr, String salt, int size) {
		// 지정한 size Bytes Padding을 위한 byte 배열 생성
		byte[] input = new byte[size];
		for (int i = 0; i < input.length; i++) {	// padding area 초기화
			input[i] = 0;
		}

        byte[] plain = null;
        try {
        	plain = plainStr.getBytes(ENCODING);
        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
        	plain = plainStr.getBytes();
        }

        // Text of exactly size bytes is accepted and gets no trailing zero; decrypt's no-padding
        // branch handles that case.
        if (plain.length > size) {
        	throw new IllegalArgumentException("Input is too long.");
        }
        		
		// 패딩된 값에 현재 Password 값을 채운다.
		System.arraycopy(plain, 0, input, 0, plain.length);

		byte[] output = null;
		try {
			SecretKey skey = makeUserPrivateKey(salt);
			// With null parameters, the CBC cipher draws a fresh IV from random, and getIV reads
			// it back below.
			cip.init(Cipher.ENCRYPT_MODE, skey, (AlgorithmParameterSpec) null,
				random);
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
			// Example: password1 is 9 bytes, zero-filled to 32, giving 32 bytes of ciphertext;
			// with the 16-byte IV in front, 48 bytes go to Base64.
			output = cip.doFinal(input);
		} catch (BadPaddingException bpe) {
			bpe.printStackTrace();
		} catch (IllegalBlockSizeException ibse) {
			ibse.printStackTrace();
		}

		// Block-size or padding errors above are only printed and leave output null, so they come
		// to the surface here.
		if (output == null) {
			throw new IllegalStateException("Encrypt Failed.");
		}
		// CBC 의 난수 IV 를 암호문 앞에 붙여 둔다 (decrypt 가 읽는다)
		output = ByteBuffer.allocate(cip.getBlockSize() + output.length).put(cip.getIV()).put(output).array();

		try {
			return new String(Base64.encode(output), ENCODING);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// Reached only when Base64 encoding throws.
		return null;
	}

	public synchronized String decrypt(String encrypted, String salt) {
		byte[] input = null;

		try {
			input = Base64.decode(encrypted.getBytes(ENCODING));
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		}
		
		byte[] output = null;
		try {
			SecretKey skey = makeUserPrivateKey(salt);
			// The first block-size bytes of the decoded input are the IV that encrypt put in
			// front; input shorter than one block is rejected by IvParameterSpec.
			cip.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec(input, 0, cip.getBlockSize()), random);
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
			// With NoPadding, a wrong salt does not throw but decrypts to unrelated bytes; a
			// ciphertext length that is not a whole number of blocks raises
			// IllegalBlockSizeException, which is caught below.
			output = cip.doFinal(input, cip.getBlockSize(), input.length - cip.getBlockSize());
		} catch (BadPaddingException bpe) {
			bpe.printStackTrace();
		} catch (IllegalBlockSizeException ibse) {
			ibse.printStackTrace();
		}

		if (output == null) {
			throw new IllegalStateException("Decrypt Failed.");
		}
		
		// 후처리: 첫 null byte 이전 부분까지만 사용
		int idx=0;
		// Finds the first zero byte, where encrypt's zero fill began; for password1, idx stops at
		// 9. Plaintext that holds a zero byte of its own is cut short at that byte.
		for (idx = 0; idx < output.length; idx++) {
			if (output[idx] == 0) {
				break;
			}
		}

		try {
	        /*
	         * MS-949 String Character는 Loss를 방지하래 ISO-8859-1을 쓸 필요가 있다.
	         */
			if (idx < output.length) {
				return new String(output, 0, idx, "ISO-8859-1");
			} else {
				// No Padding
				return new String(output, "ISO-8859-1");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

    public static void main(String[] args) throws Exception{
        // Prints one SQL UPDATE per user, each with the password encrypted under the same fixed
        // salt, using ProtectPasswd rather than this class.
        ProtectPasswd ep = new ProtectPasswd();

        String salt = "dummy_salt";
        String[] id = {"USER01", "USER02", "USER03", "USER04", "USER05", "USER06", "USER07"};
		String[] passwd = {"password1", "password2", "password3", "password2", "password4", "password2", "password5"};		

		for (int i=0; i < id.length; i++) {
			String encPasswd = ep.encryptPassword(passwd[i], salt);
			
			System.out.println("UPDATE IDENTITY SET ENCPASSWD='" + encPasswd + "' WHERE USERID = '" + id[i] + "'");
		}
    }

	/* (non-Javadoc)
	 * @see com.lordara.eam.base.PasswordCrypto#hashPassword(java.lang.String, java.lang.String)
	 */
	public String hashPassword(String password, String salt) {
		throw new IllegalStateException("Not Implemented");
	}
}
