/*
 * Checks that a block of bytes was signed by the holder of a certificate issued directly by a
 * configured root CA. loadRootCACertificate must run first: it reads the "root" entry of a JKS
 * keystore file into rootCACertificate, which verify later reads through isIssuedFromTrustedCA.
 * verify parses the caller's certificate, checks its signature against the root's public key,
 * checks its validity dates, then runs SHA1withRSA over the data bytes with the certificate's
 * public key. Most failures along the way are logged and turned into a false result rather than
 * thrown.
 */
package com.lordara.eam.base;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

public class VerifyOfficer {
    protected static final org.apache.log4j.Logger logger =
        org.apache.log4j.Logger.getLogger(VerifyOfficer.class);

    /**
     * Set to true whenever loadRootCACertificate obtained a keystore, even if reading the "root"
     * entry then failed, so it shows that loading ran rather than that a root certificate is held.
     */
    private boolean isInit = false;
    /**
     * Trust anchor for isIssuedFromTrustedCA; assigned only in loadRootCACertificate and read on
     * every verify call.
     */
    private X509Certificate rootCACertificate;

    /**
     * The third argument is the signed message, not a key: its bytes are fed whole to the
     * Signature object and signature must be the SHA1withRSA signature over them, made with the
     * private key matching certificate.
     */
    public boolean verify(byte[] signature, byte[] certificate, byte[] key)
            throws IOException {
        CertificateFactory cf;
        try {
            // The inner catch retries with any installed provider when the named one is absent;
            // the outer catch then covers a CertificateException from either getInstance call.
            try {
                cf = CertificateFactory.getInstance("X.509", "Lordara");
            } catch (NoSuchProviderException npe) {
                logger.debug("Cannot use Lordara Provider. Try others", npe);
                cf = CertificateFactory.getInstance("X.509");
            }
        } catch (CertificateException ce) {
            logger.error("the certificate type(X.509) is not availablefrom the specified provider", ce);
            return false;
        }

        X509Certificate cert;
        try {
            // Parses one DER or PEM encoded certificate; the cast holds because an X.509 factory
            // yields X509Certificate objects.
            cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificate));
        } catch (CertificateException ce) {
            logger.error("유저가 보내온 certificate byte로부터 certificate를 파싱하는데 실패하였습니다", ce);
            return false;
        }

        // The issuer check runs before the date check and the signature check, so a certificate
        // that is not signed by the root is rejected whatever its dates.
        if (!isIssuedFromTrustedCA(cert)) {
            logger.error("신뢰할 수 없는 CA");
            return false;
        }

        try {
            // Compares the notBefore and notAfter dates with the current system clock.
            cert.checkValidity();
        } catch (CertificateException ce) {
            logger.error("the certificate is not valid at the current time", ce);
            return false;
        }

        // A certificate carrying a non-RSA key throws ClassCastException here instead of returning
        // false.
        RSAPublicKey publicKey = (RSAPublicKey) cert.getPublicKey();

        Signature sign;
        try {
            try {
                // Same provider fallback as for the certificate factory: an absent provider leads
                // to the default lookup, an absent algorithm leads to false.
                sign = Signature.getInstance("SHA1withRSA", "Lordara");
            } catch (NoSuchProviderException npe) {
                logger.debug("Cannot use Lordara Provider. Try others", npe);
                sign = Signature.getInstance("SHA1withRSA");
            }
        } catch (NoSuchAlgorithmException nsae) {
            logger.error("the algorithm(SHA1withRSA)is not avilable in the environment", nsae);
            return false;
        }

        // Initialize the signature object for verification.
        try {
            sign.initVerify(publicKey);
        } catch (InvalidKeyException ike) {
            logger.error("publicKey is invalid" + publicKey, ike);
            return false;
        }

        // Update an array of bytes into the object that will be used for
        // verifying.
        try {
            sign.update(key);
        } catch (SignatureException se) {
            logger.error("this signature object is not initialized property", se);
            return false;
        }

        // Verifies a given signature of an array of bytes.
        try {
            // verify returns false for a well-formed signature that does not match, and throws
            // SignatureException for one that cannot be decoded, such as one of the wrong length;
            // both cases end in false.
            if (sign.verify(signature)) {
                return true;
            } else {
                logger.error("not verified signature");
                return false;
            }
        } catch (SignatureException se) {
            logger.error("this signature object is not initialized properly, or the passed-in signature is improperly encoded or of the wrong type, etc.", se);
            return false;
        }
    }

    /**
     * Accepts a certificate only if its own signature verifies under the root CA public key, so
     * only certificates issued directly by the root pass; no intermediate chain is built. Every
     * checked exception is logged and yields false.
     */
    private boolean isIssuedFromTrustedCA(X509Certificate certificate) {
        PublicKey pubkey = rootCACertificate.getPublicKey();
        try {
            certificate.verify(pubkey);
            return true;
        } catch (NoSuchAlgorithmException nsae) {
            logger.error("no such algorithm exception", nsae);
        } catch (InvalidKeyException ike) {
            logger.error("on incorrect key", ike);
        } catch (NoSuchProviderException nspe) {
            logger.error("there's no default provider", nspe);
        } catch (SignatureException se) {
            logger.error("on signature errors", se);
        } catch (CertificateException ce) {
            logger.error("on encoding errors", ce);
        }
        return false;
    }

    /**
     * Returns false only when getKeyStore gives null; a missing "root" alias leaves
     * rootCACertificate null, because KeyStore.getCertificate returns null for an unknown alias,
     * yet still marks init and returns true.
     */
    public boolean loadRootCACertificate(String keyStoreName,
        String keyStorePWD) {
        KeyStore ks = getKeyStore(keyStoreName, keyStorePWD);
        if (ks == null) {
            logger.debug("broken keyStore");

            return false;
        }
        try {
            rootCACertificate = (X509Certificate) ks.getCertificate(
                "root");

            logger.debug("Root CA Certificate: " + rootCACertificate);

        } catch (KeyStoreException kse) {
            logger.error("the keystore has not been initialized", kse);
        } catch (ClassCastException cce) {
            // Reached when the "root" entry is a certificate of another type, which leaves the
            // previous rootCACertificate value in place.
            logger.error("Root CA Certificate is not X.509 format", cce);
        }
        isInit = true;
        return true;
    }
    
    /**
     * Opens keyStoreName as a file path and loads it as JKS, returning null after logging on every
     * failure path, which the caller treats as a broken keystore.
     */
    private KeyStore getKeyStore(String keyStoreName, String keyStorePWD) {
        KeyStore ks;

        try {
            ks = KeyStore.getInstance("JKS");
        } catch (KeyStoreException kse) {
            logger.error("the requested keystore type is not available in the default provider package or any of the other provider packages that were searched", kse);
            return null;
        }

        InputStream keyIn = null;
        try {
            // On FileNotFoundException the stack trace is printed and keyIn stays null, which the
            // following check turns into a null return.
            keyIn = new FileInputStream(keyStoreName);
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
        }
        if (keyIn == null) {
            logger.fatal("Could not load [" + keyStoreName + "]");
            return null;
        }

        try {
            // The password is used by KeyStore.load to check the keystore's integrity; a wrong
            // password shows up as the IOException caught below.
            ks.load(keyIn, keyStorePWD.toCharArray());
            return ks;
        } catch (IOException ioe) {
            logger.error("there is an I/O or format problem with the keystore data", ioe);
        } catch (NoSuchAlgorithmException nsae) {
            logger.error("the algorithm used to check the integrity of the keystore cannot be found", nsae);
        } catch (CertificateException ce) {
            logger.error("any of the certificates in the keystore could not be loaded", ce);
        }
        return null;
    }

    public boolean isInit() {
        return isInit;
    }
}
