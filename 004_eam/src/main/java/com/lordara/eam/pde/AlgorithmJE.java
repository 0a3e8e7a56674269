package com.lordara.eam.pde;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Algorithm class for computing a user's permissions on an application's resources.
 */

public class AlgorithmJE extends ProfileAlgorithm
{

	private static Logger logger = Logger.getLogger(AlgorithmJE.class);	

	/**
	 * Make Profile information.
	 * 
	 * @param   userid     user id.
	 * @param   csid   service id of the resource tree
	 * @param   roles   associated roles of user
	 * @return 	Vector   of action type entries, each containing <br>
     * . . __actionType Code <br>
     * . . __actionType Description<br>
     * . . __action values <br>
     * . . __resources/info <br>
     * @throws  XmlRpcException (when the service is not found or the repository/communication fails)
	 */
	@Override
	public Vector process(final String userid, final String csid, final Set roles) throws XmlRpcException
	{
		logger.debug("userid == " + userid + ", csid ==" + csid);

		final Vector ret = new Vector();

		//  user가 가진 role들의 모든 permission을 얻음.
		//  중복을 없애기 위해서 조사를 위한 자료형은 set을 사용함.
		Collection permissionsOfRole = null;
		try
		{
			
			permissionsOfRole = getAllPermissionsOfRoles(roles);
		}
		catch (RepositoryException re)
		{
			 // Each failure is written to the authorization log before it is turned into an
			 // XmlRpcException. Code 9000 marks repository errors, 2700 communication errors and
			 // 2500 an unknown service.
			 fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", re.toString());
			throw new XmlRpcException(9000,
									  "getAllPermissionsOfRoles");
		}
		catch (CommunicationException ce)
		{
			fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", ce.toString());
			throw new XmlRpcException(2700,
					  				  "getAllPermissionsOfRoles");
		}
		
		// With no permissions the result is empty. No service lookup is made and no success entry
		// is logged.
		if (permissionsOfRole.size() == 0)
		{
			return ret;
		}
		
		String rootResourceid = null;
		String serviceName = null;
		ChildrenOfResource cor;
		try
		{
			rootResourceid = getRootResourceId(csid);
			serviceName = getServiceName(csid);
			cor = null;
			
		}
		catch (IllegalArgumentException iae)
		{
			fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", iae.toString());
			logger.debug(csid + " does not exist.");
			throw new XmlRpcException(2500,
					  "not valid baseURL(baseID)");
		}
		catch (EmptyResultException ere)
		{
			fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", ere.toString());
			logger.debug(csid + " does not exist.");
			throw new XmlRpcException(2500,
					  "service not found");
		}
		catch (RepositoryException re)
		{
			fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", re.toString());
			throw new XmlRpcException(9000,
									  "getRootResourceId csid [ " + csid + "]");
		}
		catch (CommunicationException ce)
		{
			fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", ce.toString());
			throw new XmlRpcException(2700,
					  				  "getRootResourceId csid [ " + csid + "]");
		}

		try
		{
			
			cor = getChildrenResource(rootResourceid);
		}
		catch (RepositoryException re)
		{
			fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", re.toString());
			throw new XmlRpcException(9000,
									  "getChildrenResource");
		}
		catch (CommunicationException ce)
		{
			fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", ce.toString());
			throw new XmlRpcException(2700,
					  				  "getChildrenResource");
		}
		
		final List actionTypeList = cor.getChildren();
		
		// root resource의 하부 action type list 중 user가 가진 role 에 해당하는 permission이 포함 되어있는
		// 최상위 action type을 선정한다.

		for (final Iterator i = actionTypeList.iterator(); i.hasNext(); )
		{
			final String resourceid = (String) i.next();
			ResourceComplex resourceComplex ;
			try
			{
				resourceComplex = getResourceComplex(resourceid);
			}
			catch (RepositoryException re)
			{
				fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", re.toString());
				throw new XmlRpcException(9000,
										  "getResourceComplex");
			}
			catch (CommunicationException ce)
			{
				fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", ce.toString());
				throw new XmlRpcException(2700,
				   						  "getResourceComplex");
			}

			final Vector actionTypeVec = new Vector();
			
			final String actionTypeId = resourceComplex.getCode();
			String actionTypeCode = null;
			String actionTypeDescription = null;
			ActionType actionType = null;
			Vector actionValueVec = null;
			try
			{
				actionType = getActionType(actionTypeId);
			}
			catch (IllegalArgumentException iae)
			{
				fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", iae.toString());
				logger.debug(actionTypeId + " does not exist.");
				// An unknown action type ends the whole request. The action types collected so far
				// are returned, the rest are skipped, and no success entry is logged.
				return ret;
			}
			catch (RepositoryException re)
			{
				 fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", re.toString());
				throw new XmlRpcException(9000,
										  "getActionType" + actionTypeId);
			}
			catch (CommunicationException ce)
			{
				fillAuthorizationLog(userid, "FAILED", "N/A", "N/A", ce.toString());
				throw new XmlRpcException(2700,
		   						  			"getActionType" + actionTypeId);		
			}
			
			actionTypeCode = actionType.getCode();
			actionTypeDescription = actionType.getDescription();
			actionValueVec = actionType.getActionValues();
			
			// Entry layout: code, description, action value pairs, and then the traversal result
			// when it is non-empty.
			actionTypeVec.add(actionTypeCode);
			actionTypeVec.add(actionTypeDescription);
			
			Vector values = new Vector();
			for (final Iterator iter = actionValueVec.iterator(); iter.hasNext(); )
			{						
				final Vector row = (Vector)iter.next();
				Vector newRow = new Vector();
				// Each action value row must hold at least three elements; only those at index 1
				// and 2 are kept, as a pair.
				newRow.add(row.get(1));
				newRow.add(row.get(2));
				values.add(newRow);
				
			}
			actionTypeVec.add(values);
			
			
			final Set avSet = new HashSet();	// action value set. 루트아래에 존재하는 action 에 대한 모든 action value를 가진다.
			// conSet is created once per action type, so a constraint id is recorded at most once
			// within one action type's tree.
			final Set conSet = new HashSet();	// constraints set. 상위에서 설정된 constraints 만 보관한다.
												// 같은 constraint 정보가 추가되지 않게 하기위한 set
			// dfs on the resource tree to get the set of permissions.
			// permissionsOfRole : user가 가진 role에 해당하는 모든 permission 
			
			String absolutePathCode = PDE.INNER_PATH_DELIMITER;
			String absolutePathDescription = PDE.INNER_PATH_DELIMITER;
			// The action type node itself is passed as an action node, so its code is not added to
			// the path. Both paths start with the bare delimiter.
			final Vector dfsVec = dfsProfile(roles, permissionsOfRole, resourceid, avSet, conSet, 
										absolutePathCode, absolutePathDescription, 
										true, false, new Vector());
			
			// Action types with no reachable allowed resource are left out of the result.
			if (dfsVec.size() > 0)
			{
				actionTypeVec.add(dfsVec);
				ret.add(actionTypeVec);
			}
		}

		// Audit logging for a successful request is wrapped so that a logging failure never fails
		// a request whose result is already built.
		try{
		ResourceComplex resourceComplex = null;
		String code = null;
		String description = null;
		String resourceView = null;
		try{
		// The service id is looked up as a resource id only to label the audit entry. A failed
		// lookup falls back to the result text.
		resourceComplex = getResourceComplex(csid);
		code = resourceComplex.getCode();
		description = resourceComplex.getDescription();
		
		}catch(RepositoryException re){
			logger.debug("Failed to search resource info of csid : " + re.getMessage());
		}catch(CommunicationException ce){
			logger.debug("Failed to search resource info of csid : " + ce.getMessage());
		}
		if(code != null){
			// Gives "[code, description]", with an empty description when it is null.
			resourceView = new StringBuffer("[").append(code).append(", ").append(description != null ? description : "").append("]").toString();
		}
		else{
			// Without a code, the result text is used as the view, cut down when it exceeds 256
			// characters.
			resourceView = ret.toString().length() > 256 ? ret.toString().substring(0,255) : ret.toString();
		}
		fillAuthorizationLog(userid, "SUCCESS", serviceName, resourceView, "ALL OK");
		}catch(Exception e){
			 logger.info("Authorization Log Failed to write");
		}
	
		logger.debug("ret  == " + ret);
		return ret;
	}

