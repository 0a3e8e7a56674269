package com.lordara.eam.pde;

import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.cache.Entity;
import com.lordara.eam.cache.EntityAndKey;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.cache.Fetcher;
import com.lordara.eam.cache.Preloader;
import com.lordara.eam.cache.SimpleFetcher;
import com.lordara.eam.cache.SimplePreloader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 *
 * 한 role 이 가진 permission id 목록을 담는 Entity.
 */
public class PermissionsOfRole implements Entity {

    private static Preloader preloader;
    
    private static Fetcher fetcher;
    
    private final String roleid;
    
    private final List permissionIds;
    
    /**
     * Default constructor.
     *
     */
    public PermissionsOfRole() {
        super();
        this.roleid = "";
        this.permissionIds = ParameterVector.nullVector();
    }

    
    /**
     * Constructor.
     *
     * @param roleid
     * @param permissionIds
     */
    public PermissionsOfRole(String roleid, List permissionIds) {
        super();
        this.roleid = roleid;
        this.permissionIds = permissionIds;
    }
    
    /**
     * 이 메서드를 통해서 role이 가지고 있는 모든 permission 의 ID를 가지는 List 객체를 얻을 수 있다.
     * @return role이 가지고 있는 모든 permission 의 ID를 가지는 List 객체
     */
    public List getPermissions() {
        return permissionIds;
    }
    /**
     * 이 메서드를 통해서 role이 가지고 있는 특정 인덱스의 permission 의 String ID를 얻을 수 있다.
     * @param index permission 을 가리킬 수 있는 index
     * @return role이 가지고 있는 특정 인덱스의 permission 의 String ID
     */
    public String getPermission(int index){
        return (String) permissionIds.get(index);
    }
    
    
    public Preloader getPreloader() {
        if(preloader == null) {
            preloader = new SimplePreloader("PRELOAD_PERMISSIONS_BY_ROLE") {

                protected EntityAndKey translateResult(Vector result) {
                    String roleid = (String)result.elementAt(0);
                    result.remove(0);
                    
                    List permissionIds = new ArrayList(result);
                    Entity entity = new PermissionsOfRole(roleid, permissionIds);
                    EntityKey key = new EntityKey(roleid);
                    return new EntityAndKey(entity, key);
                }
                
            };
        }
        return preloader;
    }


    public Fetcher getFetcher() {
        if(fetcher == null) {
            fetcher = new SimpleFetcher("GET_PERMISSIONS_BY_ROLE") {

                protected Entity translateResult(EntityKey key, Vector result) {
                    String roleid = (String)key.elementAt(0);
                    int size = result.size();
                    List permissionIds = new ArrayList(size);
                    for (Iterator i = result.iterator(); i.hasNext();) {
                        Vector row = (Vector)i.next();
                        permissionIds.add(row.elementAt(0));
                    }
                    return new PermissionsOfRole(roleid, permissionIds);
                }
                
            };
        }
        return fetcher;
    }
    
    
}
