/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.health;

/** Probes the servers of a cluster and records the results in a HeartBeatStorage. */
public interface HealthChecker {
    void setHeartBeatStorage(HeartBeatStorage storage);

    void stop();
}
