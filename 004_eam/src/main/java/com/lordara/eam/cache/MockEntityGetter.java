/*
 * Answers lookups from a map filled by addExpectedValue and ignores all cache control calls, so
 * code under test runs without a CacheManager or repository.
 */
package com.lordara.eam.cache;

import com.lordara.eam.base.EmptyResultException;

import java.util.HashMap;
import java.util.Map;

/**
 * 시험용 EntityGetter: 등록한 키의 값만 주고 나머지는 EmptyResultException.
 */
public class MockEntityGetter extends EntityGetter {
    private final Map expected = new HashMap();

    public MockEntityGetter() {
        super();
    }

    public void addExpectedValue(EntityKey key, Entity value) {
        expected.put(key, value);
    }

    public Entity get(EntityKey key) throws EmptyResultException {
        Entity e = (Entity) expected.get(key);
        // An unregistered key and a key registered with a null value both end in
        // EmptyResultException, never in a null result.
        if (e == null) {
            throw new EmptyResultException(key + " is not expected in Mock Object");
        }
        return e;
    }

    public void clearAll() {
    }

    public void setMaxCacheSize(int size) {
    }

    public String getEntityName() {
        return "MockEntityGetter";
    }

    public void preload(int size) {
    }
}
