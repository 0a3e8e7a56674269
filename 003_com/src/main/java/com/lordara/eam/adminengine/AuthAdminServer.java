/*
 * Authenticates administrators of the admin tool through a two-call challenge-response, and also
 * offers a Diffie-Hellman key exchange. requestNonce draws a random 64-byte server nonce, looks up
 * the admin's Base64 public key in the repository and stores both in a static table keyed by admin
 * id. auth must follow within ADMIN_SESSION_TIME: it removes that entry, checks the client's SHA-1
 * credential over the key and both nonces, and answers with a server credential. The shared static
 * SHA-1 instance is used only under its own lock. dhPhase stands alone and keeps no state between
 * calls.
 */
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
 * AuthAdminServer 클래스는 관리도구의 사용자 인증 및 로그인 서비스를 제공하는
 * XML-RPC Server.<br>
 * requestNonce, auth 메소드를 이용하여 관리도구의 관리자를 인증하며 이 두 메소드는
 * 서로 정의된 순서에 따라 사용되어야 한다.
 */
public class AuthAdminServer {
    private static final Logger logger = Logger.getLogger(AuthAdminServer.class);
    
    /**
     * Length in bytes of both the server nonce generated here and the client nonce that auth
     * accepts.
     */
    private static final int SECURITY_PARAMETER = 64;
    
    /** 
     * After the final modular reduction, the output value is the 160 rightmost
     * bits of the internal state variable (Quoted from [FIPS 180-2])
     */ 
    private static final int HASH_RESULT_LENGTH = 20;
    
    /**
     * One digest instance is shared by all callers, and auth resets and uses it inside
     * synchronized(sha1) because a MessageDigest holds running state; it stays null if neither
     * provider lookup succeeds.
     */
    private static MessageDigest sha1;
    
    /**
     * Nonce lifetime in milliseconds: 1000 * 10 = 10,000 ms, that is ten seconds between
     * requestNonce and auth.
     */
    public static final int ADMIN_SESSION_TIME     = 1000 * 10;
    
    static {
        try {
            // Falls back to the default provider only when the named provider is not installed; if
            // that provider exists but lacks SHA1, NoSuchAlgorithmException skips the fallback and
            // lands in the outer catch.
            try {
                sha1 = MessageDigest.getInstance("SHA1", "Lordara");
            } catch(NoSuchProviderException npe) {
                logger.debug("Cannot use Lordara Provider. Try Others", npe);
                sha1 = MessageDigest.getInstance("SHA1");
            }
        } catch (NoSuchAlgorithmException nae) { 
            logger.fatal("SHA1 Algorithm is missing!", nae);
        }
    }
    
    /**
     * Holds one pending challenge: the server nonce, the admin's decoded public key, the
     * main-admin flag and the creation time that auth checks against ADMIN_SESSION_TIME.
     */
    class NonceCache {
        NonceCache(byte[] nonce, byte[] publicKey, String isMain) {
            this.nonce = nonce;
            this.publicKey = publicKey;
            this.isMain = isMain;
        }
        /**
         * Overwrites both arrays with zeros before dropping them so the key and nonce bytes do not
         * linger; it must run only after their last use, since both fields become null.
         */
        void clear() {
            for (int i = 0; i < nonce.length; i++) {
                nonce[i] = 0;
            }
            nonce = null;
            
            for (int i = 0; i < publicKey.length; i++) {
                publicKey[i] = 0;
            }
            publicKey = null;
            
            isMain = null;
        }
        /**
         * Set when the instance is created, that is when requestNonce stores it, not when auth is
         * called.
         */
        long    requestTime = System.currentTimeMillis();
        byte[]  nonce;
        byte[]  publicKey;
        String  isMain; // "T" or "F"
    }
    
    /**
     * Maps admin id to its pending NonceCache; Hashtable methods are synchronized, and a second
     * requestNonce for the same id replaces the earlier entry, so only the newest nonce can pass
     * auth.
     */
    private static Hashtable nonces = new Hashtable();
    
