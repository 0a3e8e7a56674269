package com.lordara.eam.cache;

import java.util.List;

/**
 * 다른 id 에 기대는 엔터티. 그 id 가 바뀌면(dirty) 캐시에서 지운다.
 */
public interface SpecialEntity extends Entity {
    /**
     * 기대는 id 들: DirtyEntityKey 의 List 들의 List.
     * (빈 목록일 때 몇몇 엔터티는 DirtyEntityKey 를 바로 담은 List 를 준다.)
     */
    List getDirtyEntityKeys();
}
