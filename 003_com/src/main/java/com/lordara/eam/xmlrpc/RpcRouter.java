/*
 * Forwards an XML-RPC call to another host, chosen by the component prefix of the method name.
 * execute splits the name at its last dot and maps the prefix to a component id. getHostURL then
 * reads that id's host list from the AdminEngine's YooHooInfo and keeps the hosts whose status
 * string is "O". decideHost picks one of them at random to build the target URL, and the same
 * method and parameters are sent there. The port in every URL is read once from the configuration
 * when the object is constructed.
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

public class RpcRouter extends XmlRpcComponent implements XmlRpcHandler {

	static Logger logger = Logger.getLogger(RpcRouter.class);
	protected Hashtable componentIDHashtable = new Hashtable();
	/**
	 * Port put into every routed URL; makePort sets it in the constructor, before any call can be
	 * routed.
	 */
	protected int port;
	private Random random = new Random();
	
	public RpcRouter() {
		
		makePort(); 
	}
	
	private void makePort() {
		
		// This default stays when no Server element under Host has type "XML-RPC". The loop stops
		// at the first match, and if that element has no port attribute it also falls back to
		// 5480.
		port = 5480; //default

		Configure dc = ConfigureFactory.getConfigure();
		List servers = dc.getRootElement().getChild("Host").getChildren("Server");
		for (Iterator i = servers.iterator(); i.hasNext(); ) {
			Element server = (Element)i.next();
			String typeStr = server.getAttributeValue("type");
			if(typeStr.equals("XML-RPC")){
				port = ConfigHelper.getIntAttribute(server, "port", 5480);
                                break;
                        }
		}
	}
	
	protected String getHostURL(int componentid) {
		
		// +++ AdminEngine에서 정보획득
		YooHooInfo yooHooInfo = AdminEngine.getInstance().getYooHooInfo();
		Map componentHash = yooHooInfo.getCompoHash(); 
		// Host lists are keyed by the component id as a decimal string, so id 7 is looked up as
		// "7".
		List hostList = (List)componentHash.get(Integer.toString(componentid));
		List enableHostList = new ArrayList();
		
		// --- 사용가능한 host리스트 선별
		if (hostList == null || hostList.size() == 0) { // 반환할 host가 없다면...
			// A null result here or below makes execute throw a "could not find available"
			// exception.
			return null;
		} else {
			Iterator i = hostList.iterator();
			while (i.hasNext()) {
				NDComponentInfo cInfo = (NDComponentInfo)i.next();
				if (cInfo.getStatusString().equals("O")) { // 오직 enable된 경우만.....
					enableHostList.add(cInfo.getHostName());
				}
			}
			
			// +++ host선별
			if (enableHostList.size() == 0) {
				return null;
			} else {
				return decideHost(enableHostList);
			}
		}
		
	}
	
	/**
	 * 가용가능한 Host중 하나를 무작위로 선택한다.
	 */
	protected String decideHost(List hostList) {
		
		int idx = random.nextInt(hostList.size());
		return "http://" + ((String)hostList.get(idx)) + ":" + port + "/rpc2";
		
	}

	public Object execute(String method, Vector params) throws Exception {

		String nexessComponent = null;
		String url;
		// The last dot is used, so "x.y.run" routes to component "x.y", and the full name
		// "x.y.run" is still forwarded unchanged.
		int dot = method.lastIndexOf('.');
		int componentid = -1;

		if (dot > -1) {
			
			// 1. 필요한 컴포넌트 이름 추출
			nexessComponent = method.substring(0, dot);
			// 2. 컴포넌트의 url이 있지 알아보고
			componentid = getComponentID(nexessComponent);
			// A negative id means the prefix matched no known component.
			if (componentid < 0) {
				String eStr = "RPC Router could not find component \"" + nexessComponent + "\"";
				logger.debug(eStr);
				String eStr2 = "RPC Router could not find component \"";
				// The message thrown to the caller keeps only the first nine characters and masks
				// the rest, so "abcdefghijk" shows as "abcdefghi*****". The full name goes only to
				// the debug log.
				if (nexessComponent.length() > 10) {
					eStr2 += nexessComponent.substring(0, 9) + "*****\"";
				} else {
					eStr2 += nexessComponent + "\"";
				}

				throw new Exception(eStr2);
			}
			url = getHostURL(componentid);
			if (url == null) {
				String eStr = "RPC Router could not find available \"" + nexessComponent + "\"";
				logger.debug(eStr);
				throw new Exception(eStr);
			}

            logger.debug("routed: "+url);

			logger.debug("Method: " + method+", Argument:"+params);

			// Each failure is logged together with the target URL and then rethrown to the caller
			// as the same exception.
			Exception stored = null;
			try {
				// 3. 그쪽으로 method and params 넘기기
				//create an XML-RPC client interface
				XmlRpcClient xrc = new XmlRpcClientLite(url);
	
				//execute the XmlRpc call
				Object ret = xrc.execute(method, params);
				logger.debug("Result: " + ret);
	
				return ret;
			} catch(MalformedURLException me) { 
				stored = me;
				logger.error("["+url+"] is not valid URL.", stored);
			} catch(IOException ioe){
				stored = ioe;
				logger.error("["+url+"] I/O Error occured.", stored);
			} catch(Exception e){
				stored = e;
				logger.error("["+url+"] Error occured.", stored);
			}
			throw stored;

		}else{
			// 4. no? -> 그런 메소드 없음으로 역시 에러 던지기
			String eStr = "RPC Router could not find method \"" + method + "\"";
			logger.debug(eStr);
			String eStr2 = "RPC Router could not find method \"";
			if (method.length() > 10) {
				eStr2 += method.substring(0, 9) + "*****\"";
			} else {
				eStr2 += method + "\"";
			}

			throw new Exception(eStr2);
		}

	}

	/**
	 * Always reports serving (2), whatever init or halt wrote to the status field.
	 */
	public int getStatus() {

		// serving
		return 2;
	}

	/**
	 * The value passed in is ignored.
	 */
	public void setStatus(int status) {

		// do not implement now;
		return;
	}

	/**
	 * Moves status through starting (1) to serving (2), and always reports success.
	 */
	protected boolean init() {

		// starting
		status = 1;

		// serving
		status = 2;

		return true;

	}

	protected boolean halt() {

		// stopped
		status = 0;
		return true;
	}

	public String getVersion() {

		return "$Id: RpcRouter.java,v 1.1 2010/09/14 05:33:31 devuser Exp $";
	}

	public int getID() {

		return -1;
	}

}
