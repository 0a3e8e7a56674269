/*
 * Cache entity for a resource looked up by its description, carrying resource id, super id,
 * constid, description and a leaf or directory kind. The lazily created static preloader turns
 * every GET_RESOURCE_ALL row into an entity keyed by its description column. The fetcher runs
 * GET_RESOURCE_BY_DESCRIPTION_ONLY_FOR_NONG and builds one entity from the first returned row.
 * Callers read the values through getters, and getKind returns one of the public KIND_ constants.
 */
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
 *
 * 리소스 설명(description)을 키로 preload 되는 리소스 엔터티
 */
public class ResourceIDOfDescriptionForNong implements Entity{
    
    private static Fetcher fetcher;
    
    private static Preloader preloader;
    
    private final String resourceid;
    
    private final String superid;
    
    private final int kind;
    
    private final String constid;


    private final String description;
    
    /**
     * These constants are public so callers can compare getKind's result against them. Only leaf
     * and directory exist here.
     */
    public static final int KIND_LEAF = 0;
    
    public static final int KIND_DIRECTORY = 1;

    
    public ResourceIDOfDescriptionForNong(){
        super();
        description = "";
        constid = "";
        this.superid = "";
        this.resourceid = "";
        this.kind = KIND_LEAF;
    }

    /**
     * Constructor with parameter list.
     *
     * @param resourceid
     * @param superid
     * @param description
     * @param constid
     * @param kind "D" 또는 "L"
     */
    public ResourceIDOfDescriptionForNong(String resourceid, String superid, String description, String constid, String kind){
        super();
        this.resourceid = resourceid;
        this.superid = superid;
        this.description = description;
        this.constid = constid;
        // Only "D" and "L" are accepted. The letter "S", which ResourceComplex allows, throws
        // here, and a null kind throws NullPointerException.
        if(kind.equals("D")) this.kind = KIND_DIRECTORY;
            else if(kind.equals("L")) this.kind = KIND_LEAF;
            else throw new IllegalArgumentException("Illegal kind string of ResourceTree(ResourceIDOfDescriptionForNong) " + kind);
    }
    
    /**
     * Get preloader
     *
     * @return the preloader 
     */
    public Preloader getPreloader() {
        if (preloader == null) {
            preloader = new SimplePreloader(
                "GET_RESOURCE_ALL") {
                  protected EntityAndKey translateResult(Vector result) {
                    // Columns 1 and 3 of each row are not read. Column 0 is the super id, 2 the
                    // resource id, 4 constid, 5 the kind letter and 6 the description.
                    String superid = (String)result.elementAt(0);
                    String resourceid = (String)result.elementAt(2);                       
                    String constid = (String)result.elementAt(4);
                    String kind = (String)result.elementAt(5);
                    String description = (String)result.elementAt(6);
                    Entity entity = new ResourceIDOfDescriptionForNong(resourceid, superid, description, constid, kind);
                    // The description, not the resource id, is the cache key, so two rows with the
                    // same description produce equal keys.
                    EntityKey key = new EntityKey(description);
                    return new EntityAndKey(entity, key);
                }
            };
        }
        return preloader;
}
    
    /**
     * Get fetcher
     *
     * @return the fetcher
     */
    public Fetcher getFetcher() {
        if (fetcher == null) {
            fetcher = 
                new SimpleFetcher("GET_RESOURCE_BY_DESCRIPTION_ONLY_FOR_NONG") {
                    protected Entity translateResult(EntityKey key, Vector result) {
                    // The key's first element is stored as the resource id. The description,
                    // constid, kind letter and super id come from columns 0 to 3 of the first
                    // result row, and any further rows are ignored.
                    String resourceid = (String)key.elementAt(0);
                    Vector row = (Vector)result.elementAt(0);
                    String description = (String)row.elementAt(0);
                    String constid = (String)row.elementAt(1);
                    String kind = (String)row.elementAt(2);
                    String superid = (String)row.elementAt(3);
                    return new ResourceIDOfDescriptionForNong(resourceid, superid, description, constid, kind);
                    }
                };
        }      
        return fetcher;
    }

    /**
     * Get resource id.
     *
     * @return the resource id
     */
    public String getResourceId() {
        return resourceid;
    }

    /**
     * Get super id.
     *
     * @return the superid
     */
    public String getSuperId() {
        return superid;
    }
    
    /**
     * Get constid.
     *
     * @return the constid
     */
    public String getConstId() {
        return constid;
    }
    
    
    /**
     * Get description.
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }
    
    
    /**
     * Get Kind
     *
     * @return the Kind
     */
    public int getKind(){
        return kind;
    }
    
}
