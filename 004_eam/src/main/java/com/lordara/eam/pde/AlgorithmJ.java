/*
 * Builds, for one user's roles and one service, the list of action types together with the leaf
 * resources those roles may act on, each with its allowed action values and constraint data.
 * process first gathers the roles' permission ids and finds the service's root resource. For each
 * child action type, it runs the recursive dfsProfile walk down the resource tree. During the
 * walk, avSet carries granted action values down a branch, constraintsVec is copied for each
 * child, and conSet is a single set shared across the whole walk of one action type. Repository
 * failures become XmlRpcException code 9000, communication failures 2700, and an unknown service
 * 2500.
 */
package com.lordara.eam.pde;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Holds no per-instance state beyond the static logger, so each process call works only on local
 * collections.
 */
public class AlgorithmJ extends ProfileAlgorithm {

	/**
	 * Shared by all instances; most output is debug-level tracing of inputs and intermediate
	 * collections.
	 */
	private static Logger logger = Logger.getLogger(AlgorithmJ.class);

	/**
	 * Returns one element per action type whose subtree grants something: a Vector of code,
	 * description, reduced value rows and the leaf records from dfsProfile. Returns an empty
	 * Vector when the roles hold no permissions, and returns only the entries gathered so far if
	 * an action type id is rejected.
	 */
	@Override
	public Vector process(String userid, String csid, Set roles)
			throws XmlRpcException {
		logger.debug("userid == " + userid + ", csid ==" + csid);

		Vector ret = new Vector();
		// Keys are the last path segments of granted leaves, used only to build the SUCCESS log
		// line; Hashtable keys drop duplicates and the empty-string values are never read.
		Hashtable logRet = new Hashtable();

		Collection permissionsOfRole = null;
		try {
		  permissionsOfRole = getAllPermissionsOfRoles(roles);
		} catch (RepositoryException re) {
            // Each lookup in process follows this pattern: write a FAILED authorization entry,
            // then map repository failures to code 9000 and communication failures to 2700.
            fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", re.toString());
			throw new XmlRpcException(9000, "getAllPermissionsOfRoles");
		} catch (CommunicationException ce) {
			fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", ce.toString());
			throw new XmlRpcException(2700, "getAllPermissionsOfRoles");
		}

		// With no permission nothing can be granted, so the tree is not walked and no
		// authorization entry is written.
		if (permissionsOfRole.size() == 0) {
			return ret;
		}

		String rootResourceid = null;
		String serviceName = null;
		ChildrenOfResource cor;

		try {
		  // Both calls read the same application entity; an unknown csid surfaces as
		  // IllegalArgumentException or EmptyResultException, and both are reported as code 2500.
		  rootResourceid = getRootResourceId(csid);
		  serviceName = getServiceName(csid);
		} catch (IllegalArgumentException iae) {
			fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", iae.toString());
		  logger.debug(csid + " does not exist.");
		  throw new XmlRpcException(2500, "not valid baseURL(baseID)");
		} catch (EmptyResultException e) {
			fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", e.toString());
		  logger.debug(csid + " does not exist.");
		  throw new XmlRpcException(2500, "service not found");
		} catch (RepositoryException re) {
			fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", re.toString());
		  throw new XmlRpcException(9000, "getRootResourceId csid [ " + csid +"]");
		} catch (CommunicationException ce) {
			fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", ce.toString());
		  throw new XmlRpcException(2700, "getRootResourceId csid [ " + csid +"]");
		}

		try {
			cor = getChildrenResource(rootResourceid);
		} catch (RepositoryException re) {
			fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", re.toString());
			throw new XmlRpcException(9000, "getChildrenResource");
		} catch (CommunicationException ce) {
			fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", ce.toString());
			throw new XmlRpcException(2700, "getChildrenResource");
		}
		// Each direct child of the service root is an action-type node; the code of its
		// ResourceComplex is the ActionType id looked up below.
		List actionTypeList = cor.getChildren();

		Iterator i = actionTypeList.iterator();
		String resourceid;
		while (i.hasNext()) {
			resourceid = (String) i.next();
			ResourceComplex resourceComplex = null;

			try {
			  resourceComplex = getResourceComplex(resourceid);
			} catch (RepositoryException re) {
				fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", re.toString());
			  throw new XmlRpcException(9000, "getResourceComplex");
			} catch (CommunicationException ce) {
				fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", ce.toString());
			  throw new XmlRpcException(2700, "getResourceComplex");
			}

			Vector actionTypeVec = new Vector();
			String actionTypeId = resourceComplex.getCode();
			String actionTypeCode = null;
			String actionTypeDescription = null;
			ActionType actionType = null;
			Vector actionValueVec = null;

			try {
			  actionType = getActionType(actionTypeId);
			} catch (IllegalArgumentException iae) {
				fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", iae.toString());
			  logger.debug(actionTypeId + " does not exist.");
			  // A rejected action type id ends the whole call early: action types already gathered
			  // are returned and no SUCCESS entry is written.
			  return ret;
			} catch (RepositoryException re) {
				fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", re.toString());
			  throw new XmlRpcException(9000, "getActionType" + actionTypeId);
			} catch (CommunicationException ce) {
				fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", ce.toString());
			  throw new XmlRpcException(2700, "getActionType" + actionTypeId);
			}

			actionTypeCode = actionType.getCode();
			actionTypeDescription = actionType.getDescription();
			actionValueVec = actionType.getActionValues();

			actionTypeVec.add(actionTypeCode);
			actionTypeVec.add(actionTypeDescription);

			// prepare the ActionValues of ActionType
			Vector values = new Vector();
			// Each action value row is reduced to its elements 1 and 2, so every row must have at
			// least three elements; element 0 is dropped.
			Iterator iter = actionValueVec.iterator();
			while (iter.hasNext()) {
				Vector row = (Vector) iter.next();
				Vector newRow = new Vector();
				newRow.add(row.get(1));
				newRow.add(row.get(2));
				values.add(newRow);
			}
			actionTypeVec.add(values);

			Set avSet = new HashSet();
			Set conSet = new HashSet();

			// Paths start with the delimiter and the action node adds no segment of its own. So,
			// with D as the delimiter, a leaf list under directory menu gets the path D menu D
			// list with no spaces.
			String absolutePathCode = PDE.INNER_PATH_DELIMITER;
			String absolutePathDescription = PDE.INNER_PATH_DELIMITER;
			// Each action type gets fresh sets and an empty constraints Vector, so grants and
			// constraint ids from one action type never affect another.
			Vector dfsVec = dfsProfile(roles, permissionsOfRole, resourceid, avSet,
					conSet, absolutePathCode, absolutePathDescription, true, false, new Vector());

			// Action types with no granted leaf are left out of the result entirely.
			if (dfsVec.size() > 0) {
				actionTypeVec.add(dfsVec);
				ret.add(actionTypeVec);
				
				
				// Get_All_Resourcelist
				String code = "";
				try {
					for (int n = 0; n < dfsVec.size(); n++) {
						Vector codeVt = (Vector) dfsVec.elementAt(n);
						code = (String) codeVt.elementAt(0);
				
						logger.debug("# CODE : " + code);
					
						// Takes the last path segment. If the delimiter sits at position p, index
						// becomes p plus its length. If it is absent, lastIndexOf gives -1, index
						// falls below the delimiter length and is reset to 0, so the whole code is
						// used.
						int index = code.lastIndexOf(PDE.INNER_PATH_DELIMITER)
								+ PDE.INNER_PATH_DELIMITER.length();

						if (index < PDE.INNER_PATH_DELIMITER.length()) {
							index = 0;
						}
				
						// A path ending in the delimiter leaves index equal to the length, so it
						// contributes no name.
						if (index < code.length()) {
							logRet.put(code.substring(index), "");
						}
					
					}
				} catch (Exception e) {
					// Any failure while reading a record, such as a null path, stops name
					// collection for this action type only; its entry is already in the result.
					logger.warn("Current DFS Log Data is null : " + code);
				}
			}
		}
				

		if (logRet.size() > 0) {
			logger.debug("# LOG SIZE > 0");
			try {

				StringBuffer resourceView = new StringBuffer();
				String retResource = "";
				// Hashtable enumeration order is not defined, so the names appear in no fixed
				// order.
				Enumeration enums = logRet.keys();

				while (enums.hasMoreElements()) {
					resourceView.append(enums.nextElement()).append(", ");
				}

				// blank out the trailing separator comma
				resourceView.setCharAt(resourceView.length() - 2, ' ');
				
				// logRet is non-empty, so the buffer always ends in a comma and space, and the
				// blanked character is that comma. Text over 256 characters is cut to its first
				// 255; for example, 300 characters become 255, while exactly 256 is kept whole.
				if (resourceView.length() > 256) {
					retResource = resourceView.substring(0, 255);
				} else {
					retResource = resourceView.toString();
				}
				
				logger.debug("# RESOURCE : " + retResource);
				fillAuthorizationLog(userid, "SUCCESS", serviceName, retResource, "ALL OK");

			} catch (Exception e) {
				// A failure writing the SUCCESS entry is only logged; the computed result is still
				// returned.
				logger.info("Authorization Log Failed to write");
			}
		}

		logger.debug("# ret  == " + ret);
		logger.debug("# logRet  == " + logRet);

		return ret;
	}

