/*
 * Builds the SE configuration map from raw data that must hold "liveNDComponents" and
 * "nonNDComponents". PDE URLs come from the live components filtered by "PDE". NLS login and error
 * URLs come from non-ND entries with identifier "NLS" and status 2. Each URL list gets integer
 * shares that add up to 100. The remaining values come from this announcer's own component
 * properties and the KeyManager HMAC key.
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

/**
 * Announcer of type "SE" that builds the SE configuration data from live PDE and NLS components.
 */
public class SEAnnouncer extends Announcer {
	private static Logger logger = Logger.getLogger(SEAnnouncer.class);

	private SmartSelectAlgorithm selectAlgorithm;

	public SEAnnouncer(NonNDComponentInfo nonNDComponent , SmartSelectAlgorithm selectAlgorithm) {
		super(nonNDComponent);
		this.selectAlgorithm = selectAlgorithm;
		setType("SE");
	}


	/**
	 * extractData(Map rawData)
	 * 
	 * RawData정보로부터 필요한 parameter만 추출해서 Map에 담아서 return. 
	 * 
	 * @param rawData
	 * 	liveNDComponents : ComponentInfoList
	 * 	nonNDComponents : List of NonNDComponentInfo
	 * @return Map
	 */

	public Map extractData(Map rawData) {
		Map data = new HashMap();
		logger.debug("rawData : " + rawData);
		ComponentInfoList liveNDComponents = (ComponentInfoList) rawData.get("liveNDComponents");
		List nonNDComponents = (List) rawData.get("nonNDComponents");

		// Either missing entry is a caller error and aborts with IllegalArgumentException.
		if (liveNDComponents == null) {
			throw new IllegalArgumentException("rawData don't include \"liveNDComponents\" !!!");
		}

		if (nonNDComponents == null) {
			throw new IllegalArgumentException("rawData don't include \"nonNDComponents\" !!!");
		}

		ComponentInfoList livePDE = liveNDComponents.filterByIdentifier("PDE");
		List pdeUrls = new ArrayList();
		
		for (int i = 0, size = livePDE.size(); i < size; i++) {
			ComponentInfo pde = (ComponentInfo) livePDE.get(i);
			pdeUrls.add(pde.getUrl());
		}

		// Having no live PDE is only logged; an empty URL list is still published.
		if (pdeUrls.size() == 0) {
			logger.fatal("There is No live PDE !!!");
		}

		data.put("pde.url", pdeUrls);

		List nlsUrls = getLiveNLSLoginUrls(nonNDComponents);

		// Normalised to an empty list so the probability step always gets a non-null list.
		if (nlsUrls == null || nlsUrls.size() == 0) {
			nlsUrls = new ArrayList();
			logger.fatal("There is No live NLS !!!");
		}

		data.put("nls.url", nlsUrls);
		data.put("listener.url", nonNDComponent.getListenerUrls());
		data.put("pde.probabilities", getPDEProbabilities(pdeUrls));
		data.put("nls.probabilities", getNLSProbabilities(nlsUrls));
		// Settings are copied from this announcer's own component properties, and missing ones go
		// into the map as whatever getProperty returns.
		data.put("session_time", nonNDComponent.getProperty("sessiontime"));
		data.put("cookie.reuse_time", nonNDComponent.getProperty("reusetime"));
		data.put("cookie.domain", nonNDComponent.getProperty("CookieDomain"));
		data.put("se.enable", nonNDComponent.getProperty("enable"));
		data.put("error.url", getErrorUrl(nonNDComponents));
		data.put("cookie.hmac.key", KeyManager.getHMacKey());
		return data;
	}

	private List getLiveNLSLoginUrls(List nonNDComponents) {
		List liveNLSUrls = new ArrayList();

		for (Iterator it = nonNDComponents.iterator(); it.hasNext();) {
			NonNDComponentInfo nonNDComponentInfo = (NonNDComponentInfo) it.next();

			// status 2 marks a live component
			if (nonNDComponentInfo.getIdentifier().equals("NLS") 
				&& nonNDComponentInfo.getStatus() == 2) {
				liveNLSUrls.add(nonNDComponentInfo.getProperty("LoginUrl"));
			}
		}

		return liveNLSUrls;
	}

	private String getErrorUrl(List nonNDComponents) {
		List liveNLSUrls = new ArrayList();

		for (Iterator it = nonNDComponents.iterator(); it.hasNext();) {
			NonNDComponentInfo nonNDComponentInfo = (NonNDComponentInfo) it.next();

			if (nonNDComponentInfo.getIdentifier().equals("NLS") 
				&& nonNDComponentInfo.getStatus() == 2) {				
				// The error page of the first live NLS in list order is used; "" is returned when
				// none is live.
				return (String)nonNDComponentInfo.getProperty("ErrorUrl");
			}
		}
		logger.error(new IllegalStateException("No Avalilable Error Page. Maybe There is no live NLS!!!"));		
		return "";
	}
	
	private List getPDEProbabilities(List pdeUrls) {
		if (pdeUrls.size() == 0) {
			return new ArrayList();
		}

		List pdeProbabilities = new ArrayList();

		for (Iterator it = pdeUrls.iterator(); it.hasNext();) {
			Object pdeUrl = it.next();
			// Every URL except the last gets 100 / n and the last gets the remainder, so the
			// shares always total 100; for three URLs that is 33, 33, 34, and for one URL it is
			// 100.
			pdeProbabilities.add(new Integer(it.hasNext() ? 100 / pdeUrls.size() : 100 - (100 / pdeUrls.size()) * (pdeUrls.size() - 1)));
		}

		return pdeProbabilities;
	}

	private List getNLSProbabilities(List nlsUrls) {
		if (nlsUrls.size() == 0) {
			return new ArrayList();
		}

		List nlsProbabilities = new ArrayList();

		for (Iterator it = nlsUrls.iterator(); it.hasNext();) {
			Object nlsUrl = it.next();
			// Same split as for PDE: for four NLS URLs each share is 25.
			nlsProbabilities.add(new Integer(it.hasNext() ? 100 / nlsUrls.size() : 100 - (100 / nlsUrls.size()) * (nlsUrls.size() - 1)));
		}

		return nlsProbabilities;
	}

}