	  /**
     * Used in AlgorithmJE.process.<br>
     * 
     * resource tree를 disjoint set 형태로 변경한다.(depth first search)
     * @param roles
     * @param permissionsOfRole
     * @param resourceid
     * @param avSet
     * @param conSet
     * @param absolutePathCode
     * @param absolutePathDescription
     * @param isActionNode
     * @param isDirectoryConst
     * @param constraintsVec
     * @return
     * @throws XmlRpcException
     */
	private Vector dfsProfile(final Collection roles, final Collection permissionsOfRole,
							  final String resourceid, Set avSet, final Set conSet, 
							  final String absolutePathCode, final String absolutePathDescription,
							  final boolean isActionNode, final boolean isDirectoryConst,
							  final Vector constraintsVec)
		throws XmlRpcException
	{
		// Each returned element is [code path, description path, allowed action values, constraint
		// flag, constraints].
		final Vector ret = new Vector();
		final Vector resourceRet = new Vector();
		
		ResourceComplex rc = null;
		try
		{
			rc = getResourceComplex(resourceid);
		}
		catch (RepositoryException re)
		{
			// Failures inside the traversal are not logged here. They propagate to the caller as
			// XmlRpcException.
			throw new XmlRpcException(9000,
					  "getResourceComplex resourceid [" + resourceid + "]");
			
		}
		catch (CommunicationException ce)
		{
			throw new XmlRpcException(2700,
					  "getResourceComplex resourceid [" + resourceid + "]");
		}

		String resourcePath = absolutePathCode;
		String resourceDescriptionPath = absolutePathDescription;
		
		// The action type node and self nodes add no path segment. A directory segment ends with
		// the delimiter. For example, directory "a" then leaf "b" under an action type gives
		// delimiter, "a", delimiter, "b".
		if (!isActionNode && !rc.isSelfNode())
		{
			final String resourceCode = rc.getCode();
			resourcePath += resourceCode;
			
			final String resourceDescription = rc.getDescription();
			resourceDescriptionPath += resourceDescription;
			
			if (rc.isDirectoryNode())
			{
				resourcePath += PDE.INNER_PATH_DELIMITER;
				resourceDescriptionPath += PDE.INNER_PATH_DELIMITER;
			}
		}
		
		resourceRet.add(resourcePath);
		resourceRet.add(resourceDescriptionPath);
		
		List pidlist = rc.getPermissions();
		final Vector allowedActions = new Vector();

		for (final Iterator i = pidlist.iterator(); i.hasNext(); )
		{
			final String permissionid = (String) i.next();
			Permission p = null;
			
			try
			{
				p = getPermission(permissionid);
			}
			catch(EmptyResultException ere)
			{
				// resource에 매핑된 permissionid를 찾을 수 없는 경우,
				// exception을 발생시키지 않고, warning message를 발생시킨 후 해당 permission을 
				// skip 한다.
				logger.warn("dangling reference to permissionid["+ permissionid + "]");
				// A permission id with no stored record is skipped, so one stale mapping does not
				// fail the request.
				continue;
			}
			catch (RepositoryException re)
			{
				throw new XmlRpcException(9000,
						  "getPermission permissionid [" + permissionid + "]");
				
			}
			catch (CommunicationException ce)
			{
				throw new XmlRpcException(2700,
										"getPermission permissionid [" + permissionid + "]");
			}

			if (permissionsOfRole.contains(permissionid))
			{
				// The set is copied before adding so the grant reaches only this node's later
				// checks and its subtree. The caller's set, and the sets already handed to sibling
				// subtrees, stay unchanged. Children receive the copied set through the recursive
				// call below.
				avSet = (Set) ((HashSet) avSet).clone();
				avSet.add(p.getActionValue());
			}

			// An action is allowed here if its action value was granted at this node or at any
			// ancestor. A role therefore need not hold this node's permission directly when it
			// holds one with the same action value higher up.
			if (avSet.contains(p.getActionValue()) && !allowedActions.contains(p.getActionValue()))
			{
				allowedActions.add(p.getActionValue());
			}

		}

		// self node면 resource에 대한 자신만을 위한 constraint를 설정.
		// non-self node면 constraintsVec에 추가.
		boolean isResourceConstraint = false;
		Vector selfConstraint = null;
		final String resourceConstId = rc.getConstID();
		
		logger.debug("rc.getDescription() = " + rc.getDescription() + ", rc.getConstId() = " + rc.getConstID());

		if (resourceConstId != null && resourceConstId.length() > 0)
		{
			isResourceConstraint = true;
			try
			{
				// Constraints of ordinary nodes are collected before the children are visited, so
				// the children's copies inherit them.
				if (!rc.isSelfNode())
				{
					conSet.add(resourceConstId);
					constraintsVec.add(getConstraintInfo(resourceConstId));
				}
				else
				{
					selfConstraint = getConstraintInfo(resourceConstId);
				}
			}
			catch(EmptyResultException ere)
			{
				logger.debug("resourceConstId = " + resourceConstId + "가 없네");
			}
			catch (RepositoryException re)
			{
				throw new XmlRpcException(9000,
						"getConstraintInfo resourceConstId [" + resourceConstId + "]");
				
			}
			catch (CommunicationException ce)
			{
				throw new XmlRpcException(2700,
										"getConstraintInfo resourceConstId [" + resourceConstId + "]");
			}
		}
		logger.debug("before constraintsVec = " + constraintsVec);
		logger.debug("before conSet = " + new Vector(conSet));
		logger.debug("after constraintsVec = " + constraintsVec);
		logger.debug("after conSet = " + new Vector(conSet));
		
		// For a directory, action values come from the permissions of its self resource. Unlike
		// the loop above, only permissions the roles hold directly count here; values inherited
		// through avSet do not.
		if (rc.isDirectoryNode())
		{
			SelfResourceTree srt = null;
			ResourceComplex src = null;
			// The empty default only appears in the error message when the self tree lookup itself
			// fails.
			String selfResourceId = "";

			try
			{
				srt = getSelfResourceTree(resourceid);
				selfResourceId = srt.getResourceID();
				src = getResourceComplex(selfResourceId);
				pidlist = src.getPermissions();
			}
			catch(EmptyResultException ere)
			{
				logger.warn("resourceid [" + resourceid + "] has no self");
				// A directory without a self resource adds no actions of its own, but its children
				// are still visited.
				pidlist = new ArrayList();
			}
			catch (RepositoryException re)
			{
				throw new XmlRpcException(9000,
										  "getSelfResourceTree resourceid [" + resourceid + "]" +
										  "getResourceComplex selfResourceId [" + selfResourceId + "]");
			}
			catch (CommunicationException ce)
			{
				throw new XmlRpcException(2700,
						  "getSelfResourceTree resourceid [" + resourceid + "]" +
						  "getResourceComplex selfResourceId [" + selfResourceId + "]");
			}

			// self node의 permission 중 role이 가진 permission의 action value를 허용 목록에 추가한다.
			
			for (final Iterator selfIter = pidlist.iterator(); selfIter.hasNext(); )
			{
				final String permissionid = (String) selfIter.next();
				Permission p = null;
				try
				{
					p = getPermission(permissionid);
				}
				catch(EmptyResultException ere)
				{
					logger.warn("dangling reference to permissionid["+ permissionid + "]");
					continue;
				}
				catch (RepositoryException re)
				{
					throw new XmlRpcException(9000,
											  "getPermission permissionid [" + permissionid + "]");
				}
				catch (CommunicationException ce)
				{
					throw new XmlRpcException(2700,
											"getPermission permissionid [" + permissionid + "]");
				}

				// self node의 permission이 role의 permission과 같은지 확인한다.
				if (permissionsOfRole.contains(permissionid))
				{
					if (!allowedActions.contains(p.getActionValue()))
					{
						logger.debug("POR in permissionid [" + permissionid + "]");
						allowedActions.add(p.getActionValue());
					}
				}
			}

			ChildrenOfResource cor = null;
			try
			{
				cor = getChildrenResource(resourceid);
			}
			catch (RepositoryException re)
			{
				throw new XmlRpcException(9000,
										  "getChildrenResource resourceid [" + resourceid + "]");
			}
			catch (CommunicationException ce)
			{
				throw new XmlRpcException(2700,
										"getChildrenResource resourceid [" + resourceid + "]");
			}

			final List children = cor.getChildren();
			for (final Iterator childIter = children.iterator(); childIter.hasNext(); )
			{
				final String childid = (String) childIter.next();
				// Each child gets its own copy of constraintsVec, so constraints added inside one
				// subtree never show up in a sibling's entries. conSet is shared by the whole
				// traversal of one action type. isResourceConstraint becomes the child's
				// isDirectoryConst, so that flag passes down only one level.
				ret.addAll(dfsProfile(roles, permissionsOfRole,
									  childid, avSet, conSet, 
									  resourcePath, resourceDescriptionPath, 
									  false, isResourceConstraint, new Vector(constraintsVec)));
			}
		}

		resourceRet.add(allowedActions);
		// True when this node or its direct parent carries a constraint id, even if that
		// constraint record was not found.
		resourceRet.add(isResourceConstraint || isDirectoryConst ? Boolean.TRUE : Boolean.FALSE);
		
		// Each child has already taken its copy of constraintsVec, so a self node's own constraint
		// never reaches children. Because resourceRet holds the same Vector, the constraint
		// appended next still appears in this entry.
		if (selfConstraint != null)
		{
			resourceRet.add(constraintsVec);
			constraintsVec.add(selfConstraint);
		}
		else
		{
			resourceRet.add(constraintsVec);
		}
		
		// Only leaf resources below the action type node, with at least one allowed action,
		// produce an entry. Directories contribute only through their children's entries.
		if (allowedActions.size() > 0 && !isActionNode && !rc.isDirectoryNode())
		{
			ret.add(resourceRet);
		}
		logger.debug("dfsProfile result = " + ret);		
		return ret;
	}
	
	
    /**
     * @param _roles
     * @return
     * @throws RepositoryException  (when query is not normal or the exception during excuting the query) 
     * @throws CommunicationException  (when exception occurs during communication with cc)
     */
    protected Collection getAllPermissionsOfRoles(final Collection _roles) 
    		throws RepositoryException, CommunicationException
    {
        // A set, so a permission shared by several roles appears once. A role with no permission
        // record contributes nothing instead of failing.
        final Set permissions = new HashSet();

        for (final Iterator i = _roles.iterator(); i.hasNext(); )
        {
            final String roleId = (String) i.next();
            
            try
            {
                final List por = getPermissionsOfRole(roleId);
                permissions.addAll(por);
            }
            catch (EmptyResultException ere)
            {
                // roleId에 매핑된 permissionid list를 가져오지 못하는 경우에는
                // 해당 role에 매핑된 permissionid list가 없는 경우이다.
            }
        }

        return permissions;
    }

    
    /**
     * @param _roleId
     * @return
     * @throws RepositoryException  (when query is not normal or the exception during excuting the query) 
     * @throws CommunicationException  (when exception occurs during communication with cc)
     */
    private List getPermissionsOfRole(String _roleId)
            throws RepositoryException, CommunicationException
    {
        final PermissionsOfRole por = (PermissionsOfRole)
            PDEEntityGetter.PERMISSIONS_OF_ROLE.get(new EntityKey(_roleId));
        return por.getPermissions();
    }

    

