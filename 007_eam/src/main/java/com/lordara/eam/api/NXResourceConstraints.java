package com.lordara.eam.api;

import java.util.Vector;

/**
 * API for constraints of the resource(resource has Dates, IPs, AuthLevel constraints).
 * 
 */
public class NXResourceConstraints extends NXConstraints {
    
    /**
     * Constructor for NXResourceConstraints.
     */
    public NXResourceConstraints() {}

    public NXResourceConstraints(Vector vec) {super(vec);}

    public String toString() {
        return "ResourceConstraints : " + authLevel + " - " + (ipList == null ? "" : ipList.toString()) + " - " + 
	    (time == null ? "" : time.toString());
    }
}
