/*
 * First-in first-out queue backed by a List: push appends at the end, pop and front read index 0,
 * and back reads the last index.
 */
package com.lordara.eam.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ArrayListQueue implements Queue {

    protected List queue;

    public ArrayListQueue ()
    {
        queue = new ArrayList ();
    }

    /**
     * The collection's iteration order becomes queue order, so its first element is the front.
     */
    public ArrayListQueue (Collection c)
    {
        queue = new ArrayList (c);
    }

    @Override
	public Object front ()
    {
        if (!empty()) {
            return queue.get(0);
        } else {
            throw new IllegalStateException("Empty Queue");
        }
    }

    @Override
	public Object back ()
    {
        if (!empty()) {
            return queue.get(size()-1);
        } else {
            throw new IllegalStateException("Empty Queue");
        }
    }

    @Override
	public Object pop ()
    {
        // Removing index 0 shifts every remaining element down, so pop costs time linear in the
        // queue size.
        if (!empty()) {
            return queue.remove(0);
        } else {
            throw new IllegalStateException("Empty Queue");
        }
    }

    @Override
	public void push (Object element)
    {
        queue.add (element);
    }

    @Override
	public int size ()
    {
        return queue.size();
    }

    @Override
	public boolean empty ()
    {
        return (0 == size());
    }

    /**
     * Returns the live backing list rather than a copy, so edits made through it change the queue.
     */
    public List getList ()
    {
        return queue;
    }

    @Override
	public String toString ()
    {
        return queue.toString();
    }
}
