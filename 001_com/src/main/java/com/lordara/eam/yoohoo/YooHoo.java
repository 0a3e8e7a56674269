package com.lordara.eam.yoohoo;

import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;
import com.lordara.eam.xmlrpc.XmlRpcComponent;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * YooHoo: 데몬들 사이의 heartbeat.
 *
 * nexess.xml 의 Host 들(설정 순서) 중 AdminEngine 이 살아 있는 첫 호스트가 master AE 이다.
 * master 호스트의 YooHoo 가 주기적으로 각 AdminEngine 의 ASL 을
 * AdminEngine.updateASL(masterAE 이름) 으로 모으고, 모은 GASL 을
 * AdminEngine.sayGASL 로 모두에게 알린다.
 * 다른 호스트의 XML-RPC 포트는 이 호스트의 포트와 같다고 본다.
 */
public class YooHoo extends XmlRpcComponent {

	private static Logger logger = Logger.getLogger(YooHoo.class);

	/** heartbeat 간격 (YooHooInfo 는 20초가 지난 GASL 을 버린다) */
	private static final long PERIOD = 5000;

	private Timer timer;

	/** 설정된 호스트 이름들 */
	private Vector hostNames = new Vector();

	private int port;

	protected synchronized boolean init() {
		reloadConfig();
		timer = new Timer("YooHoo", true);
		timer.schedule(new TimerTask() {
			public void run() {
				heartbeat();
			}
		}, 1000, PERIOD);
		status = STATUS_OK;
		return true;
	}

	protected synchronized boolean halt() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		status = STATUS_NONE;
		return true;
	}

	public String getVersion() {
		return "$Id: YooHoo.java,v 1.0 $";
	}

	/**
	 * nexess.xml 의 호스트 목록을 다시 읽는다.
	 */
	public synchronized void reloadConfig() {
		Vector names = new Vector();
		List hosts = ConfigHelper.getHosts();
		for (int i = 0; i < hosts.size(); i++) {
			names.add(((Element) hosts.get(i)).getAttributeValue("name"));
		}
		hostNames = names;
		port = ConfigHelper.getPortByType("XML-RPC");
		logger.debug("YooHoo hosts " + hostNames + " port " + port);
	}

	private XmlRpcClientLite client(String hostName) throws Exception {
		return new XmlRpcClientLite("http://" + hostName + ":" + port + "/");
	}

	void heartbeat() {
		Vector names;
		synchronized (this) {
			names = hostNames;
		}
		String master = null;
		for (int i = 0; i < names.size() && master == null; i++) {
			String name = (String) names.get(i);
			try {
				Object st = client(name).execute("AdminEngine.getStatus", new Vector());
				if (new Integer(STATUS_OK).equals(st)) {
					master = name;
				}
			} catch (Exception e) {
				logger.debug("AdminEngine of " + name + " is not alive: " + e);
			}
		}
		if (master == null || !master.equals(getHostName())) {
			// master 호스트의 YooHoo 만 GASL 을 만든다.
			return;
		}

		Vector gasl = new Vector();
		Vector alive = new Vector();
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.get(i);
			try {
				Vector param = new Vector(1);
				param.add(master);
				Vector asl = (Vector) client(name).execute("AdminEngine.updateASL", param);
				gasl.add(makeASL(name, asl));
				alive.add(name);
			} catch (Exception e) {
				logger.debug("updateASL of " + name + " failed: " + e);
			}
		}

		Vector param = new Vector(1);
		param.add(gasl);
		for (int i = 0; i < alive.size(); i++) {
			String name = (String) alive.get(i);
			try {
				client(name).execute("AdminEngine.sayGASL", param);
			} catch (Exception e) {
				logger.warn("sayGASL to " + name + " failed: " + e);
			}
		}
	}

	/**
	 * updateASL 의 결과 [ASL(base64), 호스트 이름, 포트] 로 GASL 의 한 항목을 만든다.
	 * 이 호스트의 것이면 CPU 와 메모리 상태를 채운다.
	 */
	private Hashtable makeASL(String name, Vector asl) throws Exception {
		Hashtable ht = new Hashtable();
		ht.put("Host IP", InetAddress.getByName(name).getHostAddress());
		ht.put("Host name", asl.get(1));
		ht.put("Host port", asl.get(2));
		ht.put("component info", asl.get(0));

		double load = 0, cpu = 0, memoryTotal = 0, memoryFree = 0;
		int cpus = 0;
		if (name.equals(getHostName())) {
			java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
			load = Math.max(0, os.getSystemLoadAverage());
			cpus = os.getAvailableProcessors();
			if (os instanceof com.sun.management.OperatingSystemMXBean) {
				com.sun.management.OperatingSystemMXBean sos = (com.sun.management.OperatingSystemMXBean) os;
				cpu = Math.max(0, sos.getCpuLoad() * 100);
				memoryTotal = sos.getTotalMemorySize();
				memoryFree = sos.getFreeMemorySize();
			}
		}
		ht.put("CPU 1-load avr", new Double(load));
		ht.put("CPU User", new Double(cpu));
		ht.put("CPU Sys", new Double(0));
		ht.put("CPU Idle", new Double(100 - cpu));
		ht.put("CPU num", new Integer(cpus));
		ht.put("Memory used", new Double(memoryTotal - memoryFree));
		ht.put("Memory total", new Double(memoryTotal));
		ht.put("Bandwidth", new Integer(0));
		return ht;
	}
}
