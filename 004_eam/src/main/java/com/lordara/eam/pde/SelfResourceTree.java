/*
 * Models one resource node under a parent (super) id as a cache entity, carrying its relative URL,
 * automatic flag and const id. A shared preloader builds entries from a flat five-column row, and
 * a shared fetcher builds one from the first row of a lookup result. Both key the entry by the
 * parent id. getDirtyEntityKeys names the resource id and the parent id as the keys this entity
 * depends on.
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

public final class SelfResourceTree implements SpecialEntity {
    /**
     * Created on the first request and then shared by all instances.
     */
    private static Fetcher fetcher;
    private static Preloader preloader;

    private final String superid;
    private final String relativeURL;
    private final String resourceid;
    private final String isAutomatic;
    private final String constid;

    public SelfResourceTree()
    {
		this.constid = "";
		this.isAutomatic = "";
		this.resourceid = "";
		this.superid = "";
		this.relativeURL = "";
    }

    public SelfResourceTree(String superid,
	    String relativeURL,
	    String resourceid,
	    String isAutomatic,
	    String constid) {
	this.superid = superid;
	this.relativeURL = relativeURL;
	this.resourceid = resourceid;
	this.isAutomatic = isAutomatic;
	this.constid = constid;
    }	// constructor()

    // getters
    public String getResourceID() { return resourceid; }
    public String getConstID() { return constid; }
    public String getIsAutomatic() { return isAutomatic; }
    
    public Preloader getPreloader() {
		if (preloader == null) {
			preloader = new SimplePreloader("GET_SELF_RESOURCE_ALL") {
			protected EntityAndKey translateResult(Vector result) {
				// Preload rows arrive in the order superid, relativeURL, resourceid, isAutomatic,
				// constid; the fetcher's column order differs.
				String superid = (String) result.elementAt(0);
			
				String relativeURL = (String) result.elementAt(1);
		
				String resourceid = (String) result.elementAt(2);
		
				String isAutomatic = (String) result.elementAt(3);
		
				String constid = (String) result.elementAt(4);
		
				Entity entity = new SelfResourceTree(superid, relativeURL,
				resourceid, isAutomatic, constid);
				// Keyed by parent id, so preloaded rows that share a superid produce equal-valued
				// keys.
				EntityKey key = new EntityKey(superid);
			
				return new EntityAndKey(entity, key);
				}	// translateResult(Vector)
			};
		}
	
		return preloader;
	}	// getPreloader()

	public Fetcher getFetcher() {
		if (fetcher == null) {
			fetcher = new SimpleFetcher("GET_SELF_RESOURCE_BY_SUPERID_AND_URL") {
			protected Entity translateResult(EntityKey key, Vector result) {
				// The parent id comes from the key. Only the first result row is read, in the
				// order resourceid, relativeURL, isAutomatic, constid, and any further rows are
				// ignored. An empty result makes elementAt(0) throw.
				String superid = (String) key.elementAt(0);
				Vector row = (Vector) result.elementAt(0);
				
				String resourceid = (String) row.elementAt(0);
				
				String relativeURL =(String) row.elementAt(1);
				
				String isAutomatic = (String) row.elementAt(2);
								
				String constid = (String) row.elementAt(3);
				
				return new SelfResourceTree(superid, relativeURL,
						resourceid, isAutomatic, constid);
			}	// translateResult(EntityKey, Vector)
			};
		}	// if
	
		return fetcher;
	}	// getFetcher()

    @SuppressWarnings("unchecked")
	public List getDirtyEntityKeys()
    {
	// Builds two single-key groups, resource id first and then parent id, for example [[res7],
	// [sup1]].
	List ret = new ArrayList(2);
	List row = new ArrayList(1);
	row.add(new DirtyEntityKey(resourceid));
	ret.add(row);

	row = new ArrayList(1);
	row.add(new DirtyEntityKey(superid));
	ret.add(row);

	return ret;
    }	// getDirtyEntityKeys()

}	// SelfResourceTree
