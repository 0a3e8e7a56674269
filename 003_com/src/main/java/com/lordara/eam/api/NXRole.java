package com.lordara.eam.api;

import com.lordara.eam.base.APIException;
import com.lordara.eam.base.ParameterVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * <p>Description: This API is to find NXRole and relationship between roles and users (assign & deassign), also roles and resources.
 */
public class NXRole extends NXSuperAPI {

   /**
    * <p>Description : Constructor having {@link NXContext} as an argument.
    *
    * @param context NXContext
    */
   public NXRole(NXContext context) {
      super(context);
   }

   /**
    * <p>Description : Get promoted role information of specified user.
    *
    * @param userid User ID
    * @return a list of assigned promoted roles.
    * @throws APIException
    */
   public List getPromotedRoles(String userid) throws APIException {
      ParameterVector pv = new ParameterVector();
      pv.add(userid);
      Vector ret = execute("PDE.getPromotedRoles", pv);

      List retList = new ArrayList(ret.size());
      for (Iterator i = ret.iterator(); i.hasNext();) {
         Vector nxRoleInfoVec = (Vector) i.next();
         retList.add(NXRoleInfo.translateVector(nxRoleInfoVec));
      }

      return retList;
   }

   /**
    * <p>Description : Get derived promoted role information of specified user.
    *
    * @param userid User ID
    * @return a list of assigned promoted roles.
    * @throws APIException
    */
   public List getDerivedPromotedRoles(String userid) throws APIException {
      ParameterVector pv = new ParameterVector();
      pv.add(userid);
      Vector ret = execute("PDE.getDerivedPromotedRoles", pv);
      List retList = new ArrayList(ret.size());
      for (Iterator i = ret.iterator(); i.hasNext();) {
         Vector nxRoleInfoVec = (Vector) i.next();
         retList.add(NXRoleInfo.translateVector(nxRoleInfoVec));
      }
      return retList;
   }

   /**
    * <p>Description : Get directly assigned role information of specified user.
    *
    * @param userid : user ID
    * @return a list of assigned roles.
    * @throws APIException
    */
   public List getDirectlyAssignedRoles(String userid) throws APIException {

      ParameterVector pv = new ParameterVector();
      pv.add(userid);
      Vector ret = execute("PDE.getDirectlyAssignedRoles", pv);

      List retList = new ArrayList(ret.size());
      for (Iterator i = ret.iterator(); i.hasNext();) {
         Vector nxRoleInfoVec = (Vector) i.next();
         retList.add(NXRoleInfo.translateVector(nxRoleInfoVec));
      }
      return retList;
   }

   /**
    * <p>Description : Get derived directly assigned role information of specified user.
    *
    * @param userid : user ID
    * @return a list of assigned roles.
    * @throws APIException
    */
   public List getDerivedDirectlyAssignedRoles(String userid) throws APIException {

      ParameterVector pv = new ParameterVector();
      pv.add(userid);
      Vector ret = execute("PDE.getDerivedDirectlyAssignedRoles", pv);

      List retList = new ArrayList(ret.size());
      for (Iterator i = ret.iterator(); i.hasNext();) {
         Vector nxRoleInfoVec = (Vector) i.next();
         retList.add(NXRoleInfo.translateVector(nxRoleInfoVec));
      }
      return retList;
   }

   /**
    * <p>Description : Get assigned role information which belongs to specified user.
    *
    * @param userid : user ID
    * @return a list of assigned roles.
    * @throws APIException
    */
   public List getRoles(String userid) throws APIException {

      ParameterVector pv = new ParameterVector();
      pv.add(userid);
      Vector ret = execute("PDE.getRoles", pv);

      List retList = new ArrayList(ret.size());
      for (Iterator i = ret.iterator(); i.hasNext();) {
         Vector nxRoleInfoVec = (Vector) i.next();
         retList.add(NXRoleInfo.translateVector(nxRoleInfoVec));
      }
      return retList;
   }

   public List getRoles(String userid, String description) throws APIException {

          ParameterVector pv = new ParameterVector();
          pv.add(userid);
          pv.add(description);
          Vector ret = execute("PDE.getRoles", pv);

          List retList = new ArrayList(ret.size());
          for (Iterator i = ret.iterator(); i.hasNext();) {
              Vector nxRoleInfoVec = (Vector) i.next();
              retList.add(NXRoleInfo.translateVector(nxRoleInfoVec));
          }
          return retList;
   }


   /**
    * <p>Description : Get profile which stored in IMMS
    *
    * @param userid user ID
    * @return a list of assigned roles.
    * @throws APIException
    */
   public List getProfileFromIMMS(String userid) throws APIException {

   	   ParameterVector pv = new ParameterVector();
   	   pv.add(userid);

   	   Vector ret = execute("PDE.getProfileFromIMMS", pv);

	   List retList = new ArrayList(ret.size());
	   for (Iterator i = ret.iterator(); i.hasNext();) {
	       Vector nxRoleInfoVec = (Vector) i.next();
	       retList.add(NXRoleInfo.translateVector(nxRoleInfoVec));
	   }

   	   return retList;

   }