	/**
	 * Depth-first visit of the resource tree below (resourceid).
	 * If a permission of the resource is contained in (permissionsOfRole),
	 * its actionValue is saved at (avSet). The constId of the resource and
	 * the constIds of (roles) are collected in (conSet) and (constraintsVec).
	 * 
	 * @param roles
	 *          roles set
	 * @param permissionsOfRole
	 *          permissions of role
	 * @param resourceid
	 *          resource id
	 * @param avSet
	 *          action value set
	 * @param conSet
	 *          constraints set
	 * @param absolutePathCode
	 *          absolute path code
	 * @param absolutePathDescription
	 *          absolute path description
	 * @param isActionNode
	 *          action Node
	 * @param isDirectoryConst
	 *          whether the parent directory has a constraint
	 * @param constraintsVec
	 *          constraints Vector
	 * @return resultant vector
	 * @throws XmlRpcException
	 */
	private Vector dfsProfile(Collection roles, Collection permissionsOfRole,
			String resourceid, Set avSet, Set conSet, String absolutePathCode,
			String absolutePathDescription, boolean isActionNode, boolean isDirectoryConst,
			Vector constraintsVec) throws XmlRpcException {

		// Collects only leaf records from this subtree, in depth-first order; directories and the
		// action node add no record of their own.
		Vector ret = new Vector();
		Vector resourceRet = new Vector();
		ResourceComplex rc = null;

		// prepare ResourceComplex of (resourceid)
		try {
		  rc = getResourceComplex(resourceid);
		} catch (RepositoryException re) {
		  // process does not catch XmlRpcException, so failures inside the walk reach the caller
		  // without an authorization log entry.
		  throw new XmlRpcException(9000, "getResourceComplex resourceid [" + resourceid + "]");
		} catch (CommunicationException ce) {
		  throw new XmlRpcException(2700, "getResourceComplex resourceid [" + resourceid + "]");
		}

		String resourcePath = absolutePathCode;
		String resourceDescriptionPath = absolutePathDescription;

		// Self nodes and the action node keep the parent's path. Directories end their path with
		// the delimiter so children can append their code directly.
		if (!isActionNode && !rc.isSelfNode()) {
			String resourceCode = rc.getCode();
			resourcePath += resourceCode;

			String resourceDescription = rc.getDescription();
			resourceDescriptionPath += resourceDescription;

			if (rc.isDirectoryNode()) {
				resourcePath += PDE.INNER_PATH_DELIMITER;
				resourceDescriptionPath += PDE.INNER_PATH_DELIMITER;
			}
		}

		// set the resource path
		resourceRet.add(resourcePath);
		// set the resource description path
		resourceRet.add(resourceDescriptionPath);

		// prepare permission ID List of (resourceComplex)
		List pidlist = rc.getPermissions();

		// Action values allowed at this node, each at most once, in the order first met.
		Vector allowedActions = new Vector();

		// Finds the intersection between (roles)'s
		// permission and (resouceComplex)'s permission id's
		Iterator i = pidlist.iterator();
		String permissionid;
		while (i.hasNext()) {
			permissionid = (String) i.next();
			Permission p = null;

			try {
			  p = getPermission(permissionid);
			} catch (EmptyResultException ere) {
			  // A permission id with no stored Permission is skipped, so it neither grants nor
			  // allows anything.
			  logger.warn("dangling reference to permissionid[" + permissionid + "]");
			  continue;
			} catch (RepositoryException re) {
			  throw new XmlRpcException(9000, "getPermission permissionid [" + permissionid + "]");
			} catch (CommunicationException ce) {
			  throw new XmlRpcException(2700, "getPermission permissionid [" + permissionid + "]");
			}

			// an intersection between permissionsOfRole and roles
			if (permissionsOfRole.contains(permissionid)) {
				// Cloning before adding confines the grant to this node and its descendants, while
				// siblings and the parent keep their own set; this is also why avSet must be a
				// HashSet. Example: a directory holding a permission with value X passes X down,
				// so a leaf whose X permission the roles lack still allows X.
				avSet = (Set) ((HashSet) avSet).clone();
				avSet.add(p.getActionValue());
			}

			// the actionValue is allowed once if it is contained in avSet
			if (avSet.contains(p.getActionValue())
					&& !allowedActions.contains(p.getActionValue())) {
				allowedActions.add(p.getActionValue());
			}
		} // while

		// True whenever this node has its own constraint id, even if no constraint record is found
		// for it.
		boolean isResourceConstraint = false;
		Vector selfConstraint = null;
		String resourceConstId = rc.getConstID();
		logger.debug("rc.getDescription() = " + rc.getDescription()
			+ ", rc.getConstId() = " + rc.getConstID());

    // A self node's constraint is kept out of conSet and constraintsVec and is appended only at
    // the end, after any children have taken their copies.
    if (resourceConstId != null && resourceConstId.length() > 0) {
			isResourceConstraint = true;
			try {
        if (!rc.isSelfNode()) {
          conSet.add(resourceConstId);
          constraintsVec.add(getConstraintInfo(resourceConstId));
        } else {
          selfConstraint = getConstraintInfo(resourceConstId);
        }
			} catch (EmptyResultException e) {
				// A constraint id without a stored record is ignored, but isResourceConstraint
				// stays true.
				logger.debug("resourceConstId = " + resourceConstId + "가 없네");
			} catch (RepositoryException re) {
            throw new XmlRpcException(9000, "getConstraintInfo resourceConstId [" + resourceConstId + "]");
			} catch (CommunicationException ce) {
            throw new XmlRpcException(2700, "getConstraintInfo resourceConstId [" + resourceConstId + "]");
        }
		}

		// constraint 넣는 부분
		logger.debug("before constraintsVec = " + constraintsVec);
		logger.debug("before conSet = " + new Vector(conSet));
        
        // Adds constraints of roles that hold any of this node's own permissions; pidlist is still
        // the node's own list here, before the self-permission reassignment below.
        makeConstraintsInfoOfRoles(roles, pidlist, conSet, constraintsVec, rc);
		
        logger.debug("after constraintsVec = " + constraintsVec);
        logger.debug("after conSet = " + new Vector(conSet));
		// 여기서 SELF 만들어 줌.
		if (rc.isDirectoryNode()) {
			SelfResourceTree srt = null;
			ResourceComplex src = null;
			String selfResourceId = "";

			// A missing self tree or self resource gives an empty permission list, so the
			// directory still walks its children.
			try {
			  srt = getSelfResourceTree(resourceid);
			  selfResourceId = srt.getResourceID();
			  src = getResourceComplex(selfResourceId);
			  pidlist = src.getPermissions();
			} catch (EmptyResultException e) {
			  logger.warn("resourceid [" + resourceid + "] has no self");
			  pidlist = new ArrayList();
			} catch (RepositoryException re) {
			  throw new XmlRpcException(9000, "getSelfResourceTree resourceid [" + resourceid + "]"
			      + "getResourceComplex selfResourceId [" + selfResourceId + "]");
			} catch (CommunicationException ce) {
			  throw new XmlRpcException(2700, "getSelfResourceTree resourceid [" + resourceid + "]"
				  + "getResourceComplex selfResourceId [" + selfResourceId + "]");
			} 

			Iterator i1 = pidlist.iterator();
			while (i1.hasNext()) {
				permissionid = (String) i1.next();
        Permission p = null;

        try {
          p = getPermission(permissionid);
        } catch (EmptyResultException ere) {
          logger.warn("dangling reference to permissionid[" + permissionid + "]");
          continue;
        } catch (RepositoryException re) {
          throw new XmlRpcException(9000, "getPermission permissionid [" + permissionid + "]");  
        } catch (CommunicationException ce) {
          throw new XmlRpcException(2700, "getPermission permissionid [" + permissionid + "]");
        }
				// Self permissions allow only what the roles hold directly. avSet is neither read
				// nor extended here, so these values do not pass to the children.
				if (permissionsOfRole.contains(permissionid)
					&& !allowedActions.contains(p.getActionValue())) {
					logger.debug("POR in permissionid [" + permissionid + "]");
					allowedActions.add(p.getActionValue());
				}
			}

			// Collects the children nodes of this node
			ChildrenOfResource cor = null;
			
			try {
			  // A missing children entry yields an empty ChildrenOfResource rather than an error.
			  cor = getChildrenResource(resourceid);
			} catch (RepositoryException re) {
			  throw new XmlRpcException(9000, "getChildrenResource resourceid [" + resourceid + "]");
			} catch (CommunicationException ce) {
			  throw new XmlRpcException(2700, "getChildrenResource resourceid [" + resourceid + "]");
			}
					
			List children = cor.getChildren();

			Iterator i2 = children.iterator();
			String childid;

			while (i2.hasNext()) {
				childid = (String) i2.next();

				// Each child gets its own copy of constraintsVec, so constraints added in one
				// branch stay out of its siblings. conSet is passed uncopied, so a role constraint
				// id recorded in one branch is skipped in later branches. isDirectoryConst
				// reflects only this node's own constraint.
				ret.addAll(dfsProfile(
						roles,
						permissionsOfRole,
						childid,
						avSet,
						conSet,
						resourcePath,
						resourceDescriptionPath,
						false,
						isResourceConstraint,
						(Vector) constraintsVec.clone()));
			}
		}

		resourceRet.add(allowedActions);
		// A leaf counts as constrained if it or its direct parent directory has a constraint id.
		resourceRet.add(isResourceConstraint || isDirectoryConst ? Boolean.TRUE : Boolean.FALSE);
    // Both branches store the same Vector object, so the self constraint appended afterwards still
    // appears in the record; children were walked earlier and never see it.
    if (selfConstraint != null) {
    	resourceRet.add(constraintsVec);
      constraintsVec.add(selfConstraint);
    } else {
      resourceRet.add(constraintsVec);
    }

		// Only non-directory nodes below the action node with at least one allowed action become
		// records, shaped as path, description path, allowed actions, constrained flag and
		// constraints.
		if (allowedActions.size() > 0
				&& !isActionNode
				&& !rc.isDirectoryNode()) {
			ret.add(resourceRet);
		} 

		logger.debug("dfsProfile result = " + ret);
		return ret;
	}

