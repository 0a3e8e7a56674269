package com.lordara.eam.api;

import java.util.Collection;

/**
 * 자원(NXResource)에 허용된 action value 들의 집합.
 */
public class NXAllowedActionValueSet extends NXSet
{
    public NXAllowedActionValueSet(Collection c)
    {
        super(c);
    }
}
