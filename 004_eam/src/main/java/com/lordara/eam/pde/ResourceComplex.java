/*
 * Cache entity for a resource that holds an id, code, description, constid, a list of permission
 * ids and a node kind parsed from a one-letter string. The lazily created static fetcher and
 * preloader both read a fixed set of leading columns from a result row and treat every column
 * after them as the permission list. As a SpecialEntity, the resource reports those permission ids
 * as DirtyEntityKey objects grouped in one inner list.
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
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * parent resourceid, 코드, 설명, constid, permission list 와
 * 노드 종류(leaf, directory, self)를 가지는 리소스 엔터티
 */
public class ResourceComplex implements SpecialEntity {

    private static Fetcher fetcher;

    private static Preloader preloader;

    /**
     * Holds the id the entity is cached under. The preloader passes the row's first column, which
     * it also uses as the key, and the fetcher passes the key's first element.
     */
    private final String parentResourceId;

    private final String eamCode;
    
    private final List permissionList;
    
    private final String resourceDescription;

    private final String constid;
    
    private final int kind;
    
    /**
     * Internal codes for the kind letters the constructor accepts: "L" gives KIND_LEAF, "D" gives
     * KIND_DIRECTORY and "S" gives KIND_SELF.
     */
    private static final int KIND_LEAF = 0;
    
    private static final int KIND_DIRECTORY = 1;
    
    private static final int KIND_SELF = 2;
    
    /**
     * Default constructor.
     */
    public ResourceComplex() {
        super();
        // The default instance is a leaf with empty strings.
        this.constid = "";
        this.resourceDescription = ""; 
        this.eamCode = "";
        this.parentResourceId = "";
        this.permissionList = ParameterVector.nullVector();
        this.kind = KIND_LEAF;
    }
    
    /**
     * Constructor with parameter list.
     *
     * @param parentResourceId
     * @param eamCode
     * @param permissionList
     * @param kind "D", "L" 또는 "S"
     * @param resourceDescription
     * @param constid
     */
    public ResourceComplex(String parentResourceId, String eamCode, List permissionList, String kind, 
            String resourceDescription, String constid) {
        super();
        this.parentResourceId = parentResourceId;
        this.eamCode = eamCode;
        this.permissionList = permissionList;
        this.resourceDescription = resourceDescription;
        this.constid = constid;
        
        // Any kind other than exactly "D", "L" or "S" is rejected, including lower-case letters. A
        // null kind throws NullPointerException from equals.
        if (kind.equals("D"))
            this.kind = KIND_DIRECTORY;
        else if (kind.equals("L"))
            this.kind = KIND_LEAF;
        else if (kind.equals("S"))
            this.kind = KIND_SELF;
        else
            throw new IllegalArgumentException("Illegal kind string of ResourceComplex " + kind);
    }

    /**
     * 이 메서드를 통해 이 엔터티가 의미하는 리소스의 코드를 구할 수 있다
     * @return 이 엔터티가 의미하는 리소스의 코드
     */
    public String getCode() {
        return eamCode;
    }

    /**
     * Get permission list.
     *
     * @return the permissionList
     */
    public List getPermissions() {
        return permissionList;
    }

    
    /**
     * @return parent resource id
     */
    public String getParentResourceId() {
        return parentResourceId;
    }


    /**
     * @return 리소스 설명
     */
    public String getDescription() {
        return resourceDescription;
    }
    
    /**
     * @return 이 엔터티가 의미하는 리소스의 constid
     */
    public String getConstID() {
        return constid;
    }
    
    public Fetcher getFetcher() {
        if (fetcher == null) {
            fetcher =
                new SimpleFetcher("GET_RESOURCE_COMPLEX") {

                    protected Entity translateResult(EntityKey key, Vector result) {
                        Vector row = (Vector)result.elementAt(0);
                        String eamCode = (String)row.elementAt(0);
                        String kind = (String)row.elementAt(1);
                        String resourceDescription = (String)row.elementAt(2);
                        String constid = (String)row.elementAt(3);
                        // The four remove(0) calls drop code, kind, description and constid, so
                        // the remaining columns, in order, become the permission list. For
                        // example, the row [C1, L, desc, K9, P1, P2] yields permissions [P1, P2].
                        // This changes the row inside the result vector.
                        row.remove(0);
                        row.remove(0);
                        row.remove(0);
                        row.remove(0);
                        List permissionList = new ArrayList(row);
                        // The key's first element becomes the stored id, because the fetched row
                        // does not carry it.
                        String parentResourceId = (String)key.elementAt(0);
                        return new ResourceComplex(parentResourceId, eamCode,  permissionList, kind, resourceDescription, constid);
                    }

                };
        }
        return fetcher;
    }
    
    public Preloader getPreloader() {
        if (preloader == null) {
            preloader =
                new SimplePreloader(
                    "PRELOAD_RESOURCE_COMPLEX") {
                    protected EntityAndKey translateResult(Vector result) {
                        String resourceid = (String)result.elementAt(0);
                        String code = (String)result.elementAt(1);
                        String kind = (String)result.elementAt(2);
                        String resourceDescription = (String)result.elementAt(3);
                        String constid = (String)result.elementAt(4);
                        // Removing from index 4 down to 0 keeps each earlier index valid while the
                        // row shrinks. For example, [R1, C1, D, desc, K9, P1] leaves [P1] as the
                        // permission list.
                        result.remove(4);
                        result.remove(3);
                        result.remove(2);
                        result.remove(1);
                        result.remove(0);
                        List permissionList = new ArrayList(result);
                        Entity entity =
                            new ResourceComplex(resourceid, code, permissionList, kind, resourceDescription, constid);
                        EntityKey key = new EntityKey(resourceid);
                        return new EntityAndKey(entity, key);
                    }
                };
        }
        return preloader;
    }

    
    /**
     * SpecialEntity implementation.
     */
    public List getDirtyEntityKeys() {
        // Returns a one-element list whose only entry is a list with one DirtyEntityKey per
        // permission id, in list order. An empty permission list still yields one empty inner
        // list. Each element is cast to String, so the permission list must hold strings.
        List ret = new ArrayList(1);
        List row = new ArrayList();
        for (Iterator i = permissionList.iterator(); i.hasNext();) {
            row.add(new DirtyEntityKey((String)i.next()));
        }
        ret.add(row);
        return ret;
    }
    
    public boolean isLeafNode(){
        return kind == KIND_LEAF;
    }
    
    public boolean isDirectoryNode(){
        return kind == KIND_DIRECTORY;
    }
    
    public boolean isSelfNode(){
        return kind == KIND_SELF;
    }
    
}
