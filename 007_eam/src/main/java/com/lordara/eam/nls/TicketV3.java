/*
 * Builds and opens a two-part ticket held as Base64 strings. encrypteSKIPAndTime seals the client
 * IP, the issue time and a 16-byte session key under the fixed key from KeyManager. makeTicket
 * later opens that part, rejects it once the time window has passed, and seals "ID&&TOA" under the
 * recovered session key. decryptNonce and readIDAndTOA each reopen the fixed-key part to recover
 * the session key, then decrypt a client nonce or the ID/TOA part with it. Nothing is kept between
 * calls beyond what the two strings carry, so all methods must share one field layout and key
 * order.
 */
package com.lordara.eam.nls;

import com.lordara.cryptox.BadPaddingException;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.cryptox.spec.SecretKeySpec;
import com.lordara.eam.keymanager.KeyManager;
import com.lordara.eam.xmlrpc.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 * <p> TicketV3의 생성과, 암호화된 SessionKey/IP/Time 및 ID/TOA 값의 복호화에 사용됨.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TicketV3 {
    
	// Used for both parts of the ticket and for the nonce, each time with a different key.
	public static final String TICKETV3_ENCRYPTION_ALGORITHM = "SEED/ECB/PKCS5Padding";
    // Algorithm name for the key factory, not key material.
    public static final String TICKETV3_ENCRYPTION_KEY = "SEED";
    
    // Authenticator 검증에 사용될 algorithm명   
    public static final String VERIFIER_ENCRYPTION_ALGORITHM = "SEED/CBC/PKCS5Padding";
    public static final String VERIFIER_ENCRYPTION_KEY = "SEED";

    /**
     * ID와 TOA를 SessionKey로 암호화한 data
     */
    private String encIDAndTOA;
    /**
     * clientIP, authTime, SessionKey를 FixedKey로 암호화한 data
     */
    private String encSKIPAndTime;
    
    private static Logger logger = Logger.getLogger(TicketV3.class);
    
    public String getEncIDAndTOA() {
		return encIDAndTOA;
	}
	
	public String getEncSKIPAndTime() {
		return encSKIPAndTime;
	}
    
    // Only makeTicket constructs instances. The second part is stored exactly as received, so the
    // pair can be passed on to readIDAndTOA.
    private TicketV3(final String encIDAndTOA, final String encSKIPAndTime) {
        this.encIDAndTOA = encIDAndTOA;
        this.encSKIPAndTime = encSKIPAndTime;
    }

    /**
     * clientIP, 현재 시각, sessionKey를 FixedKey로 암호화한다.
     * @param sessionKey
     * @param IP
     * @return Base64로 encoding된 암호화 값
     * @throws Exception
     */
        
    public static String encrypteSKIPAndTime(final byte[] sessionKey,final String  IP)throws Exception  { 
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(IP);
        dos.writeLong(System.currentTimeMillis());
        dos.write(sessionKey, 0, 16);
        dos.flush();
        byte[] input = baos.toByteArray();
        
        Cipher cip = Cipher.getInstance(TICKETV3_ENCRYPTION_ALGORITHM,"Lordara");
        // The fixed key must match the one used later in makeTicket, decryptNonce and
        // readIDAndTOA, or those decryptions fail.
        SecretKey skey = makeSecreteKey(KeyManager.getFixedKey(), TICKETV3_ENCRYPTION_KEY);
        cip.init(Cipher.ENCRYPT_MODE, skey, new IvParameterSpec("abcdefghabcdefgh".getBytes()));
        byte[] output = cip.doFinal(input);
        return new String(Base64.encode(output));
    }
    
    private static SecretKey makeSecreteKey(final byte[] key, String keyAlgorithm) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
    	SecretKeyFactory skf = SecretKeyFactory.getInstance(keyAlgorithm, "Lordara");
        SecretKey skey = skf.generateSecret(new SecretKeySpec(key, keyAlgorithm));
        return skey;
    }
    
    
    public static TicketV3 makeTicket(final String encSKIPAndTime, final String newIP,final long timeOut,final String ID,final String TOA) throws Exception{
    	byte[] input = Base64.decode(encSKIPAndTime.getBytes());
        byte[] output = null;
        Cipher cip = Cipher.getInstance(TICKETV3_ENCRYPTION_ALGORITHM,"Lordara");
        try {
        	SecretKey skey = makeSecreteKey(KeyManager.getFixedKey(), TICKETV3_ENCRYPTION_KEY);
            cip.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec("abcdefghabcdefgh".getBytes()));
            output = cip.doFinal(input);
        } catch (BadPaddingException bpe) {
        	
        	
        	// A padding failure, usually a wrong fixed key or a damaged string, becomes an
        	// IllegalArgumentException with code "3102".
        	bpe.printStackTrace();
        	throw new IllegalArgumentException("3102");
        	} catch (RuntimeException re) {re.printStackTrace();}
        
        ByteArrayInputStream bais = new ByteArrayInputStream(output);
        DataInputStream dis = new DataInputStream(bais);
        // The IP is read only to advance the stream; it is not compared with anything.
        dis.readUTF();
        long decodedTime = dis.readLong();
        byte[] decodedSessionKey = new byte[16];        
        int read=0;
        // Fills the 16-byte key across short reads: i advances by each read count until all 16
        // bytes are in place.
        for(int i=0;i<16;i+=read){
        	if(i==0)read = dis.read(decodedSessionKey,i,16);
        	else read = dis.read(decodedSessionKey, i, 16-i);       	
        }
        
        // The expiry check uses the time sealed by encrypteSKIPAndTime, with timeOut in
        // milliseconds. With decodedTime 1000 and timeOut 500, at now 1600 the sum 1500 is less
        // than 1600, so "3108" is thrown; at now 1500 the check passes.
        if (decodedTime+timeOut< System.currentTimeMillis()){
        	//timeout expired
        	throw new IllegalArgumentException("3108");
        }
        
        cip = Cipher.getInstance(TICKETV3_ENCRYPTION_ALGORITHM,"Lordara");
        SecretKey skey = makeSecreteKey(decodedSessionKey, TICKETV3_ENCRYPTION_KEY);
        cip.init(Cipher.ENCRYPT_MODE, skey, new IvParameterSpec("abcdefghabcdefgh".getBytes()));
        // "&&" separates the fields. readIDAndTOA splits at its first occurrence, so an ID that
        // contains "&&" would be cut there.
        String idAndTOA = new String(ID + "&&" + TOA);
        output = cip.doFinal(idAndTOA.getBytes());
        // The returned ticket pairs the new ID/TOA part with the unchanged fixed-key part.
        return new TicketV3(new String(Base64.encode(output)), encSKIPAndTime);
    }
    
    
    /** 
     * client가 보낸Nonce_E를 nonce로 복호화 한다. 
     * */
    public static String decryptNonce(final String encSKIPAndTime, final String encNonceStr) throws Exception {
    	// Recovers the session key with the same fixed-key decryption and field skips as
    	// makeTicket, but without its expiry check.
    	byte[] inputSKIPAndTime = Base64.decode(encSKIPAndTime.getBytes());
        byte[] outputSKIPAndTime = null;
        Cipher cip = null;
        SecretKey skey = null; 
    
        try {
        	cip = Cipher.getInstance(TICKETV3_ENCRYPTION_ALGORITHM,"Lordara");
        	skey = makeSecreteKey(KeyManager.getFixedKey(), TICKETV3_ENCRYPTION_KEY);
        	cip.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec("abcdefghabcdefgh".getBytes()));
        	outputSKIPAndTime = cip.doFinal(inputSKIPAndTime);
        }catch (BadPaddingException bpe) {
        	bpe.printStackTrace();
        }
        
        ByteArrayInputStream bais = new ByteArrayInputStream(outputSKIPAndTime);
        DataInputStream dis = new DataInputStream(bais);
        byte[] sk = new byte[16];
        dis.readUTF();
        dis.readLong();
        int read=0;
        for(int i=0;i<16;i+=read){
        	if(i==0)read = dis.read(sk,i,16);
        	else read = dis.read(sk, i, 16-i);       	
        }

        //Nonce-Decrypt
        byte[] encNonce = Base64.decode(encNonceStr.getBytes());
        byte[] nonce = null;
        try {
        	cip = Cipher.getInstance(TICKETV3_ENCRYPTION_ALGORITHM,"Lordara");
            skey = makeSecreteKey(sk, TICKETV3_ENCRYPTION_KEY);
            cip.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec("abcdefghabcdefgh".getBytes()));
            // The nonce is expected to be encrypted under the session key with the same
            // transformation. The raw result is returned re-encoded in Base64.
            nonce = cip.doFinal(encNonce);
        }catch (BadPaddingException bpe) {
        	bpe.printStackTrace();
        }catch (Exception e){
        	e.printStackTrace();
        }
        return new String(Base64.encode(nonce));
    }
            
    // Returns a two-element list of strings: the ID first, then the TOA.
    public static List readIDAndTOA(final String encSKIPAndTime, final String encIDAndTOA) throws Exception {
    	byte[] inputSKIPAndTime = Base64.decode(encSKIPAndTime.getBytes());
        byte[] outputSKIPAndTime = null;
        Cipher cip = null;
        SecretKey skey = null;
        try {
        	cip = Cipher.getInstance(TICKETV3_ENCRYPTION_ALGORITHM,"Lordara");
        	skey = makeSecreteKey(KeyManager.getFixedKey(), TICKETV3_ENCRYPTION_KEY);
        	cip.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec("abcdefghabcdefgh".getBytes()));
		    outputSKIPAndTime = cip.doFinal(inputSKIPAndTime);
        } catch (BadPaddingException bpe) {
			logger.error(bpe);
		}
        ByteArrayInputStream bais = new ByteArrayInputStream(outputSKIPAndTime);
        DataInputStream dis = new DataInputStream(bais);
        new StringBuffer();
        dis.readUTF();
        dis.readLong();
        byte[] sk = new byte[16];        
        int read=0;
        for(int i=0;i<16;i+=read){
        	if(i==0)read = dis.read(sk,i,16);
        	else read = dis.read(sk, i, 16-i);       	
        }
 
        //IDAndTOA-Decrypt
        byte[] inputIDAndTOA = Base64.decode(encIDAndTOA.getBytes());
        byte[] outputIDAndTOA = null;
        try{
            cip = Cipher.getInstance(TICKETV3_ENCRYPTION_ALGORITHM,"Lordara");
        	skey = makeSecreteKey(sk, TICKETV3_ENCRYPTION_KEY);
            cip.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec("abcdefghabcdefgh".getBytes()));
            outputIDAndTOA = cip.doFinal(inputIDAndTOA);
        } catch (BadPaddingException bpe) {
			logger.error(bpe);
		}

        String IDAndTOA = new String(outputIDAndTOA);
        // For example, "u1&&7" gives index 2, so ID is "u1" and TOA is "7". Without "&&", indexOf
        // returns -1 and substring throws StringIndexOutOfBoundsException.
        int index = IDAndTOA.indexOf("&&");
        String ID = IDAndTOA.substring(0,index);
        String TOA = IDAndTOA.substring(index+2);
        List res = new ArrayList();
        res.add(ID);
        res.add(TOA);
        return res;
    }
}
