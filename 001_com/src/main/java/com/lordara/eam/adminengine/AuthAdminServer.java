/*
 * Authenticates administrators with a two-step challenge and response, and separately offers a
 * Diffie-Hellman key exchange. requestNonce makes a 64-byte random server nonce, loads the admin's
 * Base64 public key from the repository, and stores both with a main-server flag in a static table
 * keyed by admin id. auth must follow within ADMIN_SESSION_TIME ms and removes that entry. It
 * checks SHA-1(publicKey, serverNonce, clientNonce) against the client credential, then returns
 * the flag plus SHA-1(publicKey, clientNonce, serverNonce, flag) as the server's proof. The nonce
 * table and the digest object are static, so every instance shares them.
 */
package com.lordara.eam.adminengine;

import com.lordara.cryptox.KeyAgreement;
import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.PredefinedDHParameter;
import com.lordara.eam.base.QueryEngine;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.repositorymanager.RepositoryManagerException;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.util.Base64Util;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 관리자 인증을 수행하는 클래스
 *
 */
public class AuthAdminServer {


    /**
     * 보안 매개변수 (Nonce 길이)
     */
    private static final int SECURITY_PARAMETER = 64;

    /**
     * 해쉬 알고리즘의 결과값 길이
     */
    private static final int HASH_RESULT_LENGTH = 20;

    /**
     * 관리자 세션 유효 시간 10초
     */
    public static final int ADMIN_SESSION_TIME = 10000;


    /**
     * 서버 nonce 값을 생성하기 위한 난수 생성기
     */
    private final static SecureRandom random = new SecureRandom();

    /**
     * Message Digest 객체
     */
    private static MessageDigest sha1;

    /**
     * AuthAdminServer 로거
     *
     */
    private static final Logger logger = Logger.getLogger( AuthAdminServer.class );

    static {
	// Lordara Provider 가 없으면 더해준다.
	if( Security.getProvider( "Lordara" ) == null ) Security.addProvider( new LordaraProvider() );
	// Prefers the Lordara provider registered just above and falls back to any installed SHA1 only
	// when that provider name is unknown; if no SHA1 exists at all, sha1 stays null.
	try {
	    try {
		sha1 = MessageDigest.getInstance( "SHA1", "Lordara" );
	    } catch( NoSuchProviderException npe ) {
                logger.debug("Cannot use Lordara Provider. Try Others", npe);
		sha1 = MessageDigest.getInstance( "SHA1" );
	    }
	} catch( NoSuchAlgorithmException nae ) {
            logger.fatal("SHA1 Algorithm is missing!", nae);
	}
    }


    /**
     * Nonce 값을 저장할 Hashtable<br>
     * Nonce를 요청한 관리자는 10초 이내로 반드시 클라이언트 Nonce 값을 제출해야 한다.
     */
    private static Hashtable nonces = new Hashtable();

    /**
     * Nonce 값을 생성하여 리턴하는 함수(AdminNonce 프로토콜)
     * 
     * @param adminid	요청하는 관리자 ID
     * @return			관리자 인증시 사용할 난수
     */
    public byte[] requestNonce(String adminid)
    throws RepositoryManagerException {

	// auth later rejects any client nonce whose length differs from this same SECURITY_PARAMETER.
	byte[] newNonce = new byte[SECURITY_PARAMETER];
	random.nextBytes( newNonce );

	Vector pv = new Vector(1, 1);
        pv.addElement(adminid);
        String base64PublicKey = null;
        byte[] publicKey = null;
        String isMain = null;

	try {
            QueryEngine qe = QueryEngine.getInstance();
            // The result is read as rows of columns, and the first column of the first row holds
            // the Base64 public key.
            Vector ret = qe.querySingleRM("GET_PUBLIC_KEY", pv);
	    base64PublicKey = (String) ((Vector) ret.elementAt(0)).elementAt(0);
            logger.debug("base64PublicKey : " + base64PublicKey);
	    // Only these two exact ids are flagged "T" and every other id gets "F"; the flag is later
	    // hashed into the server credential and returned by auth.
	    if(adminid.equals("000000000000000000")) {
		isMain = "T";
            } else if(adminid.equals("111111111111111111")) {
		isMain = "T";
	    } else {
		isMain = "F";
	    }

            publicKey = Base64Util.decode(base64PublicKey.getBytes());
	} catch(CommunicationException ce) {
            logger.warn("Cannot connect to RepositoryManager", ce);
	    throw new RepositoryManagerException(9500, "Cannot connect to RepositoryManager");
        } catch(EmptyResultException ere) {
	    throw new RepositoryManagerException(9501,
				    "등록되지 않은 adminid입니다. [" + adminid + "]");
        } catch(RepositoryException re) {
            logger.warn("RepositoryManager problem", re);
	    throw new RepositoryManagerException(9500, "RepositoryManager problem");
        } catch(IOException ioe) {
	    ioe.printStackTrace();
	    throw new RepositoryManagerException(9500, "Cannot decode public key");
        }

	// 발급한 Nonce 를 저장한다.
        NonceCache nc = new NonceCache(newNonce, publicKey, isMain);
	// A second request for the same id replaces the earlier entry, so only the most recent nonce
	// can be answered.
	nonces.put( adminid, nc );

	return newNonce;
    }

