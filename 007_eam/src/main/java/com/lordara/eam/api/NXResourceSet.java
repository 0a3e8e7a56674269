/*
 * Holds the resources of one action type, named by an ID and a description, and builds filtered
 * copies and a tree from them. make(Vector) turns a row-shaped vector into a set, and
 * getPermittedResources keeps only resources whose isPermitted check passes, wrapping them with
 * the same ID and description. toTree sorts resources by code-path depth, rejects sets whose
 * depths skip a level or whose shallowest resource is not at depth 0, and attaches each resource
 * under the node whose code path matches its parent path.
 */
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
 * <p>
 * NXResourceSet
 * </p>
 * 
 * @see NXResource
 */
public class NXResourceSet extends NXSet {

	static final Logger logger = Logger.getLogger(NXResourceSet.class);

  private String actionTypeID;
  private String actionTypeDescription;
  
  /**
   * Shared by every toTree call; orders resources by ascending depth.
   */
  private MyComparator sortByPathLength = new MyComparator();

  public NXResourceSet(Collection bigVec) {
    super(bigVec);
  }

  /**
   * Expects index 0 to hold the action type ID, index 1 its description and index 3 a Vector of
   * resource rows; elements of that list that are not Vectors are skipped, and index 2 is not
   * read.
   */
  public static NXResourceSet make(Vector bigVec) {
    Vector aVec = (Vector) bigVec.get(3);
    Vector res = new Vector();
    for (int i = 0; i < aVec.size(); i++) {
      Object o = aVec.get(i);
      if (o instanceof Vector) {
        res.add(new NXResource((Vector) o));
      }
    }

    NXResourceSet nxrs = new NXResourceSet(res);
    nxrs.setActionTypeID((String) bigVec.get(0));
    nxrs.setActionTypeDescription((String) bigVec.get(1));
    return nxrs;
  }

  public void setActionTypeID(String actionTypeID) {
    this.actionTypeID = actionTypeID;
  }

  public void setActionTypeDescription(String actionTypeDescription) {
    this.actionTypeDescription = actionTypeDescription;
  }

  static NXResourceSet make(String actionTypeID, String actionTypeDescription,
      Set resources) {
    NXResourceSet nxrs = new NXResourceSet(resources);
    nxrs.actionTypeID = actionTypeID;
    nxrs.actionTypeDescription = actionTypeDescription;
    return nxrs;
  }

  public String getActionTypeID() {
    return actionTypeID;
  }

  public String getActionTypeDescription() {
    return actionTypeDescription;
  }

  public String printAll() {
    int i = 0;
    StringBuffer str = new StringBuffer();
    NXResource res;
    for (Iterator rsIter = iterator(); rsIter.hasNext();) {
      res = (NXResource) rsIter.next();
      str.append("resource #" + (i++) + "\n");
      str.append(res.printAll());
    }
    return str.toString();
  }

  /***************************************************************************
   * toString
   * 
   * Arguments: None
   * 
   * return String
   * 
   * 
   ***************************************************************************/
  public String toString() {
    return actionTypeDescription;
  }

  protected NXResourceSet getPermittedResources(final String userIP, final int toa) {
    NXResource re;
    Set res = new HashSet();
    for (Iterator rsIter = iterator(); rsIter.hasNext();)
      if ((re = (NXResource) rsIter.next()).isPermitted(userIP, toa))
        res.add(re);
    // The result is a new set and this set is left unchanged; an empty result is still returned,
    // not null.
    return NXResourceSet.make(actionTypeID, actionTypeDescription, res);
  }

  protected NXResourceSet getPermittedResources(HttpServletRequest request) {
    NXResource re;
    Set res = new HashSet();
    for (Iterator rsIter = iterator(); rsIter.hasNext();)
      if ((re = (NXResource) rsIter.next()).isPermitted(request))
        res.add(re);
    return NXResourceSet.make(actionTypeID, actionTypeDescription, res);
  }

  /***************************************************************************
   * findNXResourceByCodePath
   * 
   * Arguments: String resourcePath
   * 
   * return NXResource
   * 
   * 
   ***************************************************************************/
  public NXResource findNXResourceByCodePath(String resourcePath) {
    NXResource res;
    for (Iterator rsIter = iterator(); rsIter.hasNext();) {
      res = (NXResource) rsIter.next();
      // Returns the first match in iteration order, or null; the comparison is on the "/"-form of
      // the code path, so a trailing slash must match.
      NXResourcePath rp = res.getCodePath();
      if (rp.isIdentical(resourcePath)) {
        return res;
      }
    }
    return null;
  }

  public NXResource findNXResourceByDescriptionPath(String resourcePath) {
    NXResource res;
    for (Iterator rsIter = iterator(); rsIter.hasNext();) {
      res = (NXResource) rsIter.next();
      NXResourcePath rp = res.getDescriptionPath();
      if (rp.isIdentical(resourcePath)) {
        return res;
      }
    }
    return null;
  }

