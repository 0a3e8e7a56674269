/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.algorithm;

import com.lordara.iam.loadbalancer.health.HeartBeatStorage;
import com.lordara.iam.loadbalancer.server.Server;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The live active servers; if none is alive the live standby servers; if none is alive either, every server. */
public class ActiveStandbyStrategy implements FailOverStrategy {
    public List candidates(List servers, HeartBeatStorage storage) {
        List active = new ArrayList();
        List standby = new ArrayList();
        for (Iterator it = servers.iterator(); it.hasNext();) {
            Server s = (Server) it.next();
            if (storage.isAlive(s.getAddress())) (s.isActive() ? active : standby).add(s);
        }
        if (!active.isEmpty()) return active;
        return standby.isEmpty() ? new ArrayList(servers) : standby;
    }
}
