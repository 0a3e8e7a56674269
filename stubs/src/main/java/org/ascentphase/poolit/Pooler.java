/* Replacement for the org.ascentphase.poolit library (not available). */
package org.ascentphase.poolit;

public interface Pooler {
    Object fetch() throws FetchException;

    void release(Object handle);
}
