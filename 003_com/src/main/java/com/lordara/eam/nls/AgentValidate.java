/*
 * Caches whether the remote AuthEngine.agentValidate call approves this host for a domain, with
 * one shared instance holding the result. getAgentValidateFlag returns a true flag without a
 * server call until the configured period of calls runs out, then sends the domain name and local
 * host address and stores the Boolean reply. The setters let callers force the flag or change the
 * period, where -1 keeps a true flag from ever expiring.
 */
package com.lordara.eam.nls;

import com.lordara.eam.api.NXContext;
import com.lordara.eam.api.NXSuperAPI;
import com.lordara.eam.base.APIException;
import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.xmlrpc.XmlRpcClient;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import org.apache.log4j.Logger;

public class AgentValidate extends NXSuperAPI {
	private static AgentValidate instance = null;
	private static final Logger logger = Logger.getLogger(AgentValidate.class);
	private boolean agentValidateFlag = false;
	private int agentValidatePeriod = -1;
	/**
	 * Counts getAgentValidateFlag calls made while the flag is true and a period is set.
	 */
	private int preiodcount = 0;
	
	private String domainName = "";
	private String agentIP = "";
	XmlRpcClient xrc = null;
	
    protected AgentValidate(String domainName, NXContext con) {
        super(con);
        this.domainName = domainName;
    }
    
    /**
     * Double-checked locking; the first caller's domainName and context fix the instance, and
     * later arguments are ignored.
     */
    public static AgentValidate getInstance(String domainName, NXContext con) {
        if (instance == null) {
            synchronized (AgentValidate.class) {
                if (instance == null) {
                	instance = new AgentValidate(domainName, con);
                }
            }
        }

        return instance;
    }
    
    /**
     * With period 2 and the flag true, calls one and two return true at once, while call three
     * makes the count 3, which exceeds 2, so the count resets, the flag clears and the server is
     * asked again.
     */
    public boolean getAgentValidateFlag() {
    	if (agentValidateFlag){
    		if (agentValidatePeriod != -1) {
    			preiodcount += 1;
    			if (agentValidatePeriod < preiodcount) {
    				preiodcount = 0;
    				agentValidateFlag = false;
    			}
    		}
    	}
    		
        if (agentValidateFlag) 
        	return agentValidateFlag;
        
        try{
	        // If the local host cannot be resolved, an empty address is still sent.
	        agentIP = (InetAddress.getLocalHost()).getHostAddress();
        } catch (UnknownHostException unknownhostexception){
        	logger.error(unknownhostexception);
        	agentIP = "";
        }
        
        //execute api of agent validate
        ParameterVector pv = new ParameterVector();
        pv.add(domainName);
        pv.add(agentIP);

		Vector authVec = null;
        try {
			authVec = execute("AuthEngine.agentValidate", pv);
			// The reply's first element is the Boolean result and its second a message that is
			// only logged.
			agentValidateFlag = ((Boolean) authVec.elementAt(0)).booleanValue();
			logger.info("agentValidate input : " + agentValidateFlag
					+ " domainName : " + domainName 
					+ ", agentIP : " + agentIP);
			System.out.println("agentValidate input : " + agentValidateFlag
					+ " domainName : " + domainName 
					+ ", agentIP : " + agentIP);
			if (null != authVec) {
				logger.info("agentValidate message! : " 
						+ authVec.elementAt(1));
				System.out.println("agentValidate message! : " 
						+ authVec.elementAt(1));
			}
        } catch (APIException e) {
			// The flag stays false here, because a true flag returned earlier, so the next call
			// retries the server.
			logger.error(e);
			System.out.println(e);
			logger.error("agentValidate fail(Nexess Sever URL) : "+con.getAllServerUrls());
			System.out.println("agentValidate fail(Nexess Sever URL) : "+con.getAllServerUrls());	
			logger.info("agentValidate fail! : " 
					+ agentValidateFlag
					+ ", domainName : " + domainName 
					+ ", agentIP : " + agentIP);
			System.out.println("agentValidate fail! : " 
					+ agentValidateFlag
					+ ", domainName : " + domainName 
					+ ", agentIP : " + agentIP);
			if (null != authVec) {
				logger.info("agentValidate fail! : " 
						+ authVec.elementAt(1));
				System.out.println("agentValidate fail! : " 
						+ authVec.elementAt(1));
			}
		}
		
        return agentValidateFlag;
    }
    
    /**
     * Forcing true skips server calls, but the period count is not reset.
     */
    public void setAgentValidateFlag(boolean flag) {
    	agentValidateFlag = flag;
    }
    
    public boolean getAgentValidateFlagStatus() {
    	return agentValidateFlag;
    }

    public void setAgentValidatePeriod(int period) {
    	agentValidatePeriod = period;
    }
    
    public int getAgentValidatePeriod() {
    	return agentValidatePeriod;
    }
}
