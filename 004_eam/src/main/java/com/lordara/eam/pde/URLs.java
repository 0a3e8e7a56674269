/*
 * Holds a root id, a const id and an array of relative URLs, with a toString that lists the root
 * and the URLs.
 */
package com.lordara.eam.pde;

public final class URLs {

    private final String   rootid;
    private final String   constid;
    private final String[] relativeURL;

    public URLs(String rootid, String constid, String[] relativeURL) {
	this.rootid = rootid;
	this.constid = constid;
	// The array is stored and later returned as the same reference, so changes made by the caller
	// show through.
	this.relativeURL = relativeURL;
    }	// constructor

    public String getRootID() { return rootid; }
	
    public String getConstID() { return constid;}
	
    public String[] getRelativeURL() { return relativeURL; }
	
    @Override
	public String toString()
    {
    	// Formats two URLs a and b under root r1 as ROOTID(r1):(a):(b); the const id is left out.
    	StringBuffer sb = new StringBuffer();
    	sb.append("ROOTID(" + rootid + ")");
    
    	for (int i = 0; i < relativeURL.length; i++) {
    	    sb.append(':');
    	    sb.append("(" + relativeURL[i] + ")");
    	}	// for
    
    	return sb.toString();
    }	// toString()
}
