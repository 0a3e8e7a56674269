/* Replacement for the maker's com.lordara.provider.crypto library (not available): JCA provider "Lordara". */
package com.lordara.provider.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Provider "Lordara". Serves MessageDigest HAS160 and SecretKeyFactory SEED itself and hands
 * a fixed list of other algorithms to the JDK providers, or else to a private BouncyCastle instance.
 * Only that list: it may be inserted at position 2 and must not take over any other lookup (TLS, AES, ...).
 */
public class LordaraProvider extends Provider {
    private static final long serialVersionUID = 1L;
    private static final String[] JDK = {"SUN", "SunRsaSign", "SunEC", "SunJCE"};
    /** type, algorithm asked for, algorithm served. */
    private static final String[][] HANDED_ON = {
        {"MessageDigest", "SHA1", "SHA-1"}, {"MessageDigest", "SHA256", "SHA-256"},
        {"MessageDigest", "SHA512", "SHA-512"}, {"MessageDigest", "MD5", "MD5"},
        {"KeyPairGenerator", "DH", "DH"}, {"KeyFactory", "DH", "DH"},
        {"SecureRandom", "FIPS186-2Appendix3", "SHA1PRNG"}, {"SecureRandom", "X9.17", "SHA1PRNG"},
        {"CertificateFactory", "X.509", "X.509"}, {"Signature", "SHA1withRSA", "SHA1withRSA"},
        {"Cipher", "SEED", "SEED"}};

    public LordaraProvider() {
        super("Lordara", "1.0", "Lordara provider (replacement): HAS-160, SEED, hand-off to JDK and BouncyCastle");
        putService(new Service(this, "MessageDigest", "HAS160", HAS160.class.getName(), null, null));
        putService(new Service(this, "SecretKeyFactory", "SEED", SeedKeyFactory.class.getName(), null, null));
    }

    /** The two flags of the original are undocumented and have no effect here. */
    public LordaraProvider(boolean flag1, boolean flag2) {
        this();
    }

    /** Switched the original into its certified mode; nothing to do here. */
    public static void changeMode() {
    }

    public Service getService(String type, String algorithm) {
        Service own = super.getService(type, algorithm);
        if (own != null || type == null || algorithm == null) {
            return own;
        }
        // a Cipher transformation is asked for as "SEED/ECB/NoPadding", "SEED/ECB", "SEED//NoPadding", "SEED"
        String base = type.equalsIgnoreCase("Cipher") ? algorithm.split("/", 2)[0] : algorithm;
        for (String[] row : HANDED_ON) {
            if (row[0].equalsIgnoreCase(type) && row[1].equalsIgnoreCase(base)) {
                Service to = find(row[0], base.equals(algorithm) ? row[2] : algorithm);
                return to == null ? null : new HandedOn(this, to, algorithm);
            }
        }
        return null;
    }

    private static Service find(String type, String algorithm) {
        for (String name : JDK) {
            Provider p = Security.getProvider(name);
            Service s = p == null ? null : p.getService(type, algorithm);
            if (s != null) {
                return s;
            }
        }
        return Bc.INSTANCE.getService(type, algorithm);
    }

    private static final class Bc {
        static final Provider INSTANCE = new BouncyCastleProvider();
    }

    /** A service of another provider, offered under the name Lordara. */
    private static final class HandedOn extends Service {
        private final Service to;

        HandedOn(Provider lordara, Service to, String algorithm) {
            super(lordara, to.getType(), algorithm, to.getClassName(), null, null);
            this.to = to;
        }

        public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
            return to.newInstance(parameter);
        }

        public boolean supportsParameter(Object parameter) {
            return to.supportsParameter(parameter);
        }
    }
}
