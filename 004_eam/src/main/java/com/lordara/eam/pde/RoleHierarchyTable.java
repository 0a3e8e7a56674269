package com.lordara.eam.pde;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.base.QueryEngine;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.cache.Entity;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.cache.Fetcher;
import com.lordara.eam.cache.Preloader;
import com.lordara.eam.cache.SimplePreloader;
import com.lordara.eam.xmlrpc.XmlRpc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

class RoleHierarchyTable implements Entity {
    public RoleHierarchyTable() {}

    private static Logger logger = Logger.getLogger(RoleHierarchyTable.class);

    private static Preloader preloader;
    private static Fetcher fetcher;

    private Map maps;	//<String, List<String subRoleId>> 전체 role에 대한 상하 관계
    private List roles;	//role이 없는 rolehierarchy를 배제하기 위해서.

    /**
     * CacheManager을 만들기 위한 Preloader를 리턴합니다.
     * SingleCacheManager를 사용하려면 이 메서드를 쓸 필요가 없습니다.
     */
    public Preloader getPreloader(){
        if(preloader == null) {
	    preloader = new SimplePreloader("THIS IS FOR SingleCacheManager");
	}
	return preloader;
    }

    /**
     * CacheManager을 만들기 위한 Fetcher를 리턴합니다.
     * SingleCacheManager를 사용하려면 이 메서드를 쓸 필요가 없습니다.
     */
    public Fetcher getFetcher(){
	if(fetcher == null) {
	    logger.debug("getFetcher start");

	    fetcher = new Fetcher(){
		    public Entity fetch(EntityKey key) throws RepositoryException, CommunicationException {
			RoleHierarchyTable rht = new RoleHierarchyTable();

			QueryEngine qe = QueryEngine.getInstance();

			//role 정보를 가져온다.
			Vector roleVector = null;
			try {
			    roleVector = qe.queryAnyRM("GET_ROLE_INFO",
							       ParameterVector.nullVector());
			}
			catch (EmptyResultException ere) {
			    // An empty result becomes an empty vector, so the table is still built, just with
			    // no roles.
			    roleVector = ParameterVector.nullVector();
			}
			// Roles must load before the hierarchy, because loadInternal checks each pair against
			// roles and throws a NullPointerException while roles is still null.
			rht.initializeTableInternal(roleVector);

			//role hierarchy를 가져온다.

			Vector rhVec = null;
			try {
			    rhVec = qe.queryAnyRM("GET_ROLEHIERARCHY_INFO",
							  ParameterVector.nullVector());
			}
			catch (EmptyResultException ere) {
			    rhVec = ParameterVector.nullVector();
			}
			rht.loadInternal(rhVec);

			return rht;
		    }
		};
	}
	return fetcher;
    }

    void initializeTableInternal(Vector roleVector) {
	logger.debug("initializeTableInternal start");
	roles = new ArrayList(roleVector.size());

	Iterator rrows = roleVector.iterator();
	while (rrows.hasNext()) {
	    Vector row = (Vector)rrows.next();
	    String roleid = (String)row.elementAt(0);

	    roles.add(roleid);
	}
	logger.debug("initializeTableInternal end");
    }

    void loadInternal(Vector hierarchyVector) {
	logger.debug("loadInternal start");
	//key == RoleId, value == subRole들의 list
	Map roleMap = new HashMap();
	//Map 만들기
	Iterator rows = hierarchyVector.iterator();
	while (rows.hasNext()) {
	    Vector row = (Vector) rows.next();
	    // Column 0 is the sub-role and column 1 its super-role; the map is keyed by the
	    // super-role.
	    String roleId  = (String) row.elementAt(0);
	    String superId = (String) row.elementAt(1);
	    //두 롤 모두 role 목록에 있어야 한다.
	    if (roles.contains(roleId) && roles.contains(superId)) {
		List childRoleIdList = (List) roleMap.get(superId);
		if (childRoleIdList == null)
		    childRoleIdList = new LinkedList();
		childRoleIdList.add(roleId);
		roleMap.put(superId, childRoleIdList);
	    }
	    else {
		logger.warn(roleId + "는 role hierarchy에만 존재합니다.(무시됨)");
	    	//role 목록에 없는 롤이 포함된 관계는 무시됨.
	    }
	}
	//map을 더 정제시킨다. 파생된 관계를 추가시키는 쪽으로
	loadDerivedRoles(roleMap);
	//변수에 대치시킨다.
	maps = roleMap;
    }

