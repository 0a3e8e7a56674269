package com.lordara.eam.nls;

import com.lordara.eam.keymanager.KeyManager;
import com.lordara.eam.overseer.Listener;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * <p>
 * NLSReceiver와 연동하여 새로운 환경 변수를 획득하는 Listener Class
 * </p>
 * 
 */
public class NLSListener extends Listener {

	protected static final Logger logger = Logger.getLogger(NLSListener.class);

    /**
     * Listener 생성자
     *
     * @param port 수신 포트
     */
	public NLSListener(int port) {
		super(port);
	}

    /**
     * 새롭게 초기화된 환경 변수를 Environment 클래스에 저장한다.
     *
     * @param params NLSReceiver로부터 수신한 새로운 환경변수들
     * @return 환경변수를 Environment 클래스에 성공적으로 저장하였을 경우 true, 저장에 실패하였을 경우 false를 반환한다.
     */
	protected boolean listen(Vector params) {

		logger.info("listen = " + params);

		return Environment.setEnvironment(params);
	}

    /**
     * 최신 상태 정보를 넘겨주기 위한 메소드이며, watch 수행 시 초기화가 완료된 경우 2, 아직 초기화되지 않은 경우 1을 반환한다.<p>
     * 관리 대상 웹서버가 cipher mode이고 hash 값에 차이가 있는 경우 return value는 3이 된다.
     * 
     * @see com.lordara.eam.overseer.Listener#watch(java.util.Vector)
     */
	protected int watch(Vector params) {

		String gndKeyHash = (String) params.get(0);
		String nlsKeyHash = String
		        .valueOf(KeyManager.hashKey(Environment.getKey()));

		if (Environment.isCipher()) { 
		    if (gndKeyHash == null || nlsKeyHash == null || !gndKeyHash.equals(nlsKeyHash)) {
                logger.debug("ND  KeyHash = " + gndKeyHash);
                logger.debug("NLS KeyHash = " + nlsKeyHash);
				return 3; // 대칭키 hash 불일치
	        }
		}

		if (Environment.isInitialized()) {
			return 2; // ok well
		} else {
			return 1; // no init yet
		}
	}
}
