/*
 * Encrypts and decrypts user ids and passwords with the SEED block cipher and returns each result
 * as Base64 text. A constructor derives a 16-byte master key from a seed string through chained
 * SHA-1 rounds. The seed is either the "absurd" attribute of configuration 0 or a value passed in.
 * Each encrypt or decrypt call hashes the caller's salt together with that master key to get a
 * SEED key for that salt. Plaintext is zero-filled to a fixed 32- or 64-byte buffer before
 * encryption, and decrypt cuts its result at the first zero byte. After construction, the shared
 * digest and cipher are used only inside the synchronized encrypt and decrypt.
 */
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
 * JCA Seed 를 사용하여 비밀번호를 암호화 한다.
 */
public class ProtectPasswdShinhan extends PasswordCrypto {
    /**
     * ISO-8859-1 maps each byte 0-255 to exactly one char and back, so SHA-1 output survives the
     * String round trips done while deriving keys.
     */
    private static final String ENCODING = "ISO-8859-1";
    /**
     * Length of each derived key array; only the first 16 of the 20 SHA-1 bytes are kept.
     */
    private static final int NEXESS_KEY_SIZE = 16;
    /**
     * Plaintext buffer size for passwords. It is two 16-byte SEED blocks, as NoPadding requires,
     * and it also caps a password at 32 encoded bytes.
     */
    private static final int USER_PASSWD_MAX_SIZE = 32;
    /**
     * Buffer size for ids, four SEED blocks; ids longer than 64 encoded bytes are rejected.
     */
    private static final int USER_ID_MAX_SIZE = 64;
    static {
        // Registers the provider when the class loads so that the "SEED" lookups in initJCA can
        // resolve.
        Security.addProvider(new LordaraProvider());
        LordaraProvider.changeMode();
    }
    private SecureRandom random;
    private MessageDigest md;
    private Cipher cip;
    private SecretKeyFactory skf;
    /**
     * Master key set by makeNexessKey; makeUserPrivateKey mixes it with each salt.
     */
    private byte nexessKey[] = new byte[NEXESS_KEY_SIZE];
    /**
     * Each of these is derived in turn from the one before, by makeHMacKey and makeKey.
     */
    private byte hMacKey[] = new byte[NEXESS_KEY_SIZE];
    private byte[] key = new byte[NEXESS_KEY_SIZE];
    private Configure dc;

    /**
     * Ids always use this fixed salt, so with the same seed an id always encrypts to the same
     * string.
     */
    private String SALT_FOR_ID = "NEXESS_SALT_FOR_ID_NEXESS";

