/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.algorithm;

import javax.servlet.ServletRequest;

/** Hashes the client IP: of a ServletRequest (getRemoteAddr()), or a String address itself. */
public class IpHashFunction implements HashFunction {
    public int hash(Object userInfo) {
        String ip;
        if (userInfo instanceof ServletRequest) ip = ((ServletRequest) userInfo).getRemoteAddr();
        else ip = userInfo == null ? null : userInfo.toString();
        if (ip == null) return 0;
        int h = ip.hashCode(); // specified by String, so stable across JVMs and restarts
        return h ^ (h >>> 16);
    }
}