	/**
	* Returns permission IDs of (roles)'s PermissionsOfRole.
	* 
	* @param roles
	*          roles set
	* @return permission iDs of roles
	*/
	protected Collection getAllPermissionsOfRoles(Collection roles) 
		throws RepositoryException, CommunicationException {

		// A Set merges permission ids shared by several roles and gives fast contains checks
		// during the walk.
		Set permissions = new HashSet();

		Iterator i = roles.iterator();
		String roleId;
		while (i.hasNext()) {
			roleId = (String) i.next();
			try {
				// A role without a permissions entry throws EmptyResultException here and simply
				// adds nothing.
				List por = getPermissionsOfRole(roleId);
				permissions.addAll(por);
			} catch (EmptyResultException ere) {
			}
		}
		return permissions;
	}

	/**
	 * Returns the PermissionID List of (roleId) role
	 * 
	 * @param roleId
	 *          role id
	 * @return permissions of role
	 */
	private List getPermissionsOfRole(String roleId)
		throws RepositoryException, CommunicationException {

		// Both callers catch EmptyResultException from this lookup and skip the role.
		PermissionsOfRole por = (PermissionsOfRole) PDEEntityGetter.
			PERMISSIONS_OF_ROLE.get(new EntityKey(roleId));
		return por.getPermissions();
	}

