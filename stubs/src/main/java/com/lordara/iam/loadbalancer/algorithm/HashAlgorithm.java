/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.algorithm;

import com.lordara.iam.loadbalancer.server.Server;
import java.util.List;

/** The same user info always gives the same server while the candidate list is unchanged. */
public class HashAlgorithm implements LoadBalancingAlgorithm {
    private final HashFunction function;

    public HashAlgorithm(HashFunction function) { this.function = function; }

    public Server select(List candidates, Object userInfo) {
        return (Server) candidates.get(Math.floorMod(function.hash(userInfo), candidates.size()));
    }
}