    /**
     * 관리자 인증에 사용할 서버 nonce를 생성하여 해당 관리자의 공개키와 함께
     * 보관하고 반환한다.
     *
     * @param adminid 해당 관리자의 admin ID
     */
    public byte[] requestNonce(String adminid)
    throws RepositoryManagerException {
        // The nonce is drawn before the admin id is checked, so an unknown id still costs a random
        // draw but nothing is stored for it.
        byte[] newNonce = new byte[SECURITY_PARAMETER];
        try {
            SecureRandom random = SecureRandom
                    .getInstance("FIPS186-2Appendix3", "Lordara");
            random.nextBytes(newNonce);
        } catch(NoSuchAlgorithmException e) {
            throw new RepositoryManagerException(e.getMessage());
        } catch(NoSuchProviderException e) {
            throw new RepositoryManagerException(e.getMessage());
        }
        
        // verify adminid
        Vector pv = new Vector(1, 1);
        pv.addElement(adminid);
        
        byte[]  publicKey = null;
        String  isMain = null;
        try {
            QueryEngine qe = QueryEngine.getInstance();
            // The admin id is the single query argument; the key is read from the first column of
            // the first row, and a missing admin surfaces as EmptyResultException, mapped to code
            // 9501 below.
            Vector ret = qe.querySingleRM(
                "GET_PUBLIC_KEY", pv);
            String base64PublicKey = (String)((Vector)ret.elementAt(0)).elementAt(0);
            logger.debug("base64PublicKey : " + base64PublicKey);
            // only these two IDs are treated as main administrators
            if(adminid.equals("000000000000000000")) {
                isMain = "T";
            } else if(adminid.equals("111111111111111111")) {
                isMain = "T";
            } else {
                isMain = "F";
            }
            // The repository holds the key as Base64 text; the decoded bytes are what auth feeds
            // into both digests.
            publicKey = Base64.decode(base64PublicKey.getBytes());
        } catch(CommunicationException ce) {
            logger.warn("Cannot connect to RepositoryManager", ce);
            throw new RepositoryManagerException(9500, "Cannot connect to RepositoryManager");
        } catch(EmptyResultException ere) {
            throw new RepositoryManagerException(9501,
                "등록되지 않은 adminid입니다. ["+adminid+"]");
        } catch(RepositoryException re) {
            logger.warn("RepositoryManager problem", re);
            throw new RepositoryManagerException(9500, "RepositoryManager problem");
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new RepositoryManagerException(9500, "Cannot decode public key");
        }
        
        NonceCache nc = new NonceCache(newNonce, publicKey, isMain);
        nonces.put(adminid, nc);
        
        return newNonce;
    }
    