	/**
	 * If resoureid does not exist, create empty one and return it
	 * 
	 * @param resourceid
	 *          resource id
	 * @return children of resource
	 */
	private ChildrenOfResource getChildrenResource(String resourceid) 
	    throws RepositoryException, CommunicationException {
	  
		ChildrenOfResource cor;
		try {
		  cor = (ChildrenOfResource) PDEEntityGetter.CHILDREN_OF_RESOURCE.
		      get(new EntityKey(resourceid));
		} catch (EmptyResultException ere) {
		  // Treating a missing entry as having no children lets both process and the walk
		  // continue.
		  cor = new ChildrenOfResource();
		}
		return cor;
	}

	/**
	 * construct and return Vector object using ConstraintDataObject
	 *
	 * vector(0) : toa
	 * vector(1) : ip
	 * vector(2) : time
	 * @param constId constraint Id
	 * @return constraint information
	 */
	private Vector getConstraintInfo(String constId) 
	    throws RepositoryException, CommunicationException {
	  
	  Vector ret = new Vector();
	  
	  // A missing Constraints entry propagates to the caller; each caller logs it and carries on
	  // without it.
	  Constraints constraint = (Constraints) PDEEntityGetter.CONSTRAINTS.
		  get(new EntityKey(constId));

	  Integer toa = constraint.getTOA();
      String ip  = constraint.getIP();
      String time = constraint.getTime();
      
      ret.add(toa);
      ret.add(ip);
      ret.add(time);
      
	  return ret;
	}

