/*
 * A first-in first-out queue over a List, where push appends at the end and pop takes from index
 * 0. front, back and pop throw IllegalStateException on an empty queue rather than returning null.
 */
package com.lordara.eam.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ArrayListQueue implements Queue {
    protected List queue;
    
    public ArrayListQueue() {
        queue = new ArrayList();
    }
    
    public ArrayListQueue(Collection collection) {
        // ArrayList's copy constructor takes the elements in the collection's iteration order, so
        // the first one iterated becomes the front.
        queue = new ArrayList(collection);
    }

    /**
     * @see Queue#front()
     */
    public Object front() {
        if (!empty()) {
            return queue.get(0);
        }
        throw new IllegalStateException("Empty Queue");
    }

    /**
     * @see Queue#back()
     */
    public Object back() {
        if (!empty()) {
            return queue.get(size() -1);
        }
        throw new IllegalStateException("Empty Queue");
    }

    /**
     * @see Queue#pop()
     */
    public Object pop() {
        if (!empty()) {
            // Removing index 0 shifts every remaining element down one place, so each pop costs
            // time proportional to the queue's size.
            return queue.remove(0);
        }
        throw new IllegalStateException("Empty Queue");
    }

    /**
     * @see Queue#push(java.lang.Object)
     */
    public void push(Object element) {
        queue.add(element);
    }

    /**
     * @see Queue#size()
     */
    public int size() {
        return queue.size();
    }

    /**
     * @see Queue#empty()
     */
    public boolean empty() {
        return size() == 0;
    }
    
    /**
     * Returns the backing list itself, not a copy.
     */
    public List getList() {
        return queue;
    }

    public String toString() {
        return queue.toString();
    }
    
}
