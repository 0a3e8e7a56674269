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
 * The mode is fixed at construction. With an absurd value or a seed, the class uses DESede with
 * keys derived from that value. Without one, encrypt and decrypt return their input unchanged. cip
 * and md are shared per instance, which is why encrypt and decrypt are synchronized.
 */
public class ProtectPasswd extends PasswordCrypto {

	/** nexess key 저장용 상수 */
	private static final int NEXESS_KEY_SIZE = 16;
	/** 사용자 password 최대 길이 */
	private static final int USER_PASSWD_MAX_SIZE = 32;
	/** 사용자 ID 최대 길이 */
	private static final int USER_ID_MAX_SIZE = 64;
	/** 난수 발생기 */
	private Random random;
	/** 해쉬기 */
	private MessageDigest md;
	/** 암호화 객체 */
	private Cipher cip;
	private SecretKeyFactory skf;
	/** Nexess Internal Key */
	private byte[] nexessKey = new byte[NEXESS_KEY_SIZE];
	/** HMac  key */
	private byte[] hMacKey = new byte[NEXESS_KEY_SIZE];
	/** 기타 용도의 key */
	private byte[] key = new byte[NEXESS_KEY_SIZE];
	/** 환경 설정 파일 로딩용변수 */
	private Configure dc;
	/** 사용되는 알고리즘 이름 */	
	private String CRYPT_ALGORITHM = "DESede"; // means triple DES
	private String CRYPT_ALGORITHM_MODE_AND_PADDING = CRYPT_ALGORITHM+"/ECB/PKCS5Padding";
	private String SALT_FOR_ID = "NEXESS_SALT_FOR_ID_NEXESS";
    // 암호 정책이 설정 되지 않았을 경우 사용되는 변수
	private boolean usePlainPasswd = false;
	
	/** 
	 * Class Logger 
	 */
	protected static Logger logger = Logger.getLogger(ProtectPasswd.class);

    static {
        // Registers the Lordara provider once per JVM, and only if no provider of that name is
        // installed yet.
        if (Security.getProvider("Lordara") == null) {
            Security.addProvider(new LordaraProvider(false, false));
            LordaraProvider.changeMode();
        }
    }

    /**
     * Constructor.
     * 내부적으로 사용하는 DESEDE 인스턴스 초기화와 절대 값(Absurd)에 대한 초기화를 수행한다.
     *
     */
    public ProtectPasswd() {
		// A missing or empty absurd selects plain mode. initJCA is then skipped, so random, md,
		// cip and skf stay null.
		String absurd = getAbsurd();
		// 키값을 지정하지 않았다면 평이 형태로 사용
		if (absurd == null || absurd.length() == 0) {
			usePlainPasswd = true;
			logger.warn("Don't use encrypted password.");
		} else {
        	initJCA();
	        makeNexessKey(absurd);
			logger.debug("Use encrypted password.");
		}
    }
    
    /**
     * Constructor. 
     * 내부적으로 사용하는 DESEDE 인스턴스 초기화와 주어진 seed 값에 대한 초기화를 수행한다.
     * 
     * @param seedKey key 생성에 사용할 seed 값
     * 
     */
    public ProtectPasswd(String seedKey) {
        // This constructor always uses encrypted mode, whatever the configuration holds.
        initJCA();
        makeNexessKey(seedKey);
		logger.debug("Use encrypted passwords.");
    }
	
    /**
     * NEXESS 관리자가 관리하는 절대 값(Absurd)를 읽어 온다.
     * 
     * @return NEXESS 관리자가 관리하는 절대 값
     * 
     */
    protected String getAbsurd() {
        dc = ConfigureFactory.getConfigure(0);
		return dc.getRootElement().getAttributeValue("absurd");
    }
	
	/**
	 * The fixed SALT_FOR_ID makes id encryption deterministic: the same id and key always give the
	 * same text. Input is limited to 64 bytes.
	 */
	public String encryptId(String userid) {
		return encrypt(userid, SALT_FOR_ID, USER_ID_MAX_SIZE);
	}

