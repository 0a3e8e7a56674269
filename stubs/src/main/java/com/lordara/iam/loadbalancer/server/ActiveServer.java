/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.server;

public class ActiveServer extends Server {
    public ActiveServer(String address, SimpleConnection connection) { super(address, connection); }

    public boolean isActive() { return true; }
}
