/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.server;

import com.lordara.iam.loadbalancer.health.HeartBeat;

/** Runs a ConnectionImpl probe; a probe that fails counts as a dead server. */
public class SimpleConnection {
    private final ConnectionImpl impl;

    public SimpleConnection(ConnectionImpl impl) { this.impl = impl; }

    public HeartBeat connect(String url) {
        try {
            HeartBeat hb = impl.rawConnect(url);
            if (hb == null) return new HeartBeat(url, false);
            return url.equals(hb.getUrl()) ? hb : new HeartBeat(url, hb.isAlive());
        } catch (Exception | LinkageError e) { // LinkageError: e.g. a probe class that failed to initialise
            return new HeartBeat(url, false);
        }
    }
}
