package com.lordara.eam.api;

import com.lordara.eam.base.APIException;
import com.lordara.eam.base.ParameterVector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
<pre>
 Role에 대한 처리를 담당하는 API.
 
 	LIST ROLES
 		- 관련 메소드 
		public List getPromotedRoles(String userid)
		public List getDerivedPromotedRoles(String userid)
		public List getDirectlyAssignedRoles(String userid)
		public List getDerivedDirectlyAssignedRoles(String userid)
		public List getRoles(String userid)
		public List getRoles()
		
 	ASSIGN 사용자
 		- 관련 메소드 :
 		public boolean assignUser(String rolename, String userid)
 		
 	DE-ASSIGN 사용자
 		- 관련 메소드 :
 		public boolean deAssignUser(String rolename, String userid)
 		
 	SEARCH USERS [BY ROLE]
 		- 관련 메소드 :
 		public Vector getUsersByRole(String roleId)
</pre>
**/
public class NXRole extends NXSuperAPI
{

	public NXRole(NXContext con)
	{
		super(con);
	}
	
	/**
	** 특정 사용자의 promoted 역할 정보를 불러온다.
	** @param userid 특정 사용자의 Identification Value
	** @return List
	** @exception com.lordara.eam.base.APIException 
	**/		
	public List getPromotedRoles( String userid ) throws APIException
	{
		ParameterVector pv = new ParameterVector();
		pv.add(userid);
		
		Vector ret = execute("PDE.getPromotedRoles",pv);	
		List retList = new ArrayList(ret.size());
		
		Iterator i = ret.iterator();
		while( i.hasNext() )
		{
			Vector nxRoleInfoVec  = (Vector)i.next();
			retList.add(NXRoleInfo.translateVector(nxRoleInfoVec));
		}
		
		return retList;
	}
	
	public List getDerivedPromotedRoles( String userid ) throws APIException
	{
		ParameterVector pv = new ParameterVector();
		pv.add(userid);
		
		Vector ret = execute("PDE.getDerivedPromotedRoles",pv);	
		List retList = new ArrayList(ret.size());
		
		Iterator i = ret.iterator();
		while( i.hasNext() )
		{
			Vector nxRoleInfoVec  = (Vector)i.next();
			retList.add(NXRoleInfo.translateVector(nxRoleInfoVec));
		}
		
		return retList;
	}
	
	public List getDirectlyAssignedRoles( String userid ) throws APIException
	{
		ParameterVector pv = new ParameterVector();
		pv.add(userid);
		
		Vector ret = execute("PDE.getDirectlyAssignedRoles",pv);	
		List retList = new ArrayList(ret.size());
		
		Iterator i = ret.iterator();
		while( i.hasNext() )
		{
			Vector nxRoleInfoVec  = (Vector)i.next();
			retList.add(NXRoleInfo.translateVector(nxRoleInfoVec));
		}
		
		return retList;
	}
	
	public List getDerivedDirectlyAssignedRoles( String userid ) throws APIException
	{
		ParameterVector pv = new ParameterVector();
		pv.add(userid);
		
		Vector ret = execute("PDE.getDerivedDirectlyAssignedRoles",pv);	
		List retList = new ArrayList(ret.size());
		
		Iterator i = ret.iterator();
		while( i.hasNext() )
		{
			Vector nxRoleInfoVec  = (Vector)i.next();
			retList.add(NXRoleInfo.translateVector(nxRoleInfoVec));
		}
		
		return retList;
	}

	public List getRoles( String userid ) throws APIException
	{
		ParameterVector pv = new ParameterVector();
		pv.add(userid);
		
		Vector ret = execute("PDE.getRoles",pv);	
		List retList = new ArrayList(ret.size());
		
		Iterator i = ret.iterator();
		while( i.hasNext() )
		{
			Vector nxRoleInfoVec  = (Vector)i.next();
			retList.add(NXRoleInfo.translateVector(nxRoleInfoVec));
		}
		
		return retList;
	}
	
	/**
	** 모든 역할의 정보를 불러오는 메소드.
	**/	
	public List getRoles() throws APIException
	{
			Vector ret = execute("PDE.getRoles",ParameterVector.nullVector());
			List retList = new ArrayList(ret.size());
			
			Iterator i = ret.iterator();
			while( i.hasNext() )
			{
				Vector nxRoleInfoVec = (Vector)i.next();
				retList.add( NXRoleInfo.translateVector(nxRoleInfoVec) );
			}
			
			return retList;		
	}

	/**
	**  사용자에게 역할을 부여한다.
	**
	** @param rolename 롤의 이름
	** @param userid 사용자 아이디 value
	** @return true if successful
	**/	
	public boolean assignUser( String rolename, String userid ) 				
		throws APIException
	{
		ParameterVector pv = new ParameterVector();
		pv.add(rolename);
		pv.add(userid);
		
		Vector ret = execute("PDE.assignUser",pv);
		Boolean bool = (Boolean)ret.get(0);
		return bool.booleanValue();
	}

	/**
	**  사용자에게서 역할을 해제한다.
	** @param rolename 롤의 이름
	** @param userid 사용자 아이디 value 
	** @return true if successful
	**/
	public boolean deAssignUser( String rolename, String userid )  
		throws APIException
	{	
		ParameterVector pv = new ParameterVector();
		pv.add(rolename);
		pv.add(userid);
		
		Vector ret = execute("PDE.deAssignUser",pv);
		Boolean bool = (Boolean)ret.get(0);
		return bool.booleanValue();	
	}

	/**
	**  SEARCH USER BY ROLE 를 한다.
	** @param roleId 목표로 하는 ROLEID
	** @return result Vector
	**/
	public Vector getUsersByRole(
				String roleId)
				throws APIException {
		String sql = "SEARCH_USER_BY_ROLE";
		ParameterVector pv = new ParameterVector();
		pv.addElement(roleId);

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		Vector ret = execute("APIConnector.query",argument);
		return ret;
	}
	
	/**
	**  GET ROLE BY PACKET 를 한다.
	** @param packetId
	** @return result Vector
	**/
	public Vector getRolesByPacket(
				String packetId)
				throws APIException {
		String sql = "GET_ROLE_INFO_BY_PACKETNAME";
		ParameterVector pv = new ParameterVector();
		pv.addElement(packetId);

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		Vector ret = execute("APIConnector.query",argument);
		return ret;
	}       
	
	/**
	**  GET ROLE BY ROLENAME 를 한다.
	** @param roleName
	** @return result Vector
	**/
	public Vector getRolesByRoleName(
			String roleName)
			throws APIException {
		String sql = "GET_ROLE_INFO_BY_ROLENAME";
		ParameterVector pv = new ParameterVector();
		pv.addElement(roleName);
		
		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
		
		Vector ret = execute("APIConnector.query",argument);
		return ret;
	}
	
}
