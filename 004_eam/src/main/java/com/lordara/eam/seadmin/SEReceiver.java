package com.lordara.eam.seadmin;

import com.lordara.eam.base.AdvancedProperties;
import com.lordara.eam.overseer.Listener;
import com.lordara.eam.overseer.Receiver;
import com.lordara.util.Base64Util;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * SmartEnforcer 쪽 receiver (nexess.xml NonNDComponents/SE 의 url + "/" + receiverName).
 * Overseer 의 SEAnnouncer 가 보낸 정보를 SharedMemoryEmulator.listener 의 순서로 바꾸어
 * SEListener 들에게 넘긴다.
 */
public class SEReceiver extends Receiver {

	protected static final Logger logger = Logger.getLogger(SEReceiver.class);

	Listener listener;

	// 설정된 포트들 중 처음으로 열리는 포트에서 listener를 시작한다.
	protected boolean startWebServer(String portStr) {
		StringTokenizer st = new StringTokenizer(portStr, " ;,");
		String tempPort = null;
		int size = st.countTokens();
		for (int i = 0; i < size; i++) {
			try {
				tempPort = st.nextToken();
				listener = new SEListener(Integer.parseInt(tempPort));
				listener.start();
				logger.info("start SEListener WebServer port = " + tempPort);
				return true;
			} catch (NumberFormatException ne) {
				logger.error("broken config port : " + tempPort, ne);
			} catch (IOException ioe) {
				logger.error("already in use port : " + tempPort);
			}
		}
		return false;
	}

	protected boolean stopWebServer() {
		listener.stop();
		listener = null;
		return true;
	}

	protected List getTarget(AdvancedProperties prop) {
		return prop.getEnumeratedProperties("listener.url");
	}

	/**
	 * SharedMemoryEmulator.listener 의 순서:
	 * 0, 1. DEPRECATED, 2. error url, 3. session time, 4. cookie domain, 5. reuse time,
	 * 6. enable, 7. cookie HMAC key, 8. 로그인 서버들, 9. PDE 서버들
	 */
	protected Vector getInfo(AdvancedProperties prop) {
		Vector result = new Vector();
		result.add("DEPRECATED");
		result.add("DEPRECATED");
		result.add(prop.getProperty("error.url"));
		result.add(new Integer(prop.getProperty("session_time")));
		result.add(prop.getProperty("cookie.domain"));
		result.add(new Integer(prop.getProperty("cookie.reuse_time")));
		result.add(Boolean.valueOf(prop.getProperty("se.enable")));
		try {
			result.add(Base64Util.decode(prop.getProperty("cookie.hmac.key").getBytes()));
		} catch (IOException ioe) {
			throw new IllegalArgumentException("broken cookie.hmac.key : " + ioe.getMessage());
		}
		result.add(makeServerInfo(prop.getEnumeratedProperties("nls.url"), prop.getEnumeratedProperties("nls.probabilities")));
		result.add(makeServerInfo(prop.getEnumeratedProperties("pde.url"), prop.getEnumeratedProperties("pde.probabilities")));
		return result;
	}

	/**
	 * URL 마다 Hashtable {url, probability} 의 Vector.
	 */
	private Vector makeServerInfo(List servers, List probabilities) {
		Vector result = new Vector();
		for (int i = 0; i < servers.size(); i++) {
			Hashtable unit = new Hashtable();
			unit.put("url", servers.get(i));
			unit.put("probability", new Integer((String) probabilities.get(i)));
			result.add(unit);
		}
		return result;
	}
}
