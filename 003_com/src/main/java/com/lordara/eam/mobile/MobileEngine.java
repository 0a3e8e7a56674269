package com.lordara.eam.mobile;

import com.lordara.eam.xmlrpc.XmlRpcComponent;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 모바일 토큰 엔진 (XML-RPC 이름 "MobileEngine", NXMobileAPI 가 부른다).
 *
 * setMobileToken 이 MobileManager 로 만든 토큰을 HMAC 키로 맡아 두고,
 * getMobileToken 이 그 HMAC 키로 토큰을 한 번 꺼내 MobileManager 로 검증한다.
 */
public class MobileEngine extends XmlRpcComponent {

	private static Logger logger = Logger.getLogger(MobileEngine.class);

	/** HMAC 키 -> {암호화된 토큰, targetURL} */
	private Hashtable tokens = new Hashtable();

	protected boolean init() {
		status = STATUS_OK;
		return true;
	}

	protected boolean halt() {
		tokens.clear();
		status = STATUS_NONE;
		return true;
	}

	public String getVersion() {
		return "$Id: MobileEngine.java,v 1.0 $";
	}

	/**
	 * @return [HMAC 키, 암호화된 토큰]
	 */
	public Vector setMobileToken(String userId, String IP, String TOA, String targetURL,
			String temp, String LAT) throws Exception {
		// ret is [HMAC key, encrypted token]. The HMAC key becomes the map key, so a new token
		// with the same HMAC key replaces the old one.
		Vector ret = MobileManager.makeMobileToken(userId, IP, TOA, targetURL, temp, LAT);
		// Expired tokens are dropped only here, when a new token is stored. getMobileToken never
		// purges.
		purgeExpired();
		tokens.put(ret.get(0), new String[] { (String) ret.get(1), targetURL });
		logger.debug("mobile token of " + userId + " for " + targetURL);
		return ret;
	}

	/**
	 * @return MobileManager.verifyMobileToken 의 결과: ["0", 사용자 ID, temp], 또는 ["2"] (5분이 지남),
	 *         모르는 HMAC 키이면 ["3"] (HMAC 불일치)
	 */
	public Vector getMobileToken(String hmacKey) {
		// remove makes each token usable once. A second call with the same key gets ["3"].
		String[] token = (String[]) tokens.remove(hmacKey);
		if (token == null) {
			Vector ret = new Vector(1);
			ret.add("3");
			return ret;
		}
		return MobileManager.verifyMobileToken(hmacKey, token[0], token[1]);
	}

	/** 5분이 지난 (검증 결과 "2") 토큰을 지운다. */
	private void purgeExpired() {
		// The lock keeps other threads' Hashtable put and remove out while iterating. Without it
		// the iterator can throw ConcurrentModificationException.
		synchronized (tokens) {
			Iterator it = tokens.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				String[] token = (String[]) e.getValue();
				Vector res;
				try {
					res = MobileManager.verifyMobileToken((String) e.getKey(), token[0], token[1]);
				} catch (RuntimeException re) {
					it.remove(); // 검증할 수 없는 토큰은 끝내 쓰이지 못한다
					continue;
				}
				if ("2".equals(res.get(0))) {
					it.remove();
				}
			}
		}
	}
}
