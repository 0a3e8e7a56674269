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
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * This class is the server class for distributing nonce for new admin to request certification
 */
public class AuthAdminServer {
    /**
     * Nonce length in bytes; auth() rejects a client nonce of any other length.
     */
    private static final int SECURITY_PARAMETER = 64;
    /**
     * Byte length of a SHA-1 digest; a client credential must be exactly this long.
     */
    private static final int HASH_RESULT_LENGTH = 20;
    /**
     * Nonce lifetime in milliseconds (10 seconds), counted from the requestNonce call to the auth
     * call.
     */
    public static final int ADMIN_SESSION_TIME = 10000;

    /**
     * One digest is shared by all callers. MessageDigest keeps state between update and digest, so
     * every use is wrapped in synchronized(sha1).
     */
    private static MessageDigest sha1;
    private static final Logger logger = Logger.getLogger(AuthAdminServer.class);

    static {
        try {
            try {
                // The "Lordara" provider is tried first; any other installed provider offering
                // SHA1 is the fallback.
                sha1 = MessageDigest.getInstance("SHA1", "Lordara");
            } catch (NoSuchProviderException npe) {
                logger.debug("Cannot use Lordara Provider. Try Others", npe);
                sha1 = MessageDigest.getInstance("SHA1");
            }
        } catch (NoSuchAlgorithmException nae) {
            logger.fatal("SHA1 Algorithm is missing!", nae);
        }
    }

    /**
     * Static, so one cache serves every instance. It is keyed by adminid and holds at most one
     * pending nonce per admin.
     */
    private static Hashtable nonces;
    static {
        nonces = new Hashtable();
    }

    /**
     * Returns a new server nonce for the admin and caches it together with the
     * admin's public key, isMainAdmin flag and request time. <br>
     * 
     * @param adminid
     *            ID of new Administrator
     * @return Server Nonce
     * @exception RepositoryManagerException
     *                When the adminid is not registered.
     */
    public byte[] requestNonce(String adminid) throws RepositoryManagerException {
        byte newNonce[] = new byte[SECURITY_PARAMETER];
        Random random = new SecureRandom();
        random.nextBytes(newNonce);

        Vector pv = new Vector(1, 1);
        pv.addElement(adminid);

        byte publicKey[] = null;
        String isMain = null;

        // A repository failure maps to code 9500. An unregistered adminid (empty result) maps to
        // 9501.
        try {
            QueryEngine qe = QueryEngine.getInstance();

            Vector ret = qe.querySingleRM("GET_PUBLIC_KEY", pv);

            // ret.elementAt(0) = [ PUBLICKEY ]
            String base64PublicKey = (String) ((Vector) ret.elementAt(0)).elementAt(0);
            logger.debug("base64PublicKey : " + base64PublicKey);

            // Only these two fixed ids get "T". The flag is hashed into the server credential and
            // returned by auth.
            if (adminid.equals("000000000000000000")) {
                isMain = "T";
            } else if (adminid.equals("111111111111111111")) {
                isMain = "T";
            } else {
                isMain = "F";
            }

            publicKey = Base64.decode(base64PublicKey.getBytes());
        } catch (CommunicationException ce) {
            logger.warn("Cannot connect to RepositoryManager", ce);
            throw new RepositoryManagerException(9500, "Cannot connect to RepositoryManager");
        } catch (EmptyResultException ere) {
            throw new RepositoryManagerException(9501,
                    "등록되지 않은 adminid입니다. [" + adminid + "]");
        } catch (RepositoryException re) {
            logger.warn("RepositoryManager problem", re);
            throw new RepositoryManagerException(9500, "RepositoryManager problem");
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new RepositoryManagerException(9500, "Cannot decode public key");
        }

        // requestTime is taken here, after the repository lookup, so the validity window starts
        // only once the key is fetched.
        NonceCache nc = new NonceCache(newNonce, publicKey, isMain);
        // Replaces any nonce still pending for the same adminid; only the latest one can pass
        // auth().
        nonces.put(adminid, nc);

        // This is the same array the cache holds, so NonceCache.clear() later zeroes it in place.
        return newNonce;
    }

