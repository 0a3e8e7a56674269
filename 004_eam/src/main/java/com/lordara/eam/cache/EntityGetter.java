/*
 * Forwards every lookup and cache control call to one CacheManager, so callers depend only on this
 * type and a subclass can replace the cache.
 */
package com.lordara.eam.cache;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.RepositoryException;

/**
 * 엔터티 하나를 얻는 창구. PDEEntityGetter 등이 엔터티마다 하나씩 static 으로 둔다.
 * 시험에서는 MockEntityGetter 로 바꿔 끼운다.
 */
public class EntityGetter {
    private final CacheManager manager;

    protected EntityGetter(CacheManager manager) {
        this.manager = manager;
    }

    /**
     * Leaves manager null, so a subclass using this constructor must override every method it
     * calls, or that call throws NullPointerException.
     */
    protected EntityGetter() {
        this.manager = null;
    }

    public Entity get(EntityKey key) throws RepositoryException, CommunicationException {
        return manager.get(key);
    }

    public void clearAll() {
        manager.clearAll();
    }

    public void setMaxCacheSize(int size) {
        manager.setMaxCacheSize(size);
    }

    public String getEntityName() {
        return manager.getEntityName();
    }

    public void preload(int size) throws RepositoryException, CommunicationException {
        manager.preload(size);
    }
}