    /**
     * 실제 데이터베이스의 role정보로부터 가져온 key, value 쌍으로 새롭게 부각되는 파생된 role 관계를 만들기 위한 메소드
     * 예를 들어, a, b에 대한 하위 롤이 각각 정의되었을 때, b의 하위롤이 c에 대해 상위롤이라는 관계를 가지면
     * a 와 c에 대해서도 상위-하위롤에 대한 관계가 성립된다. 즉, 이 메소드를 통해 a의 하위롤에 c가 포함되게 된다.
     * @param	map
     */
    private void loadDerivedRoles(Map map) {
	// Makes the relations transitive: with a->[b] and b->[c], a ends up with [b, c].
	Iterator keys = map.keySet().iterator();
	while(keys.hasNext()) {
	    String key = (String) keys.next();
	    LinkedList value = (LinkedList) map.get(key);
	    // The size is read again on every pass because recusive may append to this same list, so
	    // the new entries get expanded too; an Iterator would throw
	    // ConcurrentModificationException here.
	    for (int i=0; i < value.size(); i++) {
		recusive(map, key, (String)value.get(i));
	    }
	}
	if (XmlRpc.debug) {
	    keys = map.keySet().iterator();
	    while(keys.hasNext()) {
		String key = (String) keys.next();
		LinkedList value = (LinkedList) map.get(key);
		logger.debug("Key: " + key + ", Value: " + value);
	    }
	}
    }

    /**
     * loadDerivedRoles에서 사용하는 재귀 메소드
     * @param	map	검색된 데이터베이스의 롤정보로부터 생성된 맵
     * @param	mainKey 상위 롤
     * @param	subKey	상위 롤의 하위 롤
     */
    private void recusive(Map map, String mainKey, String subKey) {
	LinkedList value = (LinkedList) map.get(subKey);

	if ((value != null) && (value.size() > 0)) {
	    LinkedList subRoles = (LinkedList) map.get(mainKey);
	    if (subRoles == null)
		subRoles = new LinkedList();

	    for (int i=0; i < value.size(); i++) {
		// Only roles not yet present are added, so derivation never puts a duplicate in a list.
		if (subRoles.contains((String)value.get(i)) == false) {
		    subRoles.add((String)value.get(i));
		    map.put(mainKey, subRoles);
		    for (int j=0; j < subRoles.size(); j++) {
		        recusive(map, mainKey, (String)subRoles.get(j));
		    }
		}
	    }
	}
    }

    /**
     * 멤버롤이 메인롤의 하위로로서 상속(derived)되었는지 체크한다.
     */
    public boolean isInherited(String roleid, String descendant) {
	boolean isHerite = false;
	try {
	    // True when roleid equals descendant or appears among descendant's derived sub-roles. A
	    // role with no entry makes get return null, contains then throws, and the catch turns that
	    // into false.
	    isHerite = roleid.equals(descendant) || ((List)maps.get(descendant)).contains(roleid);
	}
	catch (Exception e) {
	    isHerite = false; //하위롤이 없는 롤이면 NullPointerException이 난다.
	}

	logger.debug("isInherited: sub=" + roleid + ",super=" + descendant + " ==> " + isHerite);

	return isHerite;
    }

    /**
     * 모든 하위역할과 자기자신을 포함한 List<String roleId> 를 반환한다.
     */
    public List getDescendants(String roleid) {
	List ret = (List)maps.get(roleid);
	// A roleid not in roles gives an empty list, not one holding itself.
	if (roles.contains(roleid)) {
	    if (null == ret) {
		ret = new LinkedList();
	    }
	    else {
		// Copies the list before adding roleid so the stored list stays unchanged.
		ret = new LinkedList(ret);
	    }
	    ret.add(roleid);
	}
	else {
	    ret = new LinkedList();
	}

	return ret;
    }
    /**
     * 모든 하위역할을 포함한 List<String roleId>을 반환한다.
     */
    public List getDescendantsWithoutMe(String roleid) {
	List ret = (List)maps.get(roleid);
	if (null == ret) {
	    ret = new LinkedList();
	}
	// Returns the stored list itself, so any change the caller makes alters the table.
	return ret;
    }

    /**
     * 모든 상위역할을 포함한 List<String roleId>을 반환한다.
     */
    public List getAncestorsWithoutMe(String roleid) {

	List ret  = new LinkedList();
	Iterator iter = maps.keySet().iterator();

	String key = null;
	while (iter.hasNext()) {
	    key = (String) iter.next();
	    // Every list already holds the derived sub-roles, so this collects all ancestors, in
	    // HashMap order.
	    if (((List)maps.get(key)).contains(roleid))
		ret.add(key);
	}
	return ret;

    }

}
