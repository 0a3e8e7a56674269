/*
 * Holds one shared getter for the attribute hierarchy table, exposed as a static field and backed
 * by a SingleCacheManager wrapping an AttributeHierarchyTable.
 */
package com.lordara.eam.rbac;

import com.lordara.eam.cache.CacheManager;
import com.lordara.eam.cache.EntityGetter;
import com.lordara.eam.cache.SingleCacheManager;

public class RBACEntityGetter extends EntityGetter {

    public static EntityGetter ATTRIBUTE_HIERARCHY_TABLE =
        new RBACEntityGetter(new SingleCacheManager(new AttributeHierarchyTable()));

    protected RBACEntityGetter(CacheManager manager) {
        super(manager);
    }
}
