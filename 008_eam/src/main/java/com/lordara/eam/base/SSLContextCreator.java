/*
 * Builds one TLS context on first use from a JKS keystore named in the default configuration, then
 * caches it in a static field for later calls. getSSLContext is synchronized, so concurrent first
 * callers build it only once. The same keystore and password supply both the key managers and the
 * trust managers. Configuration and loading failures are both reported as SSLContextException.
 */
package com.lordara.eam.base;

import com.lordara.eam.config.ConfigureFactory;
import com.sun.net.ssl.SSLContext;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * SSL 서버(SecureWebServer)와 https 클라이언트가 함께 쓰는 SSLContext.
 * xrs.xml 의 Host/SSLServer/Context/KeyStore 의 name(classpath 자원 또는 파일), password 로
 * 읽은 JKS 를 키와 신뢰할 인증서로 쓴다 (서버는 클라이언트 인증서를 요구한다).
 */
public class SSLContextCreator {

	private static Logger logger = Logger.getLogger(SSLContextCreator.class);

	private static SSLContext context;

	public static synchronized SSLContext getSSLContext() throws SSLContextException {
		if (context != null) {
			return context;
		}

		String keyStoreName;
		char[] keyStorePassword;
		try {
			// If any element or attribute on this chain is missing, the NullPointerException is
			// turned into a single configuration error.
			Element store = ConfigureFactory.getConfigure(ConfigureFactory.DEFAULT_CONFIGURE)
					.getRootElement().getChild("Host").getChild("SSLServer")
					.getChild("Context").getChild("KeyStore");
			keyStoreName = store.getAttributeValue("name");
			keyStorePassword = store.getAttributeValue("password").toCharArray();
		} catch (NullPointerException npe) {
			throw new SSLContextException("Error in configuration XML SSLServer>Context>KeyStore");
		}

		try {
			KeyStore ks = KeyStore.getInstance("JKS");
			// The name is tried first as a classpath resource from the root, then as a file path.
			InputStream in = SSLContextCreator.class.getResourceAsStream("/" + keyStoreName);
			if (in == null) {
				in = new FileInputStream(keyStoreName);
			}
			try {
				ks.load(in, keyStorePassword);
			} finally {
				in.close();
			}

			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, keyStorePassword);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);

			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			logger.info("SSLContext initialized with [" + keyStoreName + "]");
			// The context is stored only after init succeeds, so a failed attempt leaves it null
			// and the next call retries.
			context = ctx;
			return context;
		} catch (Exception e) {
			throw new SSLContextException(e);
		}
	}
}
