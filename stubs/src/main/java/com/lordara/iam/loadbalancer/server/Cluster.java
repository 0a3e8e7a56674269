/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.server;

import java.util.ArrayList;
import java.util.List;

/** The servers to balance over, in configuration order. */
public class Cluster {
    private final List servers = new ArrayList();

    public synchronized void add(Server server) { servers.add(server); }

    /** A copy of the server list. */
    public synchronized List getServers() { return new ArrayList(servers); }
}
