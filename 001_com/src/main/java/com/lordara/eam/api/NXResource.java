package com.lordara.eam.api;

import com.lordara.eam.pde.Decision;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * An "NXResource" stores in it information about which specific resource an action type
 * can be performed on, as well as any constraints on the resource.
 * 
 */
public class NXResource {
	static final Logger logger = Logger.getLogger(NXResource.class);
	private NXResourcePath codePath;
	private NXResourcePath descriptionPath;
	private NXAllowedActionValueSet allowedActionValues;
	private boolean hasNXResourceConstraint;
	private NXResourceConstraints resourceConstraint;
	private NXRoleConstraintsSet roleConstraints;
	
	/**
	 * The sole constructor
	 * 
	 * @param aVec
	 *
	 */
	public NXResource(Vector aVec) {
		codePath = new NXResourcePath((String)aVec.get(0));
		descriptionPath = new NXResourcePath((String)aVec.get(1));
		allowedActionValues = new NXAllowedActionValueSet((Collection)aVec.get(2));
		hasNXResourceConstraint = ((Boolean)aVec.get(3)).booleanValue();
		Vector constraints = (Vector)aVec.get(4);
		if (hasNXResourceConstraint) resourceConstraint = new NXResourceConstraints((Vector)constraints.remove(0));
		for (int i = 0; i < constraints.size() ; i++) {
			Object o = constraints.get(i);
			if (o instanceof Vector) {
				roleConstraints = NXRoleConstraintsSet.make(constraints);
			}
		}
		
	}
	
	/**
	 * Retrieve the resource path
	 * 
	 * @return Code Path
	 */
	public NXResourcePath getCodePath() {
		return codePath;
	}
	
	/**
	 * Retrieve the resource description
	 * 
	 * @return Description Path
	 */
	public NXResourcePath getDescriptionPath() {
		return descriptionPath;
	}
	
	/**
	 * Retrieve the allowed action values
	 * 
	 * @return the allowed action values - A NXAllowedActionValueSet object
	 * @see com.lordara.eam.api.NXAllowedActionValue
	 * @see com.lordara.eam.api.NXAllowedActionValueSet
	 */
	public NXAllowedActionValueSet getAllowedActionValues() {
		return allowedActionValues;
	}
	
	/**
	 * Does the resource have constraints? If this returns false,
	 * then getNXResourceConstraints will return null.
	 * 
	 * @return boolean value for whether the resource has constraints
	 * 
	 */
	public boolean getHasNXResourceConstraints() {
		return hasNXResourceConstraint;
	}
	
	/**
	 * Retrieve the resource level constraint
	 * 
	 * @return NXResourceConstraints on the resource
	 */
	public NXResourceConstraints getNXResourceConstraints() {
		return resourceConstraint;
	}
	
	/**
	 * Retrieve the role constraints on the resource
	 * 
	 * @return NXRoleConstraintsSet on the resource
	 */
	public NXRoleConstraintsSet getNXRoleConstraintsSet() {
		return roleConstraints;
	}
	
	/**
	 * Return the last element of the description path of the Resource
	 * 
	 * @return description path
	 */
	public String toString() {
		return descriptionPath.getSelfValue();
	}
	
	/**
	 * 
	 * @return A string containing the complete tree under the particular resource
	 */
	public String printAll() {
		return "codePath : "
		+codePath.toString() + "\n"
		+"descriptionPath : "
		+descriptionPath.toString() + "\n"
		+"allowedActionValue : "
		+allowedActionValues.toString() + "\n"
		+(resourceConstraint==null ? "" : resourceConstraint.toString()+"\n")
		+(roleConstraints==null ? "" : (roleConstraints.size()==0 ? "" : roleConstraints.toString()) +"\n");
			
	}
	
	/**
	 * This method is used to check the resource-level constraints and the role constraints.
	 * The TimeOfAttempt is supplied by the caller.
	 * 
	 * @param userIP
	 * @param toa TimeOfAttempt
	 * @return whether the request passes the resource constraints
	 */
	protected boolean isPermitted(String userIP, int toa) {
		if (hasNXResourceConstraint) {
			if (resourceConstraint.isValid(userIP, toa) != Decision.OK) return false;
		}
		if (roleConstraints==null || roleConstraints.size()==0) return true;
		else
		{
			Iterator roleConstraintsIter = roleConstraints.iterator();
			while (roleConstraintsIter.hasNext())
			{
				NXConstraints nc = (NXConstraints)roleConstraintsIter.next();
				if (nc.isValid(userIP, toa) == Decision.OK) return true;
			}
			return false;
			
		}
	}
	
	/**
	 * This method is used to check the resource-level constraints and the role constraints
	 * against an HttpServletRequest.
	 * 
	 * @param request
	 * @return whether the request passes the resource constraints
	 */
	protected boolean isPermitted(HttpServletRequest request) {
		if (hasNXResourceConstraint) {
			if (resourceConstraint.isValid(request) != Decision.OK) return false;
		}
		if (roleConstraints==null || roleConstraints.size()==0) return true;
		else
		{
			Iterator roleConstraintsIter = roleConstraints.iterator();
			while (roleConstraintsIter.hasNext())
			{
				NXConstraints nc = (NXConstraints)roleConstraintsIter.next();
				if (nc.isValid(request) == Decision.OK) return true;
			}
			return false;
			
		}
	}
	
	
}
