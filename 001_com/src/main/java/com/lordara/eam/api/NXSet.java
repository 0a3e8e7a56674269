package com.lordara.eam.api;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * API 가 돌려주는 객체 집합(NXExternalFieldSet, NXAccountSet, NXAttributeTypeSet ...)의 상위 클래스.
 * 저장소에서 읽은 순서를 유지한다.
 */
public class NXSet extends LinkedHashSet
{
    public NXSet(Collection c)
    {
        super(c);
    }
}
