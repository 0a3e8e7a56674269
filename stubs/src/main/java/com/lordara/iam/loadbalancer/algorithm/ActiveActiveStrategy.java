/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.algorithm;

import com.lordara.iam.loadbalancer.health.HeartBeatStorage;
import com.lordara.iam.loadbalancer.server.Server;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** All live servers are candidates; when none is alive, every server is offered. */
public class ActiveActiveStrategy implements FailOverStrategy {
    public List candidates(List servers, HeartBeatStorage storage) {
        List alive = new ArrayList();
        for (Iterator it = servers.iterator(); it.hasNext();) {
            Server s = (Server) it.next();
            if (storage.isAlive(s.getAddress())) alive.add(s);
        }
        return alive.isEmpty() ? new ArrayList(servers) : alive;
    }
}
