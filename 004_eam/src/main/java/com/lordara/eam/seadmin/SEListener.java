package com.lordara.eam.seadmin;

import com.lordara.eam.overseer.Listener;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * SmartEnforcer 쪽 listener. SEReceiver 가 Overseer 에게서 받은 정보를
 * SharedMemoryEmulator 에 넘긴다 (seAdmin.listener 와 같은 순서의 Vector).
 *
 * @see com.lordara.eam.seadmin.SEReceiver
 */
public class SEListener extends Listener {

	protected static final Logger logger = Logger.getLogger(SEListener.class);

	public SEListener(int port) {
		super(port);
	}

	protected boolean listen(Vector params) {
		logger.info("listen = " + params);
		return new SharedMemoryEmulator().listener(params) == 1;
	}

	/**
	 * 2 : SharedMemoryEmulator 가 초기화되어 있다, 1 : 아직 아니다.
	 */
	protected int watch(Vector params) {
		return SharedMemoryEmulator.isInitialized() ? 2 : 1;
	}
}