    /**
     * @param resourceid 
     * @return 
     * @throws RepositoryException  (when query is not normal or the exception during excuting the query) 
     * @throws CommunicationException  (when exception occurs during communication with cc)
     */
    private ChildrenOfResource getChildrenResource(String resourceid) 
    		throws RepositoryException, CommunicationException
    {
        ChildrenOfResource cor;
        try
        {
	        	// A resource with no children record is treated as a leaf with no children.
	        	cor = (ChildrenOfResource) PDEEntityGetter.CHILDREN_OF_RESOURCE.get(new EntityKey(resourceid));
        }
		catch(EmptyResultException ere)
		{
	        	// resourceid key 로 정보를 찾을 수 없는 경우에는 
	        	// 빈 childrenOfResource 를 사용함
	        	cor = new ChildrenOfResource();
		}
        return cor;
    }
    
    /**
     * @param constId
     * @return ConstraintInfo
     * @throws RepositoryException  (when query is not normal or the exception during excuting the query) 
     * @throws CommunicationException  (when exception occurs during communication with cc)
     */
    private Vector getConstraintInfo(String constId) 
    		throws RepositoryException, CommunicationException
    {
    		// The result order is TOA, IP and then time. Callers read the constraint by position.
    		Vector ret = new Vector();
        Constraints constraint = (Constraints) PDEEntityGetter.CONSTRAINTS.get(new EntityKey(constId));
        Integer toa = constraint.getTOA();
        String ip = constraint.getIP();
        String time = constraint.getTime();
        
        ret.add(toa);
        ret.add(ip);
        ret.add(time);
        return ret;
    }     
    