	public String decryptId(String encUserid) {
		return decrypt(encUserid, SALT_FOR_ID);
	}

    /**
     * salt 값을 이용한 패스워드 암호화 메소드 구현 함수. 
     * 입력한 password 문자열을 salt 값을 이용해 디비에 업데이트 할 수 있는 문자열로 암호화한다. 
     *
     * @param plainPasswdStr 암호화 할 입력 문자열
     * @param salt 암호화 할 때 이용하는 salt 값
     *
     * @return 암호화된 문자열 결과 값
     */
	@Override
	public String encryptPassword(String plainPasswdStr, String salt) {
		// Password input is limited to 32 bytes.
		return encrypt(plainPasswdStr, salt, USER_PASSWD_MAX_SIZE);
	}

    /**
     * salt 값을 이용한 패스워드 복호화 메소드 구현 함수. 
     * salt 값을 이용해 encryptPasswdStr 문자열을 복호화한다. 
     *
     * @param encryptPasswdStr 복호화할 입력 문자열
     * @param salt 암호화 할 때 이용하는 salt 값
     *
     * @return 복호화된 문자열 결과 값
     */
	@Override
	public String decryptPassword(String encryptPasswdStr, String salt) {
		// Null or empty ciphertext yields "" without touching the cipher. encryptPassword has no
		// such guard.
		if (encryptPasswdStr != null && encryptPasswdStr.length() != 0)
			return decrypt(encryptPasswdStr, salt);
		else
			return "";
	}

	/**
	 * 난수 발생기, 해쉬기, 암호화 객체와 key factory 를 초기화하는 함수
	 */	
	private void initJCA() {
		try {
			random = new SecureRandom();
            try {
                md = MessageDigest.getInstance("SHA1", "Lordara");
    			cip = Cipher.getInstance(CRYPT_ALGORITHM_MODE_AND_PADDING, "Lordara");
                skf = SecretKeyFactory.getInstance(CRYPT_ALGORITHM, "Lordara");
            } catch (NoSuchProviderException npe) {
                logger.debug("Cannot use Lordara Provider. Try Others", npe);
                md = MessageDigest.getInstance("SHA1");
    			cip = Cipher.getInstance(CRYPT_ALGORITHM_MODE_AND_PADDING);
                skf = SecretKeyFactory.getInstance(CRYPT_ALGORITHM);
            }
		} catch (NoSuchAlgorithmException nsa) {
			nsa.printStackTrace();
			throw new IllegalStateException("Can't initialize Cipher. Please Check Provider.");
		} catch (NoSuchPaddingException nspe) {
			nspe.printStackTrace();
			throw new IllegalStateException("[L] Can't initialize Cipher.");
		}
	}

	 /**
	  * Nexess Internal용 key 생성기.
	  * 
	  * 값 속에 패턴이 어디서 나올 수 있으므로 
	  * 이를 알 수 없도록 key를 만들어 낸다.
	  * 최초 Seed  값과 매우 다르며 이 Seed 값은 절대값(Absurd)을 이용한다.
	  * 
	  * @param seedKey nexess key 생성을 위한 seed 값
	  * 
	  */	 	 	
    private void makeNexessKey(String seedKey) {
        // phase 1 : SHA1[ GGan + Absurd + GGan ]
        byte[] phase1 = SHA1("GGan" + seedKey + "GGan");
		// phase 2 : SHA1[ Phase1 ]
        byte[] phase2 = SHA1(phase1);
		// phase 3 : SHA1[ Nexess + Phase2 + EAM2 ]
        byte[] phase3 = SHA1("Nexess" + makeISO8859_1String(phase2) + "EAM2");
		// phase 4 : SHA1[ Phase3 + RksVndrl ]
        byte[] phase4 = SHA1(makeISO8859_1String(phase3) + "RksVndrl");
        // 그 중 최대 16Bytes만 사용함
		System.arraycopy(phase4, 0, nexessKey, 0, nexessKey.length);
        // HMAC key 만들기
        makeHMacKey(nexessKey);
    }
	
