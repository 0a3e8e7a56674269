/*
 * Exposes role lookups and role assignment as calls through execute, inherited from NXSuperAPI
 * with the given context. Most methods put the user id or role name into a ParameterVector, call a
 * named "PDE." service, and turn each returned row Vector into a role object with
 * NXRoleInfo.translateVector. The query methods send "APIConnector.query" with a two-element
 * argument of query name and parameters. They return either the raw row Vectors or NxResourceInfo
 * objects filled from fixed column positions.
 */
package com.lordara.eam.api;

import com.lordara.eam.base.APIException;
import com.lordara.eam.base.ParameterVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * <p> NXRole - The programmer will use the methods provided in this class to do following 
 * 		 list of operations</p>
 * <ul>
 * <li>Get Promoted Roles</li> 
 * <li>Get Derived Promoted Roles</li>
 * <li>Get All Directly assigned Roles</li> 
 * <li>Get Roles derived from direct assigned role</li>
 * <li>Get Roles of the given user</li>
 * <li>Get Profile Roles from IMMS</li>
 * <li>Get All Roles</li>
 * <li> Attach an user to a specified role</li>
 * <li>de-assign a user from a specified role</li>
</ul>
 * 
 */

public class NXRole extends NXSuperAPI {
	
  public NXRole(NXContext context) {
    super(context);
  }

  /**
   * Every element of the reply must itself be a Vector. The result list keeps the server's row
   * order and is sized to the row count.
   */
  public List getPromotedRoles(String userid) throws APIException  {
    ParameterVector pv=new ParameterVector();
    pv.add(userid);
    Vector ret=execute("PDE.getPromotedRoles",pv);
    
    List retList=new ArrayList(ret.size());
    Iterator i=ret.iterator();
    while(i.hasNext()){
      Vector nxRoleInfoVec=(Vector)i.next();
      retList.add(NXRoleInfo.translateVector(nxRoleInfoVec));
    }
    return retList;
  }

  public List getDerivedPromotedRoles(String userid) throws APIException {
    ParameterVector pv=new ParameterVector();
    pv.add(userid);
    Vector ret=execute("PDE.getDerivedPromotedRoles",pv);
    
    List retList=new ArrayList(ret.size());
    Iterator i=ret.iterator();
    while(i.hasNext()){
      Vector nxRoleInfoVec=(Vector)i.next();
      retList.add(NXRoleInfo.translateVector(nxRoleInfoVec));
    }
    return retList;
  }

  public List getDirectlyAssignedRoles(String userid) throws APIException  {
    ParameterVector pv=new ParameterVector();
    pv.add(userid);
    Vector ret=execute("PDE.getDirectlyAssignedRoles",pv);
    
    List retList=new ArrayList(ret.size());
    Iterator i=ret.iterator();
    while(i.hasNext()){
      Vector nxRoleInfoVec=(Vector)i.next();
      retList.add(NXRoleInfo.translateVector(nxRoleInfoVec));
    }
    return retList;
  }

  public List getDerivedDirectlyAssignedRoles(String userid) throws APIException  {
    ParameterVector pv=new ParameterVector();
    pv.add(userid);
    Vector ret=execute("PDE.getDerivedDirectlyAssignedRoles",pv);
    
    List retList=new ArrayList(ret.size());
    Iterator i=ret.iterator();
    while(i.hasNext()){
      Vector nxRoleInfoVec=(Vector)i.next();
      retList.add(NXRoleInfo.translateVector(nxRoleInfoVec));
    }
    return retList;
  }

  /**
   * Uses the same "PDE.getRoles" service as the no-argument getRoles, told apart only by sending a
   * one-element parameter vector holding the user id.
   */
  public List getRoles(String userid) throws APIException{
    ParameterVector pv=new ParameterVector();
    pv.add(userid);
    Vector ret=execute("PDE.getRoles",pv);
    List retList=new ArrayList(ret.size());
    Iterator i=ret.iterator();
    while(i.hasNext()){
      Vector nxRoleInfoVec=(Vector)i.next();
      retList.add(NXRoleInfo.translateVector(nxRoleInfoVec));
    }
    return retList;
  }

  public List getProfileFromIMMS(String userid) throws APIException  {
    ParameterVector pv=new ParameterVector();
    pv.add(userid);
    Vector ret=execute("PDE.getProfileFromIMMS",pv);
    
    List retList=new ArrayList(ret.size());
    Iterator i=ret.iterator();
    while(i.hasNext()){
      Vector nxRoleInfoVec=(Vector)i.next();
      retList.add(NXRoleInfo.translateVector(nxRoleInfoVec));
    }
    return retList;
  }
  public List getRoles() throws APIException  {
    // Sends ParameterVector.nullVector() instead of a user id, in contrast to getRoles(String) on
    // the same service name.
    Vector ret=execute("PDE.getRoles",ParameterVector.nullVector());
    
    List retList=new ArrayList(ret.size());
    Iterator i=ret.iterator();
    while(i.hasNext()){
      Vector nxRoleInfoVec=(Vector)i.next();
      retList.add(NXRoleInfo.translateVector(nxRoleInfoVec));
    }
    return retList;
  }

