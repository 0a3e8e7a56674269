package com.lordara.eam.cache;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.QueryEngine;
import com.lordara.eam.base.RepositoryException;

import java.util.Vector;

/**
 * 이름 붙은 질의 하나로 엔터티를 읽는 Fetcher. 키의 원소들이 질의의 인자가 된다.
 * 결과가 없으면 EmptyResultException 이 그대로 나간다.
 */
public abstract class SimpleFetcher implements Fetcher {
    private final String queryName;

    public SimpleFetcher(String queryName) {
        this.queryName = queryName;
    }

    public Entity fetch(EntityKey key) throws RepositoryException, CommunicationException {
        Vector args = (key == null) ? new Vector() : new Vector(key);
        Vector result = QueryEngine.getInstance().queryAnyRM(queryName, args);
        return translateResult(key, result);
    }

    /**
     * @param key 읽은 키
     * @param result RM 결과 전체
     */
    protected abstract Entity translateResult(EntityKey key, Vector result);
}
