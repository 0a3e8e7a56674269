/*
 * Asks a remote auth engine whether this host's agent is registered for a domain, caches a
 * positive answer, and re-asks only after a set number of calls; it also looks up a SAML ACS URL
 * for an entity ID. One shared instance is built lazily, and the first getInstance call fixes its
 * context and initial domain. The flag, period and counter fields hold the validation state that
 * getAgentValidateFlag reads and resets.
 */
package com.lordara.eam.nls;

import com.lordara.eam.api.HostAddress;
import com.lordara.eam.api.NXContext;
import com.lordara.eam.api.NXSuperAPI;
import com.lordara.eam.base.APIException;
import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.xmlrpc.XmlRpcClient;

import java.net.UnknownHostException;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AgentValidate extends NXSuperAPI {
	
	private static final Logger logger = LogManager.getLogger(AgentValidate.class);
	private boolean agentValidateFlag = false;
	/**
	 * -1 turns periodic rechecking off, so once the flag is true it stays true.
	 */
	private int agentValidatePeriod = -1;		// 최대 주기를 체크한다. 
	/**
	 * Counts calls served from the cached true result since the last check.
	 */
	private int preiodcount = 0;
	private String domainName = "";  
	private String agentIP = "";

	static private AgentValidate instance;
	
	XmlRpcClient xrc = null;
	

	

	protected AgentValidate(String domainName, NXContext con) {
		super(con);			
		this.domainName=domainName;
	}
	
	/**
	 * <b>설명</b>
	 * 	<br>AgentValidate 클래스에 대한 instance를 돌려준다.
	 * @param domainName
	 * @param con
	 * @return com.lordara.eam.nls AgentValidate 객체
	 */
	public static AgentValidate getInstance(String domainName, NXContext con){
		// Double-checked creation: once the instance exists, later domainName and con arguments
		// are ignored.
		if (instance == null){
	    	synchronized (AgentValidate.class) {
	    		if (instance == null) {
	    			instance = new AgentValidate(domainName, con);
	    		}
	    	}		    	
	    }
	    return instance;
	}
	
	/**
	 * <b>설명</b>
	 * 	<br>Agent 등록정보를 검증한다.
	 * <p>- 정의된 검증주기(호출 횟수) 마다 검증을 수행한다.
	 * @return 검증결과
	 */
	public boolean getAgentValidateFlag(){
		
		//Agent 검증 주기를 설정하지 않거나, -1값이면, True 값 계속 유지
		
		if ( agentValidateFlag && agentValidatePeriod != -1) {
			preiodcount++;
			// With period 3, calls one to three return the cached true and the fourth raises the
			// count to 4, which exceeds 3. The counter is then reset and validation runs again, so
			// a recheck happens every period+1 calls.
			if ( agentValidatePeriod < preiodcount) {
				//검증 주기를 확인하여, 검증 진행 
				preiodcount = 0;
				agentValidateFlag = false;
			}
		} 
		
		// Also reached when the flag is false from a failed or never-run check, so a false result
		// is retried on every call.
		if ( ! agentValidateFlag){
			HostAddress ha;
			try {
				ha = new HostAddress();
				agentIP = ha.getThisHostIPV4IPV6Address();
			} catch (UnknownHostException e) {
				logger.error(e);
				// The empty IP is still sent to the remote call.
				agentIP = "";
			}
			ParameterVector pv = new ParameterVector();
			pv.add(domainName);
			pv.add(agentIP);
		
			Vector authVec = null;
			try{
				authVec = execute("AuthEngine.agentValidate", pv);			
				// The first reply element is the validation result and the second is a message.
				agentValidateFlag = (Boolean) authVec.elementAt(0);
				logger.info("agentValidate input : " + agentValidateFlag + " domainName : " + domainName + ", agentIP : " + agentIP);
				System.out.println("agentValidate input : " + agentValidateFlag + " domainName : " + domainName + ", agentIP : " + agentIP);
				if(null!=authVec) {
					logger.info("agentValidate message! : " + authVec.elementAt(1));
					System.out.println("agentValidate message! : " + authVec.elementAt(1));
				}
				
				
			}catch(com.lordara.eam.base.APIException e){
				logger.error(e);
				System.out.println(e);
				
				logger.error("agentValidate fail(Nexess Sever URL) : " + con.getAllServerUrls());
				System.out.println("agentValidate fail(Nexess Sever URL) : " + con.getAllServerUrls());
				logger.info("agentValidate fail! : " + agentValidateFlag + ", domainName : " + domainName + ", agentIP : " + agentIP);
				System.out.println("agentValidate fail! : " + agentValidateFlag + ", domainName : " + domainName + ", agentIP : " + agentIP);
				if(null!=authVec) {
					logger.info("agentValidate fail! : " + authVec.elementAt(1));
					System.out.println("agentValidate fail! : " + authVec.elementAt(1));
				}
			}
		}
		return (agentValidateFlag);
	}
	
	/**
	 * <b>설명</b>
	 * 	<br>SAMLAgent에서 사용할 ACS(Assertion Consumer Service) URL을 가져온다.
	 * @param entityID 등록한 SAML Agent 의 EntityID
	 * @return AssertionConsumerServiceURL값
	 * @throws APIException
	 */
	public String getSAMLAgentACSURLForEntityID(String entityID) throws APIException {
		
		ParameterVector pv = new ParameterVector();		
		pv.add(entityID);
		Vector authVec = null;
		try{
			authVec = execute("AuthEngine.getSAMLAcsURLForEnitityID", pv);			
			logger.debug("SAMLAgentACSURLForEntityID :  enitityID : " +entityID+", AcsURL : "+authVec);		
		}catch(com.lordara.eam.base.APIException e){
			logger.error(e);
			System.out.println(e);
			logger.info("SAMLAgentACSURLForEntityID(error) :  enitityID : " +entityID+", AcsURL : "+authVec);			
			// The failure is rethrown with code 1006 and the original message.
			throw new APIException(1006,e.getMessage());
		}
		// The reply's first element is itself a Vector, and its first item is the URL.
		return ((Vector)authVec.get(0)).get(0).toString();
	}
	
	/**
	 * Setting true skips remote checks until the period count runs out.
	 */
	public void setAgentValidateFlag(boolean flag){
		this.agentValidateFlag = flag;
		
	}
	public boolean getAgentValidateFlagStatus(){
		return this.agentValidateFlag;
		
	}
		
	public void setAgentValidatePeriod(int period){
		this.agentValidatePeriod = period;
	}
	public int getAgentValidatePeriod(){
		return this.agentValidatePeriod;
	}
	public void setDomainName(String domain){
		this.domainName = domain;
	}
	public String getDomainName() {
		return this.domainName;
	}
}
