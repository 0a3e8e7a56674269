/*
 * Wraps named server queries for parameters, resources and roles in one pattern: each method
 * builds a two-element argument of query name plus a positional value vector and passes it to
 * execute with "APIConnector.query". Read methods return the raw result rows unchanged. Write
 * methods reduce the result to a boolean through isUpdated, and addParameter instead unpacks a
 * single returned value. Every method that takes an id throws APIException on a null id before any
 * query runs.
 */
package com.lordara.eam.api;

import com.lordara.eam.base.APIException;
import com.lordara.eam.base.ParameterVector;

import java.util.Vector;

public class NXParameters  extends NXSuperAPI {
	/**
	* NXParameters의 생성자
	* 
	* @param context - 인증된 API Context
	*/
	public NXParameters(NXContext context) {
        super(context);
	}

	public Vector getParameters() throws APIException {
		Vector argument = new Vector();
		Vector argVt = new Vector();
		// The preload query takes no values, so an empty value vector is still sent as the second
		// element.
		argument.addElement("PRELOAD_PARAMETERS_OF_RESOURCE");
		argument.addElement(argVt);
		return execute("APIConnector.query", argument);
	} 

	public Vector getParametersOfResource(String resourceid) throws APIException {
		if (resourceid == null)
			throw new APIException("ResourceID should not be null");
		Vector argument = new Vector();
		Vector argVt = new Vector();
		argVt.addElement(resourceid);
		argument.addElement("GET_PARAMETERS_OF_RESOURCE");
		argument.addElement(argVt);
		return execute("APIConnector.query", argument);
	} 
	
	public Vector getParametersOfRole(String roleid) throws APIException {
		if (roleid == null)
			throw new APIException("RoleID should not be null");
		Vector argument = new Vector();
		Vector argVt = new Vector();
		argVt.addElement(roleid);
		argument.addElement("GET_PARAMETERS_OF_ROLE");
		argument.addElement(argVt);
		return execute("APIConnector.query", argument);
	} 
	
	public Vector getRolesOfParameter(String parameterid) throws APIException {
		if (parameterid == null)
			throw new APIException("ParameterID should not be null");
		Vector argument = new Vector();
		Vector argVt = new Vector();
		argVt.addElement(parameterid);
		argument.addElement("GET_ROLES_OF_PARAMETER");
		argument.addElement(argVt);
		return execute("APIConnector.query", argument);
	} 

	/**
	 * Only resourceid is checked, so a null param is passed through as a query value; the single
	 * cell returned by the query is unpacked and cast to String.
	 */
	public String addParameter(String resourceid, String param) throws APIException {
		if (resourceid == null)
			throw new APIException("ResoueceID should not be null");
		Vector argument = new Vector();
		Vector argVt = new Vector();
		argVt.addElement(resourceid);
		argVt.addElement(param);
		argument.addElement("ADD_PARAMETER");
		argument.addElement(argVt);
		Vector ret = execute("APIConnector.query", argument);
		return (String)ParameterVector.unpackSingleElementTable(ret);
	} 

	public boolean removeParameter(String parameterid) throws APIException {
		if (parameterid == null)
			throw new APIException("ParameterID should not be null");
		Vector argument = new Vector();
		Vector argVt = new Vector();
		argVt.addElement(parameterid);
		argument.addElement("REMOVE_PARAMETER");
		argument.addElement(argVt);
		//removeparam
		Vector ret = execute("APIConnector.query", argument);
		System.out.println("remove param RETURN : " + ret);
		boolean res = isUpdated(ret);
		return res;
	} 

	public boolean updateParameter(String parameterid, String param, boolean isRoleCascade) throws APIException {
		if (parameterid == null)
			throw new APIException("ParameterID should not be null");
		Vector argument = new Vector();
		Vector argVt = new Vector();
		// Values are positional, and here the new param comes before the id, the reverse of the
		// id-first order used by the other methods, so this order must match the query's
		// placeholders.
		argVt.addElement(param);
		argVt.addElement(parameterid);
		argument.addElement("UPDATE_PARAMETER");
		argument.addElement(argVt);
		//updateparam
		Vector ret = execute("APIConnector.query", argument);
		boolean res = isUpdated(ret);
		//removeAllRole
		if (isRoleCascade && res ) {
			removeParameterAllRoles(parameterid);
		}
		return res;
	} 

	public boolean removeParameterAllRoles(String parameterid) throws APIException {
		if (parameterid == null)
			throw new APIException("ParameterID should not be null");
		Vector argument = new Vector();
		Vector argVt = new Vector();
		argVt.addElement(parameterid);
		argument.addElement("REMOVE_PARAMETER_ALLROLES");
		argument.addElement(argVt);
		Vector ret = execute("APIConnector.query", argument);
		boolean res = isUpdated(ret);
		return res;
	} 

	public boolean attachParameter(String roleid, String parameterid) throws APIException {
		if (roleid == null || parameterid == null)
			throw new APIException("ParameterID or RoleID should not be null");
		Vector argument = new Vector();
		Vector argVt = new Vector();
		// Role id goes first and parameter id second, the same order detachParameter uses.
		argVt.addElement(roleid);
		argVt.addElement(parameterid);
		argument.addElement("ATTACH_PARAMETER");
		argument.addElement(argVt);
		Vector ret = execute("APIConnector.query", argument);
		return isUpdated(ret);
	} 

	public boolean detachParameter(String roleid, String parameterid) throws APIException {
		if (roleid == null || parameterid == null)
			throw new APIException("ParameterID or RoleID should not be null");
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
	 * Reads the first cell of the first row as a decimal row count: "1" or "3" gives true, "0"
	 * gives false. A non-numeric cell throws NumberFormatException, and an empty result throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private boolean isUpdated(Vector result) {
		int rows = Integer.parseInt((String)((Vector)result.elementAt(0)).elementAt(0));
		if (rows > 0) return true;
		return false;	
	}

}
