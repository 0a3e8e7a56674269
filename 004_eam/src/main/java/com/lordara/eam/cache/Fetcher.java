package com.lordara.eam.cache;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.RepositoryException;

/**
 * 캐시에 없는 엔터티 하나를 저장소에서 읽는다. (key 는 null 일 수 있다: 테이블 전체가 한 엔터티)
 */
public interface Fetcher {
    Entity fetch(EntityKey key) throws RepositoryException, CommunicationException;
}
