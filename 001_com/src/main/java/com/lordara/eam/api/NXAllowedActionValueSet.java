package com.lordara.eam.api;

import java.util.Collection;

/**
 * 자원에 허용된 action value 들.
 */
public class NXAllowedActionValueSet extends NXSet {
    public NXAllowedActionValueSet(Collection c) {
        super(c);
    }
}
