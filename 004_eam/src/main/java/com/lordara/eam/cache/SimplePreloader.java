/*
 * Runs one named query with an empty argument vector against any RM and turns each result row into
 * an entity and key through translateResult. Subclasses override translateResult; the base version
 * throws UnsupportedOperationException naming the query. An empty result from the query yields an
 * empty list instead of an exception.
 */
package com.lordara.eam.cache;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.QueryEngine;
import com.lordara.eam.base.RepositoryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * 인자 없는 이름 붙은 질의 하나로 엔터티들을 읽는 Preloader. 결과의 행마다 translateResult 를 부른다.
 */
public class SimplePreloader implements Preloader {
    private final String queryName;

    public SimplePreloader(String queryName) {
        this.queryName = queryName;
    }

    public List preload(int maxSize) throws RepositoryException, CommunicationException {
        List ret = new ArrayList();
        Vector rows;
        try {
            rows = QueryEngine.getInstance().queryAnyRM(queryName, new Vector());
        } catch (EmptyResultException ere) {
            return ret;
        }
        // The size check comes before each translation, so rows beyond maxSize are never
        // translated, and with maxSize 0 or less no row is translated at all.
        for (Iterator i = rows.iterator(); i.hasNext() && ret.size() < maxSize;) {
            ret.add(translateResult((Vector) i.next()));
        }
        return ret;
    }

    /**
     * 결과의 한 행을 엔터티와 키로 바꾼다. (행은 바꾸어도 된다)
     */
    protected EntityAndKey translateResult(Vector row) {
        throw new UnsupportedOperationException("no preloading with " + queryName);
    }
}
