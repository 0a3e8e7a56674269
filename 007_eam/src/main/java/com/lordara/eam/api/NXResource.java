/*
 * Builds an access-controlled resource from a positional vector and decides whether a request, or
 * a user IP with a toa value, is permitted. Construction splits the constraint list into an
 * optional resource-level constraint and a role constraint set. Both isPermitted overloads first
 * require the resource constraint to return Decision.OK, then accept if there are no role
 * constraints or if any one of them returns OK.
 */
package com.lordara.eam.api;

import com.lordara.eam.pde.Decision;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class NXResource {
    static final Logger logger = Logger.getLogger(NXResource.class);

    private NXResourcePath codePath;
    private NXResourcePath descriptionPath;
    private NXAllowedActionValueSet allowedActionValues;
    private boolean hasNXResourceConstraint;
    private NXResourceConstraints resourceConstraint; 
    private NXRoleConstraintsSet roleConstraints;

    /**
     * Vector layout: code path, description path, allowed actions collection, Boolean flag, then a
     * Vector of constraints.
     */
    public NXResource(Vector aVec) {
	codePath = new NXResourcePath((String)aVec.get(0));
	descriptionPath = new NXResourcePath((String)aVec.get(1));
	allowedActionValues = new NXAllowedActionValueSet((Collection)aVec.get(2));
	hasNXResourceConstraint = ((Boolean)aVec.get(3)).booleanValue();

	Vector constraints = (Vector) aVec.get(4);

	// the resource's own constraint, if any, comes first in the list
	if(hasNXResourceConstraint) {
	    // Removing the first entry changes the caller's constraint vector, so only role constraint
	    // entries remain for the loop below.
	    resourceConstraint = new NXResourceConstraints((Vector)constraints.remove(0));
	}

	// Once any entry is a Vector, the role set is made from the whole remaining list; with no
	// Vector entry roleConstraints stays null.
	for(int i=0; i<constraints.size(); i++) {
	    Object o = constraints.get(i);
	    if(o instanceof Vector) {
		roleConstraints = NXRoleConstraintsSet.make(constraints);
	    }
	}
    }

    public NXResourcePath getCodePath() {
        return codePath;
    }

    public NXResourcePath getDescriptionPath() {
	return descriptionPath;
    }

    public NXAllowedActionValueSet getAllowedActionValues() {
	return allowedActionValues;
    }

    public boolean getHasNXResourceConstraints() {
        return hasNXResourceConstraint;
    }

    public NXResourceConstraints getNXResourceConstraints() {
	return resourceConstraint;
    }

    public NXRoleConstraintsSet getNXRoleConstraintsSet() {
	return roleConstraints;
    }

    public String toString() {
        return descriptionPath.getSelfValue();
    }

    /**
     * Null constraint parts are left out; an empty role set still adds a blank line.
     */
    public String printAll() {
        return "codePath : " + codePath.toString() + "\n" + 
	       "descriptionPath : " + descriptionPath.toString() + "\n" +
	       "allowedActionValue : " + allowedActionValues.toString() + "\n" +
	       (resourceConstraint == null ? "" : resourceConstraint.toString() + "\n") +
	       (roleConstraints == null ? "" : (roleConstraints.size() == 0 ? "" : roleConstraints.toString()) + "\n");
    }

    /**
     * Example: if the resource constraint passes and the role set holds one failing and then one
     * passing constraint, the loop returns true at the second.
     */
    protected boolean isPermitted(String userIP, int toa) {
        if(hasNXResourceConstraint) {
            if(resourceConstraint.isValid(userIP, toa) != Decision.OK) {
                return false;
            }
        }

	Iterator roleConstraintsIter = null;
	if(roleConstraints == null || roleConstraints.size() == 0) {
	    return true;
	}
	roleConstraintsIter = roleConstraints.iterator();
        
	// permitted if any role constraint is satisfied
	while(roleConstraintsIter.hasNext()) {
	    NXConstraints nc = (NXConstraints)roleConstraintsIter.next();
	    if(nc.isValid(userIP, toa) == Decision.OK) {
		return true;
	    }
	}


        return false;
    }

    /**
     * Same rules as the IP and toa overload, with each constraint judging the request itself.
     */
    protected boolean isPermitted(HttpServletRequest request) {
        if(hasNXResourceConstraint) {
            if(resourceConstraint.isValid(request) != Decision.OK) {
                return false;
            }
        }

	Iterator roleConstraintsIter = null;
	if(roleConstraints == null || roleConstraints.size() == 0) {
	    return true;
	}
	roleConstraintsIter = roleConstraints.iterator();
        
	while(roleConstraintsIter.hasNext()) {
	    NXConstraints nc = (NXConstraints)roleConstraintsIter.next();
	    if(nc.isValid(request) == Decision.OK) {
		return true;
	    }
	}


        return false;
    }
}