	/**
	 * returns ResourceComplex of Resource using resourceid
	 * 
	 * @param resourceid
	 *          resource Id
	 * @return resource complex
	 */
	private ResourceComplex getResourceComplex(String resourceid) 
	    throws RepositoryException, CommunicationException {
	  
		ResourceComplex rc = (ResourceComplex) PDEEntityGetter.RESOURCE_COMPLEX.
		    get(new EntityKey(resourceid));
		return rc;
	}

	/**
	 * returns Permission using permissionid
	 * 
	 * @param permissionid
	 *          permission Id
	 * @return permission
	 */
	private Permission getPermission(String permissionid) 
	    throws RepositoryException, CommunicationException {
	  
		Permission p = (Permission) PDEEntityGetter.PERMISSION.
		    get(new EntityKey(permissionid));
		return p;
	}

	/**
	 * return Self Resource Related Self using resourceid
	 * 
	 * @param resourceid
	 *          resource Id
	 * @return self resource tree
	 */
	private SelfResourceTree getSelfResourceTree(String resourceid) 
	    throws RepositoryException, CommunicationException {
	  
		SelfResourceTree rrs = (SelfResourceTree) PDEEntityGetter.
		    SELF_RESOURCETREE.get(new EntityKey(resourceid));
		return rrs;
	}

