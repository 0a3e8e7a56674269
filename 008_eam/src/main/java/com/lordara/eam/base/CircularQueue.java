/*
 * Queue that can rotate its front element to the back, relying on ArrayListQueue's pop and push
 * order.
 */
package com.lordara.eam.base;

import java.util.Collection;

public class CircularQueue extends ArrayListQueue implements Circular {
    
    public CircularQueue() {
        super();
    }

    public CircularQueue(Collection collection) {
        super(collection);
    }
    /**
     * @see Circular#moveToTail()
     */
    public void moveToTail() {
        Object element = null;
        if (!empty()) {
            // Pop then push moves the front to the tail, so a one-element queue is left unchanged.
            element = pop();
            push(element);
            return;
        }
        
        throw new IllegalStateException("Empty Queue");
    }
}
