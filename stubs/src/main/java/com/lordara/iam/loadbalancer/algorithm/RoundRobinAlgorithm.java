/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.algorithm;

import com.lordara.iam.loadbalancer.server.Server;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RoundRobinAlgorithm implements LoadBalancingAlgorithm {
    private final AtomicInteger next = new AtomicInteger();

    public Server select(List candidates, Object userInfo) {
        return (Server) candidates.get(Math.floorMod(next.getAndIncrement(), candidates.size()));
    }
}