    /**
     * @param resourceid
     * @return ResourceComplex
     * @throws RepositoryException  (when query is not normal or the exception during excuting the query) 
     * @throws CommunicationException  (when exception occurs during communication with cc)
     */
    private ResourceComplex getResourceComplex(String resourceid)
            throws RepositoryException, CommunicationException
    {
        ResourceComplex rc = (ResourceComplex)
            PDEEntityGetter.RESOURCE_COMPLEX.get(new EntityKey(resourceid));
        return rc;
    }
    
    /**
     * @param permissionid
     * @return Permission 객체
     * @throws RepositoryException  (when query is not normal or the exception during excuting the query) 
     * @throws CommunicationException  (when exception occurs during communication with cc)
     */
    private Permission getPermission(String permissionid)
            throws RepositoryException, CommunicationException
    {
        	Permission p = 
        		(Permission) PDEEntityGetter.PERMISSION.get(new EntityKey(permissionid));
        
        	return p;
    }
    
    /**
     * @param resourceid
     * @return SelfResourceTree
     * @throws RepositoryException  (when query is not normal or the exception during excuting the query) 
     * @throws CommunicationException  (when exception occurs during communication with cc)
     */
    private SelfResourceTree getSelfResourceTree(String resourceid)
            throws RepositoryException, CommunicationException
    {
        SelfResourceTree rrs = (SelfResourceTree)
            PDEEntityGetter.SELF_RESOURCETREE.get(new EntityKey(resourceid));
        return rrs;
    }   
    
