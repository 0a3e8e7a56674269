package com.lordara.eam.cache;

/**
 * Preloader 가 읽은 한 행: 엔터티와 그 키.
 */
public class EntityAndKey {
    private final Entity entity;
    private final EntityKey key;

    public EntityAndKey(Entity entity, EntityKey key) {
        this.entity = entity;
        this.key = key;
    }

    public Entity getEntity() {
        return entity;
    }

    public EntityKey getKey() {
        return key;
    }
}
