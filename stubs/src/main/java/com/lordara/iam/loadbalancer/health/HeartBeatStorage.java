/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.health;

import com.lordara.iam.loadbalancer.server.Server;
import java.util.List;

/** Known servers and their latest probe results; filled by a HealthChecker, read by the LoadBalancer. */
public interface HeartBeatStorage {
    void register(Server server);

    /** The registered servers, in registration order. */
    List getServers();

    void add(HeartBeat heartBeat);

    /** Alive according to the latest heartbeat; a server not yet probed counts as alive. */
    boolean isAlive(String url);
}