    /**
     * @param csid
     * @return 
     * @throws RepositoryException  (when query is not normal or the exception during excuting the query) 
     * @throws CommunicationException  (when exception occurs during communication with cc)
     */
    private String getRootResourceId(String csid)
    throws RepositoryException, CommunicationException,XmlRpcException
    {
        String rootResourceid = 
        	((Application) PDEEntityGetter.APPLICATION.get(null)).getRootResource(csid);
        return rootResourceid;
    }  
    
    /**
     * @param csid
     * @return 
     * @throws RepositoryException  (when query is not normal or the exception during excuting the query) 
     * @throws CommunicationException  (when exception occurs during communication with cc)
     */
    private String getServiceName(String csid)
    throws RepositoryException, CommunicationException,XmlRpcException
    {
        String serviceName = 
        	((Application) PDEEntityGetter.APPLICATION.get(null)).getServiceName(csid);
        return serviceName;
    } 
    
    /**
     * @param actionTypeId
     * @return ActionType object
     * @throws RepositoryException  (when query is not normal or the exception during excuting the query) 
     * @throws CommunicationException  (when exception occurs during communication with cc)
     */
    private ActionType getActionType(String actionTypeId)
            throws RepositoryException, CommunicationException
    {
        ActionType actionType = 
        			(ActionType) PDEEntityGetter.ACTION_TYPE.get(new EntityKey(actionTypeId));
        return actionType;
    }
    
