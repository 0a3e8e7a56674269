/*
 * Holds the parent of each attribute value and answers whether one value lies at or below another.
 * It is built from the rows of GET_ATTRIBUTE_INFO, with the value id in column 0 and the parent in
 * column 3. The fetcher ignores its key and reads the whole table each time. Fetcher and preloader
 * are created lazily in static fields.
 */
package com.lordara.eam.rbac;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.base.QueryEngine;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.cache.Entity;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.cache.Fetcher;
import com.lordara.eam.cache.Preloader;
import com.lordara.eam.cache.SimplePreloader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * 속성값들의 상하 관계 (트리형 속성). GET_ATTRIBUTE_INFO 의 [valueId, typeId, description, parentId].
 */
public class AttributeHierarchyTable implements Entity {
    private static Preloader preloader;

    private static Fetcher fetcher;

    /** valueId -> parentId */
    private final Map parents;

    public AttributeHierarchyTable() {
        this.parents = new HashMap();
    }

    AttributeHierarchyTable(Vector rows) {
        this.parents = new HashMap();
        for (Iterator i = rows.iterator(); i.hasNext();) {
            Vector row = (Vector) i.next();
            // If a value id appears in more than one row, the parent from the last row wins.
            parents.put(row.elementAt(0), row.elementAt(3));
        }
    }

    /**
     * SingleCacheManager 를 쓰므로 미리 읽지 않는다.
     */
    public Preloader getPreloader() {
        if (preloader == null) {
            preloader = new SimplePreloader("THIS IS FOR SingleCacheManager");
        }
        return preloader;
    }

    public Fetcher getFetcher() {
        if (fetcher == null) {
            fetcher = new Fetcher() {
                public Entity fetch(EntityKey key) throws RepositoryException, CommunicationException {
                    return new AttributeHierarchyTable(QueryEngine.getInstance().queryAnyRM(
                        "GET_ATTRIBUTE_INFO", ParameterVector.nullVector()));
                }
            };
        }
        return fetcher;
    }

    /**
     * valueId 가 ancestorId 이거나 그 아래(자손)에 있는가.
     */
    public boolean isDescendantOrSelf(String valueId, String ancestorId) {
        String id = valueId;
        // Walks parent links upward from valueId. The loop runs at most entries-plus-one times, so
        // a cycle in the parent data ends with false instead of looping forever. Example: with a→b
        // and b→c, isDescendantOrSelf(a, c) checks a, then b, then c, and returns true. A value
        // with no entry is compared only with itself.
        for (int depth = 0; id != null && depth <= parents.size(); depth++) {
            if (id.equals(ancestorId)) {
                return true;
            }
            id = (String) parents.get(id);
        }
        return false;
    }
}
