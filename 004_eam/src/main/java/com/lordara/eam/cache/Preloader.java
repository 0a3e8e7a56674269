package com.lordara.eam.cache;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.RepositoryException;

import java.util.List;

/**
 * 엔터티들을 한꺼번에 읽는다.
 */
public interface Preloader {
    /**
     * @param maxSize 읽을 최대 개수
     * @return EntityAndKey 의 List
     */
    List preload(int maxSize) throws RepositoryException, CommunicationException;
}
