/*
 * Picks out which components the local KeyManager should be told about, using two status lists.
 * filter builds a live list (wanted ND entries plus non-ND entries whose status is not 0) and a
 * waken list (changed wanted ND entries plus changed non-ND entries with status 3). It then
 * removes the master KeyManager, the live KeyManager entry whose URL holds this host's IP, from
 * both lists. Finally it hands both lists to the KeyManager registered with XmlRpcDaemon.
 */
package com.lordara.eam.keymanager;

import com.lordara.eam.adminengine.ComponentInfo;
import com.lordara.eam.adminengine.ComponentInfoList;
import com.lordara.eam.xmlrpc.XmlRpcDaemon;
import com.lordara.eam.xmlrpc.XmlRpcDaemonException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class FilterForKeyManager {
	private static Logger logger = Logger.getLogger(FilterForKeyManager.class);
	/**
	 * Identifiers of the ND components to keep; both extract methods skip ND entries with any
	 * other identifier.
	 */
	private static final List wantedNDComponents;

	static {
		String[] wantedIdentifiers = { "PDE", "KeyManager", "AuthEngine", "Overseer" };
		wantedNDComponents = Arrays.asList(wantedIdentifiers);
	}

	public void filter(ComponentInfoList liveNDComponents,
			ComponentInfoList nonNDComponents) {

		ComponentInfoList liveComponents =
			extractLiveComponents(liveNDComponents, nonNDComponents);

		ComponentInfoList wakenComponents =
			extractWakenComponents(liveNDComponents, nonNDComponents);

		ComponentInfo masterKeyManger = null;
		// Only UnknownHostException is caught, and it stops the method before anything reaches the
		// KeyManager; the IllegalStateException for a missing master goes to the caller.
		try {
			masterKeyManger = getMasterKeyManagerInfo(liveComponents);
			// Removing the master from both lists means the KeyManager is not given its own entry.
			liveComponents.remove(masterKeyManger);
			wakenComponents.remove(masterKeyManger);
		} catch (UnknownHostException e) {
			logger.error("Exception on getting master KeyManager." + e);
			return;
		}

		KeyManager keyManager = getKeyManager();
		keyManager.setComponents(liveComponents);

		logger.debug("wakenComponents = " + wakenComponents);
		// setWakenComponent is called only when at least one component was found changed.
		if (wakenComponents.size() != 0) {
			keyManager.setWakenComponent(wakenComponents);
		}
	}

	/**
	 * live 컴퍼넌트들을 추출
	 */
	ComponentInfoList extractLiveComponents(ComponentInfoList liveNDComponents,
			ComponentInfoList nonNDComponents) {

		ComponentInfoList filteredLiveNDComponents = new ComponentInfoList();
		int size = liveNDComponents.size();
		for (int i = 0; i < size; i ++) {
			ComponentInfo component = (ComponentInfo) liveNDComponents.get(i);
			if (! wantedNDComponents.contains(component.getIdentifier())) {
				continue;
			}
			filteredLiveNDComponents.add(component);
		}
		// Copies nonNDComponents, then removes the entries with status 0, so non-ND entries of
		// every other status count as live.
		ComponentInfoList liveNonNDComponents =
			new ComponentInfoList(nonNDComponents);
		liveNonNDComponents.removeAll(nonNDComponents
				.filterByStatus(0));
		ComponentInfoList liveComponents = new ComponentInfoList();
		liveComponents.addAll(liveNonNDComponents);
		liveComponents.addAll(filteredLiveNDComponents);
		return liveComponents;
	}

	/**
	 * waken 컴퍼넌트만 추출
	 */
	ComponentInfoList extractWakenComponents(ComponentInfoList liveNDComponents,
			ComponentInfoList nonNDComponents) {
		ComponentInfoList filteredLiveNDComponents = new ComponentInfoList();
		int size = liveNDComponents.size();
		for (int i = 0; i < size; i ++) {
			ComponentInfo component = (ComponentInfo) liveNDComponents.get(i);
			if (! wantedNDComponents.contains(component.getIdentifier())) {
				continue;
			}
			filteredLiveNDComponents.add(component);
		}
		// Wanted ND entries need only a change flag to count as waken; non-ND entries must also
		// have status 3.
		ComponentInfoList wakenNDComponents =
			filteredLiveNDComponents.filterByIsChanged(true);
		ComponentInfoList wakenNonNDComponents =
			nonNDComponents
			.filterByStatus(3)
			.filterByIsChanged(true);
		ComponentInfoList wakenComponents = new ComponentInfoList();
		wakenComponents.addAll(wakenNDComponents);
		wakenComponents.addAll(wakenNonNDComponents);
		return wakenComponents;
	}

	/**
	 * Returns the first live KeyManager whose URL contains the local IP as a standalone address.
	 */
	ComponentInfo getMasterKeyManagerInfo(ComponentInfoList liveComponents)
			throws UnknownHostException {
		String localIp = getLocalIp();
		int size = liveComponents.size();
		for (int i = 0; i < size; i ++) {
			ComponentInfo component = (ComponentInfo) liveComponents.get(i);
			if ((!component.getIdentifier().equals("KeyManager"))
					|| !containsAddress(component.getUrl(), localIp)) {
				continue;
			}
			return component;
		}
		throw new IllegalStateException("There is No live master KeyManager");
	}

	/** url 안에 address가 독립된 주소로 들어 있는지 확인한다. */
	private static boolean containsAddress(String url, String address) {
		int from = url.indexOf(address);
		while (from != -1) {
			int end = from + address.length();
			boolean startOk = from == 0
					|| !(Character.isLetterOrDigit(url.charAt(from - 1)) || url.charAt(from - 1) == '.');
			boolean endOk = end == url.length()
					|| !(Character.isLetterOrDigit(url.charAt(end)) || url.charAt(end) == '.');
			if (startOk && endOk) return true;
			from = url.indexOf(address, from + 1);
		}
		return false;
	}

	private String getLocalIp() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostAddress();
	}

	private KeyManager getKeyManager() {
		XmlRpcDaemon xrd = null;
		try {
			xrd = XmlRpcDaemon.getInstance();
		} catch (XmlRpcDaemonException xrde) {
			logger.fatal("This won't happen.", xrde);
		}

		// The KeyManager is the component registered under the name KeyManager in the XmlRpcDaemon
		// singleton.
		KeyManager keyManager = (KeyManager) xrd.getComponent("KeyManager");
		if (keyManager == null) {
			throw new IllegalStateException("There is No registered KeyManager");
		}
		return keyManager;
	}
}
