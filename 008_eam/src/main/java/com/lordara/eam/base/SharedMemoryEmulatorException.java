package com.lordara.eam.base;

/**
 * SmartEnforcer/NLS 가 PDE, 로그인 서버, AuthEngine 정보를 갖고 있지 않거나
 * 그 중 하나를 고르지 못할 때 던지는 예외.
 * NLS command 들이 catch 없이 부르므로 unchecked 이다.
 */
public class SharedMemoryEmulatorException extends RuntimeException {

	public SharedMemoryEmulatorException() {
		super();
	}

	public SharedMemoryEmulatorException(String msg) {
		super(msg);
	}
}
