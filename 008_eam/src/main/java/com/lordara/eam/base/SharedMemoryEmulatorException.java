package com.lordara.eam.base;

/**
 * SmartEnforcer/NLS 의 공유 설정(SharedMemoryEmulator, Environment)에서 서버를 고르지 못했을 때.
 * 많은 메서드가 선언만 하고 잡지 않으므로 unchecked 이다.
 */
public class SharedMemoryEmulatorException extends RuntimeException {
    public SharedMemoryEmulatorException() {
        super();
    }

    public SharedMemoryEmulatorException(String msg) {
        super(msg);
    }
}
