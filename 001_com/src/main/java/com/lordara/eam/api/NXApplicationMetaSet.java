/*
 * Builds a set of NXApplicationMeta from a Vector of rows, one per element and in order; each
 * element must be a Vector or the cast fails.
 */
package com.lordara.eam.api;

import java.util.Collection;
import java.util.Vector;

public class NXApplicationMetaSet extends NXSet {
	private NXApplicationMetaSet(Collection c) {
		super(c);
	}

	static NXApplicationMetaSet make(Vector info) {
		Vector fields = new Vector();
		
		int n = info.size();
		for (int i=0; i<n; i++) {
			Vector metaVec = (Vector)info.get(i);
			fields.add(new NXApplicationMeta(metaVec));
		}
		return new NXApplicationMetaSet(fields);
	}
}
