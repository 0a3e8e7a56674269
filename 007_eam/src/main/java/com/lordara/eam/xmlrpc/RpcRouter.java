/*
 * Forwards each XML-RPC call to a host that runs the component named by the method's prefix.
 * execute splits "component.method" at the last dot and maps the prefix to an id with
 * getComponentID. getHostURL gathers the hosts with status "O" listed for that id in the admin
 * engine's YooHooInfo, and decideHost picks one of them at random. The call is relayed unchanged
 * through a new XmlRpcClientLite, and any failure is logged and rethrown. The port in every routed
 * URL is read once in the constructor from configuration.
 */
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

/**
 * XML-RPC Handler Class for routing.
 */
public class RpcRouter extends XmlRpcComponent implements XmlRpcHandler
{
	static Logger logger = Logger.getLogger(RpcRouter.class);

	protected Hashtable componentIDHashtable = new Hashtable();
	protected int port;
	// It is set in makePort().
	
	private Random random = new Random();
	
	/**
	 * Reads the XML-RPC port from the configuration.
	 */
	public RpcRouter() 
	{
		makePort();
	}

	private void makePort() 
	{
		// Stays 5480 when no Server element under Host has type XML-RPC.
		port = 5480;
		Configure dc = ConfigureFactory.getConfigure();
		List servers = dc.getRootElement()
				.getChild("Host")
				.getChildren("Server");
		Iterator i = servers.iterator();
		while (i.hasNext()) {
			Element server = (Element)i.next();
			String typeStr = server.getAttributeValue("type");
			// Each Server element checked before a match must carry a type attribute, or the null
			// typeStr throws here; the break keeps the first XML-RPC entry.
			if (typeStr.equals("XML-RPC")) {
				port = ConfigHelper.getIntAttribute(server, 
						"port", 5480);
				break;
			}
		}
	}

	protected String getHostURL(int componentid) 
	{
		YooHooInfo yooHooInfo = AdminEngine.getInstance().getYooHooInfo();
		Map componentHash = yooHooInfo.getCompoHash();
    	// Hosts are keyed by the id as a decimal string, e.g. 12 becomes "12".
    	List hostList = (List)componentHash.get(Integer.toString(componentid));
    	List enableHostList = new ArrayList();
		
    	if(hostList == null || hostList.size() == 0){
    		return null;
    	}
    	
    	Iterator i = hostList.iterator();
    	while(i.hasNext()){
    		NDComponentInfo cInfo = (NDComponentInfo)i.next();
    		// Entries whose status string is anything other than "O" are skipped.
    		if(cInfo.getStatusString().equals("O"))
    			enableHostList.add(cInfo.getHostName());
    	}
    	
    	if(enableHostList.size() == 0){
    		return null;    		
    	}
    	
    	// Null, from either early return, tells execute that no host is available.
    	return decideHost(enableHostList);
	}
	
	protected String decideHost(List hostList){
		//Random 하게 Component를 선정
		int idx = random.nextInt(hostList.size());
		return "http://" +  (String)hostList.get(idx) + ":" + port + "/rpc2";
	}
	
	public Object execute(String method, Vector params) throws Exception 
	{
		String nexessComponent = null;
		// E.g. "X.Y.get" yields component "X.Y", and the full method name is forwarded as is; a
		// name with no dot is rejected.
		int dot = method.lastIndexOf('.');
		int componentid = -1;
		if (dot > -1) {
			nexessComponent = method.substring(0, dot);
			componentid = getComponentID(nexessComponent);
			
			if (componentid < 0) {
				String eStr = "RPC Router could not find component \"" + nexessComponent + "\"";
				logger.debug(eStr);
				throw new Exception(eStr);
			}
		} else {
			String eStr = "RPC Router could not find method \"" + method + "\"";
			logger.debug(eStr);
			throw new Exception(eStr);
		}
		
		String url = getHostURL(componentid);
		if (url == null) {
			String eStr = "RPC Router could not find available \"" + nexessComponent + "\"";
			logger.debug(eStr);
			throw new Exception(eStr);
		}
		logger.debug("routed: " + url);

		logger.debug("Method: "+method+", Argument:"+params);
	
		Exception stored = null;
		try {
			// A new client is built for each routed call, so connection state is not shared
			// between calls.
			XmlRpcClient xrc = new XmlRpcClientLite(url);
			Object ret = xrc.execute(method, params);
			logger.debug("Result: "+ret);
			return ret;
		} catch (MalformedURLException me) {
			stored = me;
			logger.error("["+url+"] is not valid URL.", stored);
		} catch (IOException ioe) {
			stored = ioe;
			logger.error("["+url+"] I/O Error occured.", stored);
		} catch (Exception e) {
			stored = e;
			logger.error("["+url+"] Error occured.", stored);
		}
		// The exception that was logged is rethrown unchanged to the caller.
		throw stored;
	}
	
	public int getID() 
	{
		return -1;
	}

	public int getStatus() 
	{
		// Always 2, whatever init, halt or setStatus did to the status field.
		return 2;
	}

	public void setStatus(int status) {}

	protected boolean init() 
	{
		// The field ends at 2; halt later sets it to 0, which getStatus does not report.
		status = 1;
		status = 2;
		return true;
	}


	protected boolean halt() 
	{
		status = 0;
		return true;
	}

	public String getVersion() 
	{
		return "$Id: RpcRouter.java,v 1.1 2010/09/14 05:33:31 devuser Exp $";
	}

}
