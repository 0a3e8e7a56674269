/*
 * Builds a role constraints set from a raw Vector by wrapping each nested Vector element in an
 * NXConstraints.
 */
package com.lordara.eam.api;

import java.util.Collection;
import java.util.Vector;

public class NXRoleConstraintsSet extends NXSet
{
	public NXRoleConstraintsSet(Collection c)
	{
		super(c);
	}
	
	public static NXRoleConstraintsSet make(Vector aVec)
	{
		Vector res = new Vector();
		
		for(int i=0;i<aVec.size();i++)
		{
			Object o = aVec.get(i);
			// Elements that are not Vectors are skipped, so the set can be smaller than aVec.
			if( o instanceof Vector)
			{
				res.add( new NXConstraints((Vector)o) );
			}
		}

		return new NXRoleConstraintsSet(res);
	}
	
	public String toString()
	{
		return "NXRoleConstraintsSet : " + super.toString();
	}
	
	
}
