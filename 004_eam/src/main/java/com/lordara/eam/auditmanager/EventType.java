/*
 * A fixed set of audit record kinds; the private constructor allows only the three constants, and
 * their names start each audit line.
 */
package com.lordara.eam.auditmanager;

/**
 * 감사 기록의 종류.
 */
public final class EventType {

	public static final EventType SYSTEM = new EventType("SYSTEM");

	public static final EventType AUTHENTICATION = new EventType("AUTHENTICATION");

	public static final EventType AUTHORIZATION = new EventType("AUTHORIZATION");

	private final String name;

	private EventType(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
