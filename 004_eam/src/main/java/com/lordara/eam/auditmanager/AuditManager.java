/*
 * Buffers audit records in a shared queue and writes them to the auditlog logger from one daemon
 * thread. enqueue formats a record, adds it and wakes that thread. writeLoop waits for records and
 * drains them through flush. endTask clears writer, wakes the thread so it exits, and then drains
 * what is left on the calling thread. When init has not run, there is no writer thread, so enqueue
 * drains the queue itself.
 */
package com.lordara.eam.auditmanager;

import com.lordara.eam.xmlrpc.XmlRpcComponent;

import java.util.LinkedList;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 감사 기록을 큐에 모아 별도 스레드에서 log4j logger "auditlog" 로 기록하는 컴포넌트.
 * 한 줄은 "종류|항목1|항목2|..." 형식이다.
 */
public class AuditManager extends XmlRpcComponent {

	private static Logger logger = Logger.getLogger(AuditManager.class);

	private static final Logger auditlog = Logger.getLogger("auditlog");

	private static AuditManager instance;

	private final LinkedList queue = new LinkedList();

	private Thread writer;

	private AuditManager() {
	}

	public static synchronized AuditManager getInstance() {
		if (instance == null) {
			instance = new AuditManager();
		}
		return instance;
	}

	protected synchronized boolean init() {
		if (writer == null) {
			writer = new Thread("AuditManager") {
				public void run() {
					writeLoop();
				}
			};
			writer.setDaemon(true);
			writer.start();
		}
		status = STATUS_OK;
		return true;
	}

	protected boolean halt() {
		endTask();
		status = STATUS_NONE;
		return true;
	}

	public String getVersion() {
		return "$Id: AuditManager.java,v 1.0 $";
	}

	void enqueue(Level level, EventType type, Vector message) {
		// For example, type SYSTEM with message [op, a, SUCCESS] becomes the line
		// SYSTEM|op|a|SUCCESS.
		StringBuffer line = new StringBuffer(type.toString());
		for (int i = 0; i < message.size(); i++) {
			line.append('|').append(message.get(i));
		}
		Object[] record = { level, line.toString() };
		synchronized (queue) {
			queue.addLast(record);
			queue.notifyAll();
		}
		if (writer == null) {
			// 기록하는 스레드가 없으면(컴포넌트로 등록되지 않은 경우) 바로 기록한다.
			endTask();
		}
	}

	private void writeLoop() {
		while (true) {
			synchronized (queue) {
				// A null writer ends the wait even when the queue is empty, so endTask can stop
				// the thread; the check below then returns and leaves any remaining records to
				// endTask's own flush.
				while (queue.isEmpty() && writer != null) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (writer == null) {
					return;
				}
			}
			flush();
		}
	}

	private void flush() {
		while (true) {
			Object[] record;
			synchronized (queue) {
				if (queue.isEmpty()) {
					return;
				}
				record = (Object[]) queue.removeFirst();
			}
			auditlog.log((Level) record[0], record[1]);
		}
	}

	/**
	 * 남은 기록을 모두 쓰고 기록 스레드를 멈춘다. (데몬 종료 시)
	 */
	public void endTask() {
		synchronized (queue) {
			writer = null;
			queue.notifyAll();
		}
		flush();
		logger.debug("audit queue flushed");
	}
}
