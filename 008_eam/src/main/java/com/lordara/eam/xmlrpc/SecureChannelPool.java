/*
 * Keeps one lazily created, shared pool that maps each host and port to a ConnectionManager.
 * getSocket and getConnetionManager create a manager on first use, with a minimum of 1 and a
 * maximum of 2, and then hand out its sockets or the manager itself. putSocket and lostSocket
 * return a socket to, or report it lost to, an existing manager, and do nothing if none exists.
 * reset closes every manager's sockets and starts over, and refresh reinitialises managers that
 * hold no sockets.
 */
package com.lordara.eam.xmlrpc;

import com.lordara.eam.config.Configure;

import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;

public class SecureChannelPool {
	private static SecureChannelPool scp;

	private final static int DEFAULT_MAX = 2;

	private final static int DEFAULT_MIN = 1;

	/**
	 * The key is hostname followed by port with no separator, so "srv" and 5480 give "srv5480".
	 */
	HashMap connectionManagers = new HashMap();

	@SuppressWarnings("unused")
	private Configure dc;

	@SuppressWarnings("unused")
	private Configure nc;

	private SecureChannelPool() {
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized SecureChannelPool getInstance() {
		if (scp == null) {
			scp = new SecureChannelPool();
		}

		return scp;
	}

	public void reset() {
		Iterator iter = connectionManagers.values().iterator();
		ConnectionManager cm = null;

		while (iter.hasNext()) {
			cm = (ConnectionManager) iter.next();
			cm.closeAllSocket();
		}

		// A new map is installed, so later requests build fresh managers.
		connectionManagers = new HashMap();
	}

	public void refresh() throws ConnectionManagerException {
		Iterator iter = connectionManagers.values().iterator();
		ConnectionManager cm = null;

		while (iter.hasNext()) {
			cm = (ConnectionManager) iter.next();
			// Only managers with no sockets in use and none available are reinitialised.
			if ((cm.getInUse() == 0) && (cm.getAvailable() == 0)) {
				cm.init();
			}
		}
	}

	public static Socket getSocket(String hostname, int port)
			throws ConnectionManagerException {
		scp = getInstance();

		ConnectionManager cm;
		// Lookup and insert happen under the pool lock, so concurrent callers for one host share
		// one manager.
		synchronized (scp) {
			cm = (ConnectionManager) scp.connectionManagers
					.get(new StringBuffer().append(hostname).append(port)
							.toString());

			if (cm == null) {
				cm = new ConnectionManager(hostname, port, DEFAULT_MIN, DEFAULT_MAX);
				scp.connectionManagers.put(new StringBuffer().append(hostname)
						.append(port).toString(), cm);
			}
		}

		// The socket is requested after the lock is released, so waiting on one host does not
		// block lookups for others.
		return cm.getSocket();
	}

	public static ConnectionManager getConnetionManager(String hostname,
			int port) throws ConnectionManagerException {
		scp = getInstance();

		ConnectionManager cm;
		synchronized (scp) {
			cm = (ConnectionManager) scp.connectionManagers
					.get(new StringBuffer().append(hostname).append(port)
							.toString());

			if (cm == null) {
				cm = new ConnectionManager(hostname, port, DEFAULT_MIN, DEFAULT_MAX);
				scp.connectionManagers.put(new StringBuffer().append(hostname)
						.append(port).toString(), cm);
			}
		}

		return cm;
	}

	public static void lostSocket(String hostname, int port, Socket socket)
			throws ConnectionManagerException {
		scp = getInstance();

		ConnectionManager cm = (ConnectionManager) scp.connectionManagers
				.get(new StringBuffer().append(hostname).append(port)
						.toString());

		// A socket for a host with no manager, for example after reset, is ignored.
		if (cm != null) {
			cm.lostSocket(socket);
		}
	}

	public static void putSocket(String hostname, int port, Socket socket) {
		scp = getInstance();

		ConnectionManager cm = (ConnectionManager) scp.connectionManagers
				.get(new StringBuffer().append(hostname).append(port)
						.toString());

		// As in lostSocket, a missing manager means the socket is not taken back.
		if (cm != null) {
			cm.putSocket(socket);
		}
	}
}