	/** Nexess Internal용 HMacKey를 생성한다.
	 * 	
	 * @param seedKey
	 */
    private void makeHMacKey(byte[] seedKey) {
        // phase 1 : SHA1[ seedKey ]
        byte[] phase1 = SHA1(seedKey);
        // hMacKey is the first 16 of the 20 bytes of SHA1(nexessKey), and makeKey derives key the
        // same way from hMacKey. Each key depends on the one before it, so the call order is
        // fixed.
        System.arraycopy(phase1, 0, hMacKey, 0, hMacKey.length);
        // 나머지 key 만들기
        makeKey(hMacKey);
    }
    
	/** Nexess Internal용 key를 생성한다.
	 * 	
	 * @param seedKey
	 */
    private void makeKey(byte[] seedKey) {
        // phase 1 : SHA1[ seedKey ]
        byte[] phase1 = SHA1(seedKey);
        System.arraycopy(phase1, 0, key, 0, key.length);
    }
    
	/** Nexess Internal용 key를 생성할 때 이용하는 해쉬 함수
	 *
	 * @param input byte 로 이루어진 문자열 입력
	 *
	 * @return SHA1 해쉬 값
	 *   
	 */
    private byte[] SHA1(String input) {
        // ISO-8859-1 maps each char from U+0000 to U+00FF to one byte and back, so hash bytes
        // passed through makeISO8859_1String survive unchanged. Chars above U+00FF become '?', so
        // seeds that differ only in such chars give the same keys.
        return md.digest(getBytesFromISO8859_1String(input));
    }

	/** Nexess Internal용 key를 생성할 때 이용하는 해쉬 함수
	 *
	 * @param input 입력 byte 무자세
	 *
	 * @return SHA1 해쉬 값
	 *   
	 */
	private byte[] SHA1(byte[] input) {
        // digest() resets md after each call, so successive key phases carry no state into each
        // other.
        return md.digest(input);
    }

	/** 실제 사용자가 입력한 패스워드에 대한 암호화 키를 생성한다.
	 *
	 * @param salt 이용자별 고유값
	 * @return 실제 패스워드 암호화에서 사용되는 암호화 key 
	 *  
	 */
	// (Protect Password - SHA1[Salt + Nexess] (Upper 20 bytes) + 4 zero bytes)
	private SecretKey makeUserPrivateKey(String salt) throws InvalidKeySpecException, InvalidKeyException {
        // 20byte SHA1[Salt + Nexess]
        byte[] hashed = SHA1(salt + makeISO8859_1String(nexessKey));
        // 20byte hashed value + 4byte (pad to 24byte length, 0x00)
        byte[] userPrivKey = new byte[24];
        // DESede takes a 24-byte key. Bytes 0–19 are SHA1(salt + nexessKey) and bytes 20–23 stay
        // zero, so a different salt gives a different key.
        System.arraycopy(hashed, 0, userPrivKey, 0, hashed.length);
        // JCA simple version
        SecretKey skey = skf.generateSecret(new SecretKeySpec(userPrivKey, CRYPT_ALGORITHM));
        return skey;
	}

	/* (non-Javadoc)
	 * @see com.lordara.eam.base.PasswordCrypto#makeSalt()
	 */
	@Override
	public String makeSalt() {
		if (usePlainPasswd) {
			// In plain mode initJCA never ran and random is null, so a java.util.Random is created
			// here, a new one on each call.
			random = new Random();	 // 보안은 낮지만 - protection level is low - 속도는 빠르다 - but work faster!
		}
		// The salt is 16 random bytes, returned as Base64 text.
		byte[] salt = new byte[NEXESS_KEY_SIZE];
		random.nextBytes(salt);
		try {
			return makeISO8859_1String(Base64.encode(salt));
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new IllegalStateException("[A] Base64 I/O Error");
		}
	}
    
