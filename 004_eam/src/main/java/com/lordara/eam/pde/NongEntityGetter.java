/*
 * Builds one shared EntityGetter at class initialization by wrapping
 * ResourceIDOfDescriptionForNong in a CacheManager, and exposes it as a public static field that a
 * protected setter can replace.
 */
package com.lordara.eam.pde;

import com.lordara.eam.cache.CacheManager;
import com.lordara.eam.cache.EntityGetter;

import org.apache.log4j.Logger;

/** ResourceID of Description을 위한 EntityGetter */
public class NongEntityGetter extends EntityGetter {
    private static Logger logger = Logger.getLogger(NongEntityGetter.class);
    public static EntityGetter RESOURCEID_OF_DESCRIPTION;

    static {
        try {
            RESOURCEID_OF_DESCRIPTION = new NongEntityGetter(
                new CacheManager(new ResourceIDOfDescriptionForNong()));
        } catch (Error e) {
            // Only an Error is caught: its message is logged, its trace goes to standard error,
            // and the field stays null.
            logger.error("Error occurs in static block");
            e.printStackTrace();
        }
    }

    protected NongEntityGetter(CacheManager manager) {
        super(manager);
    }
    
    /**
     * Overwrites the shared getter without a null check.
     */
    protected static void setResourceIDOfDescriptionForNong(EntityGetter eg) {
        RESOURCEID_OF_DESCRIPTION = eg;
    }

}
