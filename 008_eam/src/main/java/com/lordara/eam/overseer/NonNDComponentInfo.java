/*
 * Holds one component's settings: a kind identifier, a base url and status from ComponentInfo, a
 * receiver name, a list of ListenerInfo entries, a free-form property map and a cipher flag. The
 * receiver url joins the base url and receiver name, and listener entries can be searched by
 * status or reduced to their urls. Copies come from clone, which gives the copy its own listener
 * list and property map; cloneNonNDComponentInfos applies clone to a whole list.
 */
package com.lordara.eam.overseer;

import com.lordara.eam.adminengine.ComponentInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class represents non-ND componentInfo.
 * Get information from NonNDComponentConfigHelper.
 */
public class NonNDComponentInfo extends ComponentInfo {

    private static Logger logger = Logger.getLogger(NonNDComponentInfo.class);

    /**
     * Possible values for the int status passed to the constructor or to existListenerHasStatus.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_NO_DATA = 1;
    public static final int STATUS_OK = 2;
    public static final int STATUS_INVALID_KEY = 3;
	
	private String identifier = null;
    // name appended to the url to build the receiver url
	private String receiverName = null;
    // listeners
	private List listenerInfos = null;
    
    /** additionaly include some information if needed,
     * but keep the general interface for heterogeneous data */
    private Map properties = null;
    
    // to check if it need cryption or not.
	private boolean isCipher = false;
	
	/**
	 * @param identifier the type of non-nd component info.
	 * @param url base url of the component
	 * @param status initial status
     * @param receiverName name of the receiver
     * @param isCipher cipher.
	 */
	public NonNDComponentInfo(
			String identifier, 
			String url,
			int status,
            String receiverName, 
			boolean isCipher) {
        
		// Every instance built here gets id 0.
		super(0, url, status);
		this.identifier = identifier;
		this.receiverName = receiverName;
		// Start with empty containers so addListenerInfo, setProperty and clone can add entries
		// without a null check.
		this.listenerInfos = new ArrayList();
        this.properties = new HashMap();
		this.isCipher = isCipher;
	}
    
    /** bulk deep cloning */
    public static List cloneNonNDComponentInfos(List nonNDComponentInfos) {
        List newNonNDComponentInfos = new ArrayList();
        
        // Every element must be a NonNDComponentInfo or the cast throws ClassCastException; an
        // empty list gives an empty result.
        for(Iterator i = nonNDComponentInfos.iterator(); i.hasNext(); ) {
            NonNDComponentInfo org = (NonNDComponentInfo)i.next();
            newNonNDComponentInfos.add(org.clone());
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
    
    public String getReceiverUrl() {
        return new StringBuffer().append(url).append("/").append(receiverName).toString();
    }

	public List getListenerInfos() {
		return listenerInfos;
	}

    public boolean existListenerHasStatus(int status) {
        // Stops at the first listener whose status matches; an empty listener list gives false.
        for (Iterator i = listenerInfos.iterator(); i.hasNext(); ) {
            ListenerInfo in = (ListenerInfo)i.next();
            if (in.status == status) {
                return true;
            }
        }
        return false;
    }

    public List getListenerUrls() {
        // Builds a new list in listener order, so changing it leaves listenerInfos untouched.
        List listenerUrls = new ArrayList();
        for (Iterator i = listenerInfos.iterator(); i.hasNext(); ) {
            ListenerInfo in = (ListenerInfo)i.next();
            listenerUrls.add(in.url);
        }
        return listenerUrls;
    }
	
	/**
	 * @param listenerInfos
	 */
	public void setListenerInfos(List listenerInfos) {
		// Keeps the caller's list itself, so later changes to it show here; its elements must be
		// ListenerInfo or the casts in the other methods fail.
		this.listenerInfos = listenerInfos;
	}
    
    public void addListenerInfo(ListenerInfo listenerInfo) {
        listenerInfos.add(listenerInfo);
    }
    
    public Map getProperties() {
        return properties;
    }
    
    public void setProperties(Map properties) {
        // The map is kept as given; a null map makes getProperty and setProperty throw
        // NullPointerException.
        this.properties = properties;
    }
    
    public Object getProperty(String key) {
        return properties.get(key);
    }
    
    public void setProperty(String key, Object value) {
        this.properties.put(key, value);
    }

	public boolean isCipher() {
		return isCipher;
	}

	public String toString() {
		return new StringBuffer()
			.append("[")
			.append(id)
			.append(", ")
			.append(identifier)
			.append(", ")
			.append(url)
			.append(", ")
			.append(status)
			.append(", ")
			.append(receiverName)
			.append(", ")
			.append(listenerInfos)
			.append(", ")
			.append(properties)
			.append(", ")
			.append(isChanged)
			.append("]")
			.toString();
	}
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(obj instanceof NonNDComponentInfo) {
			NonNDComponentInfo nc = (NonNDComponentInfo)obj;
			// A null identifier or receiverName on this side throws NullPointerException; isCipher
			// is not part of the comparison.
			return super.equals(nc)
						&& identifier.equals(nc.identifier)
						&& receiverName.equals(nc.receiverName)
						&& listenerInfos.equals(nc.listenerInfos)
                        && properties.equals(nc.properties);
		} else return false;
	}
	
	/**
	 * @see com.lordara.eam.adminengine.ComponentInfo#clone()
	 */
	public Object clone() {
		NonNDComponentInfo clone = 
			new NonNDComponentInfo(identifier, url, status, 
                                    receiverName, isCipher);
        
        // Each listener is cloned and added on its own, so the copy does not share the original's
        // list.
        for(Iterator i = listenerInfos.iterator(); i.hasNext(); ) {
            ListenerInfo org = (ListenerInfo)i.next();
            clone.addListenerInfo((ListenerInfo)org.clone());
        }
        // this will fill cloned properties map
        clone.properties.putAll(this.properties);
        // Should set flag explicitly.
		clone.setChanged(isChanged);
		return clone;
	}

}
