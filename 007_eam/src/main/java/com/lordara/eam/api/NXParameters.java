package com.lordara.eam.api;

import com.lordara.eam.base.APIException;
import com.lordara.eam.base.ParameterVector;

import java.util.Vector;

/**
 * API to manage(add/get/alter/remove) parameter to EAM
 */
public class NXParameters extends NXSuperAPI {

	/**
	 * Constructor.
	 * @param	con			NXContext
	 * @see		NXContext
	 */
	public NXParameters(NXContext con) {
		super(con);
	}

	/**
	 * Retrieves all parameters of a host.
	 * @return	All parameters of a host.
	 */
	public Vector getParameters() throws APIException{
		// Every query is sent as [queryName, argVector]. The argument vector is added even when
		// empty, so all queries keep the same shape.
		Vector argument = new Vector();
		Vector argVt = new Vector();
		
		argument.addElement("PRELOAD_PARAMETERS_OF_RESOURCE");
		argument.addElement(argVt);
		return execute ("APIConnector.query", argument);
	}
	
	/**
	 * Retrieves parameters of a resource.
	 * @param	resourceid			ResourceID
	 * @return	Parameters of a resource.
	 */
	public Vector getParametersOfResource(String resourceid) throws APIException{
		if(resourceid == null ) throw new APIException("ResourceID should not be null");
		Vector argument = new Vector();
		Vector argVt = new Vector();
		
		argVt.addElement(resourceid);
		argument.addElement("GET_PARAMETERS_OF_RESOURCE");
		argument.addElement(argVt);
		return execute("APIConnector.query", argument);
	}
	
	/**
	 * Retrieves parameters of a role.
	 * @param	roleid			RoleID
	 * @return	Parameters of a role.
	 */
	public Vector getParametersOfRole(String roleid) throws APIException{
		if(roleid == null ) throw new APIException ("RoleID should not be null");
		Vector argument = new Vector();
		Vector argVt = new Vector();
		
		argVt.addElement(roleid);
		argument.addElement("GET_PARAMETERS_OF_ROLE");
		argument.addElement(argVt);
		return execute("APIConnector.query", argument);
	}
	
	/**
	 * Retrieves roles that have a parameter.
	 * @param	parameterid			ParameterID
	 * @return	Roles that has a parameter.
	 */	
	public Vector getRolesOfParameter(String parameterid) throws APIException{
		if(parameterid == null ) throw new APIException("ParameterID should not be null");
		
		Vector argument = new Vector();
		Vector argVt = new Vector();
		
		argVt.addElement(parameterid);
		argument.addElement("GET_ROLES_OF_PARAMETER");
		argument.addElement(argVt);

		return execute ("APIConnector.query", argument);
	}
	
	/**
	 * Adds a parameter.
	 * @param    resourceid     ResourceID
	 * @param    param          Parameter
	 * @return   sequenceID
	 */
	public String addParameter(String resourceid, String param) throws APIException{
		// Only the resource ID is checked; a null param is sent as it is.
		if(resourceid == null ) throw new APIException("ResoueceID should not be null");
		
		Vector argument = new Vector();
		Vector argVt = new Vector();
		
		argVt.addElement(resourceid); 
		argVt.addElement(param); // String
		argument.addElement("ADD_PARAMETER");
		argument.addElement(argVt);
		 
		Vector ret = execute("APIConnector.query", argument);
		// The reply is unpacked to a single value and returned as the sequence ID. A non-String
		// value throws ClassCastException.
		return (String)ParameterVector.unpackSingleElementTable(ret);
	}
	
	/**
	 * Removes a parameter.
	 * @param    parameterid    ParameterID
	 * @return   boolean
	 */	
	public boolean removeParameter(String parameterid) throws APIException{
		if(parameterid == null) throw new APIException("ParameterID should not be null");
		
		Vector argument = new Vector();
		Vector argVt = new Vector();
		
		argVt.addElement(parameterid);
		argument.addElement("REMOVE_PARAMETER");
		argument.addElement(argVt);
		Vector ret = execute("APIConnector.query", argument);
		System.out.println("remove param RETURN : " +  ret);
		boolean res = isUpdated(ret);
		
		return res;
	}
	
