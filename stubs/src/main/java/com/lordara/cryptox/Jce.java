/* Replacement for the maker's com.lordara.cryptox library (not available): thin wrapper over javax.crypto. */
package com.lordara.cryptox;

import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Provider lookup shared by the cryptox classes. */
final class Jce {
    private static Provider bc;

    private Jce() {
    }

    /** A private, unregistered BouncyCastle instance: what "Lordara" means here, and the fallback. */
    static synchronized Provider bc() {
        if (bc == null) {
            bc = new BouncyCastleProvider();
        }
        return bc;
    }

    static Provider provider(String name) throws NoSuchProviderException {
        if ("Lordara".equals(name)) {
            return bc();
        }
        Provider p = Security.getProvider(name);
        if (p == null) {
            throw new NoSuchProviderException("no such provider: " + name);
        }
        return p;
    }

    /** True if a registered provider or BouncyCastle offers the service. */
    static boolean has(String type, String algorithm) {
        return Security.getProviders(type + "." + algorithm) != null || bc().getService(type, algorithm) != null;
    }

    /** "HMACwithSHA256" / "HmacWithMD5" -> "HmacSHA256" / "HmacMD5". */
    static String macName(String algorithm) {
        return algorithm.regionMatches(true, 0, "HMACwith", 0, 8) ? "Hmac" + algorithm.substring(8) : algorithm;
    }

    static <E extends Exception> E cause(E e, Throwable cause) {
        e.initCause(cause);
        return e;
    }
}
