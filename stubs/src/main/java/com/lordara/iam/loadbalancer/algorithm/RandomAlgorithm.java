/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.algorithm;

import com.lordara.iam.loadbalancer.server.Server;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class RandomAlgorithm implements LoadBalancingAlgorithm {
    public Server select(List candidates, Object userInfo) {
        return (Server) candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
    }
}
