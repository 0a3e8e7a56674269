/*
 * Provides a Vector that converts values as they are stored: add, addElement and set turn null
 * into "" and any java.util.Date into a "yyyy-MM-dd HH:mm:ss" string. Static helpers treat a
 * vector of row vectors as a table. They hand out shared read-only results (an empty vector and
 * one-cell tables holding "1" or "0") and pack or unpack a single-cell table.
 */
package com.lordara.eam.base;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

public class ParameterVector extends Vector
{

    public static final Vector nullVectorConstant = new ImmutableVector();
    /**
     * A one-row table whose only cell is "1". The inner row is filled through the constructor
     * because add on an ImmutableVector throws.
     */
    public static final ImmutableVector updateSuccessVector =
            new ImmutableVector(new ImmutableVector("1"));
    public static final ImmutableVector updateFailVector =
            new ImmutableVector(new ImmutableVector("0"));
    /**
     * Shared by every instance. SimpleDateFormat keeps internal state while formatting, so
     * dateConversion locks on it.
     */
    public static final SimpleDateFormat sdf =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public ParameterVector ()
    {
        super();
    }

    /**
     * Vector's copy constructor fills its array directly without calling add, so nulls and Dates
     * in c are kept unconverted.
     */
    public ParameterVector (Collection c)
    {
        super(c);
    }

    public ParameterVector (int initialCapacity)
    {
        super(initialCapacity);
    }

    public ParameterVector (int initialCapacity, int capacityIncrement)
    {
        super(initialCapacity, capacityIncrement);
    }

    @Override
	public void add (int index, Object o)
    {
        // For example, add(0, null) stores "" at index 0, and a Date is stored as its formatted
        // text.
        if (o == null) {
            super.add(index, "");
        } else {
            o = dateConversion(o);
            super.add(index, o);
        }
    }

    private Object dateConversion (Object o)
    {
        if (o instanceof Date) {
            synchronized (sdf) {
                o = sdf.format((Date) o);
            }
        }
        return o;
    }

    @Override
	public boolean add (Object o)
    {
        if (o == null) {
            return super.add("");
        } else {
            o = dateConversion(o);
            return super.add(o);
        }
    }

    @Override
	public void addElement (Object o)
    {
        if (o == null) {
            super.addElement("");
        } else {
            o = dateConversion(o);
            super.addElement(o);
        }
    }

    @Override
	public Object set (int index, Object o)
    {
        if (o == null) {
            return super.set(index, "");
        } else {
            o = dateConversion(o);
            return super.set(index, o);
        }
    }

    /**
     * Returns the same shared object on every call. Callers that try add, addElement or set on it
     * get UnsupportedOperationException.
     */
    public static Vector nullVector ()
    {
        return nullVectorConstant;
    }

    public static Vector makeSuccessResult ()
    {
        return updateSuccessVector;
    }

    public static Vector makeFailResult ()
    {
        return updateFailVector;
    }

    public static void parameterCheck (String objname, Object obj)
    {
        if (obj == null) {
            throw new NullPointerException(objname + " should not be null.");
        }
    }

    /**
     * Builds a one-row, one-cell table with ret[0][0] = obj. Plain Vectors are used, so obj is
     * stored without null or Date conversion.
     */
    public static Vector packSingleElementTable (Object obj)
    {
        Vector ret = new Vector(1);
        Vector row = new Vector(1);

        row.add(obj);
        ret.add(row);

        return ret;
    }

    /**
     * Expects at least one row that is itself a Vector with at least one cell. An empty table
     * makes elementAt throw ArrayIndexOutOfBoundsException.
     */
    public static Object unpackSingleElementTable (Vector vec)
    {
        Vector row = (Vector) vec.elementAt(0);
        return row.elementAt(0);
    }

    static class ImmutableVector extends Vector
    {
        public ImmutableVector ()
        {
            super();
        }

        public ImmutableVector (Object obj)
        {
            super();
            // super.add calls Vector's own add rather than the throwing override below, so the
            // single element can be stored.
            super.add(obj);
        }

        /**
         * The four element-adding and replacing methods overridden in this class throw, which
         * keeps the shared result vectors from gaining or swapping elements through them.
         */
        @Override
		public void add (int index, Object o)
        {
            throw new UnsupportedOperationException("I'm an ImmutableVector.");
        }

        @Override
		public boolean add (Object o)
        {
            throw new UnsupportedOperationException("I'm an ImmutableVector.");
        }

        @Override
		public void addElement (Object o)
        {
            throw new UnsupportedOperationException("I'm an ImmutableVector.");
        }

        @Override
		public Object set (int index, Object o)
        {
            throw new UnsupportedOperationException("I'm an ImmutableVector.");
        }
    }
}
