package com.lordara.eam.api;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * API 가 돌려주는 값들의 순서 있는 집합.
 */
public class NXSet extends LinkedHashSet {
    public NXSet(Collection c) {
        super(c);
    }
}
