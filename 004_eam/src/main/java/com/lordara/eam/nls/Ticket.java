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

/**
 * 클라이언트와의 통신을 위한 세션을 제공하는 Ticket 이다.
 * Ticket은 사용자의 ID, Ticket Time, 인증자원, 세션용비밀키와 같은 내용으로 구성되어 있다.
 * 각 Ticket은 유일의 Nonce 값에 의해 지원된다.
 */
public class Ticket {

	public static final String TICKET_ENCRYPTION_ALGORITHM = "SEED/ECB/PKCS5Padding";
	public static final String TICKET_ENCRYPTION_KEY = "SEED";
	public static final String VERIFIER_ENCRYPTION_ALGORITHM = "SEED/CBC/PKCS5Padding";
	public static final String VERIFIER_ENCRYPTION_KEY = "SEED";

	private String userid;			//ticket info : userid
	private long time;				//ticket info : ticket creation time
	private int toa;				//ticket info : AuthType
	private byte[] serverKey;
	private byte[] sessionKey;		//ticket info : session key

	private String nonce;
	private static SecureRandom random;
	
	//writeString을 위해 사용
	private String ticketStr;

	private static Logger logger = Logger.getLogger(Ticket.class);
	
	static {
		try {
			random = new SecureRandom();
		} catch (Exception e) {
			logger.fatal("Failed to create default SecureRandom",e);
		}
	}
	
	private Ticket() {}
	
	//Ticket Factory Method
	/**
	 * 사용자 ID, 인증방법, 서버키 값을 인자로 받아 Ticket을 생성한다.
	 *
	 * @param	id			사용자 ID
	 * @param	toa			ticket의 인증 자원
	 * @param	serverKey	암호화에 쓰일 키 바이트열
	 * @return				생성한 Ticket
	 *
	 */
	public static Ticket createTicket(String id, int toa, byte[] serverKey) throws Exception {
		Ticket ticket = new Ticket();
		ticket.userid = id;
		ticket.toa = toa;
		ticket.time = System.currentTimeMillis();
		
		ticket.serverKey = serverKey;

		ticket.sessionKey = new byte[16];
		random.nextBytes(ticket.sessionKey);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeUTF( ticket.userid );
		dos.writeLong( ticket.time );
		dos.writeInt( ticket.toa );
		dos.write( ticket.sessionKey, 0, 16 );
		dos.flush();
		byte[] input = baos.toByteArray();
		
		Cipher cip = Cipher.getInstance( TICKET_ENCRYPTION_ALGORITHM, "Lordara" );
		// to make key : seed			
		SecretKey skey = makeSecreteKey(ticket.serverKey,TICKET_ENCRYPTION_KEY);
		cip.init( Cipher.ENCRYPT_MODE, skey, new IvParameterSpec("abcdefghabcdefgh".getBytes()) );
		byte[] output = cip.doFinal( input );
		ticket.ticketStr = new String( Base64Util.encode( output ) );

		return ticket;
	}

	private static SecretKey makeSecreteKey(byte[] key,String keyAlgorithm) throws
			NoSuchAlgorithmException,InvalidKeySpecException,NoSuchProviderException{
		SecretKeyFactory skf = SecretKeyFactory.getInstance(keyAlgorithm,"Lordara");
		SecretKey skey = skf.generateSecret(new SecretKeySpec(key,keyAlgorithm));
		return skey;
	}

	//Ticket Factory Method(for parsing Ticket)
	/**
	 * Ticket의 문자열 형태와 서버키 값을 인자로 받아 Ticket을 복원한다.
	 *
	 * @param	ticketStr	Ticket의 문자열 형태
	 * @param	serverKey	복호화에 쓰일 키 바이트열
	 * @return				복원한 Ticket
	 *
	 */
	public static Ticket readString(String ticketStr, byte[] serverKey) throws Exception {
		Ticket ticket = new Ticket();
		ticket.ticketStr = ticketStr;
		ticket.serverKey = serverKey;

		byte[] input = Base64Util.decode(ticketStr.getBytes());
		byte[] output = null;
		
		try {
			Cipher cip = Cipher.getInstance(TICKET_ENCRYPTION_ALGORITHM,"Lordara");
			// to make key : seed			
			SecretKey skey = makeSecreteKey(ticket.serverKey,TICKET_ENCRYPTION_KEY);
			cip.init( Cipher.DECRYPT_MODE, skey, new IvParameterSpec("abcdefghabcdefgh".getBytes()) );
			output = cip.doFinal(input);
		} catch (BadPaddingException bpe) {
			if (Environment.isDebug()) {
				System.out.println("exception data input=[" + Hex.prettyDump(input) + "] output=[" + Hex.prettyDump(output) + 
				"]");
			}
			throw bpe;
		}

		ByteArrayInputStream bais = new ByteArrayInputStream( output );
		DataInputStream dis = new DataInputStream( bais );
		
		ticket.userid = dis.readUTF();
		ticket.time = dis.readLong();
		ticket.toa = dis.readInt();
		ticket.sessionKey = new byte[16];
		dis.read(  ticket.sessionKey, 0, 16 );

		return ticket;
	}