	private String getRootResourceId(String csid) throws RepositoryException, 
	    CommunicationException, XmlRpcException {
	  
		// The application entity is fetched with a null key, so one entity answers for every csid.
		String rootResourceid = ((Application) PDEEntityGetter.APPLICATION.
		    get(null)).getRootResource(csid);
		return rootResourceid;
	}
  
    private String getServiceName(String csid) throws RepositoryException, 
    CommunicationException, XmlRpcException {
  
    	// Reads the same application entity as getRootResourceId; the name is used only in the
    	// SUCCESS log entry.
    	String serviceName = ((Application) PDEEntityGetter.APPLICATION.
    			get(null)).getServiceName(csid);
    	return serviceName;
    }

	private ActionType getActionType(String actionTypeId) 
	    throws RepositoryException, CommunicationException {
	  
		ActionType actionType = (ActionType) PDEEntityGetter.ACTION_TYPE.
		    get(new EntityKey(actionTypeId));
		return actionType;
	}

	private String getConstIdOfRole(String roleId)
	    throws RepositoryException, CommunicationException {
	  
		// The role's constraint id may be null or empty; callers check before recording it.
		String constId = ((Role) PDEEntityGetter.ROLE.get(new EntityKey(roleId))).
		    getConstID();
		return constId;
	}

