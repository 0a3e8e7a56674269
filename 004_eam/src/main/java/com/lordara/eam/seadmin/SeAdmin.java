/*
 * Sends the live PDE URLs and the reachable login-server URLs, with the error page, session and
 * reuse times, cookie domain, enable flag and HMAC key, to every listener of every configured
 * SmartEnforcer through "seAdmin.listener". init and both change notifications always send, while
 * checkNLSAndPDEServers sends only when the URL lists have changed since the last send. Every path
 * goes through the synchronized push, so lastServers is read and replaced under one lock.
 */
package com.lordara.eam.seadmin;

import com.lordara.eam.adminengine.AdminEngine;
import com.lordara.eam.adminengine.NDComponentInfo;
import com.lordara.eam.adminengine.YooHooInfo;
import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.keymanager.KeyManager;
import com.lordara.eam.nls.NLSWatcher;
import com.lordara.eam.overseer.ListenerInfo;
import com.lordara.eam.overseer.NonNDComponentConfigHelper;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;
import com.lordara.eam.xmlrpc.XmlRpcComponent;
import com.lordara.eam.xmlrpc.XmlRpcDaemon;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * SmartEnforcer 관리자: 데몬 쪽에서 SmartEnforcer 의 SharedMemoryEmulator 에
 * PDE 서버, 로그인 서버(NLS), 에러 페이지, 세션 설정, 쿠키 HMAC 키를
 * XML-RPC "seAdmin.listener" 로 알려준다.
 *
 * 대상은 nexess.xml Components/NonNDComponents 의 SE 들의 Listeners/Url 이다.
 * PDE 는 GASL 에서 상태가 OK 인 것, NLS 는 LoginUrl 이 응답하는 것(NLSWatcher 가
 * 등록되어 있으면 그것으로 확인)을 알려준다.
 */
public class SeAdmin extends XmlRpcComponent {

	private static Logger logger = Logger.getLogger(SeAdmin.class);

	private SmartSelectAlgorithm algorithm = new SimpleAlgorithm();

	private NonNDComponentConfigHelper helper = new NonNDComponentConfigHelper();

	/** 마지막으로 알려준 PDE, NLS 목록 */
	private List lastServers = new ArrayList();

	protected boolean init() {
		status = STATUS_OK;
		notifyConfigChange();
		return true;
	}

	protected boolean halt() {
		status = STATUS_NONE;
		lastServers = new ArrayList();
		return true;
	}

	public String getVersion() {
		return "$Id: SeAdmin.java,v 1.0 $";
	}

	/** GASL 을 받을 때마다 불린다. 서버 목록이 바뀌었을 때만 알린다. */
	public void checkNLSAndPDEServers() {
		push(false);
	}

	public void notifyASLChange() {
		push(true);
	}

	public void notifyConfigChange() {
		push(true);
	}

	private synchronized void push(boolean always) {
		try {
			List pdeUrls = getLivePDEUrls();
			List nlsUrls = new ArrayList();
			String errorUrl = "";
			List nlss = helper.getNLSs();
			for (int i = 0; i < nlss.size(); i++) {
				Element nls = (Element) nlss.get(i);
				String loginUrl = helper.getSubElementValue(nls, "LoginUrl");
				if (isLoginServerLive(loginUrl)) {
					nlsUrls.add(loginUrl);
					// The error URL comes from the first live NLS only; if no NLS is live, it
					// stays the empty string.
					if (errorUrl.length() == 0) {
						errorUrl = helper.getSubElementValue(nls, "ErrorUrl");
					}
				}
			}
			List servers = new ArrayList();
			servers.add(pdeUrls);
			servers.add(nlsUrls);
			// servers is [pdeUrls, nlsUrls], and List.equals compares in order, so [[a,b],[x]]
			// against [[b,a],[x]] counts as a change and is sent.
			if (!always && servers.equals(lastServers)) {
				return;
			}
			// lastServers is replaced before any call is made; a failed call below resets it.
			lastServers = servers;

			List ses = helper.getSEs();
			for (int i = 0; i < ses.size(); i++) {
				Element se = (Element) ses.get(i);
				// The slots follow the order SharedMemoryEmulator.listener reads: two
				// placeholders, error URL, session time, cookie domain, reuse time, enable flag,
				// HMAC key, NLS list, then PDE list.
				Vector param = new Vector(10);
				param.add("DEPRECATED");
				param.add("DEPRECATED");
				param.add(errorUrl);
				param.add(new Integer(helper.getSessionTime()));
				param.add(helper.getSubElementValue(se, "CookieDomain"));
				param.add(new Integer(helper.getReuseTime()));
				param.add(new Boolean(helper.getSeEnable(se)));
				param.add(KeyManager.getHMacKey());
				param.add(algorithm.makeServerVector(nlsUrls));
				param.add(algorithm.makeServerVector(pdeUrls));
				List listeners = helper.getListenerInfos(se);
				for (int j = 0; j < listeners.size(); j++) {
					String url = ((ListenerInfo) listeners.get(j)).url;
					try {
						Object result = new XmlRpcClientLite(url).execute("seAdmin.listener", param);
						logger.info("seAdmin.listener " + url + " : " + result);
					} catch (Exception e) {
						logger.warn("seAdmin.listener " + url + " failed: " + e);
						// Emptying lastServers makes the next checkNLSAndPDEServers see a
						// difference, so every SmartEnforcer is sent the lists again.
						lastServers = new ArrayList();
					}
				}
			}
		} catch (Exception e) {
			logger.error("SeAdmin failed to notify SmartEnforcers", e);
		}
	}

	/** GASL 에서 상태가 OK 인 PDE 의 URL 들 */
	private List getLivePDEUrls() throws Exception {
		List urls = new ArrayList();
		YooHooInfo info = AdminEngine.getInstance().getYooHooInfo();
		// With no YooHooInfo or no PDE entry, the result is an empty list, and that empty list is
		// still sent.
		List pdes = info == null ? null : (List) info.getCompoHash().get(
				String.valueOf(ConfigHelper.getComponentIDByIdentifier("PDE")));
		for (int i = 0; pdes != null && i < pdes.size(); i++) {
			NDComponentInfo pde = (NDComponentInfo) pdes.get(i);
			if (pde.getStatus() == STATUS_OK) {
				urls.add(pde.getUrl());
			}
		}
		return urls;
	}

	private boolean isLoginServerLive(String loginUrl) throws Exception {
		Object watcher = XmlRpcDaemon.getInstance().getComponent("NLSWatcher");
		if (watcher instanceof NLSWatcher) {
			return ((NLSWatcher) watcher).isLoginServerLive(loginUrl);
		}
		// When no NLSWatcher is registered, every configured login server counts as live.
		return true;
	}
}
