package com.lordara.eam.adminengine;

import com.lordara.cryptox.KeyAgreement;
import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.PredefinedDHParameter;
import com.lordara.eam.base.QueryEngine;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.repositorymanager.RepositoryManagerException;
import com.lordara.eam.xmlrpc.Base64;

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
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * 관리자 인증 과정에서 서버 측에서 수행해야 할 작업들을 수행한다.
 * <p>
 * 관리자 인증 기능은 {@link #requestNonce 인증절차 처음으로}, {@link #auth 인증하기} 순으로 처리된다.
 * AdminTool 에서 <i>인증을 요구</i>하면 <i>Nonce</i> 를 만들어서 {@link java.util.Hashtable Hashtable} 에 발행 시간 정보와 함께
 * 저장해놓는다.
 * <i>Nonce</i> 는 <i>auth</i> 요청 시 꺼내져 한 번만 사용되며, 발행 후 일정 시간이 지나면 인증에 사용할 수 없다.
 *
 * 관리자가 <i>Main인지 여부</i>도 함께 저장해 놓는다.
 */
public class AuthAdminServer {
    
    /** Security parameter */
    private static final int SECURITY_PARAMETER = 64;
    /** Hash result length */
    private static final int HASH_RESULT_LENGTH = 20;
    
    /**
     * Nonce lifetime in milliseconds (10000 ms = 10 seconds), counted from requestNonce to auth.
     */
    public static final int ADMIN_SESSION_TIME = 10000;
    
    private static MessageDigest sha1;
    
    private static final Logger logger = Logger.getLogger(AuthAdminServer.class);
    
    /** requestNonce 시 사용될 새로운 Nonce 를 쌓아놓기 위한 Hash Table */
    private static Hashtable nonces;
    
    /**
     * Instances hold no state of their own. nonces is static, so a nonce issued through one
     * instance is accepted by auth on any other.
     */
    public AuthAdminServer() {
    }

    static {
        try {
            try {
                // Prefers the Lordara provider and falls back to any installed SHA1. If neither
                // exists, sha1 stays null and auth throws NullPointerException at the synchronized
                // block.
                sha1 = MessageDigest.getInstance("SHA1", "Lordara");
            } catch (NoSuchProviderException npe) {
                logger.debug("Cannot use Lordara Provider. Try Others", npe);
                sha1 = MessageDigest.getInstance("SHA1");	
            }
        } catch (NoSuchAlgorithmException nae) {
            logger.fatal("SHA1 Algorithm is missing!", nae);
        }
        // There is one pending entry per admin id. A second requestNonce for the same id replaces
        // the first, and only the newest nonce can pass auth.
        nonces = new Hashtable();
    }
    
    /**
     * 인증 절차상 처음으로 수행되는 메소드.
     *
     * @param adminid	인증을 시작하려는 관리자 ID
     *
     * @return 새로 생긴 {@link #SECURITY_PARAMETER Nonce}
     *
     * @exception RepositoryManagerException Nonce 생성 실패 또는 관리자 ID가 존재하지 않을 경우
     */
    public byte[] requestNonce(String adminid) throws RepositoryManagerException {
        // SecureRandom is used for security
        byte[] newNonce = new byte[SECURITY_PARAMETER];
        try {
            // Unlike the digest, this generator has no fallback: without the Lordara provider
            // every requestNonce fails.
            SecureRandom random = SecureRandom.getInstance("FIPS186-2Appendix3", "Lordara");
            random.nextBytes(newNonce);
        } catch (NoSuchAlgorithmException e) {
            throw new RepositoryManagerException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new RepositoryManagerException(e.getMessage());
		}

        // load public key
        Vector pv = new Vector(1, 1);
        pv.addElement(adminid);
        byte[] publicKey = null;
        String isMain = null;
        try {
            QueryEngine qe = QueryEngine.getInstance();
            // Only the first column of the first row is read. An unknown id raises
            // EmptyResultException, which is reported as code 9501.
            Vector ret = qe.querySingleRM("GET_PUBLIC_KEY", pv);    
            String base64PublicKey = (String) ((Vector) ret.elementAt(0)).elementAt(0);
            logger.debug("base64PublicKey : " +base64PublicKey);
            // Only these two ids are marked "T"; every other id gets "F".
            if (adminid.equals("000000000000000000")) {
            	isMain = "T";
            } else if (adminid.equals("111111111111111111")) {
            	isMain = "T";
            } else {
            	isMain = "F";
            }
            // The key is kept as decoded bytes, and those bytes, not the Base64 text, go into both
            // credentials.
            publicKey = Base64.decode(base64PublicKey.getBytes());
        } catch (CommunicationException ce) {
            // 1. Query Engine 이상
            // 2. RepositoryManager 가 이상할 경우
            logger.warn("Cannot connect to " + "RepositoryManager", ce);
            throw new RepositoryManagerException(9500, "Cannot connect to RepositoryManager");
        } catch (EmptyResultException ere) {
            // admin id invalid
            throw new RepositoryManagerException(9501, "\u5360\uc3d9\uc619\u6e9d\u5360\uc3d9\uc619\u5360\ufffd \u5360\uc3d9\uc619\u5360\uc3d9\uc619 adminid\u5360\uc309\ub2c8\ub310\uc619. [" + adminid + "]");
        } catch (RepositoryException re) {
            logger.warn("RepositoryManager problem", re);
            throw new RepositoryManagerException(9500, "RepositoryManager problem");
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new RepositoryManagerException(9500, "Cannot decode public key");
        }

        // create NonceCache
        NonceCache nc = new NonceCache(newNonce, publicKey, isMain);
        // put <adminid, nonce>
        nonces.put(adminid, nc);
        // The same array is held in the NonceCache, so a later clear() zeroes it.
        return newNonce;
    }
    
    /**
     * <i>requestNonce</i> 메소드를 수행한 이후에 수행되는 메소드.
     * <p>
     * <i>Format of return value</i><br>
     * 0. Main 여부<br>
     * 1. 서버 {@link #HASH_RESULT_LENGTH Credential}<br>
     * 2. Environment value (설정된 경우)<br>
     * 3. Environment color (설정된 경우)
     *
     * @param adminid 인증을 시작하려는 관리자 ID
     * @param nonceClient 클라이언트의 {@link #SECURITY_PARAMETER Nonce}
     * @param clientCredential 클라이언트 {@link #HASH_RESULT_LENGTH Credential}
     *
     * @return 위 형식의 Vector
     *
     * @exception RepositoryManagerException 인증에 실패한 경우
     */
    public Vector auth(String adminid, byte[] nonceClient, byte[] clientCredential) throws RepositoryManagerException {
        
        // Lengths are checked before the nonce is removed, so a malformed request leaves the
        // pending nonce usable. A null array throws NullPointerException here.
        if (nonceClient.length != SECURITY_PARAMETER) {
            throw new RepositoryManagerException(9500, "\ud074\u5360\uc3d9\uc619\u5360\uc2f1\uc5b5\uc619\ud2b8 Nonce\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc2f1\uace4\uc619 \ud2c0\u5360\uc3d9\uc619\u5360\uc2f9\ub310\uc619. [" + nonceClient.length + "]");
        }

        if (clientCredential.length != HASH_RESULT_LENGTH) {
            throw new RepositoryManagerException(9500, "\ud074\u5360\uc3d9\uc619\u5360\uc2f1\uc5b5\uc619\ud2b8 \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc2f1\uace4\uc619 \ud2c0\u5360\uc3d9\uc619\u5360\uc2f9\ub310\uc619. [" + clientCredential.length + "]");
        }
        
        // get Cache
        NonceCache nc = (NonceCache) nonces.remove(adminid);
        // The entry was already removed from nonces, so this nonce cannot be used again whether
        // the checks below pass or fail. Another attempt needs a new requestNonce.
        if (nc == null) {
            // return nonce not found
            throw new RepositoryManagerException(9500, "Nonce\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc2ed\uc3d9\uc619\u5360\uc2f9\ub310\uc619.["+adminid+"]");
        } else {
            // validate
            // valid time
            if ((nc.requestTime + ADMIN_SESSION_TIME) < System.currentTimeMillis()) {
     			// A nonce is accepted for ADMIN_SESSION_TIME milliseconds after its NonceCache was
     			// built. For example, a nonce issued at t=0 is still accepted at t=10000 and
     			// rejected at t=10001.
     			logger.info("Nonce \u5360\uc3d9\uc619\ud6a8 \u5360\uc2dc\uace4\uc619\u5360\uc3d9\uc619 \u5360\uc2ed\uace4\uc619\u5360\uc2e4\uc5b5\uc619\u5360\uc3d9\uc619\u5360\uc2f9\ub310\uc619."+adminid);
                throw new RepositoryManagerException(9500, "Nonce \u5360\uc3d9\uc619\ud6a8 \u5360\uc2dc\uace4\uc619\u5360\uc3d9\uc619 \u5360\uc2ed\uace4\uc619\u5360\uc2e4\uc5b5\uc619\u5360\uc3d9\uc619\u5360\uc2f9\ub310\uc619.");
            }
        }
        
        // verify client
        logger.debug("nc.publicKey : " +nc.publicKey);
        byte[] serverCredential;
        // sha1 is one static digest shared by all instances and threads, so both hashes run under
        // one lock. Without it, update calls from two auth requests could mix their inputs.
        // digest() resets the state, so the second hash starts empty.
        synchronized (sha1) {
        // The expected client credential is SHA1(public key || server nonce || client nonce), 20
        // bytes. The client must hash the same three values in this order.
        sha1.update(nc.publicKey);	// public key
        sha1.update(nc.nonce);	// random nonce
        sha1.update(nonceClient);	// Nc
        byte[] clientCredentialVerifier = sha1.digest();
        // compare
        for (int i=0; i<HASH_RESULT_LENGTH; i++)
            if (clientCredentialVerifier[i] != clientCredential[i]) {
                // invalid credential
                throw new RepositoryManagerException(9500, "\ud074\u5360\uc3d9\uc619\u5360\uc2f1\uc5b5\uc619\ud2b8 \u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619");
            }
        
        // build server credential
        sha1.update(nc.publicKey);	// public key
        sha1.update(nonceClient);	// Nc
        sha1.update(nc.nonce);	// random nonce
        sha1.update(nc.isMain.getBytes());	// main인지 아닌지
        serverCredential = sha1.digest();
        }
        if (serverCredential == null) {
            // problem...
            throw new RepositoryManagerException(9500, "Message Digest is crazy");
        }

        // The element order is fixed: isMain, then the server credential, then the Environment
        // value and color only if that element exists. Either attribute may be null.
        Vector ret = new Vector();
        Element admintool = com.lordara.eam.config.ConfigHelper.getAdminTool();
        if (admintool != null) {
            Element env = admintool.getChild("Environment");
            if (env != null) {
                String env_value = env.getAttributeValue("value");
                String color_value = env.getAttributeValue("color");
                ret.addElement(nc.isMain);
                ret.addElement(serverCredential);
                ret.addElement(env_value);
                ret.addElement(color_value);
            } else {
                ret.addElement(nc.isMain);
                ret.addElement(serverCredential);
            }
        } else {
            ret.addElement(nc.isMain);
            ret.addElement(serverCredential);
        }
        
        // nonce clean up, 인증에 성공하던 실패하던 한번만 쓰고 버린다.
        nc.clear();
        nc = null;
        
        return ret;
    }
    
    /**
     * client와 DH phase 수행 메소드
     *
     * @param clientPubKeyB X.509 형식으로 인코딩된 클라이언트 DH 공개키
     *
     * @return 인코딩된 서버 DH 공개키, 실패시 길이 0 인 배열
     */
    public byte[] dhPhase(byte[] clientPubKeyB) {
        
        // A zero-length array is the only failure signal; no exception reaches the caller.
        byte[] error = new byte[0];
        
        // ready
        KeyPairGenerator kpg = null;
        KeyFactory kf = null;
        KeyAgreement ka = null;
        try {
            try {
			    kpg = KeyPairGenerator.getInstance("DH", "Lordara");
                kf = KeyFactory.getInstance("DH", "Lordara");
                ka = KeyAgreement.getInstance("DH", "Lordara");
			} catch (NoSuchProviderException npe) {
                logger.debug("Cannot use Lordara Provider. Try Others", npe);
                kpg  = KeyPairGenerator.getInstance("DH");	
                kf = KeyFactory.getInstance("DH");
                ka = KeyAgreement.getInstance("DH");
			}
        } catch (NoSuchAlgorithmException nsae) {
            logger.fatal("Diffie-Hellman Algorithm is missing!", nsae);
            return error;
        
        }
        
        // init
        try {
	        // The client key must come from the same predefined parameters for init and doPhase to
	        // accept it.
	        kpg.initialize(PredefinedDHParameter.DH_PARAMETER_SPEC);
        } catch (InvalidAlgorithmParameterException iape) {
            logger.fatal("Invalid Diffie-Hellman parameter", iape);
            return error;
            
        }
        
        // get my key pair
        KeyPair keyPair = kpg.generateKeyPair();
        
        // build client public key from my client
        X509EncodedKeySpec x509spec = new X509EncodedKeySpec(clientPubKeyB);
        
        byte[] secret = null;
        try {
	        PublicKey clientPublicKey = kf.generatePublic(x509spec);
	        ka.init(keyPair.getPrivate());
	        ka.doPhase(clientPublicKey, true);
	        secret = ka.generateSecret();
        } catch (InvalidKeySpecException ikse) {
            logger.fatal("X.509 KeySpec is missing!", ikse);
            return error;
        } catch (InvalidKeyException ike) {
	        logger.fatal("X.509 Key is invalid!", ike);
            return error;
        }

        // A new key pair is generated on every call, so the returned key differs between calls.
        byte[] serverPubKeyB = keyPair.getPublic().getEncoded();

        return serverPubKeyB;
    }
    
    /**
     * 소스 버전을 반환하는 메소드
     */
    public String getVersion() {
        return "$Id: AuthAdminServer.java,v 1.1 2010/09/14 05:33:34 devuser Exp $";
    }
    
    /** 
     * Auth Cache 저장용 Class. 임시로 각 Admin 당 하나씩 만들어서 hashtable 에 저장한다.
     * 
     */
    class NonceCache {
        /** {@link #SECURITY_PARAMETER Nonce} 발행 시간 */
        long requestTime;
        /** {@link #SECURITY_PARAMETER Nonce} */
        byte[] nonce;
        /** public key */
        byte[] publicKey;
        /** 현재 isMain 정보 */
        String isMain;
       
        /**
         * requestTime is taken here, so expiry counts from the moment requestNonce builds the
         * cache.
         */
        NonceCache(byte[] nonce, byte[] publicKey, String isMain) {
            requestTime = System.currentTimeMillis();
            this.nonce = nonce;
            this.publicKey = publicKey;
            this.isMain = isMain;
        }
       
        /** 객체에 있는 자료 삭제 */
        void clear() {
            // Zeroes the arrays in place before dropping them. A second clear() would throw
            // NullPointerException, because nonce is already null.
            for (int i=0; i<nonce.length; i++)
                nonce[i] = 0;
            nonce = null;
            for (int i=0; i<publicKey.length; i++)
                publicKey[i] = 0;
            publicKey = null;
            isMain = null;
        }
    }
    
}