    /**
     * requestNonce()로 받은 nonce와 클라이언트 nonce를 이용해 클라이언트 인증값을
     * 검증하고, 성공하면 클라이언트에게 서버 인증 값(computed message digest)을
     * 반환한다. 요구된 Nonce가 없거나, 이미 사용한 Nonce이거나, 유효 시간이
     * 지났거나, 클라이언트 인증에 실패한 경우에는 예외가 발생한다.<br>
     * 본 메소드를 사용하려면 먼저 requestNonce()를 사용해야 한다.
     *
     * @param adminid 해당 관리자의 Admin ID
     * @param nonceClient 클라이언트 nonce
     * @param clientCredential 클라이언트가 자신을 인증하기 위해 계산한 Message Digest의 값
     * @return 메인 관리자 여부("T"/"F"), 서버 인증값, 설정된 경우 Environment의 value와 color
     */
    public Vector auth(String adminid,
            byte[] nonceClient,
            byte[] clientCredential)
            throws RepositoryManagerException {
        // Both length checks run before the nonce is taken from the table, so a malformed request
        // leaves the pending nonce usable for a correct retry.
        if(nonceClient.length != SECURITY_PARAMETER) {
            throw new RepositoryManagerException(9500,
                    "클라이언트 Nonce의 길이가 틀립니다. ["+nonceClient.length+"]");
        }
        
        if(clientCredential.length != HASH_RESULT_LENGTH) {
            throw new RepositoryManagerException(9500,
                    "클라이언트 인증값의 길이가 틀립니다. ["+clientCredential.length+"]");
        }
        
        // verify whether Nonce exists or not
        NonceCache nc = (NonceCache) nonces.remove(adminid);
        // The remove above makes each nonce single-use: a timed-out or failed attempt consumes it
        // too, and a second auth for the same id finds nothing here.
        if (nc == null) {
            throw new RepositoryManagerException(
                    9500, 
                    "Nonce가 존재하지 않습니다."+
                    "["+adminid+"]");
        }
        
        // verify whether Nonce was propagated in time
        if (nc.requestTime + ADMIN_SESSION_TIME < System.currentTimeMillis()) {
            // Reached when more than 10,000 ms have passed; with requestTime 1,000,000 the nonce
            // is accepted up to a current time of 1,010,000 and rejected from 1,010,001.
            logger.info("Nonce 유효 시간이 초과되었습니다." + adminid);
            throw new RepositoryManagerException(9500, 
                    "Nonce 유효 시간이 초과되었습니다.");
        }
        
        logger.debug("nc.publicKey : " + nc.publicKey);
        
        byte[] serverCredential;
        synchronized (sha1) {
            // reset clears any state left by an earlier failed call; the verifier is SHA-1 over
            // public key, server nonce and client nonce, in that order.
            sha1.reset();
            sha1.update(nc.publicKey);
            sha1.update(nc.nonce);
            sha1.update(nonceClient);
            byte[] clientCredentialVerifier = sha1.digest();
            // Compares all 20 bytes one by one; the first mismatch throws, and the monitor on sha1
            // is released as the exception leaves the block.
            for (int i = 0; i < HASH_RESULT_LENGTH; i++) {
                if(clientCredentialVerifier[i] != clientCredential[i]) {
                    throw new RepositoryManagerException(9500, 
                            "클라이언트 인증 실패");
                }
            }
            
            // digest() above already reset the instance, so the server credential is a fresh SHA-1
            // over public key, client nonce, server nonce and the T/F flag; the swapped nonce
            // order keeps it different from the client's value.
            sha1.update(nc.publicKey);
            sha1.update(nonceClient);
            sha1.update(nc.nonce);
            sha1.update(nc.isMain.getBytes());
            
            serverCredential = sha1.digest();
        }
        
        if(serverCredential == null) {
            throw new RepositoryManagerException(9500, "Message Digest is crazy");
        }
        
        // Index 0 is the main-admin flag and index 1 the 20-byte server credential. Indexes 2 and
        // 3 appear only when the admin tool config has an Environment child, and hold its value
        // and color attributes, either null if that attribute is absent.
        Vector ret = new Vector();
        Element admintool = ConfigHelper.getAdminTool();
        if(admintool != null) {
            Element env = admintool.getChild("Environment");
            if(env != null) {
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
        
        // Zeroing happens after the vector is built; the vector keeps the isMain string reference,
        // which clear only detaches from nc.
        nc.clear();
        nc = null;
        
        return ret;
    }
    
    /**
     * 클라이언트가 제시한 DH 공개키를 이용하여 Diffie-Hellman 키 합의를 수행하고,
     * 서버에서 생성한 DH 공개키를 반환한다.
     *
     * @param clientPubKeyB X.509 형식으로 인코딩된 클라이언트의 DH 공개키
     * @return 인코딩된 서버의 DH 공개키, 실패하면 길이 0의 배열
     */
    public byte[] dhPhase(byte[] clientPubKeyB) {
        // A zero-length array is the failure signal for every error path, since no checked
        // exception leaves this method.
        byte[] error = new byte[0];
        
        KeyPairGenerator kpg = null;
        KeyFactory kf = null;
        KeyAgreement ka = null;
        try {
            // All three objects are recreated from the default provider if the named provider is
            // missing, so they always come from the same source.
            try {
                kpg = KeyPairGenerator.getInstance("DH", "Lordara");
                kf = KeyFactory.getInstance("DH", "Lordara");
                ka = KeyAgreement.getInstance("DH", "Lordara");
            } catch(NoSuchProviderException npe) {
                logger.debug("Cannot use Lordara Provider. Try Others", npe);
                kpg = KeyPairGenerator.getInstance("DH");
                kf = KeyFactory.getInstance("DH");
                ka = KeyAgreement.getInstance("DH");
            }
        } catch (NoSuchAlgorithmException nsae) {
            logger.fatal("Diffie-Hellman Algorithm is missing!", nsae);
            return error; // failure
        }
        
        try {
            // Server keys use the fixed predefined group, and the client's key is expected to come
            // from that same group.
            kpg.initialize(PredefinedDHParameter.DH_PARAMETER_SPEC);
        } catch (InvalidAlgorithmParameterException iape) {
            logger.fatal("Invalid Diffie-Hellman parameter", iape);
            return error; // failure
        }
        
        KeyPair keyPair = kpg.generateKeyPair();
        
        // decode the client's public key
        X509EncodedKeySpec x509spec = new X509EncodedKeySpec(clientPubKeyB);
        
        byte[] secret=null;
        try {
            PublicKey clientPublicKey = kf.generatePublic(x509spec);
            
            ka.init(keyPair.getPrivate());
            // true marks this as the last phase, as two-party DH needs only one, and
            // generateSecret then yields the shared secret.
            ka.doPhase(clientPublicKey, true);
            secret = ka.generateSecret();
            
        } catch (InvalidKeySpecException ikse) {
            logger.fatal("X.509 KeySpec is missing!", ikse);
            return error; // failure
        } catch (InvalidKeyException ike) {
            logger.fatal("X.509 Key is invalid!", ike);
            return error; // failure
        }
        
        // The server's public key in its standard encoding is what the client needs to complete
        // its own side of the agreement.
        byte[] serverPubKeyB = keyPair.getPublic().getEncoded();
        
        return serverPubKeyB;
    }
    
    public String getVersion() {
        return "$Id: AuthAdminServer.java,v 1.1 2010/09/14 05:33:34 devuser Exp $";
    }
    
} // AuthAdminServer
