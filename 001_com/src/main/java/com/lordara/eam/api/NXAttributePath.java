/*
 * Represents a slash-separated attribute value path as a list of name tokens at 1-based depth
 * positions. It can be built from a list, where each token must be a non-empty String without a
 * slash, or parsed from a string such as /A/B/C. Accessors return single tokens, the parent path
 * as a string, or sub-paths, and equality compares the token lists.
 */
package com.lordara.eam.api;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class NXAttributePath {
	private AbstractList pathTokens = null; 
	private String delimiter = "/";
	
	public NXAttributePath(List descriptionList) {
		pathTokens = new ArrayList();
		
		Iterator it = descriptionList.iterator();
		Object pathToken = null;
		// An empty list is rejected before any token is copied; a bad token throws
		// IllegalArgumentException while the tokens are being copied.
		if (!it.hasNext()) throw new IllegalArgumentException("Empty Path!!");
		while (it.hasNext()) {
			pathToken = it.next();	
			checkToken(pathToken);
			pathTokens.add(pathToken);
		}
	}
	

	private boolean  checkToken(Object pathToken) {
		if (!(pathToken instanceof String))
			throw new IllegalArgumentException(
				 "pathToken[" + pathToken + "] is not valid. " +
				 "Token of attribute value path should be java.lang.String!!");			
		String pathTokenString = (String)pathToken;
		if (pathTokenString.length() == 0)
			throw new IllegalArgumentException(
				 "pathToken[" + pathToken + "] is not valid. " + "Empty!!");

		if (pathTokenString.indexOf("/") != -1)
			throw new IllegalArgumentException(
				 "pathToken[" + pathToken + "] is not valid. " + "\"/\" is path delimeter.");
			
		return true;
	}
	
	/**
	 * Unlike the list constructor, this one does not pass tokens through checkToken.
	 */
	public NXAttributePath (String descriptionPathString) {
		pathTokens = (AbstractList)parseStringPathToTokens(descriptionPathString);
	}
	
	private List parseStringPathToTokens(String descriptionPathString) {
		// Runs of slashes count as one separator and whitespace-only pieces are dropped, so //A/
		// /B gives the tokens A and B.
		StringTokenizer tokenizer = new StringTokenizer(descriptionPathString, delimiter);
		List tokens = new ArrayList();
		 
		String token = null;

        if(!tokenizer.hasMoreTokens())
			throw new IllegalArgumentException("Empty Path!!");
        
		while (tokenizer.hasMoreTokens()) {
			token = tokenizer.nextToken();
			if (token.trim().length() > 0) 
			    tokens.add(token);	
		}
		return tokens;
	}
	
	
	/**
	 * Positions start at 1: for /A/B/C, get(1) is A and get(3) is C.
	 */
	public String get(int i) {
		return (String)pathTokens.get(i-1);
	}

	public String getSelf() {
		return get(getDepth());
	}
	
	public String getParent() {
		if (getDepth() < 2) throw new IllegalStateException("No Parent");
		return (String)get(getDepth() - 1);
	}
	
	public String getRoot() {
		return (String)get(1);
	}

	/**
	 * For /A/B/C this returns the string /A/B; a one-level path throws IllegalStateException.
	 */
	public String getParentPath() {
		if (getDepth() < 2) throw new IllegalStateException("No Parent");
		List parentPathTokens 
				= pathTokens.subList(0, getDepth() - 1);
		return getStringPathFromTokens(parentPathTokens);
	}
	
	/**
	 * Both depths are 1-based and inclusive: on /A/B/C, getSubPath(2, 3) gives /B/C.
	 */
	NXAttributePath getSubPath(int fromDepth, int toDepth) {
	    List parentPathTokens 
 				= pathTokens.subList(fromDepth - 1, toDepth); 	
 			return new NXAttributePath(parentPathTokens);
	}

	NXAttributePath getSubPath(int fromDepth) {
		return getSubPath(fromDepth, getDepth());
	}
		
	public int getDepth() {return pathTokens.size();}

	/**
	 * Returns the internal list itself, so changes made by the caller alter this path.
	 */
	public List getTokens() {
		return pathTokens;
	}
	
	public String toString() {
		return getStringPathFromTokens(pathTokens);	
	}
	
	private String getStringPathFromTokens(List tokens) {
		StringBuffer str = new StringBuffer();
		Iterator it = tokens.iterator();
		while (it.hasNext()) str.append("/").append(it.next());
		return str.toString();
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof NXAttributePath) {
			NXAttributePath path = (NXAttributePath) obj;
			return pathTokens.equals(path.getTokens());
		} else
			return false;
	}

	/**
	 * Using the token count keeps hashCode consistent with equals, since equal token lists have
	 * equal sizes.
	 */
	public int hashCode() {
		return pathTokens.size();
	}
}
