/*
 * Wraps one metadata row whose first three positional entries are the service name, root resource
 * ID and base ID; only the name is exposed.
 */
package com.lordara.eam.api;

import java.util.Vector;

public class NXApplicationMeta {
	private String serviceName;
	private String rootResourceId;
	private String baseId;

	public NXApplicationMeta(Vector info) {
		init(info);
	}
	
	private void init(Vector info) {
		serviceName = (String)info.get(0);
		rootResourceId = (String)info.get(1);
		baseId = (String)info.get(2);
	}

	public String getName() {
		return serviceName;
	}
}
