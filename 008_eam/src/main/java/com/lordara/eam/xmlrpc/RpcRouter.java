package com.lordara.eam.xmlrpc;

import com.lordara.eam.adminengine.AdminEngine;
import com.lordara.eam.adminengine.NDComponentInfo;
import com.lordara.eam.adminengine.YooHooInfo;
import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.config.Configure;
import com.lordara.eam.config.ConfigureFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class RpcRouter extends XmlRpcComponent implements XmlRpcHandler {

	static Logger logger = Logger.getLogger(RpcRouter.class);

	protected Hashtable componentIDHashtable = new Hashtable();

	/**
	 * Set once by makePort and used in every routed URL.
	 */
	protected int port;

	private Random random = new Random();

	public RpcRouter() {
		makePort();
	}

	private void makePort() {
		// 5480 stays the port when no Server element has type XML-RPC, and is the fallback when
		// the matching element lacks a port attribute.
		port = 5480;

		Configure dc = ConfigureFactory.getConfigure();
		List servers = dc.getRootElement().getChild("Host").getChildren(
				"Server");

		Iterator i = servers.iterator();
		while (i.hasNext()) {
			Element server = (Element) i.next();
			String typeStr = server.getAttributeValue("type");

			if (typeStr.equals("XML-RPC")) {
				port = ConfigHelper.getIntAttribute(server, "port", 5480);
				// The first matching Server element wins.
				break;
			}
		}
	}

	protected String getHostURL(int componentid) {
		YooHooInfo yooHooInfo = AdminEngine.getInstance().getYooHooInfo();
		Map componentHash = yooHooInfo.getCompoHash();

		// The map is keyed by the component id as a decimal string, so id 7 is looked up as "7".
		List hostList = (List) componentHash.get(Integer.toString(componentid));
		List enableHostList = new ArrayList();

		// A null return means no usable host, and execute turns it into an exception.
		if ((hostList == null) || (hostList.size() == 0))
			return null;

		Iterator i = hostList.iterator();
		while (i.hasNext()) {
			NDComponentInfo cInfo = (NDComponentInfo) i.next();

			// Only hosts whose status string is exactly "O" are candidates.
			if (cInfo.getStatusString().equals("O"))
				enableHostList.add(cInfo.getHostName());

		}

		if (enableHostList.size() == 0) {
			return null;
		}

		return decideHost(enableHostList);
	}

	protected String decideHost(List hostList) {
		// Picks uniformly, so three hosts give idx 0, 1 or 2. The list must not be empty, since
		// nextInt(0) throws; getHostURL checks this first.
		int idx = random.nextInt(hostList.size());

		return new StringBuffer().append("http://").append(
				(String) hostList.get(idx)).append(":").append(port).append(
				"/rpc2").toString();
	}

	public Object execute(String method, Vector params) throws Exception {
		String nexessComponent = null;
		// Using the last dot means "a.b.m" routes to component "a.b". The full method name is
		// forwarded unchanged.
		int dot = method.lastIndexOf('.');
		int componentid = -1;

		if (dot > -1) {
			nexessComponent = method.substring(0, dot);

			componentid = getComponentID(nexessComponent);

			// A negative id means the component name is unknown.
			if (componentid < 0) {
				String eStr = new StringBuffer().append(
						"RPC Router could not find component \"").append(
						nexessComponent).append("\"").toString();

				logger.debug(eStr);
				throw new Exception(eStr);
			}

			String url = getHostURL(componentid);

			if (url == null) {
				String eStr = new StringBuffer().append(
						"RPC Router could not find available \"").append(
						nexessComponent).append("\"").toString();

				logger.debug(eStr);
				throw new Exception(eStr);
			}

			logger.debug(new StringBuffer().append("routed: ")
					.append(url).toString());
			logger.debug(new StringBuffer().append("Method: ").append(
					method).append(", Argument:").append(params).toString());

			// Each catch logs with the target URL, then the same exception is rethrown, so the
			// caller sees the remote failure itself.
			Exception stored = null;
			try {
				XmlRpcClient xrc = new XmlRpcClientLite(url);
				Object ret = xrc.execute(method, params);
				logger.debug(new StringBuffer().append("Result: ").append(ret)
						.toString());
				return ret;
			} catch (MalformedURLException me) {
				stored = me;
				logger.error(new StringBuffer().append("[").append(url).append(
						"] is not valid URL.").toString(), stored);
			} catch (IOException ioe) {
				stored = ioe;
				logger.error(new StringBuffer().append("[").append(url).append(
						"] I/O Error occured.").toString(), stored);
			} catch (Exception e) {
				stored = e;
				logger.error(new StringBuffer().append("[").append(url).append(
						"] Error occured.").toString(), stored);
			}
			throw stored;
		}

		// A method name without a dot cannot be routed.
		String eStr = new StringBuffer().append(
				"RPC Router could not find method \"").append(method).append(
				"\"").toString();

		logger.debug(eStr);
		throw new Exception(eStr);
	}

	public int getStatus() {
		// Always returns 2 whatever the status field holds, and setStatus ignores its argument.
		return 2;
	}

	public void setStatus(int status) {
	}

	protected boolean init() {
		// init steps through PREPARE to OK and always succeeds.
		status = STATUS_PREPARE;
		status = STATUS_OK;
		return true;
	}

	protected boolean halt() {
		status = STATUS_NONE;
		return true;
	}

	public String getVersion() {
		return "$Id: RpcRouter.java,v 1.2 2006/12/06 01:09:13 devuser Exp $";
	}

	public int getID() {
		return -1;
	}
}
