/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.health;

import com.lordara.iam.loadbalancer.server.Server;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** Keeps the last limit heartbeats of each server. */
public class LimitedHeartBeatStorage implements HeartBeatStorage {
    private final int limit;
    private final List servers = new ArrayList();
    private final Map history = new HashMap(); // url -> LinkedList of HeartBeat, newest last

    public LimitedHeartBeatStorage(int limit) { this.limit = Math.max(1, limit); }

    public synchronized void register(Server server) {
        if (!servers.contains(server)) servers.add(server);
    }

    public synchronized List getServers() { return new ArrayList(servers); }

    public synchronized void add(HeartBeat heartBeat) {
        LinkedList list = (LinkedList) history.get(heartBeat.getUrl());
        if (list == null) history.put(heartBeat.getUrl(), list = new LinkedList());
        list.addLast(heartBeat);
        while (list.size() > limit) list.removeFirst();
    }

    public synchronized boolean isAlive(String url) {
        LinkedList list = (LinkedList) history.get(url);
        return list == null || list.isEmpty() || ((HeartBeat) list.getLast()).isAlive();
    }
}
