/*
 * Extends the cache so that each stored SpecialEntity registers its key under every id named by
 * its dirty entity keys. Making an id dirty then evicts every key registered under that id, in
 * addition to what the superclass does. The dependents map is changed only from synchronized
 * methods of this object, and depend is reached only through put.
 */
package com.lordara.eam.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SpecialEntity 의 캐시. 엔터티가 기대는 id 마다 그 엔터티의 키를 기억해 두고,
 * 그 id 가 dirty 가 되면 기대는 엔터티들을 지운다.
 */
public class SpecialCacheManager extends CacheManager {
    /** id -> 그 id 에 기대는 키들의 Set */
    private final Map dependents = new HashMap();

    public SpecialCacheManager(SpecialEntity prototype) {
        super(prototype);
    }

    protected synchronized boolean put(EntityKey key, Entity entity) {
        if (!super.put(key, entity)) {
            return false;
        }
        // Each list element is either a single DirtyEntityKey or a List of them, and every one is
        // registered for this key; nothing is registered when super.put reports failure.
        List deks = ((SpecialEntity) entity).getDirtyEntityKeys();
        for (Iterator i = deks.iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof DirtyEntityKey) {
                depend((DirtyEntityKey) o, key);
            } else {
                for (Iterator j = ((List) o).iterator(); j.hasNext();) {
                    depend((DirtyEntityKey) j.next(), key);
                }
            }
        }
        return true;
    }

    private void depend(DirtyEntityKey dek, EntityKey key) {
        Set keys = (Set) dependents.get(dek.getId());
        if (keys == null) {
            keys = new HashSet();
            dependents.put(dek.getId(), keys);
        }
        keys.add(key);
    }

    public synchronized void clearAll() {
        // Dependencies are dropped together with the cached entries, so no key stays registered
        // for an entity that is gone.
        super.clearAll();
        dependents.clear();
    }

    public synchronized void makeDirty(DirtyEntityKey dek) {
        super.makeDirty(dek);
        // The id's set is removed, not just read, so a second makeDirty for the same id evicts
        // nothing until a new put registers keys under it again.
        Set keys = (Set) dependents.remove(dek.getId());
        if (keys != null) {
            for (Iterator i = keys.iterator(); i.hasNext();) {
                evict((EntityKey) i.next());
            }
        }
    }
}
