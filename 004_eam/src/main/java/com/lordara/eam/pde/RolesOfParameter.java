/*
 * Holds one parameter id and the list of role ids linked to it, as a cache entity that is not
 * changed after construction. Entities come from a shared fetcher, which loads one parameter's
 * roles by key, or from a shared preloader, which builds entities from bulk rows and pairs each
 * with its key. Both are static and lazily created, so every instance hands out the same fetcher
 * and preloader.
 */
package com.lordara.eam.pde;

import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.cache.DirtyEntityKey;
import com.lordara.eam.cache.Entity;
import com.lordara.eam.cache.EntityAndKey;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.cache.Fetcher;
import com.lordara.eam.cache.Preloader;
import com.lordara.eam.cache.SimpleFetcher;
import com.lordara.eam.cache.SimplePreloader;
import com.lordara.eam.cache.SpecialEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class RolesOfParameter implements SpecialEntity {
    private static Fetcher   fetcher;
    private static Preloader preloader;


    private final String     parameterid;
    private final List       roleIdList;

    private static Logger logger = Logger.getLogger(RolesOfParameter.class);

    /**
     * Gives an empty id; getFetcher and getPreloader read no instance fields, so such an instance
     * still reaches the shared fetcher and preloader.
     */
    public RolesOfParameter()
    {
        this.parameterid = "";
        this.roleIdList = ParameterVector.nullVector();
    }

    public RolesOfParameter(String parameterid, List roleIdList) 
    {
        this.parameterid = parameterid;
        this.roleIdList = roleIdList;
    }

    public List getRoleIdList() {
        return roleIdList;
    }

    public String getParameterId() {
    	return parameterid;
    }

    /**
     * Casts the stored element to String, so a non-String role id throws ClassCastException; the
     * index must be from 0 to size() - 1.
     */
    public String getRoleID(int index) { return (String) roleIdList.get(index); }

    public int size() { return roleIdList.size(); }

    public Fetcher getFetcher()
    {
        // Built on the first call and reused by all later calls on any instance.
        if (fetcher == null) {
        	fetcher = new SimpleFetcher("GET_ROLES_OF_PARAMETER") {
        		@SuppressWarnings("unchecked")
                protected Entity translateResult(EntityKey key, Vector result)
        		{
        			// The key's first element is the parameter id, while each entry of result is
        			// one row Vector.
        			String parameterid = (String) key.elementAt(0);

        			int size = result.size();
        			List roleIdList = new ArrayList(size);
        			logger.debug("[DEBUG] GET_ROLES_OF_PARAMETERS - ParameterID : " + parameterid);

        			for (Iterator i=result.iterator(); i.hasNext(); ) {
        				Vector row = (Vector) i.next();
        				// Only column 0 of each row is kept, so rows [[R1], [R2]] give [R1, R2],
        				// and an empty result gives an empty list.
        				roleIdList.add(row.elementAt(0));
                        logger.debug("[DEBUG] Values : " + row.elementAt(0));
        			}

                    RolesOfParameter ror;
        			ror = new RolesOfParameter(parameterid, roleIdList);
                    return ror;
                };
            };
        }

        return fetcher;
    }

    public Preloader getPreloader()
    {
        if (preloader == null) {
            preloader = new SimplePreloader("PRELOAD_ROLES_OF_PARAMETER") {
                @SuppressWarnings("unchecked")
				protected EntityAndKey translateResult(Vector result)
                {
                    String parameterid = (String) result.elementAt(0);
                    // One preload row is the id followed by its roles, so [P7, R1, R2] gives id P7
                    // and roles [R1, R2]; copying the subList view detaches the list from the row.
                    List roleIdList = new ArrayList(result.subList(1, result.size())); 
                    
                    logger.debug("[DEBUG] PRELOAD_ROLES_OF_PARAMETER - ParameterID : " + parameterid);
                    logger.debug("[DEBUG] Values : " + roleIdList.toString());

                    Entity entity = new RolesOfParameter(parameterid, roleIdList);
                    // The key holds only the id, the same element the fetcher reads back from its
                    // key.
                    EntityKey key = new EntityKey(parameterid);
                    return new EntityAndKey(entity, key);
                }
            };
        }

        return preloader;
    }

    @Override
	public String toString()
    {
        // Gives text such as RolesOfParameter[[R1, R2]||P7].
        return
            new StringBuffer("RolesOfParameter[").
            append(roleIdList).
            append("||").
            append(parameterid).
            append("]").
            toString();
    }

    @SuppressWarnings("unchecked")
    public static final List dummySingleDEKList =
    	new ArrayList(Arrays.asList(new DirtyEntityKey[] {
    		new DirtyEntityKey("I AM DUMMY"),
    		new DirtyEntityKey("dummyTOO")
        }));

    @SuppressWarnings("unchecked")
	public List getDirtyEntityKeys()
     {   
        // A new empty list on each call, so this entity reports no dirty keys.
        List ret = new ArrayList();
           
        return ret;
     }


}
