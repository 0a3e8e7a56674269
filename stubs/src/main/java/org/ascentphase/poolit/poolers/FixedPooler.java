/* Replacement for the org.ascentphase.poolit library (not available). */
package org.ascentphase.poolit.poolers;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Set;
import org.ascentphase.poolit.CreateException;
import org.ascentphase.poolit.FetchException;
import org.ascentphase.poolit.PoolHandler;
import org.ascentphase.poolit.Pooler;

/**
 * A pool of a fixed number of handles, all created in the constructor. fetch() waits at most 30 s for a
 * free handle. A released handle that no longer verifies is destroyed and replaced by a new one; if that
 * cannot be created, the next fetch() that finds no free handle tries again and fails at once if it cannot.
 * Releasing null, a foreign handle or a handle twice is ignored.
 */
public class FixedPooler implements Pooler {
    public static final long FETCH_TIMEOUT_MILLIS = 30000L;
    private final PoolHandler handler;
    private final int size;
    private final LinkedList idle = new LinkedList();
    private final Set inUse = Collections.newSetFromMap(new IdentityHashMap());
    private int missing; // slots whose handle could not be re-created

    public FixedPooler(PoolHandler handler, int size) throws CreateException {
        if (size < 1) throw new IllegalArgumentException("pool size must be at least 1: " + size);
        this.handler = handler;
        this.size = size;
        try {
            for (int i = 0; i < size; i++) idle.add(handler.create());
        } catch (CreateException e) {
            while (!idle.isEmpty()) destroy(idle.removeFirst());
            throw e;
        }
    }

    public Object fetch() throws FetchException {
        synchronized (this) {
            long deadline = System.currentTimeMillis() + FETCH_TIMEOUT_MILLIS;
            while (idle.isEmpty() && missing == 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) throw new FetchException("no free pooled object after " + FETCH_TIMEOUT_MILLIS / 1000 + " s (pool size " + size + ")");
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new FetchException("interrupted while waiting for a pooled object");
                }
            }
            if (!idle.isEmpty()) {
                Object handle = idle.removeFirst();
                inUse.add(handle);
                return handle;
            }
            missing--; // re-create a lost handle, outside the lock
        }
        try {
            Object handle = handler.create();
            synchronized (this) { inUse.add(handle); }
            return handle;
        } catch (CreateException e) {
            synchronized (this) { missing++; notifyAll(); }
            throw new FetchException("can't create pooled object: " + e.getMessage());
        }
    }

    public void release(Object handle) {
        if (handle == null) return;
        synchronized (this) {
            if (!inUse.remove(handle)) return;
        }
        boolean ok;
        try {
            ok = handler.verify(handle);
        } catch (RuntimeException e) {
            ok = false;
        }
        if (!ok) {
            destroy(handle);
            try {
                handle = handler.create();
            } catch (CreateException e) {
                handle = null;
            }
        }
        synchronized (this) {
            if (handle != null) idle.addLast(handle); else missing++;
            notifyAll();
        }
    }

    private void destroy(Object handle) {
        try {
            handler.destroy(handle);
        } catch (RuntimeException ignored) {
        }
    }
}
