package com.lordara.eam.keymanager;

import com.lordara.eam.adminengine.ComponentInfo;
import com.lordara.eam.adminengine.ComponentInfoList;
import com.lordara.eam.config.ConfigureFactory;
import com.lordara.eam.overseer.KeyAnnouncer;
import com.lordara.eam.overseer.NonNDComponentInfo;
import com.lordara.eam.xmlrpc.Hex;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;
import com.lordara.eam.xmlrpc.XmlRpcComponent;
import com.lordara.util.Base64Util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * 키 관리자.
 *
 * 모든 대칭키 암호화의 기본값인 고정키(getFixedKey)와 쿠키 HMAC 키(getHMacKey)를
 * 제공한다. 둘 다 코드에 내장된 값에서 만들어지므로 데몬과 웹 계층(NLS, SE)이 같은 값을 쓴다.
 * master AE 의 KeyManager 는 세션키를 만들어 살아 있는 ND 컴포넌트들에는
 * XML-RPC "컴포넌트.setKey" 로, 웹 계층(NLS, SE)의 receiver 에는 KeyAnnouncer(cmd=key)로
 * 나누어 준다. 웹 계층에 보내는 키에는 xrs.xml SSLServer/Context/KeyStore 의 "server" 키로 한
 * 서명(SHA1withRSA)과 그 인증서를 붙인다. receiver 는 root CA 로 이를 검증한다(VerifyOfficer).
 */
public class KeyManager extends XmlRpcComponent {

	private static Logger logger = Logger.getLogger(KeyManager.class);

	/** 3DES 크기(24 byte)의 고정키 */
	private static final byte[] FIXED_KEY = derive("Nexess fixed key", 24);

	private boolean isMaster = false;

	/** 이 KeyManager 가 나누어 주는 세션키 */
	private byte[] sessionKey;

	/** 세션키의 서명과 서명한 인증서(DER) */
	private byte[] signature;
	private byte[] certificate;

	/** 현재 세션키를 받은 컴포넌트의 url + identifier */
	private Set keyHolders = new HashSet();

	private static byte[] derive(String seed, int length) {
		try {
			// Only the first length bytes of the 32-byte SHA-256 digest are kept, so length must
			// not exceed 32. A length of 24 takes bytes 0 to 23.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
			byte[] key = new byte[length];
			System.arraycopy(digest, 0, key, 0, length);
			return key;
		} catch (Exception e) {
			throw new IllegalStateException("SHA-256 is not available: " + e);
		}
	}

	protected boolean init() {
		status = STATUS_OK;
		return true;
	}

	protected boolean halt() {
		status = STATUS_NONE;
		return true;
	}

	public String getVersion() {
		return "$Id: KeyManager.java,v 1.0 $";
	}

	public static byte[] getFixedKey() {
		// Returns a copy, so callers cannot change the shared key.
		return FIXED_KEY.clone();
	}

	/**
	 * 쿠키 HMAC 키는 고정키이다: AuthEngine.readNexessCookie 는 고정키로 쿠키를 검사하고,
	 * CookieManager 도 이 키를 받지 못하면 고정키를 쓴다.
	 */
	public static byte[] getHMacKey() {
		return getFixedKey();
	}

	/**
	 * 키의 지문. ND 와 웹 계층이 같은 키를 가졌는지 비교하는 데 쓴다.
	 */
	public static String hashKey(byte[] key) {
		try {
			return Hex.byteArrayToHex(MessageDigest.getInstance("SHA-1").digest(key));
		} catch (Exception e) {
			throw new IllegalStateException("SHA-1 is not available: " + e);
		}
	}

	/**
	 * AdminEngine 이 GASL 을 받을 때마다 이 AE 가 master 인지 알려준다.
	 * master 가 되면 새 세션키를 만든다.
	 */
	public synchronized void setIsMaster(boolean isMaster) {
		// A new key is made only on the change to master. Staying master keeps the key. Losing
		// master keeps sessionKey, but distribute then sends nothing.
		if (isMaster && !this.isMaster) {
			sessionKey = new byte[16];
			new SecureRandom().nextBytes(sessionKey);
			// Emptied so that every component, earlier holders included, receives the new key.
			keyHolders.clear();
			setKey(sessionKey);
			sign(sessionKey);
			logger.info("KeyManager is master: new session key " + hashKey(sessionKey));
		}
		this.isMaster = isMaster;
	}