    /**
     * Used in AlgorithmJE.makeConstraintsInfoOfRoles and AlgorithmJE.makeChildrenRoleConst.<br>
     * 
     * @param _roleId
     * @return constraint id of the role
     * @throws RepositoryException  (when query is not normal or the exception during excuting the query) 
     * @throws CommunicationException  (when exception occurs during communication with cc)
     */
    private String getConstIdOfRole(String _roleId)
            throws RepositoryException, CommunicationException
    {
        String constId = 
        	((Role) PDEEntityGetter.ROLE.get(new EntityKey(_roleId))).getConstID();
        return constId;
    }
    
    /**
     * resource의 permission을 포함하는 role의 constraint 정보를
     * constraint set에 포함되도록 한다.
     * 
     * @param _roles
     * @param _pidlist
     * @param _conSet
     * @param _constraintsVec
     * @param _rc
     * @throws RepositoryException  (when query is not normal or the exception during excuting the query) 
     * @throws CommunicationException  (when exception occurs during communication with cc)
     * @throws XmlRpcException  (when exception occurs in writing results)
     */
    private void makeConstraintsInfoOfRoles(final Collection _roles, 
    												final List _pidlist,
																	final Set _conSet, 
                        final Vector _constraintsVec, final ResourceComplex _rc)
        throws RepositoryException, CommunicationException, XmlRpcException
    {
        Iterator i = _roles.iterator();
        while (i.hasNext())
        {
            String roleId = (String) i.next();

            Collection permissions = null;
            try
            {
                permissions = getPermissionsOfRole(roleId);
            }
            catch (EmptyResultException ere)
            {
                // roleId에 매핑된 permissionid list를 가져오지 못하는 경우에는
                // 해당 role에 매핑된 permissionid list가 없는 경우이다.
            		continue;
            }
            catch (RepositoryException re)
            {
                 throw new XmlRpcException(9000,
                          "getPermissionsOfRole roleId [" + roleId + "]");
            }
            catch (CommunicationException ce)
            {
                throw new XmlRpcException(2700,
                        "getPermissionsOfRole roleId [" + roleId + "]");
            }

            // _pidlist must be an ArrayList, or the cast fails. Removing the role's permissions
            // from a copy shows whether the role holds any of the resource's permissions. For
            // example, [p1, p2, p3] minus a role holding p2 leaves 2 of 3, so the role counts.
            List clonePidList = (List) ((ArrayList) _pidlist).clone();
            int oldSize = clonePidList.size();
            clonePidList.removeAll(permissions);
            int newSize = clonePidList.size();
            if (oldSize > newSize)
            {
                /* Role 기본 contraint 설정 */
                String _ConstId = getConstIdOfRole(roleId);
                
                /* permission을 포함하는 resource에 대한 conts id를 비교해서, 그 값이 다른 경우만 추출한다. */
                
                final String resourceConstId = _rc.getConstID();
                // The resource must carry a non-null constraint id, or this call throws. A null or
                // empty role constraint id is filtered by the check below, yet descendant roles
                // are still examined.
                if(!resourceConstId.equals(_ConstId) && !_conSet.contains(_ConstId))
                {	
									if (_ConstId != null && _ConstId.length() > 0)								
									{
	                    _conSet.add(_ConstId);
	                    try
	                    {
		                    _constraintsVec.add(getConstraintInfo(_ConstId));
	                    }
	        					catch(EmptyResultException ere)
	        					{
	        						logger.debug("_ConstId = " + _ConstId + "가 없네");
	        					}
										catch (RepositoryException re)
								    {
								        throw new XmlRpcException(9000,
								                "getConstraintInfo consid [" + _ConstId + "]");
								    }
								    catch (CommunicationException ce)
								    {
								        throw new XmlRpcException(2700,
										"getConstraintInfo constId [" + _ConstId + "]");
								    }
									}
									// Runs even when this role has no constraint id of its own, so
									// descendants can still add theirs.
									makeChildrenRoleConst(roleId, _conSet, _constraintsVec, _rc);
                }
                
            }
        }
    }
    
