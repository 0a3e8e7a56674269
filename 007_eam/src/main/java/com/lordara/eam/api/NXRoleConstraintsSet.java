/*
 * Holds the constraints of a role as an NXSet of NXConstraints built from raw reply data. make
 * keeps only the elements that are Vectors and wraps each one in NXConstraints, and toString
 * labels the inherited set text.
 */
package com.lordara.eam.api;

import java.util.Collection;
import java.util.Vector;

public class NXRoleConstraintsSet extends NXSet {
/***************************************************************************
 * Constructor Arguments:  Collection c
 *
 * 
 *
 ***************************************************************************/  
	public NXRoleConstraintsSet(Collection c) {
		super(c);
	}
     
/***************************************************************************
 * make
 *
 * Arguments: 
 * 		Vector aVec
 *
 * return NXRoleConstraintsSet
 *
 *
 ***************************************************************************/
	public static NXRoleConstraintsSet make(Vector aVec) {
		// Elements that are not Vectors, including null, are dropped without error. For [v1, "x",
		// v2], two NXConstraints come out, in input order. An empty input gives an empty set.
		Vector res = new Vector();
		for (int i = 0; i < aVec.size(); i++) {
			Object o = aVec.get(i);
			if (o instanceof Vector) {
				res.add(new NXConstraints((Vector) o));
			}
		}
		return new NXRoleConstraintsSet(res);
	}

/***************************************************************************
 * toString
 *
 * Arguments: None
 *
 * return String
 *
 *
 ***************************************************************************/			
	public String toString() {
		// Only adds a class label in front of the set text produced by NXSet.
		return "NXRoleConstraintsSet : " + super.toString();
	}

}