    /**
     * 클라이언트가 만든 인증관련 값을 비교하여 클라이언트를 인증하는 함수. (AdminAuth 프로토콜)<br>
     *
     * @param adminid			관리자 ID
     * @param nonceClient		클라이언트가 만든 난수
     * @param clientCredential	클라이언트에서 만든 인증값
     * @return 					인증 결과
     */
    public Vector auth(String adminid, byte[] nonceClient, byte[] clientCredential)
    throws RepositoryManagerException {
	// Both length checks run before the entry is removed, so a malformed request leaves the
	// pending nonce in place.
	if( nonceClient.length != SECURITY_PARAMETER ) {
	    throw new RepositoryManagerException( 9500,
                "클라이언트 Nonce의 길이가 틀립니다. [" + nonceClient.length + "]" );
	}
	if( clientCredential.length != HASH_RESULT_LENGTH ) {
	    throw new RepositoryManagerException( 9500,
                "클라이언트 인증값의 길이가 틀립니다. [" + clientCredential.length + "]" );
	}

	// Removing the entry makes each nonce single-use: even a late or failed attempt consumes it,
	// and the client must request a new one.
	NonceCache nc = (NonceCache)nonces.remove( adminid );
	if( nc == null ) {
	    throw new RepositoryManagerException( 9500,
                "Nonce가 존재하지 않습니다." + "[" + adminid +"]");
	}

	// 제때 들어왔는지 확인한다.
	if( nc.requestTime + ADMIN_SESSION_TIME < System.currentTimeMillis() ) {
	    logger.info( "Nonce 유효 시간이 초과되었습니다."+ adminid );
	    throw new RepositoryManagerException( 9500,
                "Nonce 유효 시간이 초과되었습니다." );
	}

	// 클라이언트 인증값을 검증한다.
        logger.debug("nc.publicKey : " + nc.publicKey);
	byte[] serverCredential;
	// The shared static digest is locked so concurrent auth calls cannot interleave their updates;
	// each digest() call resets it for the next hash.
	synchronized( sha1 ) {
	sha1.update( nc.publicKey );
	sha1.update( nc.nonce );
	sha1.update( nonceClient );

	byte[] clientCredentialVerifier = sha1.digest();
	// The loop throws at the first differing byte, so reaching its end means all 20 bytes match.
	for( int i = 0; i < HASH_RESULT_LENGTH; i++ ) {
	    if( clientCredentialVerifier[i] != clientCredential[i] ) {
		throw new RepositoryManagerException( 9500,
                        "클라이언트 인증 실패" );
	    }
	}

	// The server proof hashes the two nonces in the opposite order and appends the flag bytes, so
	// it differs from the credential the client sent.
	sha1.update( nc.publicKey );
	sha1.update( nonceClient );
	sha1.update( nc.nonce );
    sha1.update( nc.isMain.getBytes() );
	serverCredential = sha1.digest();
	}
	
	if( serverCredential == null ) {
	    throw new RepositoryManagerException( 9500,
                    "Message Digest is crazy" );
	}//end if
	
	// The result holds the isMain flag at index 0 and the 20-byte server credential at index 1.
	Vector ret = new Vector(2,1);
	ret.addElement(nc.isMain);
	ret.addElement(serverCredential);
	  
	// This zeroes the nonce and key arrays held by the entry; the flag string is already in the
	// result, so clearing the field does not change it.
	nc.clear();
	nc = null;

	return ret;
    }

