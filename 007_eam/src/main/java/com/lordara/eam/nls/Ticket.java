/*
 * Issues and reads back encrypted login tickets, and checks the authenticators that clients send
 * against them. createTicket packs the user id, issue time, TOA and a fresh random 16-byte session
 * key into a binary record, encrypts it under the server key and keeps the Base64 result.
 * readString reverses those steps with the same key and field order, so the two methods must
 * change together. checkTicket decrypts a client authenticator under the ticket's session key and
 * compares its id, time and nonce with the ticket's own values. generateNonce supplies a random
 * value that a caller can later pass to checkTicket as the nonce to match.
 */
package com.lordara.eam.nls;

import com.lordara.cryptox.BadPaddingException;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.cryptox.spec.SecretKeySpec;
import com.lordara.eam.xmlrpc.Base64;
import com.lordara.eam.xmlrpc.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class Ticket {
    
	/**
	 * Transformation for the ticket body. createTicket and readString must use the same string, or
	 * readString cannot recover what createTicket wrote.
	 */
	public static final String TICKET_ENCRYPTION_ALGORITHM = "SEED/ECB/PKCS5Padding";
    /**
     * Algorithm name given to the key factory, not key material; the key bytes come from the
     * serverKey argument.
     */
    public static final String TICKET_ENCRYPTION_KEY = "SEED";
    
    // Authenticator 검증에 사용될 algorithm명	
    public static final String VERIFIER_ENCRYPTION_ALGORITHM = "SEED/CBC/PKCS5Padding";
    /**
     * Like TICKET_ENCRYPTION_KEY, this only names the algorithm used to build the session-key
     * SecretKey in checkTicket.
     */
    public static final String VERIFIER_ENCRYPTION_KEY = "SEED";

    private String userid;
    
    /**
     * Issue time in epoch milliseconds. checkTicket requires the authenticator to carry exactly
     * this value, and getTime exposes it in the encoded form a client sends back.
     */
    private long time;
    
    private int toa;
    
    private byte[] serverKey;
    
    /**
     * Holds 16 bytes: random in createTicket, or read from the decrypted record in readString. It
     * keys the authenticator cipher in checkTicket.
     */
    private byte[] sessionKey;
    
    private String nonce;
    
    /**
     * Base64 ciphertext, produced by createTicket or passed to readString; writeString returns it
     * unchanged.
     */
    private String ticketStr;
    

    private static Logger logger = Logger.getLogger(Ticket.class);
    
    /**
     * Instances come only from createTicket or readString, so all fields are either freshly
     * generated together or decrypted from one string.
     */
    private Ticket() {
    }

    
    /**
     * Nexess Login Server에서 TGT(Ticket Granting Ticket) 생성
     *
     * @param id       userid
     * @param toa       TOA
     * @param serverKey  ticket 암호화에 사용되는 비밀키
     * @throws Exception 
     */
    public static Ticket createTicket(String id, int toa, byte[] serverKey) throws Exception {
        
        Ticket ticket = new Ticket();
        ticket.userid = id;
        ticket.toa = toa;
        ticket.time = System.currentTimeMillis();
        ticket.serverKey = serverKey;
        ticket.sessionKey = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(ticket.sessionKey);


        // Record layout: writeUTF stores a 2-byte length plus the id bytes, then an 8-byte long, a
        // 4-byte int and the 16 key bytes. For id "u1" that is 2+2+8+4+16 = 32 bytes, and PKCS5
        // padding on SEED's 16-byte block adds a full block, giving 48 bytes of ciphertext.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(ticket.userid);
        dos.writeLong(ticket.time);
        dos.writeInt(ticket.toa);
        dos.write(ticket.sessionKey, 0, 16);
        dos.flush();
        byte[] input = baos.toByteArray();

        Cipher cip = Cipher.getInstance(TICKET_ENCRYPTION_ALGORITHM, "Lordara");
        SecretKey skey = makeSecreteKey(ticket.serverKey, TICKET_ENCRYPTION_KEY);
        cip.init(Cipher.ENCRYPT_MODE, skey, new IvParameterSpec("abcdefghabcdefgh".getBytes()));
        byte[] output = cip.doFinal(input);

        ticket.ticketStr = new String(Base64.encode(output)); 
        return ticket;
    }

    /**
     * Builds a SecretKey from raw bytes through the named provider's factory for the given
     * algorithm. The byte array must have a valid key length for that algorithm, or generateSecret
     * fails.
     */
    private static SecretKey makeSecreteKey(byte[] key, String keyAlgorithm) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {

        SecretKeyFactory skf = SecretKeyFactory.getInstance(keyAlgorithm, "Lordara");

        SecretKey skey = skf.generateSecret(new SecretKeySpec(key, keyAlgorithm));

        return skey;
    }

    /**
     * Copy string representation of ticket into instance of Ticket class
     *
     * @param ticketStr string representation of ticket
     * @param serverKey  ticket 암호화에 사용되는 비밀키
     */
    public static Ticket readString(String ticketStr, byte[] serverKey) throws Exception {
    	Ticket ticket = new Ticket();
        ticket.ticketStr = ticketStr;
        ticket.serverKey = serverKey;

        // Inverse of the last steps of createTicket: Base64-decode, then decrypt with the same
        // transformation and server key. A wrong key normally surfaces as BadPaddingException.
        byte[] input = Base64.decode(ticketStr.getBytes());
        byte[] output = null;
        try {
            Cipher cip = Cipher.getInstance(TICKET_ENCRYPTION_ALGORITHM, "Lordara");
            SecretKey skey = makeSecreteKey(ticket.serverKey, TICKET_ENCRYPTION_KEY);
            cip.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec("abcdefghabcdefgh".getBytes()));
            output = cip.doFinal(input);
        }catch (BadPaddingException bpe) {
            // The hex dump runs only in debug mode. The exception is rethrown either way, so
            // callers always see the decryption failure.
            if(Environment.isDebug()){
                System.out.println("exception data input=["
                        + Hex.byteArrayToHex(input) + "] output=[" 
                        + Hex.byteArrayToHex(output) + "]");
            }
            throw bpe;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(output);
        DataInputStream dis = new DataInputStream(bais);
        // Fields must be read in exactly the order createTicket wrote them: UTF id, long time, int
        // TOA, then 16 key bytes.
        ticket.userid = dis.readUTF();
        ticket.time = dis.readLong();
        ticket.toa = dis.readInt();
        ticket.sessionKey = new byte[16];
        dis.read(ticket.sessionKey, 0, 16);

        return ticket;
    }

    /**
     * authenticator값을 검증한다.
     *
     * @param nonce        Nonce값
     * @param authenticator  authenticator값
     * @return true : authenticator가 유효함, false : authenticator가 유효하지 않음
     */
    public boolean checkTicket(String nonce, byte[] authenticator) throws Exception {
        // Fixed IV for CBC. The client must encrypt its authenticator with this IV and this
        // ticket's session key, which exists only after createTicket or readString has set
        // sessionKey.
        byte[] iv = "LORDARA NEXESS..".getBytes();

        Cipher cip = Cipher.getInstance(VERIFIER_ENCRYPTION_ALGORITHM, "Lordara");
        SecretKey skey = makeSecreteKey(this.sessionKey, VERIFIER_ENCRYPTION_KEY);
        cip.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec(iv));
        byte[] output = cip.doFinal(authenticator);
        String idTimeNonce = new String(output);

        // Expects three comma-separated key=value tokens, e.g. "id=u1,time=...,nonce=ab==". Only
        // the text after the first '=' in each token is kept, so Base64 padding in the nonce
        // survives. A token with no '=' is kept whole, because indexOf returns -1 and substring(0)
        // is taken.
        StringTokenizer stok = new StringTokenizer(idTimeNonce, ",");
        String nonceReturned = null; 
        String useridReturned = null;
        long timeReturned;

        try {
            useridReturned   = stok.nextToken();
            int idx = useridReturned.indexOf('=');
            useridReturned = useridReturned.substring(idx + 1);

            String timeStr  = stok.nextToken();
            idx = timeStr.indexOf('=');
            timeStr = timeStr.substring(idx+1);
            
            nonceReturned = stok.nextToken();
            idx = nonceReturned.indexOf('=');
            nonceReturned = nonceReturned.substring(idx + 1);

            // The time field is the Base64 text of the decimal millisecond value, the same form
            // getTime returns. A non-numeric result throws NumberFormatException, which is not
            // caught here.
            timeReturned  = Long.valueOf(new String(Base64.decode(timeStr.getBytes()))).longValue();
        } catch (NoSuchElementException nsee) {
            throw new IllegalArgumentException("authenticator의 복호화에 실패했거나, 비정상적인 형식입니다. ["+idTimeNonce+"]");
        }

        // Checks nonce, then time, then userid, and returns false at the first mismatch; the
        // mismatching pair is logged only in debug mode.
        if (!nonce.equals(nonceReturned)) {
        	if(Environment.isDebug()){
        		logger.debug("MEMMING: nonce does not match " + nonce + " != " + nonceReturned);
        	}
            return false;
        }

        if (this.time != timeReturned) {
        	if(Environment.isDebug()){
        		logger.debug("MEMMING: time does not match " + this.time + " != " + timeReturned);
        	}
            return false;
        }

        if (!this.userid.equals(useridReturned)) {
        	if(Environment.isDebug()){
        		logger.debug("MEMMING: userid does not match " + this.userid + " != " + useridReturned);
        	}
            return false;
        }

        return true;
    }

    /** @return Base64로 encoding된 Ticket 생성 시간 */
    public String getTime() {
        try {
            // Encodes Long.toString(time) rather than the 8 raw bytes, so the client can return it
            // verbatim in the time= field. Returns null if the encoder throws IOException.
            return new String(Base64.encode(Long.toString(this.time).getBytes()));
        } catch (IOException ioe) { }

        return null;
    }

    /** @return Ticket의 사용자 ID */
    public String getUserid() { 
    	return this.userid; 
    }

    /** @return Ticket의 TOA */
    public int getTOA() { 
    	return this.toa; 
    }

    /** @return Ticket의 SessionKey */
    public String getSessionKey() {
        try {
            // Base64 of the raw 16 key bytes, or null if encoding throws IOException.
            return new String(Base64.encode(this.sessionKey));
        } catch (IOException ioe) { }

        return null;
    }
    
    /** @return String 형태의 Ticket */
    public String writeString() {
        return ticketStr;
    }

    /**
     * @return Base64로 encoding된 Nonce값
     */
    public static String generateNonce() {

        // Takes 16 random bytes, zeroes any CR or LF bytes through removeCRLF, then Base64-encodes
        // them. Returns null if encoding throws IOException.
        try {
            byte[] byte_nonce = generateNonceBytes();
            byte[] crlf_nonce = removeCRLF(byte_nonce);
            byte[] base64_nonce  = Base64.encode(crlf_nonce);
            String str_nonce = new String(base64_nonce);

            return str_nonce;

        } catch (IOException ioe) {}

        return null;

    }
    /**
     * Returns a same-length copy in which every 0x0D or 0x0A byte becomes 0. All other bytes are
     * copied unchanged.
     */
    private static byte[] removeCRLF(byte[] base64_nonce) {
    	byte[] crlf_nonce = new byte [base64_nonce.length];

    	for(int i=0; i<base64_nonce.length; i++){
    		if(base64_nonce[i] == 0x0D || base64_nonce[i] == 0x0A ){
    			crlf_nonce[i] = 0;
    		}else{
    			crlf_nonce[i] = base64_nonce[i];
    		}
    	}

    	return crlf_nonce;
    }
    /**
     * Strips every carriage return and line feed, so the result can be shorter than the input.
     */
    private static String removeCRLF(String input_str){
    	String out_str = input_str.replaceAll("\r", "");
    	out_str = out_str.replace("\n", "");
    	return out_str;
    }

    /** @return Nonce값 */
    public static byte[] generateNonceBytes() {
        // Uses a fresh SecureRandom on each call; the 16-byte length matches the session key size
        // used elsewhere.
        byte[] nonce = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(nonce);
        return nonce;
    }
}