    /**
     * Used in AlgorithmJE.makeConstraintsInfoOfRoles.<br>
     * 
     * role 하부 계층 각각의 role에 대해서 resource의 constraint와 다른 constraint 정보를 추가한다.
     * 
     * @param _roleId
     * @param _conSet
     * @param _constraintsVec
     * @param _rc
     * @throws RepositoryException  (when query is not normal or the exception during excuting the query) 
     * @throws CommunicationException  (when exception occurs during communication with cc)
     * @throws XmlRpcException  (when exception occurs in writing results)
     */
    private void makeChildrenRoleConst(String _roleId, Set _conSet, Vector _constraintsVec, final ResourceComplex _rc)
        throws RepositoryException, CommunicationException, XmlRpcException
    {
        RoleHierarchyTable rht = PDEHelper.getRoleHierarchyTable();
        List childrenRoles = rht.getDescendants(_roleId);

        logger.debug("makeChildrenRoleConst  role Id = " + _roleId + ", childrenRoles = " + childrenRoles);
        
        // The same filtering as for the role itself: skip ids equal to the resource's, already
        // seen, null or empty.
        for(int i = 0, n = childrenRoles.size() ; i < n ; i ++)
        {
            String childRoleId = (String)childrenRoles.get(i);
            String _ConstId = getConstIdOfRole(childRoleId);
		    final String resourceConstId = _rc.getConstID();
		    if (!resourceConstId.equals(_ConstId) && !_conSet.contains(_ConstId))
            {
                if(_ConstId != null && _ConstId.length() > 0)
                {
                		_conSet.add(_ConstId);
	                try
	                {
	                    _constraintsVec.add(getConstraintInfo(_ConstId));
	                }
					catch(EmptyResultException ere)
					{
						logger.debug("_ConstId = " + _ConstId + "가 없네");
					}
	        		catch (RepositoryException re)
				    {
				        throw new XmlRpcException(9000,
				                "getConstraintInfo consid [" + _ConstId + "]");
				    }
				    catch (CommunicationException ce)
				    {
				        throw new XmlRpcException(2700,
						"getConstraintInfo constId [" + _ConstId + "]");
				    }
                }
            }
        }
    }
    
    
    /**
     * This algorithm keeps no cache of its own, so there is nothing to clear.
     */
    @Override
    public void clearCacheAlgorithm(){
	}
    
	/**
	 * searchPath and searchLevel are ignored; the whole tree is always evaluated.
	 */
	@Override
	public Vector process(String uid, String csid, Set roles, String searchPath,
			int searchLevel) throws XmlRpcException {
		return process(uid,csid,roles);
		
	}

	@Override
	public void clearCache() {
		logger.debug("Cache Clear by AlgorithmJE - Cache is None");
	}
}
