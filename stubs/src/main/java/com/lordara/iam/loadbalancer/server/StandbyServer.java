/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.server;

/** A server used only when no active server is alive. */
public class StandbyServer extends Server {
    public StandbyServer(String address, SimpleConnection connection) { super(address, connection); }

    public boolean isActive() { return false; }
}
