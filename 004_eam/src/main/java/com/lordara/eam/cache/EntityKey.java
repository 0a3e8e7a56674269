/*
 * Vector's element-wise equality lets separately built keys with the same ids find the same cache
 * entry.
 */
package com.lordara.eam.cache;

import java.util.Vector;

/**
 * 캐시의 키이자 RM 질의의 인자 목록.
 */
public class EntityKey extends Vector {
    public EntityKey(String key) {
        super(1);
        addElement(key);
    }

    public EntityKey(String key1, String key2) {
        super(2);
        addElement(key1);
        addElement(key2);
    }
}
