/*
 * Caches one entity, fetched with a null key, until clearAll; preload and makeDirty do nothing.
 * get checks the cached value under the lock, fetches outside it, then stores the result only if
 * no clearAll happened in between, which it detects through the generation counter.
 */
package com.lordara.eam.cache;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.RepositoryException;

/**
 * 테이블 전체가 엔터티 하나인 캐시. 키 null 로 한 번 읽어 clearAll 까지 둔다. 미리 읽지 않는다.
 */
public class SingleCacheManager extends CacheManager {
    private Entity entity;

    public SingleCacheManager(Entity prototype) {
        super(prototype);
    }

    public Entity get(EntityKey key) throws RepositoryException, CommunicationException {
        int gen;
        synchronized (this) {
            if (entity != null) {
                return entity;
            }
            gen = generation;
        }
        // The fetch runs without the lock, so a slow repository call does not block other callers,
        // and two threads that both miss may each fetch.
        Entity e = prototype.getFetcher().fetch(null);
        synchronized (this) {
            // If clearAll ran during the fetch, generation has moved on, so this caller still gets
            // its result but the result is not cached.
            if (gen == generation) {
                entity = e;
            }
        }
        return e;
    }

    public synchronized void clearAll() {
        entity = null;
        generation++;
    }

    public void preload(int size) {
    }

    public synchronized void makeDirty(DirtyEntityKey dek) {
    }
}
