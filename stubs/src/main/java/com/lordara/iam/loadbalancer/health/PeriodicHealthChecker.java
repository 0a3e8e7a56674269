/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.health;

import com.lordara.iam.loadbalancer.server.Cluster;
import com.lordara.iam.loadbalancer.server.Server;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Probes every server of the cluster every period milliseconds on a daemon timer thread. Probing starts
 * (first probe immediately) when the storage is set; setHeartBeatStorage also registers the servers there.
 */
public class PeriodicHealthChecker implements HealthChecker {
    private final Cluster cluster;
    private final long period;
    private volatile HeartBeatStorage storage;
    private Timer timer;
    private boolean stopped;

    public PeriodicHealthChecker(Cluster cluster, long period) {
        this.cluster = cluster;
        this.period = period > 0 ? period : 30000L;
    }

    public synchronized void setHeartBeatStorage(HeartBeatStorage storage) {
        this.storage = storage;
        for (Iterator it = cluster.getServers().iterator(); it.hasNext();) storage.register((Server) it.next());
        if (timer == null && !stopped) {
            timer = new Timer("PeriodicHealthChecker", true);
            timer.schedule(new TimerTask() {
                public void run() { checkAll(); }
            }, 0, period);
        }
    }

    /** Probes every server once. */
    public void checkAll() {
        HeartBeatStorage s = storage;
        if (s == null) return;
        for (Iterator it = cluster.getServers().iterator(); it.hasNext();) {
            Server server = (Server) it.next();
            try {
                s.add(server.check());
            } catch (RuntimeException e) { // keep the timer thread alive
                s.add(new HeartBeat(server.getAddress(), false));
            }
        }
    }

    public synchronized void stop() {
        stopped = true;
        if (timer != null) timer.cancel();
        timer = null;
    }
}