	/**
	 * 입력한 값을 salt 값 기반으로 암호화 하는 함수. 
	 * 입력한 평문을 받은 뒤 salt를 기반으로 암호화를 수행한다. 
	 * 
	 * @param plainStr 평문
	 * @param salt 암호화를 수행하는데 기반이 되는 이용자별 고유값
	 * @param size 평문의 최대 길이
	 * @return 암호 텍스트 
	 * @throws IllegalArgumentException 최대 사이즈 제한 조건 위배 시 발생
	 * @throw IllegalStateException 암호화 실행 도중 오류 발생 시
	 */
	public synchronized String encrypt(String plainStr, String salt, int size) {
		if (usePlainPasswd) {
			return plainStr;
		}
		// 배열을 0으로 초기화 하면서 원본 값을 보관 할 공간만 할당
		byte[] input = new byte[size];
		for (int i = 0; i < input.length; i++) {
			input[i] = 0;
		}
		// Length is counted in bytes of the platform default charset, which decrypt also uses to
		// rebuild the string. Encrypt and decrypt must run with the same default.
		byte[] plain = plainStr.getBytes();
		if (plain.length > size) {
			throw new IllegalArgumentException("Input is too long.");
		}
		System.arraycopy(plain, 0, input, 0, plain.length);

		byte[] output;
        try {
            SecretKey skey = makeUserPrivateKey(salt);
            // 1 : encrypt mode
            cip.init(Cipher.ENCRYPT_MODE, skey, new IvParameterSpec("abcdefgh".getBytes()));
            output = null;
        } catch (InvalidAlgorithmParameterException iape) {
            iape.printStackTrace();
            throw new IllegalStateException("[A] AlgorithmParameterSpec Error");
        } catch (InvalidKeyException ike) {
            ike.printStackTrace();
            throw new IllegalStateException ("[A] InvalidKeyException ");
        } catch (InvalidKeySpecException ikse) {
            ikse.printStackTrace();
            throw new IllegalStateException ("[A] InvalidKeyException ");
        }
		try {
			// A padding or block-size error leaves output null and ends in the
			// IllegalStateException below.
			output = cip.doFinal(input);
		} catch (BadPaddingException bpe) {
			bpe.printStackTrace();
		} catch (IllegalBlockSizeException ibse) {
			ibse.printStackTrace();
		}
		if (output == null) {
			throw new IllegalStateException ("Encrypt Failed.");
			}
        try {
    		return makeISO8859_1String(Base64.encode(output));
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // Reached only if Base64 encoding fails; callers then get null.
        return null;
	}
	
	/**
	 * 입력된 암호문을 해제하는 함수. 
     * 입력한 암호문을 받은 뒤 salt를 기반으로 복호화를 수행한다. 
	 * 
	 * @param encrypted 복호화할 암호문
	 * @param salt 이용자별 고유 값
	 *
	 * @return 평문
	 *
	 * @throw IllegalStateException 복호화를 처리할 수 없는 경우
	 */ 
	public synchronized String decrypt(String encrypted, String salt) {
		byte[] input = null;
		// Plain mode returns the text unchanged, including null.
		if (usePlainPasswd) {
			return encrypted;
		}
		try {
			// Unlike key and cipher failures, a Base64 decode error returns null instead of
			// throwing.
			input = Base64.decode(getBytesFromISO8859_1String(encrypted));
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		} 
        byte[] output;
        try {
            SecretKey skey = makeUserPrivateKey(salt);
            // 2 : decrypt mode
            cip.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec("abcdefgh".getBytes()));
            output = null;
        } catch (InvalidAlgorithmParameterException iape) {
            iape.printStackTrace();
            throw new IllegalStateException("[A] InvalidAlgorithmParameterException Error");
        } catch (InvalidKeyException ike) {
            ike.printStackTrace();
            throw new IllegalStateException("[A] InvalidKeyException Error");
        } catch (InvalidKeySpecException ikse) {
            ikse.printStackTrace();
            throw new IllegalStateException ("[A] InvalidKeySpecException Error");
        }
		try {
			// A wrong salt or key usually fails the PKCS5 padding check, but it can also decrypt
			// to unreadable bytes without any error.
			output = cip.doFinal(input);
		} catch (BadPaddingException bpe) {
			bpe.printStackTrace();
		} catch (IllegalBlockSizeException ibse) {
			ibse.printStackTrace();
		}
		if (output == null) {
			throw new IllegalStateException ("Decrypt Failed.");
		}
		// Stops at the first zero byte, which removes the zero padding added by encrypt. A
		// plaintext that contains a zero byte is cut there.
		int idx = 0;
		for (idx = 0; idx < output.length; idx++) {
			if (output[idx] == 0)
				break;
		}
		if (idx < output.length) {
			return new String(output, 0, idx);
		} else {
			return new String(output);
		}
	}
    