  /**
   * The role name must come before the user id in the parameter vector. The reply's element 0 must
   * be a Boolean, or the cast fails, and an empty reply throws on get(0).
   */
  public boolean assignUser(String rolename ,String userid) throws APIException {
    ParameterVector pv=new ParameterVector();
    pv.add(rolename);
    pv.add(userid);
    Vector ret=execute("PDE.assignUser",pv);
    
    Boolean bool=(Boolean)ret.get(0);
    return bool.booleanValue();
  }
  
  /**
   * Same parameter order and Boolean reply rule as assignUser, sent to the "PDE.deAssignUser"
   * service.
   */
  public boolean deAssignUser(String rolename ,String userid) throws APIException {
	ParameterVector pv=new ParameterVector();
	pv.add(rolename);
	pv.add(userid);
	Vector ret=execute("PDE.deAssignUser",pv);

	Boolean bool=(Boolean)ret.get(0);
	return bool.booleanValue();  
  }
  
/**
 * 주어진 Role Id에 속해있는 User의 목록을 서버 질의 "SEARCH_USER_BY_ROLE"로 알아오는 함수이다. 
 * @return 질의 결과 행(Vector)들의 Vector.
 * 
 * @param roleId 검색하고자 하는 role id
 */  
  public Vector getUsersByRole(String roleId) throws APIException{
    String sql = "SEARCH_USER_BY_ROLE";
    ParameterVector pv=new ParameterVector();
    pv.addElement(roleId);
    // The query argument is positional: element 0 is the query name and element 1 is the
    // ParameterVector. The reply is handed back unchanged, without conversion.
    Vector argument = new Vector();
    argument.addElement(sql);
    argument.addElement(pv);
    Vector ret=execute("APIConnector.query", argument);
    return ret;
  }

  /** 주어진 packetId에 해당하는 Role 정보 (vector)의 리스트를 알려줌. */
  public Vector getRolesByPacket(String packetId) throws APIException{
    // Follows the same two-element query layout as getUsersByRole, here with the packet id as the
    // only parameter.
    String sql = "GET_ROLE_INFO_BY_PACKETNAME";
    ParameterVector pv=new ParameterVector();
    pv.addElement(packetId);
    Vector argument = new Vector();
    argument.addElement(sql);
    argument.addElement(pv);
    Vector ret=execute("APIConnector.query", argument);
    return ret;
  }
  
  /** 주어진 Role Name에 해당하는 Role 정보 (vector)의 리스트를 알려줌. */
  public Vector getRolesByRoleName(String roleName) throws APIException{
    // Same query layout, with the role name as the only parameter.
    String sql = "GET_ROLE_INFO_BY_ROLENAME";
    ParameterVector pv=new ParameterVector();
    pv.addElement(roleName);
    Vector argument = new Vector();
    argument.addElement(sql);
    argument.addElement(pv);
    Vector ret=execute("APIConnector.query", argument);
    return ret;
  }
  
  /**
   * Each row needs at least three String columns: id at 0, code at 1 and description at 2. A null
   * reply gives an empty Vector instead of null.
   */
  public Vector getResourceListByRoleID(String role_id) throws APIException{
	 	String sql = "GET_RESOURCE_LIST_BY_ROLE_ID";
	 	ParameterVector pv=new ParameterVector();
	 	pv.addElement(role_id);
	 	Vector argument = new Vector();
	    argument.addElement(sql);
	    argument.addElement(pv);
	    Vector resource_list = new Vector();
	    Vector ret = execute("APIConnector.query", argument);
	    
	    if(ret!=null)
	    {
	    	for(int i=0;i<ret.size();i++)
	    	{
	    		Vector res = (Vector)ret.get(i);
				NxResourceInfo res_info =new NxResourceInfo();
	    		res_info.setResId((String)res.get(0));
	    		res_info.setResCode((String)res.get(1));
	    		res_info.setDescription((String)res.get(2));
	    		resource_list.add(res_info);
	    	}
	    }
	    return resource_list;
  }

  /**
   * Index is boxed as an Integer and sent along with the role name and separator, in that order.
   * Unlike getResourceListByRoleID, the rows have four String columns: id, action, code, then
   * description.
   */
  public List getResourceListByRoleName(String role_name,int index,String seperator) throws APIException{
	 	String sql = "GET_RESOURCE_LIST_BY_ROLE_NAME";
	 	ParameterVector pv=new ParameterVector();
	 	pv.addElement(role_name);
	 	pv.addElement(new Integer(index));
	 	pv.addElement(seperator);
	 	Vector argument = new Vector();
	    argument.addElement(sql);
	    argument.addElement(pv);
	    ArrayList resource_list = new ArrayList();
	    Vector ret = execute("APIConnector.query", argument);
	    
	    // A null reply leaves the list empty, so the sort below still runs and an empty list is
	    // returned.
	    if(ret!=null)
	    {
	    	for(int i=0;i<ret.size();i++)
	    	{
	    		Vector res = (Vector)ret.get(i);
				NxResourceInfo res_info =new NxResourceInfo();
	    		res_info.setResId((String)res.get(0));
	    		res_info.setAction((String)res.get(1));
	    		res_info.setResCode((String)res.get(2));
	    		res_info.setDescription((String)res.get(3));
	    		resource_list.add(res_info);
	    	}
	    }
	    // Orders the resources by NxResourceInfo's natural ordering, so that class must implement
	    // Comparable or the sort throws ClassCastException.
	    Collections.sort(resource_list);
	    return resource_list;
   }

}
