/*
 * Holds the settings for one server choice: its name, a probability value and whether it is
 * active.
 */
package com.lordara.eam.xmlrpc;

public class SelectModel {
	private String server = null;

	/**
	 * The -1 and false defaults are always replaced by the constructor arguments.
	 */
	private int probability = -1;

	private boolean isActive = false;

	public SelectModel(String server, int probability, boolean isActive) {
		this.server = server;
		this.probability = probability;
		this.isActive = isActive;
	}

	public int getProbability() {
		return this.probability;
	}

	public String getServer() {
		return this.server;
	}

	public boolean isActiveServer() {
		return this.isActive;
	}
}