	/**
	 * 바이트 배열의 일부를 ISO-8859-1 문자열로 변환하는 함수. 
	 * 
	 * @param input 변환을 수행 할 입력값
	 * @param offset 출발 위치
	 * @param count 길이
	 * 
	 * @return 변환된 문자열
	 */
	private static final String makeISO8859_1String(byte[] input, int offset, int count) {
        try {
            // Every Java platform must support ISO-8859-1, so this catch is not expected to run.
            return new String(input, offset, count, "ISO-8859-1");
        } catch (UnsupportedEncodingException uee) {
            logger.fatal("\u5360\uc2fb\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619. \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619!");
            uee.printStackTrace();
            throw new IllegalStateException("\u5360\uc2fb\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc329\uc0bc\uc619.");
        }
	}
    
	/**
	 * 입력값을 문자열로 변환하는 함수. 
     *
	 * @param input 바이트 배열
	 *
	 * @return 변환된 문자열
	 *  
	 */
	private static final String makeISO8859_1String(byte[] input) {
		return makeISO8859_1String(input, 0, input.length);
	}

    /**
     * 입력된 문자열을 바이트 배열로 변환하는 함수. 
     *
     * @param str 바이트 배열로 변환할 문자열
     *
     * @return 변환된 바이트 배열
     */
	private static final byte[] getBytesFromISO8859_1String(String str) {
        try {
            return str.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException uee) {
            logger.fatal("\u5360\uc2fb\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619. \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619!!");
            uee.printStackTrace();
            throw new IllegalStateException("\u5360\uc2fb\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc329\uc0bc\uc619..");
        }
	}
    
    /** 
     * 테스트용 main
	 *
     * @param args System argument
     *
     * @exception Exception
     */
	public static void main(String[] args) throws Exception {
		// Uses the configured absurd value. In plain mode the printed values equal the passwords.
		ProtectPasswd ep = new ProtectPasswd();
		String[] id = {"USER01", "USER02", "KKKK", "user04"};
		String[] passwd = {"pass1234", "qwe123", "kk11", "eee"};
		for (int i = 0; i < id.length; i++) {
			String eamSalt = ep.makeSalt();
			String eamEncPassword = ep.encryptPassword(passwd[i], eamSalt);
			System.out.println("id:[" + id[i] + "] eamSalt:[" + eamSalt + "] eamEncPassword:[" + eamEncPassword + "]");
		}
	}
     
    /**
     * 구현되지 않음. 항상 IllegalStateException 을 던진다.
     *
     * @param password 평문 문자열
     * @param salt salt 값
     */
    @Override
    public String hashPassword(String password, String salt) {
        // Always throws, in either mode.
        throw new IllegalStateException("Not Implemented");
    }
 }