    /**
     * Diffie-Hellman 서버 바이트 얻어오는 부분(AdminDH 프로토콜)
     *
     * @param clientPubKeyB	클라이언트 DH 공개키
     * @return				서버 DH 공개키
     */
    public byte[] dhPhase(byte[] clientPubKeyB) {

        // Every setup or key failure below returns this zero-length array instead of throwing.
        byte[] error = new byte[0];

	/*
	 * Diffie-Hellman 관련 초기화
	 */
	KeyPairGenerator kpg = null;
	KeyFactory kf = null;
	KeyAgreement ka = null;

	try {
	    try {
	        kpg = KeyPairGenerator.getInstance( "DH", "Lordara" );
		kf = KeyFactory.getInstance( "DH", "Lordara" );
		ka = KeyAgreement.getInstance( "DH", "Lordara" );
	    } catch( NoSuchProviderException npe ) {
                logger.debug("Cannot use Lordara Provider. Try Others", npe);
		kpg = KeyPairGenerator.getInstance( "DH" );
		kf = KeyFactory.getInstance( "DH" );
		ka = KeyAgreement.getInstance( "DH" );
	    }
	} catch( NoSuchAlgorithmException nsae ) {
            logger.fatal( "Diffie-Hellman Algorithm is missing!", nsae);
	    return error;
	}
	try {
	    // Both sides of the exchange must use the same DH group, and the server takes it from
	    // PredefinedDHParameter.DH_PARAMETER_SPEC.
	    kpg.initialize( PredefinedDHParameter.DH_PARAMETER_SPEC );
	} catch( InvalidAlgorithmParameterException iape ) {
            logger.fatal( "Invalid Diffie-Hellman parameter", iape );
	    return error;
	}

	KeyPair keyPair = kpg.generateKeyPair();

	// The client key is expected in X.509 encoding, the same form getEncoded produces for the
	// server key returned below.
	X509EncodedKeySpec x509spec = new X509EncodedKeySpec( clientPubKeyB );
	byte[] secret = null;
	try {
	    PublicKey clientPublicKey = kf.generatePublic( x509spec );

	    ka.init( keyPair.getPrivate() );
	    ka.doPhase( clientPublicKey, true );
	    secret = ka.generateSecret();
	} catch( InvalidKeySpecException ikse ) {
            logger.fatal( "X.509 KeySpec is missing!", ikse );
	    return error;
	} catch( InvalidKeyException ike ) {
            logger.fatal( "X.509 Key is invalid!", ike );
	    return error;
	}
	// The caller receives only the server's encoded public key.
	byte[] serverPubKeyB = keyPair.getPublic().getEncoded();

	return serverPubKeyB;
    }

    public String getVersion() {
	return "$Id: AuthAdminServer.java,v 1.4 2008/10/30 06:14:13 devuser Exp $";
    }//end getVersion

    /**
     * Nonce 정보를 저장하기 위한 클래스
     */
    class NonceCache {
	/**
	 * 관리자가 Nonce 를 요청한 시간
	 */
	long requestTime = System.currentTimeMillis();

	/**
	 * 서버 Nonce
	 */
        byte[] nonce;

	/**
	 * 관리자 공개키
	 */
        byte[] publicKey;
	
    /**
     * is Main Server 
     */
    String isMain;
	
        /**
	 * NonceCache 생성자
	 */
        NonceCache( byte[] nonce, byte[] publicKey, String isMain) {
	    // The arrays are stored by reference, so clear() also zeroes the nonce array that
	    // requestNonce returned to its caller.
	    this.nonce = nonce;
	    this.publicKey = publicKey;
            this.isMain = isMain;
	}

	/**
	 * NonceCache 에 포함된 배열들을 0으로 만든다.
	 */ 
	void clear() {
	    for( int i = 0; i < nonce.length;       i++ ) nonce[i] = 0;
	    nonce = null; 
	    for( int i = 0; i < publicKey.length;   i++ ) publicKey[i] = 0;
	    publicKey = null;
        isMain = null;
	}
    }
}
