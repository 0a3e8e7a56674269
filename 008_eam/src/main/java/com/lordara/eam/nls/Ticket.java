/*
 * Builds and parses encrypted tickets and checks authenticators against them. createTicket
 * serializes the user id, creation time, toa and a fresh random 16-byte session key, encrypts them
 * with SEED under the server key and Base64-encodes the result. readString reverses this with the
 * same server key. checkTicket then decrypts a client authenticator with the ticket's session key
 * and compares its user id, time and nonce with the ticket's. One static SecureRandom supplies
 * both session keys and nonces.
 */
package com.lordara.eam.nls;

import com.lordara.cryptox.BadPaddingException;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.cryptox.spec.SecretKeySpec;
import com.lordara.util.Base64Util;
import com.lordara.util.Hex;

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

	public static final String TICKET_ENCRYPTION_ALGORITHM = "SEED/ECB/PKCS5Padding";
	public static final String TICKET_ENCRYPTION_KEY = "SEED";

	public static final String VERIFIER_ENCRYPTION_ALGORITHM = "SEED/CBC/PKCS5Padding";
	public static final String VERIFIER_ENCRYPTION_KEY = "SEED";

	private String userid;
	private long time; 
	private int toa;
	private byte[] serverKey;
	private byte[] sessionKey;
	private String nonce;
	/**
	 * Created once in the static block and shared by createTicket and generateNonceBytes; a
	 * creation failure is only logged.
	 */
	private static SecureRandom random;
	private String ticketStr;
	
	private static Logger logger = Logger.getLogger(Ticket.class)	;

	static {
		try {
			random = new SecureRandom();
		} catch (Exception e) {
			logger.fatal("Failed to create default SecureRandom", e);
		}
	}
	
	private Ticket() {}
	
	public static Ticket createTicket(String id, int toa, byte[] serverKey) throws Exception {
		Ticket ticket = new Ticket();
		ticket.userid = id;
		ticket.toa = toa;
		ticket.time = System.currentTimeMillis();
		ticket.serverKey = serverKey;
		ticket.sessionKey = new byte[16];
		random.nextBytes(ticket.sessionKey);
		
		// The write order here (UTF id, 8-byte time, 4-byte toa, 16 key bytes) must match the read
		// order in readString. For id "u1" this gives 2+2+8+4+16 = 32 bytes, which PKCS5 padding
		// grows to 48 bytes for SEED's 16-byte block.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeUTF(ticket.userid);
		dos.writeLong(ticket.time);
		dos.writeInt(ticket.toa);
		dos.write(ticket.sessionKey,0,16);
		dos.flush();
		byte[] input = baos.toByteArray();
		Cipher cip = Cipher.getInstance(TICKET_ENCRYPTION_ALGORITHM, "Lordara");
		SecretKey skey = makeSecreteKey(ticket.serverKey, TICKET_ENCRYPTION_KEY);
		cip.init(1 /* encrypt */, skey, new IvParameterSpec("abcdefghabcdefgh".getBytes()));
		byte[] output = cip.doFinal(input);
		// The Base64 text is what writeString later returns; the plain fields stay set on this
		// object as well.
		ticket.ticketStr = new String(Base64Util.encode(output)); 
		return ticket;
	}
	
	/**
	 * Builds a key for the named algorithm from raw bytes through the provider's factory; it is
	 * called with the server key for tickets and with the session key for authenticators.
	 */
	private static SecretKey makeSecreteKey(byte[] key, String keyAlgorithm) 
			throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
		
		SecretKeyFactory skf = SecretKeyFactory.getInstance(keyAlgorithm, "Lordara");
		SecretKey skey = skf.generateSecret(new SecretKeySpec(key, keyAlgorithm));
		return skey;
	}
	
	public static Ticket readString(String ticketStr, byte[] serverKey) throws Exception {
		Ticket ticket = new Ticket();
		ticket.ticketStr = ticketStr;
		ticket.serverKey = serverKey; 
		byte[] input = Base64Util.decode(ticketStr.getBytes());
		byte[] output = null;
		try {
			Cipher cip = Cipher.getInstance(TICKET_ENCRYPTION_ALGORITHM, "Lordara");
			SecretKey skey = makeSecreteKey(ticket.serverKey, TICKET_ENCRYPTION_KEY);
			cip.init(2 /* decrypt */, skey, new IvParameterSpec("abcdefghabcdefgh".getBytes()));
			output = cip.doFinal(input);
		} catch (BadPaddingException bpe) {
			if (Environment.isDebug()) {
				System.out.println("exception data input=[" + Hex.prettyDump(input) + "] output=[" + Hex.prettyDump(output)
						+ "]");
			}
			throw bpe;
		}
	
		// Fields are read back in exactly the order createTicket wrote them.
		ByteArrayInputStream bais = new ByteArrayInputStream(output);
		DataInputStream dis = new DataInputStream(bais);
		ticket.userid = dis.readUTF();
		ticket.time = dis.readLong();
		ticket.toa = dis.readInt();
		ticket.sessionKey = new byte[16];
		dis.read(ticket.sessionKey, 0, 16);
		
		return ticket;		
	}
	
	/**
	 * Expects the decrypted authenticator to be three comma-separated tokens: user id, Base64 time
	 * and nonce. Text up to and including the first '=' is dropped from each, and a token without
	 * '=' is kept whole because indexOf gives -1. Example: "id=u1,time=MTIz,nonce=N" yields user
	 * id "u1", time 123 and nonce "N". The ticket must already hold a session key, time and user
	 * id from createTicket or readString.
	 */
	public boolean checkTicket(String nonce, byte[] authenticator) throws Exception {
		byte[] iv = "LORDARA NEXESS..".getBytes();
		Cipher cip = Cipher.getInstance(VERIFIER_ENCRYPTION_ALGORITHM, "Lordara");
		SecretKey skey = makeSecreteKey(sessionKey, VERIFIER_ENCRYPTION_KEY);
		cip.init(2 /* decrypt */, skey, new IvParameterSpec(iv));
		byte[] output = cip.doFinal(authenticator);
		
		String idTimeNonce = new String(output);
		StringTokenizer stok = new StringTokenizer(idTimeNonce, ",");
		String timeStr = null;
		String nonceReturned = null;
		String useridReturned = null;
		long timeReturned;
		
		try {
			useridReturned = stok.nextToken();
			int idx = useridReturned.indexOf('=');
			useridReturned = useridReturned.substring(idx+1);
			timeStr = stok.nextToken();
			idx = timeStr.indexOf('=');
			timeStr = timeStr.substring(idx+1);
			nonceReturned = stok.nextToken();
			idx = nonceReturned.indexOf('=');
			nonceReturned = nonceReturned.substring(idx+1);
			
			// Fewer than three tokens becomes an IllegalArgumentException, but a time that is not
			// a decimal number throws NumberFormatException unchanged.
			timeReturned = Long.valueOf(new String(Base64Util.decode(timeStr.getBytes()))).longValue();
		} catch (NoSuchElementException nsee) {
			throw new IllegalArgumentException("authenticator의 복호화에 실패했거나, 비정상적인 형식입니다. [" + idTimeNonce + "]");
		}
		
		// Checks run in the order nonce, time, user id; the first mismatch returns false.
		if (!nonce.equals(nonceReturned)) {
			if (Environment.isDebug()) {
				logger.debug("TRACER: nonce does not match "+nonce+" != "+nonceReturned);
			}
			return false;
		}
		if (time != timeReturned) {
			if (Environment.isDebug()) {
				logger.debug("TRACER: time does not match "+time+" != "+timeReturned);
			}
			return false;
		}
		if (!userid.equals(useridReturned)) {
			if (Environment.isDebug()) {
				logger.debug("TRACER: userid does not match "+userid+" != "+useridReturned);
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns time registered within a ticket, as a Base64-encoded decimal string
	 */
	public String getTime() {
		try {
			// This is the same encoding checkTicket decodes from the time token, e.g. time 123
			// gives "MTIz"; an encoding failure returns null.
			return new String(Base64Util.encode(Long.toString(time).getBytes()));
		}
		catch(IOException ioe) {
			return null;
		}
	}
	
	public String getUserid() {
		return userid;
	}
	
	public int getTOA() {
		return toa;
	}
	
	/**
	 * Returns the session key as Base64-encoded
	 */	
	public String getSessionKey() {
		try {
			// The 16 key bytes become a 24-character Base64 string; an encoding failure returns
			// null.
			return new String(Base64Util.encode(sessionKey));
		} 
		catch(IOException ioe) {
			return null;
		}
	}
	
	/**
	 * Returns ticket in String form that is encrypted
	 */
	public String writeString() {
		return ticketStr;
	}
	
	
	/**
	 * Generates a nonce with random bytes, and returns base64-encoded
	 * 
	 * @return a random nonce encoded in base64
	 */
	public static String generateNonce() {
		try {
			// 16 random bytes become a 24-character string; this is the form passed to checkTicket
			// as the expected nonce. An encoding failure returns null.
			return new String(Base64Util.encode(generateNonceBytes()));
		}
		catch (IOException ioe) {
			return null;
		}
	}
	
	/**
	 * Generates a nonce with random bytes, and returns raw bytes
	 */
	public static byte[] generateNonceBytes() {
		byte[] nonce = new byte[16];
		random.nextBytes(nonce);
		return nonce;		
	}
}
