/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.health;

/** The result of one probe of a server. */
public class HeartBeat {
    private final String url;
    private final boolean alive;

    public HeartBeat(String url, boolean alive) {
        this.url = url;
        this.alive = alive;
    }

    public String getUrl() { return url; }

    public boolean isAlive() { return alive; }
}
