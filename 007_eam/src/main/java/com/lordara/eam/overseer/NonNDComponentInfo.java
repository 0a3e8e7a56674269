/*
 * Holds one component's connection data beyond what ComponentInfo stores: an identifier, a
 * receiver name appended to the base URL, an ordered list of ListenerInfo entries and a free-form
 * property map. KeyAnnouncer reads the receiver URL and listener URLs from it. clone and
 * cloneNonNDComponentInfos give copies whose listener lists can change without touching the
 * source.
 */
package com.lordara.eam.overseer;

import com.lordara.eam.adminengine.ComponentInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class NonNDComponentInfo extends ComponentInfo {
	private static Logger logger = Logger.getLogger(NonNDComponentInfo.class);
	
	/**
	 * Status values that existListenerHasStatus compares against each ListenerInfo's status field.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_NO_DATA = 1;
	public static final int STATUS_OK = 2;
	public static final int STATUS_INVALID_KEY = 3;
	private String identifier;
	private String receiverName;
	private List listenerInfos;
	private Map properties;
	
	private boolean isCipher = false;
	
	public NonNDComponentInfo(String identifier, String url, int status, String receiverName, boolean isCipher) {
		// The id given to ComponentInfo is always 0 here; the identifier string is what this class
		// adds to tell components apart.
		super(0, url, status);	
		this.identifier = identifier;
		this.receiverName = receiverName;
		this.listenerInfos = new ArrayList();
		this.properties = new HashMap();
		this.isCipher = isCipher;
	}	
	
	public static List cloneNonNDComponentInfos(List nonNDComponentInfos) {
		List newNonNDComponentInfos = new ArrayList();
		Iterator it = nonNDComponentInfos.iterator();
		while (it.hasNext()) {
			NonNDComponentInfo original = (NonNDComponentInfo) it.next();
			newNonNDComponentInfos.add(original.clone());
		}
		return newNonNDComponentInfos;
	}
	
	public String getIdentifier() {
		return identifier;
	}
	public String getReceiverName() {
		return receiverName;
	}
	
	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}	
	
	/**
	 * Joins with a single slash and no trimming, so url "u" and receiver "r" give "u/r", and a url
	 * already ending in "/" gives "u//r".
	 */
	public String getReceiverUrl() {
		return url + "/" + receiverName;
	}
	
	public List getListenerInfos() {
		return listenerInfos;
	}

	/**
	 * Linear scan that returns on the first match; an empty list gives false.
	 */
	public boolean existListenerHasStatus(int status) {
		Iterator it = listenerInfos.iterator();	
		while (it.hasNext()) {
			ListenerInfo listenerInfo = (ListenerInfo) it.next();
			if (listenerInfo.status == status) return true;
		}
		return false;
	}
	
	/**
	 * Builds a fresh list on each call in listener order, so changing it does not affect
	 * listenerInfos.
	 */
	public List getListenerUrls() {
		List listenerUrls = new ArrayList();
		
		Iterator it = listenerInfos.iterator();
		while (it.hasNext()) {
			ListenerInfo listenerInfo = (ListenerInfo) it.next();
			listenerUrls.add(listenerInfo.url);
		}
		return listenerUrls;
	}
	
	public void setListenerInfos(List listenerInfos) {
		this.listenerInfos = listenerInfos;
	}	
	
	public void addListenerInfo(ListenerInfo listenerInfo) {
		listenerInfos.add(listenerInfo);
	}
	
	public Map getProperties() {
		return properties;
	}

	public void setProperties(Map properties) {
		this.properties = properties;
	}
	
	public Object getProperty(String key) {
		return properties.get(key);
	}
	
	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	public boolean isCipher() {
		return isCipher;
	}
	
	public String toString() {
		return 
			"["
			+
			id + ", "
			+
			identifier + ", "
			+
			url + ", "
			+
			status + ", "
			+
			receiverName + ", "
			+
			listenerInfos + ", "
			+
			properties + ", "
			+
			isChanged
			+
			"]";
	}

	public boolean equals(Object obj) {
		if (this == obj) return true;
		
		if (obj instanceof NonNDComponentInfo) {
			NonNDComponentInfo info = (NonNDComponentInfo) obj;
			
			// isCipher is not part of the comparison, so two infos differing only in that flag are
			// equal.
			return 
				super.equals(info) &&
				(identifier.equals(info.identifier)) &&   
				(receiverName.equals(info.receiverName)) &&	
				(listenerInfos.equals(info.listenerInfos)) &&
				(properties.equals(info.properties))
				;
		} else {
			return false;
		}
	}

	public Object clone() {
		NonNDComponentInfo clone = new NonNDComponentInfo(identifier, url, status, receiverName, isCipher);
		Iterator it = listenerInfos.iterator();
		while (it.hasNext()) {
			ListenerInfo originalListenerInfo = (ListenerInfo) it.next();
			// Each listener is cloned, so status changes on the copy's listeners leave the
			// source's untouched.
			clone.addListenerInfo((ListenerInfo) originalListenerInfo.clone());
		}
		// Property values are copied by reference into the clone's own map: adding keys is
		// independent, but mutable values stay shared.
		clone.properties.putAll(properties);
		clone.setChanged(isChanged);
		return clone;
	}	
}
