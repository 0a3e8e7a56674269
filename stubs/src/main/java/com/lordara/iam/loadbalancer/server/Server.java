/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.server;

import com.lordara.iam.loadbalancer.health.HeartBeat;

/** A server address (a URL or host:port) with the connection used to probe it. */
public abstract class Server {
    private final String address;
    private final SimpleConnection connection;

    protected Server(String address, SimpleConnection connection) {
        this.address = address;
        this.connection = connection;
    }

    public String getAddress() { return address; }

    /** True for an active server, false for a standby one. */
    public abstract boolean isActive();

    /** Probes the server once. */
    public HeartBeat check() { return connection.connect(address); }
}
