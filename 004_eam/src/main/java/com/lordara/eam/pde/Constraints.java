/*
 * Cache entity for one constraint: required authentication level, allowed IP list and usage time.
 * make turns a repository row into an object. The fetcher (query GET_CONSTRAINT, keyed by
 * constraint id) and the preloader (query PRELOAD_CONSTRAINT) both use make, at different column
 * offsets. Fetcher and preloader are built lazily and kept in static fields shared by every
 * instance.
 */
package com.lordara.eam.pde;

import com.lordara.eam.base.IPList;
import com.lordara.eam.base.Time;
import com.lordara.eam.cache.Entity;
import com.lordara.eam.cache.EntityAndKey;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.cache.Fetcher;
import com.lordara.eam.cache.Preloader;
import com.lordara.eam.cache.SimpleFetcher;
import com.lordara.eam.cache.SimplePreloader;

import java.util.Vector;

/**
 * 자원과 role 에 걸리는 제약 (인증 수준, 허용 IP, 사용 시간). 저장소의 ip 목록과 시간이
 * 빈 문자열이면 제약이 없다.
 */
public class Constraints extends AbstractConstraints implements Entity {

    private static Fetcher fetcher;

    private static Preloader preloader;

    private final String constid;

    private final String constName;

    /**
     * The no-argument form has empty id and name, level 0, and a fresh Time and IPList with
     * nothing read into them.
     */
    public Constraints() {
        super(0, new Time(), new IPList());
        this.constid = "";
        this.constName = "";
    }

    public Constraints(String constid, String constName, int authLevel, Time time, IPList ipList) {
        super(authLevel, time, ipList);
        this.constid = constid;
        this.constName = constName;
    }

    /**
     * 저장소의 한 행 [constName, authLevel, ipList, time] 으로 만든다.
     */
    static Constraints make(String constid, Vector row, int offset) {
        // Columns are read from offset onward: name, level as an Integer, IP list string and time
        // string. For a preload row [id, name, 2, ip, time] with offset 1, the level is 2. A
        // zero-length IP or time string skips readRepository and leaves the fresh IPList or Time
        // untouched.
        String constName = (String) row.elementAt(offset);
        int authLevel = ((Integer) row.elementAt(offset + 1)).intValue();
        String ipListStr = (String) row.elementAt(offset + 2);
        String timeStr = (String) row.elementAt(offset + 3);
        IPList ipList = new IPList();
        if (ipListStr.length() != 0) {
            ipList.readRepository(ipListStr);
        }
        Time time = new Time();
        if (timeStr.length() != 0) {
            time.readRepository(timeStr);
        }
        return new Constraints(constid, constName, authLevel, time, ipList);
    }

    public Fetcher getFetcher() {
        if (fetcher == null) {
            fetcher = new SimpleFetcher("GET_CONSTRAINT") {
                protected Entity translateResult(EntityKey key, Vector result) {
                    // The key's first element is the constraint id, and only the first result row
                    // is used, with its columns starting at offset 0.
                    return make((String) key.elementAt(0), (Vector) result.elementAt(0), 0);
                }
            };
        }
        return fetcher;
    }

    public Preloader getPreloader() {
        if (preloader == null) {
            preloader = new SimplePreloader("PRELOAD_CONSTRAINT") {
                protected EntityAndKey translateResult(Vector row) {
                    // Preload rows carry the id in column 0, so make reads from offset 1, and the
                    // same id becomes the cache key.
                    String constid = (String) row.elementAt(0);
                    return new EntityAndKey(make(constid, row, 1), new EntityKey(constid));
                }
            };
        }
        return preloader;
    }

    /**
     * 요구되는 인증 수준.
     */
    public Integer getTOA() {
        return new Integer(authLevel);
    }

    public String toString() {
        // The IP list and time are written back in repository form, so the output matches what
        // make would read.
        return "Constraints[" + constid + ", " + constName + ", " + authLevel + ", "
            + ipList.writeRepository() + ", " + time.writeRepository() + "]";
    }
}