    /**
     * Verifies the client's credential against the cached nonce and, if it
     * passes, creates the server's credential. <br>
     * 
     * @param adminid
     *            ID of the Administrator
     * @param nonceClient
     *            Client's Nonce
     * @param clientCredential
     *            Cerdential value client has made by his private key
     * @return Vector: [ isMain, Credential Value of Server ] followed by the
     *         environment value and color when configured.
     * @exception RepositoryManagerException
     *                When the client could not be authenticated.
     */
    public Vector auth(String adminid, byte nonceClient[], byte clientCredential[])
            throws RepositoryManagerException {
        // Length checks run before the nonce is taken from the cache, so a malformed request
        // leaves the pending nonce in place.
        if (nonceClient.length != SECURITY_PARAMETER) {
            throw new RepositoryManagerException(9500,
                    "클라이언트 Nonce의 길이가 틀립니다. [" + nonceClient.length + "]");
        }

        if (clientCredential.length != HASH_RESULT_LENGTH) {
            throw new RepositoryManagerException(9500,
                    "클라이언트 인증값의 길이가 틀립니다. [" + clientCredential.length + "]");
        }

        // The nonce is removed before the expiry and credential checks, so each nonce is
        // single-use. Any failure below still consumes it, and the admin must request a new one.
        NonceCache nc = (NonceCache) nonces.remove(adminid);

        if (nc == null) {
            throw new RepositoryManagerException(9500,
                    "Nonce가 존재하지 않습니다.[" + adminid + "]");
        }

        // Example: a nonce requested at t=1000 ms is accepted through t=11000 ms and rejected from
        // t=11001.
        if (nc.requestTime + ADMIN_SESSION_TIME < System.currentTimeMillis()) {
            logger.info("Nonce 유효 시간이 초과되었습니다." + adminid);
            throw new RepositoryManagerException(9500,
                    "Nonce 유효 시간이 초과되었습니다.");
        }

        logger.debug("nc.publicKey : " + nc.publicKey);
        
        // Client Credential 체크
        byte clientCredentialVerifier[];
        // The expected client value is SHA-1(public key || server nonce || client nonce).
        synchronized (sha1) {
            sha1.update(nc.publicKey);
            sha1.update(nc.nonce);
            sha1.update(nonceClient);
            clientCredentialVerifier = sha1.digest();
        }

        for (int i = 0; i < HASH_RESULT_LENGTH; i++) {
            if (clientCredentialVerifier[i] != clientCredential[i]) {
                throw new RepositoryManagerException(9500,
                        "클라이언트 인증 실패");
            }
        }

        // Server Credential 생성
        byte serverCredential[];
        // The server value hashes the nonces in the opposite order and appends isMain ("T"/"F").
        // Its input therefore differs from the client's, and the role flag is part of what the
        // client receives.
        synchronized (sha1) {
            sha1.update(nc.publicKey); // PublicKey of Client
            sha1.update(nonceClient); // Client's Nonce
            sha1.update(nc.nonce); // Server's Nonce
            sha1.update(nc.isMain.getBytes()); // If Admin has MainAdministrator Role.
            serverCredential = sha1.digest();
        }

        if (serverCredential == null) {
            throw new RepositoryManagerException(9500,
                    "Message Digest is crazy");
        }

        // The result always starts with [isMain, serverCredential]. When the admin tool config has
        // an Environment element, its value and color attributes follow, and either may be null if
        // the attribute is absent.
        Vector ret = new Vector();
        Element admintool = ConfigHelper.getAdminTool();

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

        // so as to fasten the GC.
        nc.clear();
        nc = null;

        return ret;
    }

    /**
     * If the phrase for authentication passes well(login Success), DH negotiation
     * is made and create secret key which can be used for session between server
     * and Web Administrator.<br>
     * 
     * @return public key if DH negotiation has succeeded.
     */
    public byte[] dhPhase(byte clientPubKeyB[]) {
        // This empty array means that dh phase has not succeeded.
        byte error[] = new byte[0];
        // Every failure returns a zero-length array instead of throwing, so callers tell success
        // by length.
        KeyPairGenerator kpg = null;
        KeyFactory kf = null;
        KeyAgreement ka = null;

        try {
            try {
                // Generator, factory and agreement come from the same provider: "Lordara" first,
                // otherwise the default providers.
                kpg = KeyPairGenerator.getInstance("DH", "Lordara");
                kf = KeyFactory.getInstance("DH", "Lordara");
                ka = KeyAgreement.getInstance("DH", "Lordara");
            } catch (NoSuchProviderException npe) {
                logger.debug("Cannot use Lordara Provider. Try Others", npe);
                kpg = KeyPairGenerator.getInstance("DH");
                kf = KeyFactory.getInstance("DH");
                ka = KeyAgreement.getInstance("DH");
            }
        } catch (NoSuchAlgorithmException nsae) {
            logger.fatal("Diffie-Hellman Algorithm is missing!", nsae);
            return error;
        }

        // generating my public and private key pair
        try {
            // The server key pair uses the predefined group, so the client key must be generated
            // over the same parameters.
            kpg.initialize(PredefinedDHParameter.DH_PARAMETER_SPEC);
        } catch (InvalidAlgorithmParameterException iape) {
            logger.fatal("Invalid Diffie-Hellman parameter", iape);
            return error;
        }
        KeyPair keyPair = kpg.generateKeyPair();

        // retrieving client's public key
        X509EncodedKeySpec x509spec = new X509EncodedKeySpec(clientPubKeyB);
        byte secret[] = null;

        try {
            PublicKey clientPublicKey = kf.generatePublic(x509spec);

            // Initializing key agreement
            ka.init(keyPair.getPrivate());
            ka.doPhase(clientPublicKey, true);
            // final secret byte array of java
            secret = ka.generateSecret();
        } catch (InvalidKeySpecException ikse) {
            logger.fatal("X.509 KeySpec is missing!", ikse);
            return error;
        } catch (InvalidKeyException ike) {
            logger.fatal("X.509 Key is invalid!", ike);
            return error;
        }

        // The key is X.509-encoded, the same format expected for clientPubKeyB.
        byte serverPubKeyB[] = keyPair.getPublic().getEncoded();

        return serverPubKeyB;
    }

    public String getVersion() {
        return "$Id: AuthAdminServer.java,v 1.1 2010/09/14 05:33:34 devuser Exp $";
    }

    /**
     * A per-admin pending entry. auth() discards it whether or not authentication succeeds.
     */
    class NonceCache {
        long requestTime;
        byte nonce[];
        byte publicKey[];
        String isMain;

        NonceCache(byte[] nonce, byte[] publicKey, String isMain) {
            this.requestTime = System.currentTimeMillis();
            this.nonce = nonce;
            this.publicKey = publicKey;
            this.isMain = isMain;
        }

        // so as to fasten the GC.
        void clear() {
            // The arrays are zeroed before being dropped. The nonce is the same array that
            // requestNonce handed out.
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
    }
}