    /**
     * For each role holding at least one of the resource's permissions, records the role's
     * constraint and then those of its descendant roles. Ids equal to the resource's own or
     * already in conSet are skipped.
     */
    private void makeConstraintsInfoOfRoles(Collection roles, 
        List pidlist, Set conSet, Vector constraintsVec, ResourceComplex rc)
        throws RepositoryException, CommunicationException, XmlRpcException {
      
	  String constId;
	  
      // roles collection에서 roleId를 끄집어 낸다
	  Iterator i = roles.iterator();
      String roleId;
	  while (i.hasNext()) {
	    roleId = (String) i.next();

        // roleId로 부터 Permission Id List를 만든다
        Collection permissions = null;
        try {
          permissions = getPermissionsOfRole(roleId);
        } catch (EmptyResultException e) {
          continue;
        } catch (RepositoryException re) {
          throw new XmlRpcException(9000, "getPermissionsOfRole roleId [" + roleId + "]");
        } catch (CommunicationException ce) {
          throw new XmlRpcException(2700, "getPermissionsOfRole roleId [" + roleId + "]");
        }

	    // permission Id List클론, pidList
        List clonePidList = (List) ((ArrayList) pidlist).clone();
	    // The copy leaves pidlist intact, and a size drop after removeAll detects overlap. For
	    // example, with resource permissions a, b, c and a role holding b, the size goes from 3 to
	    // 2, so the role applies. pidlist must be an ArrayList for the cast.
	    int oldSize = clonePidList.size();
        //pidlist - permissions
	    clonePidList.removeAll(permissions);

        // if pidlist contains permissions of the role, collect the role's constraints
	    int newSize = clonePidList.size();   //removeAll
	    if (oldSize > newSize) {
          //get constraint Id
	      constId = getConstIdOfRole(roleId);

          //Equals method is compares constId
          //Resource Constraint Id
	      String resourceConstId = rc.getConstID();
          //ResourceComplex(Resource)의 constId와 roles의 constId가 일치하지 않을 경우
          //conSet에 constId 포함되지 않았을 경우
          if (!resourceConstId.equals(constId) && !conSet.contains(constId)) {
            //constId 가 null 이 아니고 길이가 0보다 클 경우 conSet에 constId추가
        	  if (constId != null && constId.length() > 0) {
              // Recording the id in conSet stops later roles and descendant roles from adding the
              // same constraint again in this walk.
              conSet.add(constId);
              try {  
                constraintsVec.add(getConstraintInfo(constId));
              } catch (EmptyResultException e) {
                logger.debug("_ConstId = " + constId + "가 없네");
              } catch (RepositoryException re) {
                throw new XmlRpcException(9000, "getConstraintInfo consid [" + constId + "]");
              } catch (CommunicationException ce) {
                throw new XmlRpcException(2700, "getConstraintInfo constId [" + constId + "]");
              }
            }

            // Runs even when the role has no constraint id of its own, so descendants' constraints
            // are still gathered.
            makeChildrenRoleConst(roleId, conSet, constraintsVec, rc);
          } // if resource & conSet
        } // if oldSize > newSize
      }
    }
    
    /**
     * Adds constraints for every descendant of roleId in the role hierarchy, using the same
     * filters as for the role itself: not the resource's own id, not already in conSet, and
     * neither null nor empty.
     */
    private void makeChildrenRoleConst(String roleId, Set conSet, 
        Vector constraintsVec, ResourceComplex rc)
        throws RepositoryException, CommunicationException, XmlRpcException {
    
      RoleHierarchyTable rht = PDEHelper.getRoleHierarchyTable();        
	  List childrenRoles = rht.getDescendants(roleId);
	      
	  logger.debug("makeChildrenRoleConst  role Id = " + roleId
		  + ", childrenRoles = " + childrenRoles);
	      
	  int n = childrenRoles.size();
	  String childRoleId;
	  String constId;
	      
	  for (int i = 0; i < n; i++) {
	    childRoleId = (String) childrenRoles.get(i);
	    constId = getConstIdOfRole(childRoleId);
           
        String resourceConstId = rc.getConstID();
        if (!resourceConstId.equals(constId) && !conSet.contains(constId)
             && constId != null && constId.length() > 0) {
	      conSet.add(constId);
	      try {
	        constraintsVec.add(getConstraintInfo(constId));
	      } catch (EmptyResultException e) {
	        logger.debug("_ConstId = " + constId + "가 없네");
	      } catch (RepositoryException re) {
	        throw new XmlRpcException(9000, "getConstraintInfo consid [" + constId + "]");
	      } catch (CommunicationException ce) {
	        throw new XmlRpcException(2700, "getConstraintInfo constId [" + constId + "]");
	      }
	    }
	  }
	}

    @Override
    public Vector process(String uid, String csid, Set roles, 
        String searchPath, int searchLevel) throws XmlRpcException {
      // searchPath and searchLevel are ignored, so the full tree below the service root is always
      // walked.
      return process(uid, csid, roles);
    }

	@Override
	public void clearCacheAlgorithm() {
		// this algorithm keeps no cache
	}
  
  /**
   * Writes a debug line and otherwise does nothing.
   */
  @Override
  public void clearCache() {
    logger.debug("Cache Clear by AlgorithmJ - Cache is None");
  }
}
