/*
 * Holds a role's id, name and description as final fields. translateVector builds one from a
 * positional Vector, and equality compares all three fields.
 */
package com.lordara.eam.api;

import java.util.Vector;

public class NXRoleInfo
{
	private final String roleid;
	private final String rolename;
	private final String description;
	
	public NXRoleInfo(String roleid, String rolename, String description)
	{
		this.roleid = roleid;
		this.rolename = rolename;
		this.description = description;
	}
	/**
	 * Expects the order id, name, description. A Vector with fewer than three elements throws, and
	 * a non-String element fails the cast.
	 */
	static NXRoleInfo translateVector( Vector ret )
	{
		String roleid = (String)ret.get(0);
		String rolename = (String)ret.get(1);
		String description = (String)ret.get(2);
		
		return new NXRoleInfo(roleid, rolename, description);		
	}
	public String getRoleid()
	{
		return roleid;
	}
	
	public String getRoleName()
	{
		return rolename;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public String toString()
	{
		return "NXRoleInfo[" + roleid + "][" + rolename + "][" + description + "]";
	}
	
	public boolean equals(Object obj)
	{
		if( !(obj instanceof NXRoleInfo) )
			return false;
		NXRoleInfo ri = (NXRoleInfo)obj;
		if(ri.getRoleid().equals(this.roleid)
		&& ri.getRoleName().equals(this.rolename)
		&& ri.getDescription().equals(this.description))
			return true;
		return false;
	}
	
	public int hashCode()
	{
		// Sums the lengths of the id and name, so objects that are equal hash alike. For example,
		// id "R1" and name "ADMIN" give 2+5=7.
		return this.getRoleid().length() + this.getRoleName().length();
	}
	
}
