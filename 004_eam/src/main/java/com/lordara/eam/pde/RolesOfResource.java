/*
 * Models the roles granted on one resource under one permission as a cache entity. A shared
 * preloader and a shared fetcher turn query result vectors into instances keyed by resource id,
 * and getDirtyEntityKeys reports the role and permission keys the entity depends on. The preloader
 * reads one flat row, while the fetcher reads a permission id followed by one row per role. Both
 * helpers are static, so the first instance asked creates them and every later instance returns
 * the same ones.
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

public final class RolesOfResource implements SpecialEntity {
    /**
     * Created lazily by getFetcher and getPreloader and shared by all instances; their
     * translateResult methods read no instance fields.
     */
    private static Fetcher   fetcher;
    private static Preloader preloader;

    private final String resourceid;
    private final String permissionid;
    /**
     * Holds role ids as Strings; getRoleID casts each element, so a non-String entry fails there
     * rather than here.
     */
    private final List   roleIdList;

    public RolesOfResource()
    {
		this.resourceid = "";
		this.permissionid = "";
		this.roleIdList = ParameterVector.nullVector();
    }

    public RolesOfResource(String resourceid,
	    String permissionid,
	    List roleIdList) {
	this.resourceid = resourceid;
	this.roleIdList = roleIdList;
	this.permissionid = permissionid;
    }	// constructor

    public Preloader getPreloader() {
	if (preloader == null) {
	    preloader = new SimplePreloader("GET_ROLE_BY_RESOURCE_FOR_PRELOAD") {
		@SuppressWarnings("unchecked")
		protected EntityAndKey translateResult(Vector result) {
		    String resourceid = (String) result.elementAt(0);
		    result.remove(0);

		    String permissionid = (String) result.elementAt(0);
		    result.remove(0);

		    List roleIdList = new ArrayList(result); 

		    Entity entity = 
			new RolesOfResource(resourceid,
				permissionid,
				roleIdList);
		    // Keyed by resource id only, the same value the fetcher later reads back from its key.
		    EntityKey key = new EntityKey(resourceid);
		    return new EntityAndKey(entity, key);
		}	// translateResult(Vector)
	    };
	}

	return preloader;
    }	// getPreloader()

    public Fetcher getFetcher() {
	if (fetcher == null) {
	    fetcher = new SimpleFetcher("GET_ROLE_BY_RESOURCE_WEB") {
		@SuppressWarnings("unchecked")
		protected Entity translateResult(EntityKey key, Vector result) {
		    // The resource id comes from the key, not from the result.
		    String resourceid = (String) key.elementAt(0);

		    // Element 0 is the permission id; after it is removed, each remaining element is a row
		    // Vector whose first column is a role id, so [p1, [r1], [r2]] yields roles [r1, r2].
		    String permissionid = (String) result.get(0);

		    result.remove(0);

		    int size = result.size();
		    List roleIdList = new ArrayList(size);

		    for (Iterator i = result.iterator(); i.hasNext();) {
			Vector row = (Vector) i.next();

			roleIdList.add(row.elementAt(0));
		    }

		    RolesOfResource ror;
		    ror = new RolesOfResource(resourceid,
			    permissionid,
				    roleIdList);
		    return ror;
		};
	    };
	}	// if

	return fetcher;
    }	// getFetcher()

    public String getRoleID(int index) { return (String) roleIdList.get(index); }

    public int size() { return roleIdList.size(); }

    public String getPermissionID() { return this.permissionid; }

    public String getResourceID() { return this.resourceid; }
    
    public String toString()
    {
    	return (new StringBuffer("RoR[")).
    		append(resourceid).append(" = ").
    		append(permissionid).append(" = ").
    		append(roleIdList).append("]").toString();
    }	// toString()

    @SuppressWarnings("unchecked")
    public static final List dummySingleDEKList =
    	new ArrayList(Arrays.asList(new DirtyEntityKey[] {
    		new DirtyEntityKey("I AM DUMMY"),
    		new DirtyEntityKey("dummyTOO")
        }));

    @SuppressWarnings("unchecked")
	public List getDirtyEntityKeys() {
	// With no roles the shared static list is returned, so every such call gets the same list
	// instance.
	if (roleIdList.size() == 0)
	    return dummySingleDEKList;

	// Builds two groups, role keys first and then the permission key; roles [r1, r2] with
	// permission p1 give [[r1, r2], [p1]] as DirtyEntityKeys.
	List ret = new ArrayList(2);
	List row = new ArrayList(roleIdList.size());
	for (Iterator i = roleIdList.iterator(); i.hasNext();) { 
	    String roleid = (String) i.next();
	    DirtyEntityKey dek = new DirtyEntityKey(roleid);
	    row.add(dek);
	}   // for
	ret.add(row);

	row = new ArrayList(1);
	row.add(new DirtyEntityKey(permissionid));
	ret.add(row);

	return ret;
    }   // getDirtyEntityKeys()
}
