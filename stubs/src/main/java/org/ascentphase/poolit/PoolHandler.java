/* Replacement for the org.ascentphase.poolit library (not available). */
package org.ascentphase.poolit;

/** Creates, checks and destroys the handles of a pool. */
public interface PoolHandler {
    Object create() throws CreateException;

    void destroy(Object handle);

    /** False if the handle must not be used again. */
    boolean verify(Object handle);
}
