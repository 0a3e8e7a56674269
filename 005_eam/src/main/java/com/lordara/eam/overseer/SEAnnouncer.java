/*
 * Builds the settings map that an "SE" announcer hands to a SmartSelect server. It takes the live
 * ND component list and the non-ND component list out of a raw map. From them it keeps the URLs of
 * PDE components and the login URLs of NLS entries whose status is 2, and pairs each list with an
 * even integer share of 100. It then adds listener URLs and several properties of the inherited
 * nonNDComponent, an error page URL and the HMAC key from KeyManager.
 */
package com.lordara.eam.overseer;

import com.lordara.eam.adminengine.ComponentInfo;
import com.lordara.eam.adminengine.ComponentInfoList;
import com.lordara.eam.keymanager.KeyManager;
import com.lordara.eam.seadmin.SmartSelectAlgorithm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SEAnnouncer extends Announcer 
{
	private static Logger logger = Logger.getLogger(SEAnnouncer.class);
	private SmartSelectAlgorithm selectAlgorithm;
	
	
	public SEAnnouncer(NonNDComponentInfo nonNDComponent, SmartSelectAlgorithm selectAlgorithm)
	{
		super(nonNDComponent);
		this.selectAlgorithm = selectAlgorithm;
		setType("SE");
	}

	/**
		It extracts SE server's setting data which SmartSelect standalone server use.
		@param rawData Map object including ComponentInfoList(PDE, NLS set), 
							List(SE, NLS set).
		@return settings used by SS server.
	*/
	public Map extractData(Map rawData)
	{
		Map data = new HashMap(); 
		
		logger.debug("rawData : " + rawData);

		ComponentInfoList liveNDComponents = (ComponentInfoList)rawData.get("liveNDComponents");
		List nonNDComponents = (List)rawData.get("nonNDComponents");

		// Both inputs are required, and a missing key stops extraction with
		// IllegalArgumentException. A value of the wrong type has already failed with
		// ClassCastException at the casts above.
		if(liveNDComponents == null)
			throw new IllegalArgumentException("rawData don't include \"liveNDComponents\" !!!");
		if(nonNDComponents == null)
			throw new IllegalArgumentException("rawData don't include \"nonNDComponents\" !!!");

		//Filter Live PDE list.................
		ComponentInfoList livePDE = liveNDComponents.filterByIdentifier("PDE");
		
		List pdeUrls = new ArrayList();
		
		int size = livePDE.size();
		for(int i=0; i<size; i++)
		{
			ComponentInfo pde = (ComponentInfo)livePDE.get(i);
			pdeUrls.add(pde.getUrl());
		}
		// An empty PDE list is only logged, so pde.url still gets an empty list and
		// getPDEProbabilities returns an empty list for it.
		if(pdeUrls.size() == 0)
			logger.fatal("There is No live PDE !!!");
			
		data.put("pde.url", pdeUrls);
		
		//Filter Live NLS list..................
		List nlsUrls = getLiveNLSLoginUrls(nonNDComponents);
		// With no matching NLS entry the loss is logged as fatal and a new empty list stands in,
		// so nls.url and nls.probabilities are both empty.
		if(nlsUrls==null || nlsUrls.size() ==0)
		{
			nlsUrls = new ArrayList();
			logger.fatal("There is No live NLS !!!");
		}
			
		data.put("nls.url", nlsUrls);
		//Listener URL....................
		data.put("listener.url", nonNDComponent.getListenerUrls());
		//PDE Probabilities................
		data.put("pde.probabilities", getPDEProbabilities(pdeUrls));
		//NLS Probabilities...............
		data.put("nls.probabilities", getNLSProbabilities(nlsUrls));
		//Time.............................
		data.put("session_time", nonNDComponent.getProperty("sessiontime"));
		//Reuse Time........................
		data.put("cookie.reuse_time", nonNDComponent.getProperty("reusetime"));
		//Domain...........................(Cookie)
		data.put("cookie.domain", nonNDComponent.getProperty("CookieDomain"));
		
		//Enable..............................
		data.put("se.enable", nonNDComponent.getProperty("enable"));
		
		//Error Page...........................
		data.put("error.url", getErrorUrl(nonNDComponents));
		
		//HMAC key
		data.put("cookie.hmac.key", KeyManager.getHMacKey());
		
		return data;
	}
	
	/**
	 * Keeps the LoginUrl property of each entry whose identifier is "NLS" and whose status is 2,
	 * in list order. Every element must be a NonNDComponentInfo or the cast throws.
	 */
	private List getLiveNLSLoginUrls(List nonNDComponents)
	{
		List liveNLSUrls = new ArrayList();

		Iterator it = nonNDComponents.iterator();
		while (it.hasNext()) 
		{
			NonNDComponentInfo nonNDComponentInfo = (NonNDComponentInfo)it.next();
			if(nonNDComponentInfo.getIdentifier().equals("NLS"))
				if(nonNDComponentInfo.getStatus() == 2)
					liveNLSUrls.add(nonNDComponentInfo.getProperty("LoginUrl"));
		}
		return liveNLSUrls;
	}

	/**
	 * Uses the same NLS and status 2 test as getLiveNLSLoginUrls but returns the ErrorUrl of the
	 * first match only. When nothing matches, it logs an IllegalStateException and returns an
	 * empty string.
	 */
	private String getErrorUrl(List nonNDComponents)
	{
		List liveNLSUrls = new ArrayList();

		Iterator it = nonNDComponents.iterator();
		while (it.hasNext()) 
		{
			NonNDComponentInfo nonNDComponentInfo = (NonNDComponentInfo)it.next();
			if(nonNDComponentInfo.getIdentifier().equals("NLS"))
				if(nonNDComponentInfo.getStatus() == 2)
					return (String)nonNDComponentInfo.getProperty("ErrorUrl");
		}
		logger.error(new IllegalStateException("No Avalilable Error Page. Maybe There is no live NLS!!!"));
		return "";
	}

	/**
	 * Gives each PDE URL the same share of 100 by integer division: three URLs give 33 each,
	 * summing to 99, and one URL gives 100. The early return keeps the division from ever seeing
	 * zero.
	 */
	private List getPDEProbabilities(List pdeUrls)
	{
		if(pdeUrls.size() == 0)
			return new ArrayList();

		List pdeProbabilities = new ArrayList();
		Iterator it = pdeUrls.iterator();
		while (it.hasNext()) 
		{
			it.next();
			pdeProbabilities.add(new Integer(100/pdeUrls.size()));
		}
		return pdeProbabilities;
	}
	
	/**
	 * Same even split for NLS login URLs; for example, 4 URLs give 25 each.
	 */
	private List getNLSProbabilities(List nlsUrls)
	{
		if(nlsUrls.size() == 0)
			return new ArrayList();

		List nlsProbabilities = new ArrayList();
		Iterator it = nlsUrls.iterator();
		while (it.hasNext()) 
		{
			it.next();
			nlsProbabilities.add(new Integer(100/nlsUrls.size()));
		}
		return nlsProbabilities;
	}
}
