/*
 * Builds the payload for the NLS component: the URLs of live ND-Components identified as
 * AuthEngine, a weight for each URL turned into integer percentages, and the target's listener
 * URLs. The constructor reads the configured IP-to-ratio data once into two parallel structures,
 * allURLs and ratioInfo. extractData then consults them on every announce through
 * getAuthEngineProbabilities and ratio2probabilities.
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

/**
 * ND-Component정보 중에서 NLS에 필요한 정보를 취합해서 NLS로 전송하는 Announcer
 * <br><b>Called by</b><br>
 * Overseer<br>
 */
public class NLSAnnouncer extends Announcer {
    private static Logger logger = Logger.getLogger(NLSAnnouncer.class);
    
    /**
     * allURLs and ratioInfo run in parallel: the ratio for allURLs.get(n) is ratioInfo[n], because
     * each ratio is stored at the current list size just before its key is appended.
     */
    private ArrayList allURLs = new ArrayList();
    private int[] ratioInfo;
    
    public NLSAnnouncer(NonNDComponentInfo nonNDComponent) {
        super(nonNDComponent);
        setType(NLS);
        fillRatioData();
    }
    
    private void fillRatioData() {
        Map ip2ratio = ConfigHelper.getRatioData();
        Set ipSet = ip2ratio.keySet();
        int allSize = ipSet.size();
        ratioInfo = new int[allSize];
        
        for (Iterator ipIter = ipSet.iterator(); ipIter.hasNext();) {
            String ip = (String)ipIter.next();
            String ratioS = (String)ip2ratio.get(ip);
            
            // A key mapped to null gets weight 1, while a value that is not an integer makes
            // parseInt throw out of the constructor.
            if (ratioS == null) {
                //there is no value of key 'ip'
                ratioS = "1";
            }
            ratioInfo[allURLs.size()] = Integer.parseInt(ratioS);
            allURLs.add(ip);
        }
        
        logger.info("allURLs : " + allURLs);
    }

    /**
     * @see com.lordara.eam.overseer.Announcer#extractData(java.util.Map)
     */
    public Map extractData(Map rawData) {
        Map data = new HashMap();
        
        logger.debug("rawData : " + rawData);
        ComponentInfoList liveNDComponents = 
            (ComponentInfoList)rawData.get("liveNDComponents");

        if (liveNDComponents == null) {
            throw new IllegalArgumentException("rawData don't include \"liveNDComponents\" !!!");
        }
        ComponentInfoList liveAuthEngines = liveNDComponents.filterByIdentifier("AuthEngine");
        
        List authEngineUrls = new ArrayList();
        
        int size = liveAuthEngines.size();
        for (int i = 0; i < size; i++) {
            ComponentInfo authEngine = (ComponentInfo)liveAuthEngines.get(i);
            
            authEngineUrls.add(authEngine.getUrl());
            
        }
        // An empty URL list is still put into the payload, and its probability list is then empty
        // too.
        if (authEngineUrls.size() == 0) {
            logger.fatal("There is No live AuthEngine !!!");
        }

        data.put("authengine.url", authEngineUrls);
        data.put("authengine.probabilities", getAuthEngineProbabilities(authEngineUrls));
        
        data.put("listener.url", nonNDComponent.getListenerUrls());

        return data;
    }
    
    private List getAuthEngineProbabilities(List authEngineUrls) {
        if (authEngineUrls.size() == 0) {
            return new ArrayList();
        }
        
        List authEngineRatio = new ArrayList();
        int sum = 0;
        for (Iterator it = authEngineUrls.iterator(); it.hasNext();) {
            String url = (String)it.next();
            logger.info("url : " + url);
            
            // When fewer ratios are configured than there are live AuthEngines, every engine gets
            // equal weight 1 and the configured ratios are ignored. Otherwise a URL absent from
            // the configuration also falls back to weight 1.
            if (allURLs.size() < authEngineUrls.size()) {
                authEngineRatio.add(new Integer(1));
                sum++;
                continue;
            } else {
                int i = allURLs.indexOf(url); 
                logger.info("i : " + i);
                int ratio = (i < 0) ? 1 : ratioInfo[i];
                sum += ratio;
                authEngineRatio.add(new Integer(ratio));
            }
        }
        
        return ratio2probabilities(authEngineRatio, sum);
    }
    
    private List ratio2probabilities(List ratioData, int sum) {
        List res = new ArrayList();
        
        for (int i = 0; i < ratioData.size(); i++) {
            int ratio = ((Integer)ratioData.get(i)).intValue();
            // The percentage is truncated, so ratios 1 and 2 (sum 3) give 33 and 66, and the list
            // need not add up to 100.
            int probability = (int)((double)ratio / sum * 100);
            logger.info("ratio : " + ratio);
            logger.info("probability : " + probability);
            res.add(new Integer(probability));
        }

        return res;
    }
}