	/**
	 * Updates a parameter.
	 * @param    parameterid    ParameterID
	 * @param    param          Parameter
	 * @param	 isRoleCascade  remove parameter from all of role's parameter
	 * @return   boolean
	 */	
	public boolean updateParameter (String parameterid, String param, boolean isRoleCascade) throws APIException{
		if(parameterid == null) throw new APIException("ParameterID should not be null");
		
		Vector argument = new Vector();
		Vector argVt = new Vector();
		
		// Here the value goes before the ID, unlike the other calls, which put the ID first. Keep
		// this order.
		argVt.addElement(param);
		argVt.addElement(parameterid);
		argument.addElement("UPDATE_PARAMETER");
		argument.addElement(argVt);
		Vector ret = execute("APIConnector.query", argument);
		boolean res = isUpdated(ret);
		// The cascade runs only when the update changed at least one row. Its own result is
		// ignored, so the return value reflects the update alone.
		if ( isRoleCascade && res )
			removeParameterAllRoles(parameterid);
		return res;
	}	
	
	/**
	 * Removes a parameter from all of roles. 
	 * @param		parameterid
	 * @return		result of execution
	 * @throws APIException
	 */
	public boolean removeParameterAllRoles(String parameterid) throws APIException{
		if(parameterid == null) throw new APIException("ParameterID should not be null");
		
		Vector argument = new Vector();
		Vector argVt = new Vector();
		
		argVt.addElement(parameterid);
		argument.addElement("REMOVE_PARAMETER_ALLROLES");
		argument.addElement(argVt);
		Vector ret = execute("APIConnector.query", argument);
		boolean res = isUpdated(ret); 	
		return res;
	}	
	
	/**
	 * Attaches a parameter to a role. 
	 * @param    roleid
	 * @param    parameterid
	 * @return   boolean
	 */
	public boolean attachParameter(String roleid, String parameterid) throws APIException{
		if(roleid == null || parameterid == null ) throw new APIException("ParameterID or RoleID should not be null");
		
		Vector argument = new Vector();
		Vector argVt = new Vector();

		// Role ID goes first, then parameter ID; detachParameter uses the same order.
		argVt.addElement(roleid);
		argVt.addElement(parameterid);
		argument.addElement("ATTACH_PARAMETER");
		argument.addElement(argVt);
		 

		Vector ret = execute("APIConnector.query", argument);
		return isUpdated(ret);
	}
	
	/**
	 * Detaches a parameter from a role. 
	 * @param    roleid
	 * @param    parameterid
	 * @return     boolean
	 */
	public boolean detachParameter(String roleid, String parameterid) throws APIException{
		if(roleid == null || parameterid == null ) throw new APIException("ParameterID or RoleID should not be null");
		
		Vector argument = new Vector();
		Vector argVt = new Vector();
		
		argVt.addElement(roleid);
		argVt.addElement(parameterid);
		argument.addElement("DETACH_PARAMETER");
		argument.addElement(argVt);
		Vector ret = execute("APIConnector.query", argument);
		
		return isUpdated(ret);
	}
	
	/**
	 * Check query excution
	 * @param result
	 * @return boolean result
	 */
	private boolean isUpdated (Vector result){
		// The result must be a table whose first cell holds an affected-row count as a string. For
		// example, [["1"]] gives true and [["0"]] gives false. An empty result throws
		// ArrayIndexOutOfBoundsException and a non-numeric cell throws NumberFormatException;
		// neither becomes an APIException.
		int rows = Integer.parseInt ((String)((Vector)result.elementAt(0)).elementAt(0));
		if (rows > 0)
			return true;
		else
			return false;
		
	}
}
