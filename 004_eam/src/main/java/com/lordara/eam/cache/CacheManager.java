package com.lordara.eam.cache;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.RepositoryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 엔터티 클래스 하나의 캐시. 없으면 원형의 Fetcher 로 읽어 최대 maxCacheSize 개까지
 * 오래 안 쓴 것부터 버리며 둔다. 크기 0 이면 캐시하지 않는다.
 * <p>
 * 저장소의 값이 바뀌면 {@link #makeDirty(List)} 로 그 id 를 키로 가진 엔터티를 모든 캐시에서 지운다.
 */
public class CacheManager {
    private static Logger logger = Logger.getLogger(CacheManager.class);

    /** nexess.xml Global/PDE/Cache 에 크기가 없을 때 */
    public static final int DEFAULT_CACHE_SIZE = 1000;

    /** 만들어진 모든 캐시 (dirty 알림용) */
    private static final List managers = new ArrayList();

    protected final Entity prototype;

    private int maxCacheSize = DEFAULT_CACHE_SIZE;

    private final LinkedHashMap cache = new LinkedHashMap(16, 0.75f, true);

    /** clearAll/makeDirty 때마다 늘어난다: 그 사이에 읽은 값은 캐시에 넣지 않는다 */
    protected int generation = 0;

    public CacheManager(Entity prototype) {
        this.prototype = prototype;
        synchronized (managers) {
            managers.add(this);
        }
    }

    /**
     * 설정의 크기 문자열을 크기로 바꾼다. 없거나 숫자가 아니면 기본 크기.
     */
    public static int resolveSize(String sizeAttr) {
        if (sizeAttr == null || sizeAttr.trim().length() == 0) {
            return DEFAULT_CACHE_SIZE;
        }
        try {
            return Math.max(0, Integer.parseInt(sizeAttr.trim()));
        } catch (NumberFormatException nfe) {
            logger.warn("wrong cache size [" + sizeAttr + "]");
            return DEFAULT_CACHE_SIZE;
        }
    }

    public Entity get(EntityKey key) throws RepositoryException, CommunicationException {
        int gen;
        synchronized (this) {
            Entity e = (Entity) cache.get(key);
            if (e != null) {
                return e;
            }
            gen = generation;
        }
        Entity e = prototype.getFetcher().fetch(key);
        synchronized (this) {
            if (gen == generation) {
                put(key, e);
            }
        }
        return e;
    }

    /** @return 캐시에 넣었으면 true */
    protected synchronized boolean put(EntityKey key, Entity entity) {
        if (maxCacheSize <= 0) {
            return false;
        }
        cache.put(key, entity);
        trim();
        return cache.containsKey(key);
    }

    protected synchronized void evict(EntityKey key) {
        cache.remove(key);
    }

    private void trim() {
        Iterator i = cache.entrySet().iterator();
        while (cache.size() > maxCacheSize && i.hasNext()) {
            i.next();
            i.remove();
        }
    }

    public synchronized void clearAll() {
        cache.clear();
        generation++;
    }

    public synchronized void setMaxCacheSize(int size) {
        maxCacheSize = size;
        trim();
    }

    public String getEntityName() {
        String name = prototype.getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * 원형의 Preloader 로 size 개까지 읽어 캐시에 넣는다.
     */
    public void preload(int size) throws RepositoryException, CommunicationException {
        if (size <= 0) {
            return;
        }
        List loaded = prototype.getPreloader().preload(size);
        synchronized (this) {
            for (Iterator i = loaded.iterator(); i.hasNext();) {
                EntityAndKey eak = (EntityAndKey) i.next();
                put(eak.getKey(), eak.getEntity());
            }
        }
        logger.info(getEntityName() + " preloaded: " + loaded.size());
    }

    /**
     * id 가 바뀌었다: 키에 그 id 가 들어 있는 엔터티를 지운다.
     */
    public synchronized void makeDirty(DirtyEntityKey dek) {
        String id = dek.getId();
        for (Iterator i = cache.keySet().iterator(); i.hasNext();) {
            EntityKey key = (EntityKey) i.next();
            if (key != null && key.contains(id)) {
                i.remove();
            }
        }
        generation++;
    }

    /**
     * 저장소에서 ids 가 바뀌었음을 모든 캐시에 알린다.
     */
    public static void makeDirty(List ids) {
        List all;
        synchronized (managers) {
            all = new ArrayList(managers);
        }
        for (Iterator i = ids.iterator(); i.hasNext();) {
            Object id = i.next();
            if (!(id instanceof String) || ((String) id).length() == 0) {
                continue;
            }
            DirtyEntityKey dek = new DirtyEntityKey((String) id);
            for (Iterator m = all.iterator(); m.hasNext();) {
                ((CacheManager) m.next()).makeDirty(dek);
            }
        }
    }
}
