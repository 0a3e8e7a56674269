/* Replacement for the JDK's com.sun.net.ssl.SSLContext (removed in JDK 13). */
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/** The old com.sun.net.ssl SSLContext, as a wrapper of a javax.net.ssl.SSLContext. */
public class SSLContext {
    private final javax.net.ssl.SSLContext context;

    private SSLContext(javax.net.ssl.SSLContext context) {
        this.context = context;
    }

    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
    }

    /**
     * Takes javax.net.ssl KeyManager and TrustManager arrays and passes them to the wrapped
     * javax.net.ssl.SSLContext, unlike the JDK's com.sun.net.ssl.SSLContext, whose init took the
     * com.sun.net.ssl KeyManager and TrustManager types.
     */
    public void init(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
        context.init(km, tm, random);
    }

    public SSLSocketFactory getSocketFactory() {
        return context.getSocketFactory();
    }

    public SSLServerSocketFactory getServerSocketFactory() {
        return context.getServerSocketFactory();
    }
}
