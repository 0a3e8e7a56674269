/*
 * Supplies the NLS announcement data. On construction it loads a per-IP ratio table from
 * configuration into the index-aligned allURLs and ratioInfo. extractData then selects the live
 * AuthEngine components from the raw data and turns their configured ratios into integer
 * percentages that add up to 100 whenever any engine is live. It returns those percentages
 * together with the engine URLs and the listener URLs.
 */
package com.lordara.eam.overseer;

import com.lordara.eam.adminengine.ComponentInfo;
import com.lordara.eam.adminengine.ComponentInfoList;
import com.lordara.eam.config.ConfigHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class NLSAnnouncer extends Announcer{

	private static Logger logger = Logger.getLogger( NLSAnnouncer.nlsAnnouncerClass == null ? (nlsAnnouncerClass = classForName("com.lordara.eam.overseer.NLSAnnouncer")) : NLSAnnouncer.nlsAnnouncerClass );
	
	public NLSAnnouncer(NonNDComponentInfo nonNDComponent) {
		super(nonNDComponent);
		setType("NLS");
		// Runs after the field initializers, so allURLs is already an empty list when it is filled
		// here.
		fillRatioData();
	}
	
	private void fillRatioData() {
		Map ip2ratio = ConfigHelper.getRatioData();
		Set ipSet = ip2ratio.keySet();		
		int allSize = ipSet.size();
		ratioInfo = new int[allSize];
		Iterator ipIter = ipSet.iterator();
		while(ipIter.hasNext()) {
			String ip = (String) ipIter.next();
			String ratioS = (String)ip2ratio.get(ip);
			
			// A missing ratio defaults to 1; a non-numeric ratio throws NumberFormatException.
			if(ratioS == null) ratioS ="1";
			
			// allURLs.size() taken before the add is the next index, which keeps ratioInfo[i]
			// paired with allURLs.get(i).
			ratioInfo[allURLs.size()] = Integer.parseInt(ratioS);
			allURLs.add(ip);
		}
		logger.info(new StringBuffer("allURLs : ").append(allURLs).toString());
	}

	private ArrayList allURLs = new ArrayList();
	private int[] ratioInfo;

	
	public Map extractData(Map rawData) {

		Map data = new HashMap();

		logger.debug(new StringBuffer("rawData : ").append(rawData).toString());
		 

		ComponentInfoList liveNDComponents = (ComponentInfoList) rawData.get("liveNDComponents");
		
		// The map must hold liveNDComponents, or an IllegalArgumentException is thrown.
		if ( liveNDComponents == null ) {
			throw new IllegalArgumentException("rawData don't include \"liveNDComponents\" !!!");
		}
		
		ComponentInfoList liveAuthEngines = liveNDComponents.filterByIdentifier("AuthEngine");

		List authEngineUrls = new ArrayList();

		for ( int i = 0, size = liveAuthEngines.size(); i < size; i++ ) {
			ComponentInfo authEngine = (ComponentInfo) liveAuthEngines.get(i);
			authEngineUrls.add( authEngine.getUrl() );
		}
		
		// With no live engine this is logged but not thrown, and the probabilities come back as an
		// empty list.
		if ( authEngineUrls.size() == 0 ) {
			logger.fatal("There is No live AuthEngine !!!");
		}
		
		data.put( "authengine.url", authEngineUrls );
		data.put( "authengine.probabilities", getAuthEngineProbabilities(authEngineUrls) );
		data.put( "listener.url", nonNDComponent.getListenerUrls() );

		return data;
	}
	
	private List getAuthEngineProbabilities(List authEngineUrls) {
		if(authEngineUrls.size() == 0)
			return new ArrayList();
			
			List authEngineRatio = new ArrayList();
			int sum =0;
			Iterator it = authEngineUrls.iterator();
			while(it.hasNext()) {
				String url = (String) it.next();
				
				logger.info(new StringBuffer("url : ").append(url).toString());
	
			  // When fewer entries are configured than engines are live, every engine gets weight
			  // 1 and the configured ratios are ignored.
			  if(allURLs.size() < authEngineUrls.size()) {
			       	authEngineRatio.add(new Integer(1));
			      sum++;
			  }else {
				int i = allURLs.indexOf(url);
				logger.info(new StringBuffer("i : ").append(i).toString());
				// URLs are matched by exact string equality against the configured keys, and an
				// unmatched URL gets weight 1.
				int ratio = (i < 0) ? 1 : ratioInfo[i];
				sum += ratio;
				authEngineRatio.add(new Integer(ratio));
			  }
			}
			
			return ratio2probabilities(authEngineRatio, sum);
	}
	
	private List ratio2probabilities(List ratioData, int sum) {
		List res = new ArrayList();
		int rest = 100;
		for(int i=0; i<ratioData.size(); i++) {
			int ratio = ((Integer) ratioData.get(i)).intValue();
			// Each share is truncated, and the last one takes whatever is left of 100. For
			// example, ratios 1,2,1 with sum 4 give 25, 50, 25, and ratios 1,1,1 give 33, 33, 34.
			int probability = (i == ratioData.size()-1) ? rest : (int)((((double)ratio/(double)sum))*100.0);
			rest -= probability;
			logger.info(new StringBuffer("ratio : ").append(ratio).toString());
			logger.info(new StringBuffer("probability : ").append(probability).toString());
			res.add(new Integer(probability));
		}
		
		return res;
	}

/**
 * Cached Class object for the logger initializer, resolved on first use through classForName.
 */
static Class nlsAnnouncerClass;

/** 
 * Loads a class by name, turning ClassNotFoundException into NoClassDefFoundError.
 */
static Class classForName(String className) {

	try {
		return Class.forName(className);
	} catch (ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	}

}

}