  protected NXTreeNode toTree() {

    Iterator iter;
    Vector aVec = new Vector();

    for (iter = iterator(); iter.hasNext(); aVec.add(iter.next()))
      ;

    logger.debug("aVec before sorting  : " + aVec);
    // Collections.sort is stable, so resources of equal depth keep their iteration order.
    Collections.sort(aVec, sortByPathLength);
    logger.debug("aVec after sorting : " + aVec);
    
    // True means the set cannot form a tree, so null is returned before aVec.get(0) could fail on
    // an empty vector.
    if (checkDiscreteDepth(aVec)) {
      return null;
    }
    // After sorting, the first element has depth 0 and becomes the root.
    NXResourceTreeNode root = new NXResourceTreeNode(aVec.get(0));
    NXResource nxrChild, nxrParent;

    for (int nodeNum = 1; nodeNum < aVec.size(); nodeNum++) {

      logger.debug("aVec.get(" + nodeNum + ") : " + aVec.get(nodeNum));

      NXResourceTreeNode child = new NXResourceTreeNode(aVec.get(nodeNum));
      nxrChild = (NXResource) child.getUserObject();

      logger.debug("nxrChild.getCodePath : " + nxrChild.getCodePath());

      NXResourceTreeNode parentNode;
      // Example: a child "/|/a/|/b" gets parent path "/a"; a depth-1 child gets "/" because
      // getParentPath of a single segment is the bare delimiter.
      String parentCodePath = nxrChild.getCodePath().getParentPath()
          .getSelfPath();

      /* Inserting the child node to parent node */
      parentNode = (NXResourceTreeNode) root.getParentNode(parentCodePath);

      /* Checking parent path */
      nxrParent = (NXResource) parentNode.getUserObject();
      // The found node must have exactly the parent path, with or without a trailing slash (e.g.
      // "/a" or "/a/"); otherwise the whole tree is abandoned and null returned.
      if (!parentCodePath.equals(nxrParent.getCodePath().getSelfPath())
          && !(parentCodePath + "/").equals(nxrParent.getCodePath().getSelfPath())) {
        logger.debug("ParentCodePath is not equal to nxrParent.getCodePath");
        logger.debug("parentCodePath : "+parentCodePath);
        logger.debug("nxrParent.getCodePath().getSelfPath()"+nxrParent.getCodePath().getSelfPath());
          
        return null;
      }
      // Appends at the end, so siblings keep the sorted order.
      parentNode.insert(child, parentNode.getChildCount());
      logger.debug("parentNode.getChildCount() : "+parentNode.getChildCount());
    }

    return root;
  }

  /***************************************************************************
   * checkDiscreteDepth
   * 
   * Arguments: Vector aVec
   * 
   * 
   ***************************************************************************/
  private boolean checkDiscreteDepth(Vector aVec) {
    if (aVec.isEmpty()) {
      return true;
    }
    // Sorted input means depths never decrease; the first must be 0 or the set has no root.
    int prevDepth = ((NXResource) aVec.get(0)).getCodePath().getDepth();
    
    if (prevDepth != 0) {
      logger.debug("prevDepth == 0");
      return true;
    }

    if (aVec.size() == 1) {
      return false;
    }

    int currentDepth;
    for (int i = 1; i < aVec.size(); i++) {
      currentDepth = ((NXResource) aVec.get(i)).getCodePath().getDepth();
      // Example: depths [0, 1, 1, 3] fail at 3 because 3 >= 1 + 2, while [0, 1, 2, 2] pass.
      if (currentDepth >= (prevDepth + 2)) {
        logger.debug("currentDepth : "+((NXResource) aVec.get(i)).getCodePath());
        return true;
      }
      prevDepth = currentDepth;
    }

    return false;
  }
  
  // Orders resources by the depth of their code path
  private class MyComparator implements Comparator
  {
      public int compare(Object o1, Object o2)
      {
          if (o1 instanceof NXResource && o2 instanceof NXResource)
          {
              NXResource nxrp1 = (NXResource) o1;
              NXResource nxrp2 = (NXResource) o2;
              int nxrp1D = nxrp1.getCodePath().getDepth();
              int nxrp2D = nxrp2.getCodePath().getDepth();
              
              // Shallower paths sort first; arguments that are not NXResource compare as equal.
              if (nxrp1D>nxrp2D) return 1;
              else if (nxrp1D == nxrp2D) return 0;
              else return -1;
          }
          else return 0;
      }
      
      public boolean equals(Object obj)
      {
          // Any two MyComparator instances count as equal.
          if (!(obj instanceof MyComparator))
              return false;
          else
              return true;
      }
  }

}
