package com.lordara.eam.api;

import java.util.Vector;

/**
 * Resource-level constraints.
 * 
 */
public class NXResourceConstraints extends NXConstraints {
	
	/**
	 * The default constructor
	 */
	public NXResourceConstraints() {
		super();
	}
	
	/**
	 * 
	 * @param vec The vector is expected to have certain needed values for the 
	 * construction of the object.
	 */
	public NXResourceConstraints(Vector vec) {
		super(vec);
	}
	
	/**
	 * @return a string consisting of the elements of the resource's constraints
	 */
	public String toString() {
		return "ResourceConstraints : " + authLevel + " - "
		+ (ipList==null ? "" : ipList.toString()) + " - "
		+ (time==null ? "" : time.toString());
	}
}
