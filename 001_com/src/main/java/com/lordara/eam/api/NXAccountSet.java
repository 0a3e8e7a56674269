package com.lordara.eam.api;

import java.util.Collection;
import java.util.Vector;

/**
 * 사용자의 계정(NXAccount)들의 Collection.
 */
public class NXAccountSet extends NXSet
{
    private NXAccountSet(Collection c)
    {
        super(c);
    }

    /**
     * 저장소에서 읽은 계정 row 들로 NXAccountSet 을 만든다.
     */
    static NXAccountSet make(Vector rows)
    {
        Vector accounts = new Vector();
        for (int i = 0, n = rows.size(); i < n; i++)
        {
            accounts.add(new NXAccount((Vector) rows.get(i)));
        }
        return new NXAccountSet(accounts);
    }
}
