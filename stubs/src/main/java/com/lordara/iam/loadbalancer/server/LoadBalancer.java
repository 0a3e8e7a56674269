/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.server;

import com.lordara.iam.loadbalancer.algorithm.ActiveActiveStrategy;
import com.lordara.iam.loadbalancer.algorithm.FailOverStrategy;
import com.lordara.iam.loadbalancer.algorithm.LoadBalancingAlgorithm;
import com.lordara.iam.loadbalancer.health.HeartBeatStorage;
import java.util.List;

/**
 * Picks a server address: the fail-over strategy gives the candidates (the live servers), the
 * load-balancing algorithm picks one of them; without an algorithm the first candidate is taken (fail-over).
 */
public class LoadBalancer {
    private final HeartBeatStorage storage;
    private volatile FailOverStrategy failOver = new ActiveActiveStrategy();
    private volatile LoadBalancingAlgorithm algorithm = null;

    public LoadBalancer(HeartBeatStorage storage) { this.storage = storage; }

    public void setFailOverStrategy(FailOverStrategy strategy) { this.failOver = strategy; }

    public void setLoadBalancingAlgorithm(LoadBalancingAlgorithm algorithm) { this.algorithm = algorithm; }

    public String lookup() { return lookup(null); }

    /** @return the chosen server's address, or null if there is no server at all */
    public String lookup(Object userInfo) {
        List candidates = failOver.candidates(storage.getServers(), storage);
        if (candidates.isEmpty()) return null;
        LoadBalancingAlgorithm a = algorithm;
        Server s = a == null ? (Server) candidates.get(0) : a.select(candidates, userInfo);
        return s == null ? null : s.getAddress();
    }
}
