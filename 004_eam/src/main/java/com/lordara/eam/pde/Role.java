package com.lordara.eam.pde;

import com.lordara.eam.cache.Entity;
import com.lordara.eam.cache.EntityAndKey;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.cache.Fetcher;
import com.lordara.eam.cache.Preloader;
import com.lordara.eam.cache.SimpleFetcher;
import com.lordara.eam.cache.SimplePreloader;

import java.util.Vector;

/**
 * targeted role을 표현합니다.
 */
public final class Role implements Entity {

    public Role (){
	this.description = "";
	this.constid = "";
	this.rolename = "";
	this.roleid = "";
    }

    public Role(String roleid, String rolename, String constid) {
	this.roleid = roleid;
	this.rolename = rolename;
	this.constid = constid;
	this.description = "NOT_SET";
    }
    public Role(String roleid, String rolename, String constid, String description) {
	this.roleid = roleid;
	this.rolename = rolename;
	this.constid = constid;
	this.description = description;
    }

    private final String roleid;
    private final String rolename;
    private final String constid;
    private final String description;

    /**
     * ROLE ID를 리턴합니다.
     */
    public String getRoleId() {
	return roleid;
    }

    /**
     * ROLE의 Constraint를 얻습니다.
     */
    public String getConstID() {
	return constid;
    }

    /**
     * ROLE의 이름(ROLE ID가 아닙니다!)을 리턴합니다.
     */
    public String getRolename() {
	return rolename;
    }

    /**
     * ROLE의 description을 리턴합니다. description은 항상
     * role을 가져올 때마다 가져오진 않으므로 보통은 NOT_SET으로 설정됩니다.
     * 만일 description이 필요하다면 <pre><code>getRole(String roleid)</code></pre>를
     * 부르십시오.
     * @see com.lordara.eam.pde.Roles#getRole(String)
     */
    public String getDescription() {
	return description;
    }

    private static Preloader preloader;

    /**
     * CacheManager을 만들기 위한 Preloader를 리턴합니다.
     * SingleCacheManager를 사용하려면 이 메서드를 쓸 필요가 없습니다.
     */
    public Preloader getPreloader(){
	if(preloader == null) {
	    preloader = new SimplePreloader("GET_ROLE_ALL") {
		    protected EntityAndKey translateResult(Vector result) {
			String roleid   = (String)result.elementAt(0);
			String rolename = (String)result.elementAt(1);
			String constid  = (String)result.elementAt(2);

			Entity entity = new Role(roleid, rolename, constid);
			EntityKey key = new EntityKey(roleid);
			return new EntityAndKey(entity, key);
		    }
		};
	}
	return preloader;
    }

    private static Fetcher fetcher;

    /**
     * CacheManager을 만들기 위한 Fetcher를 리턴합니다.
     * SingleCacheManager를 사용하려면 이 메서드를 쓸 필요가 없습니다.
     */
    public Fetcher getFetcher(){
	if(fetcher == null) {
	    fetcher = new SimpleFetcher("GET_ROLE") {
		    protected Entity translateResult(EntityKey key, Vector result) {
			result			= (Vector)result.elementAt(0);
			String roleid = (String)key.elementAt(0);
			String rolename = (String)result.elementAt(0);
			String constid  = (String)result.elementAt(1);
			return new Role(roleid, rolename, constid);
		    }
		};
	}
	return fetcher;
    }

    /**
     * Role를 텍스트스트링으로 변환합니다.
     *
     * @return [Role Name, Role ID[, constraint ID]]
     */
    public String toString() {
	StringBuffer ret = new StringBuffer("[");
	ret.append(rolename).append(", ").append(roleid);
	if (constid != null && constid.length() != 0) {
	    ret.append(", ").append(constid);
	}
	ret.append("]");
	return ret.toString();
    }
}
