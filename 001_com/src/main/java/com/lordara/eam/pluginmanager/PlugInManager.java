package com.lordara.eam.pluginmanager;

import com.lordara.eam.xmlrpc.XmlRpcComponent;

import org.apache.log4j.Logger;

/**
 * 플러그인 관리자. 설정이 바뀌면 AdminEngine 이 reloadPlugIns() 를 부른다.
 * 이 배포판에는 플러그인이 없으므로 다시 읽을 것이 없다.
 */
public class PlugInManager extends XmlRpcComponent {

	private static Logger logger = Logger.getLogger(PlugInManager.class);

	protected boolean init() {
		status = STATUS_OK;
		return true;
	}

	protected boolean halt() {
		status = STATUS_NONE;
		return true;
	}

	public String getVersion() {
		return "$Id: PlugInManager.java,v 1.0 $";
	}

	public void reloadPlugIns() {
		logger.info("reloadPlugIns: no plug-ins are installed");
	}
}
