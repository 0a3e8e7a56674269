/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.server;

import com.lordara.iam.loadbalancer.health.HeartBeat;
import java.io.IOException;

/** One probe of a server. */
public interface ConnectionImpl {
    HeartBeat rawConnect(String url) throws IOException;
}
