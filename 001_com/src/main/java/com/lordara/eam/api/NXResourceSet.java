package com.lordara.eam.api;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * This is a collection of NXResources that share the same actionType. For example, if the resources "index.htm" 
 * and "index.htm/images" both are permitted for actionType "GET", they would both reside in collection with
 * the actionTypeID = "GET" and actionTypeDescription = "GET".
 *
 */
public class NXResourceSet extends NXSet {
	static final Logger logger = Logger.getLogger(NXResourceSet.class);
	private String actionTypeID;
	private String actionTypeDescription;
	
	private MyComparator sortByPathLength = new MyComparator();
	/**
	 * Sorts by code path depth, shallowest first. Collections.sort is stable, so resources of
	 * equal depth keep the set's iteration order. Anything that is not an NXResource compares as
	 * equal.
	 */
	private class MyComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			if (!(o1 instanceof NXResource && o2 instanceof NXResource)) return 0;
			int nxrp1 = ((NXResource)o1).getCodePath().getDepth();
			int nxrp2 = ((NXResource)o2).getCodePath().getDepth();

			if (nxrp1 > nxrp2) return 1;
			else if (nxrp1 == nxrp2) return 0;
			else return -1;
		}
		public boolean equals(Object obj) {
			if (!(obj instanceof MyComparator)) return false;
			else return true;
		}
	}	
	
	/**
	 * The (Collection) constructor
	 * 
	 * @param bigVec A collection of NXResource objects
	 * @see java.util.Collection
	 * @see com.lordara.eam.api.NXResource
	 */
	 public NXResourceSet(Collection bigVec) {
		super(bigVec);
	}
	
	/**
	 * Builds an NXResourceSet from a Vector
	 * 
	 * @param bigVec A Vector containing the action type ID, its description and the resource vectors
	 * @see java.util.Vector
	 * @see com.lordara.eam.api.NXResource
	 */
	public static NXResourceSet make(Vector bigVec) {
		// Expected layout: index 0 is the action type ID, 1 its description, and 3 a vector of
		// resource vectors; index 2 is not read. Non-Vector entries under index 3 are skipped, and
		// fewer than 4 elements throws ArrayIndexOutOfBoundsException.
		Vector aVec = (Vector)bigVec.get(3);
		Vector res = new Vector();
		for (int i = 0; i < aVec.size(); i++) {
			Object o = aVec.get(i);
			if (o instanceof Vector) {
				res.add(new NXResource((Vector)o));
			}
		}
		
		NXResourceSet nxrs = new NXResourceSet(res);
		nxrs.setActionTypeID((String)bigVec.get(0));
		nxrs.setActionTypeDescription((String)bigVec.get(1));
		
		return nxrs;
	}
	
	/**
	 * Set the "actionTypeID" parameter of the object
	 * @param actionTypeID A string value
	 */
	public void setActionTypeID(String actionTypeID) {
		this.actionTypeID = actionTypeID;
	}
	
	/**
	 * Set the "actionTypeDescription" parameter of the object
	 * @param actionTypeDescription A string value
	 */	
	public void setActionTypeDescription(String actionTypeDescription) {
		this.actionTypeDescription = actionTypeDescription;
	}
	
	/**
	 * Sets the fields directly, so filtered copies carry the same action type as this set.
	 */
	static NXResourceSet make(String actionTypeID, String actionTypeDescription, Set resources) {
		NXResourceSet nxrs = new NXResourceSet(resources);
		nxrs.actionTypeID = actionTypeID;
		nxrs.actionTypeDescription = actionTypeDescription;
		
		return nxrs;
	}
	
	
	/**
	 * 
	 * @return the actionTypeID of the NXResource
	 */
	public String getActionTypeID() {
		return actionTypeID;
	}
	
	/**
	 * 
	 * @return the actionTypeDescription of the NXResource
	 */
	public String getActionTypeDescription() {
		return actionTypeDescription;
	}
	
	public String printAll() {
		int i = 0;
		StringBuffer str = new StringBuffer();
		
		Iterator rsIter = iterator();
		NXResource res;
		while (rsIter.hasNext()) {
			res = (NXResource)rsIter.next();
			str.append("resource #"+ i++ + "\n");
			str.append(res.printAll());
		}
		
		return str.toString();
	}
	
	/**
	 * Return the description string equivalent of the object
	 * 
	 * @return actionTypeDescription
	 */
	public String toString() {
		return actionTypeDescription;
	}
	
	/**
	 * Returns NXResourceSet that are allowed for a particular user
	 * 
	 * @param userIP
	 * @param toa current time of this request (Time Of Attempt)
	 * @return the permitted resources with the same action type
	 */
	protected NXResourceSet getPermittedResources(String userIP, int toa) {
		// A HashSet gives the filtered copy no defined order. An empty result still carries the
		// action type ID and description.
		Set res = new HashSet();
		Iterator rsIter = this.iterator();
		NXResource re;
		while (rsIter.hasNext()) {
			re = (NXResource)rsIter.next();
			if (re.isPermitted(userIP, toa)) res.add(re);
		}
		return make(actionTypeID, actionTypeDescription, res);
	}
	
	/**
	 * Returns NXResourceSet that are allowed for a particular user.
	 * 
	 * @param request HttpServletRequest object
	 * @return the permitted resources with the same action type
	 */
	protected NXResourceSet getPermittedResources(HttpServletRequest request) {
		Set res = new HashSet();
		Iterator rsIter = this.iterator();
		NXResource re;
		while (rsIter.hasNext()) {
			re = (NXResource)rsIter.next();
			if (re.isPermitted(request)) res.add(re);
		}
		return make(actionTypeID, actionTypeDescription, res);
	}	
	
	public NXResource findNXResourceByCodePath(String resourcePath) {
		Iterator rsIter = this.iterator();
		NXResource res;
		NXResourcePath rp;
		while (rsIter.hasNext()) {
			res = (NXResource)rsIter.next();
			rp = res.getCodePath();
			// Exact string match on the self path, so "/1/2" and "/1/2/" differ. The first match
			// in iteration order wins, and null means no match.
			if (rp.isIdentical(resourcePath)) return res; 
		}
		return null;
	}
	
	public NXResource findNXResourceByDescriptionPath(String resourcePath) {
		Iterator rsIter = this.iterator();
		NXResource res;
		NXResourcePath rp;
		while (rsIter.hasNext()) {
			res = (NXResource)rsIter.next();
			rp = res.getDescriptionPath();
			if (rp.isIdentical(resourcePath)) return res; 
		}
		return null;
	}
	
	/**
	 * Convert the set of nxresources to a hierarchical tree structure
	 * 
	 * @return NXTreeNode reference, or null if no valid tree can be built
	 * @see com.lordara.eam.api.NXTreeNode
	 */
	protected NXTreeNode toTree() {
		Vector aVec = new Vector();
		Iterator iter = this.iterator();		
		while(iter.hasNext()){
			aVec.add(iter.next());
		}
		
		logger.debug("aVec before sorting  : " + aVec);
		// Shallowest first, so every parent is already in the tree before any of its children are
		// placed.
		Collections.sort(aVec, sortByPathLength);
		logger.debug("aVec after sorting : " + aVec);
		
		// checkDiscreteDepth() is used to check whether the path's depths are discrete.
		if(checkDiscreteDepth(aVec)) {
			return null;
		}
		
		// After the check, element 0 is a depth-0 resource.
		NXResourceTreeNode root = new NXResourceTreeNode(aVec.get(0));
		NXResourceTreeNode parentNode;
		NXResource nxrParent;
		NXResource nxrChild;
		String parentCodePath;
		NXResourceTreeNode child;
		
		for(int nodeNum=1; nodeNum<aVec.size(); nodeNum++) {
			logger.debug("aVec.get("+nodeNum+") : " + aVec.get(nodeNum));
			child = new NXResourceTreeNode(aVec.get(nodeNum));
			nxrChild = (NXResource)child.getUserObject();
			logger.debug("nxrChild.getCodePath : " + nxrChild.getCodePath());
			parentCodePath = nxrChild.getCodePath().getParentPath().getSelfPath();
			parentNode = (NXResourceTreeNode)root.getParentNode(parentCodePath);
			nxrParent = (NXResource)parentNode.getUserObject();
			
			// the found node must really be the parent (with or without a trailing '/')
			if((!parentCodePath.equals(nxrParent.getCodePath().getSelfPath())) && (!(parentCodePath+"/").equals(nxrParent.getCodePath().getSelfPath()))){
				logger.debug("ParentCodePath is not equal to nxrParent.getCodePath");
				logger.debug("parentCodePath : " + parentCodePath);
				logger.debug("nxrParent.getCodePath().getSelfPath()" + nxrParent.getCodePath().getSelfPath());
				return null;
			}
			// Appended last, so siblings keep their sorted order.
			parentNode.insert(child, parentNode.getChildCount());
			logger.debug("parentNode.getChildCount() : " + parentNode.getChildCount());
		}
		return root;	
	}
	
	/**
	 * Checks whether the path's depths are discrete.
	 * For instance, (/1/2) and (/1/2/3/4) don't construct a valid tree structure.
	 * @param aVec a sorted vector of NXResources
	 * @return boolean depending on whether the path's depths are discrete.
	 */
	private boolean checkDiscreteDepth(Vector aVec) {
		if(aVec.isEmpty())
			return true;
		int prevDepth = ((NXResource)aVec.get(0)).getCodePath().getDepth();
		int currentDepth;
		
		if(prevDepth != 0) {
			logger.debug("prevDepth == 0");
			return true;
		}
		
		if(aVec.size() == 1) 
			return false;
		
		for(int i=1; i<aVec.size(); i++) {
			currentDepth = ((NXResource)aVec.get(i)).getCodePath().getDepth();
			// Depth may stay the same or grow by one between neighbours; 1 followed by 3 means
			// level 2 is missing. Only levels are checked here, and whether each child's own
			// parent exists is checked in toTree.
			if(currentDepth >= (prevDepth+2)) {
				logger.debug("currentDepth : " + ((NXResource)aVec.get(i)).getCodePath());
				return true;
			}
			else
				prevDepth = currentDepth;
		}
		
		return false;
	}
	
	
	

}