    /**
     * 클라이언트가 전송한 Authenticator를 check한다.
     * Authenticator는 서버가 전송한 challenge인 Nonce 값과 ticketTime, userID로 구성된다.
     * check를 위해 Ticket의 session key를 이용하여 authenticator를 복호화한다.
     *
     * @param	nonce			서버가 생성한 Nonce 값
     * @param	authenticator	session key로 암호화된 Authenticator
     * @return					Authenticator의 check 결과
     *
     */
	public boolean checkTicket(String nonce, byte[] authenticator) throws Exception {
		byte[] iv = "LORDARA NEXESS..".getBytes();
		Cipher cip = Cipher.getInstance( VERIFIER_ENCRYPTION_ALGORITHM,"Lordara");
		SecretKey skey = makeSecreteKey(sessionKey,VERIFIER_ENCRYPTION_KEY);
		cip.init( Cipher.DECRYPT_MODE, skey, new IvParameterSpec(iv) );
		byte[] output = cip.doFinal(authenticator);

		String idTimeNonce = new String(output);
		StringTokenizer stok = new StringTokenizer(idTimeNonce, ",");

		String nonceReturned = null;
		String useridReturned = null;
		long timeReturned;
		try {
			useridReturned = stok.nextToken();
			int idx = useridReturned.indexOf('=');
		 	useridReturned = useridReturned.substring(idx+1);

			String timeStr = stok.nextToken();
			idx = timeStr.indexOf('=');
			timeStr = timeStr.substring(idx+1);

			nonceReturned = stok.nextToken();
			idx = nonceReturned.indexOf('=');
			nonceReturned = nonceReturned.substring(idx+1);

			timeReturned = Long.valueOf(new String(Base64Util.decode(timeStr.getBytes())));
		} catch (NoSuchElementException nsee) {
			throw new IllegalArgumentException("authenticator의 복호화에 실패했거나, 비정상적인 형식입니다. [" + idTimeNonce + "]");
		}

		if(!nonce.equals(nonceReturned)) {
			if (Environment.isDebug()) {
				logger.debug("MEMMING: nonce does not match " + nonce + " != " + nonceReturned);
			}
			return false;
		}
				
		if(time!=timeReturned) {
			if (Environment.isDebug()) {
				logger.debug("MEMMING: time does not match " + time + " != " + timeReturned);
			}
			return false;
		}
				
		if(!userid.equals(useridReturned)) {
			if (Environment.isDebug()) {
				logger.debug("MEMMING: userid does not match " + userid + " != " + useridReturned);
			}
			return false;
		}

		return true;
	}

    /**
     * Ticket의 생성시간(Base64로 Encoding 된)을 반환한다.
     * @return				Ticket의 생성시간 (base64로 Encoding 된)
     *
     */
	public String getTime() {
		try {
			return new String(Base64Util.encode(Long.toString(time).getBytes()));
		} catch (IOException ioe) {
			return null;
		}
	}

    /**
     * Ticket의 사용자 ID를 반환한다.
     * @return				Ticket의 사용자 ID
     *
     */
	public String getUserid() {
		return userid;
	}

    /**
     * Ticket의 인증수단ID를 반환한다.
     * @return				Ticket의 인증수단 ID
     *
     */
	public int getTOA() {
		return toa;
	}

    /**
     * Ticket의 세션키를 반환한다.
     * @return				Ticket의 세션키(base64 encoding 됨)
     *
     */
	public String getSessionKey() {
		try {
			return new String(Base64Util.encode(sessionKey));
		} catch (IOException ioe) {
			return null;
		}
	}

    /**
     * 서버키로 암호화된 Ticket의 문자열 형태를 반환한다.
     * @return			서버키로 암호화된 Ticket의 문자열 형태
     *
     */
	public String writeString() {
		return ticketStr;
	}

	/**
	 * 새 nonce 값을 생성하여 base64로 encoding 해 반환한다.
	 */
	public static String generateNonce()
	{
		try {
			return new String(Base64Util.encode(generateNonceBytes()));
		} catch (IOException ioe) {
			return null;
		}
	}

	public static byte[] generateNonceBytes()
	{
	    byte[] nonce = new byte[16];
	    random.nextBytes(nonce);
	    return nonce;
	}
}
