package com.lordara.eam.base;

/**
 * SmartEnforcer/NLS 가 가진 서버 목록(AuthEngine, NLS, PDE)에서 서버를 고를 수 없을 때.
 * NLS command 들이 잡지 않고 지나가므로 unchecked 이다.
 */
public class SharedMemoryEmulatorException extends RuntimeException {

	public SharedMemoryEmulatorException(String msg) {
		super(msg);
	}
}