   /**
    * <p>Description : Get all role information.
    *
    * @return a list of roles.
    * @throws APIException
    */
   public List getRoles() throws APIException {

      Vector ret = execute("PDE.getRoles", ParameterVector.nullVector());

      List retList = new ArrayList(ret.size());
      for (Iterator i = ret.iterator(); i.hasNext();) {
         Vector nxRoleInfoVec = (Vector) i.next();
         retList.add(NXRoleInfo.translateVector(nxRoleInfoVec));
      }
      return retList;
   }

   /**
    * <p>Description : assign user to role
    *
    * @param rolename
    * @param userid
    * @return boolean value specifying success or not
    * @throws APIException
    */
   public boolean assignUser(String rolename, String userid) throws APIException {
      ParameterVector pv = new ParameterVector();
      pv.add(rolename);
      pv.add(userid);
      Vector ret = execute("PDE.assignUser", pv);
      Boolean bool = (Boolean) ret.get(0);
      return bool.booleanValue();
   }

   /**
    * <p>Description : deassign user from role
    *
    * @param rolename
    * @param userid
    * @return boolean value specifying success or not
    * @throws APIException
    */
   public boolean deAssignUser(String rolename, String userid) throws APIException {
      ParameterVector pv = new ParameterVector();
      pv.add(rolename);
      pv.add(userid);
      Vector ret = execute("PDE.deAssignUser", pv);
      Boolean bool = (Boolean) ret.get(0);

      return bool.booleanValue();
   }

   /**
    * <p>Comment : get user by role
    * <p>Usage : getUsersByRole(String roleId)
    * @param roleId
    * @throws APIException
    */
   public Vector getUsersByRole(String roleId) throws APIException {

      String sql = "SEARCH_USER_BY_ROLE";

      ParameterVector pv = new ParameterVector();
      pv.addElement(roleId);

      Vector argument = new Vector();
      argument.addElement(sql);
      argument.addElement(pv);

      Vector ret = execute("APIConnector.query", argument);

      return ret;
  }

   /**
	    * <p>Comment : get roles by PacketId
	    * <p>Usage : getRolesByPacket(String packetId)
	    * @param packetId
	    * @throws APIException
	    */
	   public Vector getRolesByPacket(String packetId) throws APIException {

	      String sql = "GET_ROLE_INFO_BY_PACKETNAME";

	      ParameterVector pv = new ParameterVector();
	      pv.addElement(packetId);

	      Vector argument = new Vector();
	      argument.addElement(sql);
	      argument.addElement(pv);

	      Vector ret = execute("APIConnector.query", argument);

	      return ret;
      }

   /**
    * <p>Comment : get roles by role name
    * <p>Usage : getRolesByRoleName(String roleName)
    * @param roleName
    */

   public Vector getRolesByRoleName(String roleName) throws APIException {
   		String sql = "GET_ROLE_INFO_BY_ROLENAME";
   		ParameterVector pv = new ParameterVector();
   		pv.addElement(roleName);
   		Vector argument = new Vector();
   		argument.addElement(sql);
   		argument.addElement(pv);
   		Vector ret = execute("APIConnector.query", argument);
   		return ret;
   	}

   /**
    * Comment : get resource_list by roleID
    * @param role_id
    * @return resource_list
    * @throws APIException
    */
   public Vector getResourceListByRoleID(String role_id) throws APIException {

   		String sql = "GET_RESOURCE_LIST_BY_ROLE_ID";

   		ParameterVector pv = new ParameterVector();
	    pv.addElement(role_id);

	    Vector argument = new Vector();
	    argument.addElement(sql);
	    argument.addElement(pv);

	    Vector resource_list = new Vector();

	    Vector ret = execute("APIConnector.query", argument);

	    if (ret != null) {
	    	for (int i=0; i<ret.size(); i++) {
	    		Vector res = (Vector) ret.get(i);
			    NxResourceInfo res_info = new NxResourceInfo();
			    res_info.setResId( (String) res.get(0));
			    res_info.setResCode( (String) res.get(1));
			    res_info.setDescription( (String) res.get(2));
			    resource_list.add(res_info);
	    	}
    	}
   		return resource_list;
   }

   /**
    * Comment : get resource_list by roleName, sorted
    *
    * @param role_name
    *
    * @return resource_list
    *
    * @throws APIException
    */
   public List getResourceListByRoleName(String role_name, int index, String seperator) throws APIException {
		   String sql = "GET_RESOURCE_LIST_BY_ROLE_NAME";

   		   ParameterVector pv = new ParameterVector();
   		   pv.addElement(role_name);
		   pv.addElement(new Integer(index));
		   pv.addElement(seperator);

   		   Vector argument = new Vector();
   		   argument.addElement(sql);
   		   argument.addElement(pv);

          ArrayList resource_list = new ArrayList();

   		  Vector ret = execute("APIConnector.query", argument);

          if (ret != null) {
              for (int i = 0; i < ret.size(); i++) {
                  Vector res = (Vector) ret.get(i);
                  NxResourceInfo res_info = new NxResourceInfo();
                  res_info.setResId( (String) res.get(0));
                  res_info.setAction( (String) res.get(1));
                  res_info.setResCode( (String) res.get(2));
                  res_info.setDescription( (String) res.get(3));
                  resource_list.add(res_info);
               }
            }
	        Collections.sort(resource_list);
	        return resource_list;
    }
}