	/**
	 * 살아 있는 컴포넌트들 중 현재 세션키를 아직 받지 않은 것에 키를 준다.
	 */
	public synchronized void setComponents(ComponentInfoList live) {
		distribute(live, false);
	}

	/**
	 * 다시 살아난 컴포넌트들에 현재 세션키를 다시 준다.
	 */
	public synchronized void setWakenComponent(ComponentInfoList waken) {
		distribute(waken, true);
	}

	private void distribute(ComponentInfoList components, boolean again) {
		// Only the master sends keys, and only once it has made one.
		if (!isMaster || sessionKey == null) {
			return;
		}
		for (int i = 0; i < components.size(); i++) {
			ComponentInfo component = (ComponentInfo) components.get(i);
			// A holder is URL plus identifier, so two components on one URL are tracked apart.
			String holder = component.getUrl() + component.getIdentifier();
			// With again set, the key is resent even to components that already hold it.
			if (!again && keyHolders.contains(holder)) {
				continue;
			}
			try {
				if (component instanceof NonNDComponentInfo) {
					announceKey((NonNDComponentInfo) component);
				} else {
					Vector param = new Vector(1);
					param.add(sessionKey);
					new XmlRpcClientLite(component.getUrl()).execute(component.getIdentifier() + ".setKey", param);
				}
				// Recorded only after a successful send, so a failed component is tried again on
				// the next setComponents.
				keyHolders.add(holder);
			} catch (Exception e) {
				logger.warn("setKey to " + holder + " failed: " + e);
			}
		}
	}

	/**
	 * 웹 계층의 receiver 에 서명한 세션키를 보낸다(cmd=key). 아직 키를 받지 못한 receiver 는
	 * 고정키로 풀므로 고정키로 암호화한다.
	 */
	private void announceKey(NonNDComponentInfo component) throws Exception {
		Map rawData = new HashMap();
		rawData.put("key", sessionKey);
		rawData.put("signature", signature);
		rawData.put("certificateByte", certificate);
		// The receivers get the fixed key in Base64 as the cipher key.
		rawData.put("cipherkey", new String(Base64Util.encode(getFixedKey())));
		KeyAnnouncer announcer = new KeyAnnouncer(component);
		announcer.setCommand("key");
		announcer.setRawData(rawData);
		announcer.run();
	}

	/**
	 * xrs.xml SSLServer/Context/KeyStore 의 "server" 키로 서명한다. 키 저장소는 클래스 패스에서,
	 * 없으면 파일 경로로 찾는다.
	 */
	private void sign(byte[] key) {
		try {
			Element store = ConfigureFactory.getConfigure(ConfigureFactory.DEFAULT_CONFIGURE).getRootElement().getChild("Host")
					.getChild("SSLServer").getChild("Context").getChild("KeyStore");
			String name = store.getAttributeValue("name");
			char[] password = store.getAttributeValue("password").toCharArray();
			// The leading slash looks the name up from the class-path root. If it is not found
			// there, name is a file path relative to the working directory.
			InputStream in = getClass().getResourceAsStream("/" + name);
			if (in == null) {
				in = new FileInputStream(name);
			}
			KeyStore ks = KeyStore.getInstance("JKS");
			try {
				ks.load(in, password);
			} finally {
				in.close();
			}
			Signature signer = Signature.getInstance("SHA1withRSA");
			// The private key is read with the same password as the store.
			signer.initSign((PrivateKey) ks.getKey("server", password));
			signer.update(key);
			signature = signer.sign();
			certificate = ks.getCertificate("server").getEncoded();
		} catch (Exception e) {
			logger.error("cannot sign the session key with the key store of xrs.xml SSLServer", e);
		}
	}
}
