/*
 * Splits 100 percent as evenly as possible across the given URLs.
 */
package com.lordara.eam.seadmin;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * 모든 서버에 거의 같은 확률을 준다.
 */
public class SimpleAlgorithm implements SmartSelectAlgorithm {

	public Vector makeServerVector(List urls) {
		Vector servers = new Vector(urls.size());
		for (int i = 0; i < urls.size(); i++) {
			Hashtable unit = new Hashtable();
			unit.put("url", urls.get(i));
			// For 3 URLs, 100/3 = 33 and 100%3 = 1, so the first URL gets 34 and the rest get 33,
			// a total of 100.
			unit.put("probability", new Integer(100 / urls.size() + (i < 100 % urls.size() ? 1 : 0)));
			servers.add(unit);
		}
		return servers;
	}
}
