/*
 * Decides how a request is handled for single sign-on. Anonymous requests get a fixed decision at
 * once. Any other request is resolved by asking the cached application data, through PDEHelper,
 * for the SSO type of the request URL, and that integer is turned into a Decision. A lookup
 * failure becomes FAILED_TO_DECIDE rather than being thrown to the caller.
 */
package com.lordara.eam.pde;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.util.Set;

import org.apache.log4j.Logger;

public class AlgorithmSKCC extends DecisionAlgorithm 
{
  /**
   * Log4j logger 
   */
  private static Logger logger = Logger.getLogger(AlgorithmSKCC.class);

  /**
   * roiSet is not read here; only the request decides the result.
   */
  public Decision process(Request req, Set roiSet) 
  {
    if (req.isAnonymous())
      return Decision.getInstance(1);

    return checkSSO(req);
  }
  
  /**
   * 	Maps the SSO type of the application serving the request URL to a decision.
   */
  private Decision checkSSO(Request req) {
	int ssoType = -1;
	String url = req.getURL();
	try {
		ssoType = PDEHelper.getApplication().getSSOType(url);
	} catch (CommunicationException ce) {
		logger.error("getSSOType error : " + url, ce);
		return Decision.FAILED_TO_DECIDE;
	} catch (RepositoryException re) {
		logger.error("getSSOType error : " + url, re);
		return Decision.FAILED_TO_DECIDE;
	} catch (XmlRpcException xre) {
		logger.error("getSSOType error : " + url, xre);
		return Decision.FAILED_TO_DECIDE;
	}
	logger.debug("ssoType : " + ssoType);
	Decision res;
	// Code -1 (no SSO for this URL) and any value outside 0 to 3 both give OK; only the values
	// outside that range are logged.
	switch (ssoType) {
	case -1 : res = Decision.OK;break;
	case 0 : res = Decision.BASIC_AUTHENTICATION;break;
	case 1 : res = Decision.FORM_BASED_GET;break;
	case 2 : res = Decision.FORM_BASED_POST;break;
	case 3 : res = Decision.SIMPLE_SSO;break;
	default: res = Decision.OK;
		logger.debug("not matched ssoType : " + ssoType);
	}
	return res;
  }
 
  

  public void reset() throws CommunicationException, RepositoryException {
    logger.debug("AlgorithmSKCC is working.");
  }
  
  public void clearAllCache() 
  {
    PDEEntityGetter.APPLICATION.clearAll();
  }
}
