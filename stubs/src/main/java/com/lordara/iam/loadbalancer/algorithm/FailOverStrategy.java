/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.algorithm;

import com.lordara.iam.loadbalancer.health.HeartBeatStorage;
import java.util.List;

/** Chooses the servers a request may go to. */
public interface FailOverStrategy {
    /** @param servers all servers (Server), in order; @return the candidates (Server), never empty if servers is not */
    List candidates(List servers, HeartBeatStorage storage);
}
