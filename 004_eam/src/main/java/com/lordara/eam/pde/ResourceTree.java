/*
 * Describes one node of a resource tree as a cache entity and supplies the loaders that build
 * nodes from database rows. The preloader turns each row of a full query into a node keyed by its
 * superid and relativeURL, and the fetcher reloads a single node by that same key. Both loaders
 * are created once and then shared by all instances. Each node reports two dirty keys, one for its
 * own resourceid and one for its superid.
 */
package com.lordara.eam.pde;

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
import java.util.List;
import java.util.Vector;

/**
 * 이 클래스는 현재 구성된 Resource Tree를 가져오기 위해 사용됩니다.
 * 
 */
public final class ResourceTree implements SpecialEntity {

    /**
     * All string fields start empty and the kind defaults to leaf.
     */
    public ResourceTree(){
	this.constid = "";
	this.isAutomatic = "";
	this.resourceid = "";
	this.superid = "";
	this.relativeURL = "";

	kind = KIND_LEAF;
    }
    /**
     * Constructor.
     * This is for XmlRpcDataBase access.
     * @param	superid super ResourceID
     * @param	relativeURL URL String
     * @param	resourceid	Resource ID
     * @param	isAutomatic Binding mode
     * @param	constid	Constraint
     */
    public ResourceTree(String superid,
			String relativeURL,
			String resourceid,
			String isAutomatic,
			String constid,
			String kind /* D if directory */) {
	this.superid = superid;
	this.relativeURL = relativeURL;
	this.resourceid = resourceid;
	this.isAutomatic = isAutomatic;
	this.constid = constid;

	// Only "D" (directory) and "L" (leaf) are accepted and any other string throws, while a null
	// kind fails with a NullPointerException from equals.
	if (kind.equals("D")) {
	    this.kind = KIND_DIRECTORY;
	}
	else if (kind.equals("L")) {
	    this.kind = KIND_LEAF;
	}
	else {
	    throw new IllegalArgumentException("Illegal kind string of ResourceTree " + kind);
	}
    }

    /**
     * The numbered trailing comments follow the column order the preloader reads, from index 0 to
     * index 4.
     */
    private final String superid; 		// 1
    private final String relativeURL; 		// 2
    private final String resourceid; 		// 3
    private final String isAutomatic; 		// 4
    private final String constid; 		// 5

    private final int kind;

    private static final int KIND_LEAF = 0;
    private static final int KIND_DIRECTORY = 1;

    /**
     * Resourceid를 리턴합니다.
     */
    public String getResourceID() {
	return resourceid;
    }

    /**
     * Constraint를 리턴합니다.
     */
    public String getConstID() {
	return constid;
    }

    /**
     * Binding mode를 리턴합니다.
     */
    public String getIsAutomatic() {
	return isAutomatic;
    }

    private static Preloader preloader;

    /**
     * Preloader를 리턴합니다. Preloader와 Fetcher를 가져
     * CacheManager를 만드십시오.
     */
    public Preloader getPreloader(){
	// The preloader is built on the first call and then returned to every instance.
	if(preloader == null) {
	    preloader = new SimplePreloader("GET_RESOURCE_ALL") {
		    protected EntityAndKey translateResult(Vector result) {
			// Each row carries six columns, with the kind string at index 5.
			String superid    = (String)result.elementAt(0);
			String relativeURL= (String)result.elementAt(1);
			String resourceid = (String)result.elementAt(2);
			String isAutomatic= (String)result.elementAt(3);
			String constid    = (String)result.elementAt(4);
			String kind = (String) result.elementAt(5);

			Entity entity = new ResourceTree(superid ,
							 relativeURL,
							 resourceid,
							 isAutomatic,
							 constid,
							 kind);
			// The key pairs superid with relativeURL, the same two values the fetcher later reads
			// back out of a key.
			EntityKey key = new EntityKey(superid,relativeURL);
			return new EntityAndKey(entity, key);
		    }
		};
	}
	return preloader;
    }

    private static Fetcher fetcher;

    /**
     * Fetcher를 리턴합니다. Fetcher와 Preloader를 가져
     * CacheManager를 만드십시오.
     */
    public Fetcher getFetcher(){
	if(fetcher == null) {
	    fetcher = new SimpleFetcher("GET_RESOURCE_BY_SUPERID_AND_URL") {
		    protected Entity translateResult(EntityKey key, Vector result) {
			// The key supplies the first two values, so the result row holds only the remaining
			// four, shifted down: resourceid at 0 and kind at 3, where the preloader finds them at
			// 2 and 5.
			String superid     = (String)key.elementAt(0);
			String relativeURL = (String)key.elementAt(1);
			// Only the first result row is used, and an empty result throws
			// ArrayIndexOutOfBoundsException from elementAt.
			result = (Vector)result.elementAt(0);
			String resourceid  = (String)result.elementAt(0);
			String isAutomatic = (String)result.elementAt(1);
			String constid     = (String)result.elementAt(2);
			String kind = (String) result.elementAt(3);

			return new ResourceTree(superid,
						relativeURL,
						resourceid,
						isAutomatic,
						constid,
						kind);
		    }
		};
	}
	return fetcher;
    }

    /**
     * Builds two one-element lists, the first holding a key for this node's resourceid and the
     * second a key for its superid.
     */
    public List getDirtyEntityKeys() {
	List ret = new ArrayList(2);

	List row = new ArrayList(1);
	row.add(new DirtyEntityKey(resourceid));

	ret.add(row);

	row = new ArrayList(1);
	row.add(new DirtyEntityKey(superid));

	ret.add(row);
	return ret;
    }


    /**
     * 해당 리소스노드가 리프노드일때는 true를, 디렉토리 노드일 때는 false를 반환한다.
     */
    public boolean isLeafNode() {
	// The kind is always set to either leaf or directory, so exactly one of isLeafNode and
	// isDirectoryNode is true.
	return kind == KIND_LEAF;
    }
    public boolean isDirectoryNode() {
	return kind == KIND_DIRECTORY;
    }

}
