/*
 * Relays one Vector of arguments over XML-RPC with XmlRpcClientLite to every listener URL in a
 * list. talk calls "listener.listen" on each target for its side effect, and watch calls
 * "listener.watch" and gathers each integer reply into AdvancedProperties keyed by position.
 * Errors are logged per URL and never thrown, so one bad target does not stop the others.
 */
package com.lordara.eam.overseer;

import com.lordara.eam.base.AdvancedProperties;
import com.lordara.eam.xmlrpc.XmlRpcClient;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The Object that sends User Data to listeners over XML-RPC. <br>
 * And Talker gets the response about sending User Data.<br>
 */
public class Talker {
	protected static Logger logger = Logger.getLogger(Talker.class);
  	
  	
	/**
	 * public method talk
	 * @param List targets
	 * Vector info
	 */
  	public void talk(List targets, Vector info) {
		// targets must hold String URLs; any other element type fails the cast with
		// ClassCastException.
		int n = targets.size();
		for(int i = 0; i < n; i++) {
	  		String url = (String)targets.get(i);  	
	  		send(url, info);	
		}
  	}

	/**
	 * public method watch
	 * @param List targets
	 * Vector info
	 */
  	public AdvancedProperties watch(List targets, Vector Info) {
		// For two targets where the second fails, the keys are listener.url.0, listener.status.0
		// with the reply, listener.url.1, and listener.status.1 = 0.
		AdvancedProperties result = new AdvancedProperties();

		int n = targets.size();
		for(int i = 0; i < n; i++) {
	  		String url = (String)targets.get(i);
	  		int status = watch(url, Info);	  		
	  		result.setProperty("listener.url." + i, url);
	  		result.setProperty("listener.status." + i, new Integer(status));
		}

		return (result);
  	}
  	
    	/**
    	 * Success needs a Boolean true reply. A false reply falls through to the failure log, and
    	 * a non-Boolean reply throws an uncaught ClassCastException.
    	 */
    	private boolean send(String url, Vector info) {
    		try {
    			XmlRpcClient xrcl = new XmlRpcClientLite(url);
			Object obj = xrcl.execute("listener.listen", info);
			if ( ((Boolean)obj).booleanValue() )  {
		    		logger.info("Sending to [" + url + "] data [" + info + "] successed.");
		    		return true;
			}
    		} catch ( MalformedURLException murle) {
    			logger.error(" incorrect url : " + url + " , listener error");
    		} catch ( XmlRpcException xre ) {
    			logger.error(" fail to connect : " + url + ", listener error");
    		} catch ( ConnectException ce ) {
    			logger.error(" fail to connect : " + url + ", listener error");				
    		} catch (IOException ioe ) {
    			logger.error(" fail to connect : " + url + ", listener error");
    		}

    		logger.error("Sending to [" + url + "] data [" + info + "] failed.");
    		
    		return false;
    	}

  	/**
  	 * Returns the listener's Integer reply, or 0 after any caught error, so a failure looks the
  	 * same as a reply of 0.
  	 */
  	private int watch(String url, Vector info) {
  		try {
  			XmlRpcClient xrcl = new XmlRpcClientLite(url);
  			Vector params = new Vector();

			Object obj = xrcl.execute("listener.watch", info);

			return ((Integer)obj).intValue();

  		} catch ( MalformedURLException murle) {
  			logger.error(" incorrect url : " + url + " , listener error");
  		} catch ( XmlRpcException xre ) {
  			xre.printStackTrace();
  			logger.error(" fail to connect : " + url + ", listener error");
  		} catch ( ConnectException ce ) {
  			ce.printStackTrace();
  			logger.error(" fail to connect : " + url + ", listener error");
		} catch (IOException ioe ) {
			ioe.printStackTrace();
  			logger.error(" fail to connect : " + url + ", listener error");
  		}

  		logger.error("Watching to [" + url + "] failed.");

		return 0;
	}  	
}
