/*
 * Plain data holder for one host's reported name, port, CPU and memory figures, bandwidth and
 * component list, filled field by field by the caller; toString shows the IP, name, port and
 * components.
 */
package com.lordara.eam.adminengine;

import java.util.Vector;

public class ServerInfo {

	public String hostip;
	public String servername;
	public String port;
	public String cpu1;
	public String cpu_u;
	public String cpu_s;
	public String cpu_i;

	public Double memory1;
	public Double memory2;

	public Integer bandwidth;

	public Vector componentVec;

	static public ServerInfo getInstance() {
		return new ServerInfo();
	}

	public String toString() {
		return "si[" + hostip + "=" + servername + ":" + port + "=>" + componentVec + "]";
	}

	public Vector getComponents() {
		return componentVec;
	}
}