    public ProtectPasswdShinhan() {
        dc = ConfigureFactory.getConfigure(0);
        // A missing attribute is not rejected here; string concatenation in makeNexessKey turns
        // null into the text "null".
        String absurd = dc.getRootElement().getAttributeValue("absurd");
        initJCA();
        try {
            // Failures are only printed, so the object is still built and later calls go ahead
            // with whatever key bytes were set.
            makeNexessKey(absurd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the seed directly instead of reading configuration; text encrypted under one seed
     * decrypts only under the same seed.
     */
    public ProtectPasswdShinhan(String seedKey) {
        initJCA();
        try {
            makeNexessKey(seedKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs the fixed id salt with the 64-byte buffer; decryptId expects strings made here.
     */
    public String encryptId(String userid) {
    	return encrypt(userid, SALT_FOR_ID, USER_ID_MAX_SIZE);
    }

    public String decryptId(String encUserid) {
    	return decrypt(encUserid, SALT_FOR_ID);
    }

    /**
     * The salt is used as plain text, not Base64-decoded, and decryptPassword must receive the
     * identical string.
     */
    public String encryptPassword(String plainPasswdStr, String salt) {
		return encrypt(plainPasswdStr, salt, USER_PASSWD_MAX_SIZE);
    }

    public String decryptPassword(String encryptPasswdStr, String salt) {
    	return decrypt(encryptPasswdStr, salt);
    }


    private void initJCA(){
        try{
            try {
                // Prefers the X9.17 generator and falls back to the platform default when no
                // provider offers it.
                random = SecureRandom.getInstance("X9.17");
            } catch (NoSuchAlgorithmException nsae) {
                random = new SecureRandom();
            }
            md = MessageDigest.getInstance("SHA1");
            // ECB takes no IV, which is why encrypt and decrypt pass null parameters; with
            // NoPadding every input must be whole 16-byte blocks.
            cip = Cipher.getInstance("SEED/ECB/NoPadding");
            skf = SecretKeyFactory.getInstance("SEED");
						// This is called on the class, so the setting is not tied to this
						// instance; it is applied before any encode done in makeSalt or encrypt.
						Base64Util.setLineCut(false);
        }catch(NoSuchAlgorithmException nsa){
            nsa.printStackTrace();
			throw new IllegalStateException("Can't initialize Cipher. Please Check Provider.");
        }catch(NoSuchPaddingException nspe){
            nspe.printStackTrace();
            throw new IllegalStateException("[L] Can't initialize Cipher.");
        }
    }

    /**
     * Wraps the seed in fixed text and hashes it twice, then runs two more rounds that each mix
     * the previous digest, read as ISO-8859-1 text, with fixed strings. The first 16 bytes of the
     * fourth 20-byte digest become nexessKey.
     */
    private void makeNexessKey(String seedKey) throws Exception {
        byte[] tKey1 = SHA1("GGan" + seedKey + "GGan");
        byte[] tKey2 = SHA1(tKey1);

        byte[] tKey3 = SHA1("Nexess" + new String(tKey2, "ISO-8859-1") + "EAM2");
        byte[] tKey4 = SHA1(new String(tKey3, "ISO-8859-1") + "RksVndrl");

        System.arraycopy(tKey4,0,nexessKey,0,nexessKey.length);
        makeHMacKey(nexessKey);
    }

    private void makeHMacKey(byte[] seedKey){
       // hMacKey is the first 16 bytes of SHA-1(nexessKey), and makeKey then sets key to the first
       // 16 bytes of SHA-1(hMacKey).
       byte[] tKey1 = SHA1(seedKey);
       System.arraycopy(tKey1,0,hMacKey,0,hMacKey.length);
       makeKey(hMacKey);
    }

    private void makeKey(byte[] seedKey){
       byte[] tKey2 = SHA1(seedKey);
       System.arraycopy(tKey2,0,key,0,key.length);
    }

    private byte[] SHA1(String input){
        try {
            // digest resets md after each call, so one call's input never leaks into the next; md
            // is shared, so this runs only in the constructor chain or under the encrypt/decrypt
            // lock.
            return md.digest(input.getBytes(ENCODING));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return md.digest(input.getBytes());
        }
    }

    private byte[] SHA1(byte[] input){
        return md.digest(input);
    }

    /**
     * 16 random bytes encode to 24 Base64 chars, the last two being "=" padding.
     */
    public String makeSalt(){
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        try {
            return new String(Base64Util.encode(salt), "ISO-8859-1");
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new IllegalStateException("[A] I/O Error"+ioe.getMessage());
        }
    }

    private SecretKey makeUserPrivateKey(String salt) throws InvalidKeySpecException {
        byte userPrivKey[] = null;
        try {
            // Salt text followed by the master key as text; different salts give different keys.
            userPrivKey = SHA1(salt + new String(nexessKey, "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            userPrivKey = SHA1(salt + new String(nexessKey));
        }

        // The whole 20-byte digest is handed to the SEED key factory.
        SecretKey skey = skf.generateSecret(new SecretKeySpec(userPrivKey,"SEED"));
        return skey;
    }

    /**
     * size must be a multiple of 16 because of NoPadding; otherwise doFinal fails, the error is
     * printed and "Encrypt Failed" is thrown. For example, "passwd1" is 7 bytes, is zero-filled to
     * 32, and encrypts to 32 bytes, which is 44 Base64 chars.
     */
    public synchronized String encrypt(String plainStr, String salt, int size) {
        // 암호화전에 input 을 "0"로 초기화 한다.
        byte[] input = new byte[size];
        // The trailing zeros act as the padding that decrypt later cuts at.
        for (int i = 0; i < input.length; i++) {
            input[i] = 0;
        }

        byte[] plain = null;
        try {
            // Chars that ISO-8859-1 cannot encode become '?' bytes, so decrypt gives back '?' in
            // their place.
            plain = plainStr.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            plain = plainStr.getBytes();
        }

        // The check is in bytes after encoding: 32 bytes fit exactly with no zero left over, while
        // 33 are rejected.
        if (plain.length > size) {
            throw new IllegalArgumentException("Input is too long.");
        }

        System.arraycopy(plain, 0, input, 0, plain.length);

        byte[] output;

        try {
            SecretKey skey = makeUserPrivateKey(salt);
            // The key is rebuilt from the salt on every call, and init resets the cipher, so no
            // state carries over between calls.
            cip.init(Cipher.ENCRYPT_MODE, skey,(AlgorithmParameterSpec) null, random );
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
            output = cip.doFinal(input);
        } catch (BadPaddingException bpe) {
            bpe.printStackTrace();
        } catch (IllegalBlockSizeException ibse) {
            ibse.printStackTrace();
        }
        // Both failure paths leave output null.
        if (output == null) {
            throw new IllegalStateException("Encrypt Failed.");
        }

        try {
            return new String(Base64Util.encode(output), "ISO-8859-1");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // Reached only when Base64 encoding throws IOException.
        return null;
    }

    public synchronized String decrypt(String encrypted, String salt) {
        byte[] input = null;

        try {
            // A Base64 failure returns null instead of throwing.
            input = Base64Util.decode(encrypted.getBytes("ISO-8859-1"));
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }

        byte[] output;
		try {
			SecretKey skey = makeUserPrivateKey(salt);
            cip.init(Cipher.DECRYPT_MODE, skey,(AlgorithmParameterSpec) null, random );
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
            // A ciphertext that is not a multiple of 16 bytes fails here, and "Decrypt Failed" is
            // thrown.
            output = cip.doFinal(input);
        } catch (BadPaddingException bpe) {
            bpe.printStackTrace();
        } catch (IllegalBlockSizeException ibse) {
            ibse.printStackTrace();
        }
        if (output == null) {
            throw new IllegalStateException("Decrypt Failed.");
        }

        // 주의! 끝에 있는 0 을 제거한다.
        int i=0;
        // Example: "abc" was stored as 3 bytes plus 29 zeros, so the loop stops at i=3 and "abc"
        // is returned; a plaintext that itself contains a zero byte is cut there too.
        for (i = 0; i < output.length; i++) {
            if (output[i] == 0x0) break;
        }
        try {
            if (i < output.length) {
                return new String(output, 0, i, "ISO-8859-1");
            } else {
                // No zero byte means the plaintext filled the whole buffer.
                return new String(output, "ISO-8859-1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void main (String[] args) throws Exception {
        // Prints one SQL UPDATE line per sample user, using ProtectPasswd's encryptPassword with a
        // fixed salt.
        ProtectPasswd ep = new ProtectPasswd();
        String salt = "dummy_salt";
        String[] id = {"USER01", "USER02", "USER03", "USER04", "USER05", "USER06", "USER07"};
        String[] passwd = {"passwd1", "passwd2", "passwd3", "passwd2", "passwd4", "passwd2", "passwd5"};
        for (int i=0; i < id.length; i++) {
            String encPasswd = ep.encryptPassword(passwd[i],salt);
            System.out.println("UPDATE IDENTITY SET ENCPASSWD='"+encPasswd+"' WHERE USERID = '"+id[i]+"'");
        }
    }

	/**
	 * Hashing is not offered here; every call throws.
	 */
	@Override
	public String hashPassword(String password, String salt) {
		throw new IllegalStateException("Not Implemented");
	}
}
