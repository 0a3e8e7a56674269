/*
 * Holds the list of role ids for one user id as a cache entity and supplies the loaders that build
 * it. The preloader reads one row per user, with the user id first and the role ids after it. The
 * fetcher reads one row per role and keeps each row's first column. The dirty keys are one per
 * role id, and a shared static instance serves anonymous access.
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

/**
 * Identity에 의해 필터링 되지 않는 role중에서
 * 현재 identity가 가진 role들의 리스트입니다.
 */
public final class RolesOfIdentity implements SpecialEntity {

    private static Fetcher fetcher;
    private static Preloader preloader;
    private static Logger logger = Logger.getLogger(RolesOfIdentity.class);
    /**
     * Built once with a single role id, and the same object is returned on every call to
     * getAnonymousRolesOfIdentity.
     */
    private static final RolesOfIdentity ANONYMOUS_ROLES_OF_IDENTITY
	= new RolesOfIdentity("anonymous",
			      new Vector(Arrays.asList(new String[] { "111111111111111111" })));

    private final String userid;
    private final List roleIdList;

    public RolesOfIdentity() {
        this.userid = "";
        this.roleIdList = ParameterVector.nullVector();
    }

    /**
     * The given list is stored as is, without a copy.
     */
    public RolesOfIdentity(String userid, List roleIdList) {
	this.userid = userid;
	this.roleIdList = roleIdList;
    }

    public Preloader getPreloader(){
	if(preloader == null) {
	    preloader = new SimplePreloader("PRELOAD_ROLE_BY_USER") {
		    protected EntityAndKey translateResult(Vector result) {
			String userid = (String)result.elementAt(0);
			// Removing the user id from the incoming row leaves only role ids, so the row [u1, r1,
			// r2] yields the roles [r1, r2]. This changes the Vector the caller passed in.
			result.remove(0);

			List roleIdList = new ArrayList(result);
			Entity entity = new RolesOfIdentity(userid, roleIdList);
			EntityKey key = new EntityKey(userid);
			return new EntityAndKey(entity, key);
		    }
		};
	}
	return preloader;
    }

    public Fetcher getFetcher(){
	if(fetcher == null) {
	    fetcher = new SimpleFetcher("GET_ROLE_BY_USER") {
		    protected Entity translateResult(EntityKey key, Vector result) {
			String userid = (String)key.elementAt(0);

			// Each result element is a row Vector whose first column is a role id, so [[r1], [r2]]
			// becomes [r1, r2].
			int size = result.size();
			List roleIdList = new ArrayList(size);
			Iterator i = result.iterator();
			while (i.hasNext()) {
			    Vector row = (Vector)i.next();
			    roleIdList.add(row.elementAt(0));
			}
			return new RolesOfIdentity(userid ,roleIdList);
		    }
		};
	}
	return fetcher;
    }

    /**
     * 현재 identity가 가진 role id의 리스트를 가져옵니다.
     */
    public List getRoleID() {
	// Copies the ids into a new list, so that changes made by a caller do not reach the stored
	// list.
	List list= new ArrayList(roleIdList.size());
	for (int i=0; i < roleIdList.size(); i++) {
	    list.add(roleIdList.get(i));
	}
	return list;
    }
    /**
     * 현재 identity가 가진 role id를 index를 사용하여 가져옵니다.
     */
    public String getRoleID(int index){
	return (String)roleIdList.get(index);
    }
    /**
     * 현재 identity가 가진 role의 개수를 가져옵니다.
     */
    public int size() {
	return roleIdList.size();
    }

    public String toString() {
	return new StringBuffer("RoI[").append(userid)
	    .append(" = ").append(roleIdList).append("]").toString();
    }

    public static RolesOfIdentity getAnonymousRolesOfIdentity() {
	return ANONYMOUS_ROLES_OF_IDENTITY;
    }

    public static final List dummySingleDEKList
	= new ArrayList(Arrays.asList(new DirtyEntityKey[] {
                new DirtyEntityKey("I AM DUMMY")
            }));

    public List getDirtyEntityKeys() {
	// An empty role list returns the same shared static list every time.
	if (roleIdList.size() == 0) {
	    return dummySingleDEKList;
	}

	// Builds one row that holds a key for each role id in list order, so duplicate ids give
	// duplicate keys.
	List ret = new ArrayList(1);

	List row = new ArrayList(roleIdList.size());
	Iterator i = roleIdList.iterator();
	while (i.hasNext()) {
	    String roleid = (String)i.next();
	    DirtyEntityKey dek = new DirtyEntityKey(roleid);
	    row.add(dek);
	}

	ret.add(row);

	return ret;
    }
}
