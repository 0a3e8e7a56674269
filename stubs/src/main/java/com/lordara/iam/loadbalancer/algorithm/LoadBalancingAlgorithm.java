/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.algorithm;

import com.lordara.iam.loadbalancer.server.Server;
import java.util.List;

/** Picks one of the candidate servers (a non-empty List of Server). */
public interface LoadBalancingAlgorithm {
    Server select(List candidates, Object userInfo);
}
