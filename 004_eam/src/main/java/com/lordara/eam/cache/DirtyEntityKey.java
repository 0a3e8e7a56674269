package com.lordara.eam.cache;

/**
 * 엔터티가 기대는 id 하나. 이 id 가 바뀌었다고 알려지면 그 엔터티를 캐시에서 지운다.
 */
public class DirtyEntityKey extends EntityKey {
    public DirtyEntityKey(String id) {
        super(id);
    }

    public String getId() {
        return (String) elementAt(0);
    }
}
