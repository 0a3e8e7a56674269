package com.lordara.eam.auditmanager;

import java.util.Vector;

import org.apache.log4j.Level;

/**
 * 컴포넌트들이 감사 기록을 남기는 창구.
 * 기록은 AuditManager 의 큐에 넣어지고 호출한 쪽은 기다리지 않는다.
 */
public class Audit {

	private Audit() {
	}

	public static void info(EventType type, Vector message) {
		AuditManager.getInstance().enqueue(Level.INFO, type, message);
	}

	public static void warn(EventType type, Vector message) {
		AuditManager.getInstance().enqueue(Level.WARN, type, message);
	}

	public static void error(EventType type, Vector message) {
		AuditManager.getInstance().enqueue(Level.ERROR, type, message);
	}

	public static void fatal(EventType type, Vector message) {
		AuditManager.getInstance().enqueue(Level.FATAL, type, message);
	}

	/**
	 * API 를 통한 관리 작업(ASSIGN_USER 등)을 기록한다.
	 *
	 * @param operation 작업 이름
	 * @param args 작업의 인자
	 * @param result "SUCCESS" 또는 "FAILED"
	 */
	public static void makeAPIAudit(String operation, Vector args, String result) {
		Vector message = new Vector(args.size() + 2);
		message.add(operation);
		message.addAll(args);
		message.add(result);
		info(EventType.SYSTEM, message);
	}
}
