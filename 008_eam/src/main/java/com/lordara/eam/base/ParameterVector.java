/*
 * Builds parameter lists and result tables as plain Vectors with a few normalizations. The
 * overridden add, addElement and set store an empty string in place of null. They also turn any
 * Date into a "yyyy-MM-dd HH:mm:ss" string through dateConversion and the shared formatter sdf.
 * Static helpers build and read single-cell tables, each a Vector holding one row Vector. Other
 * helpers hand out shared ImmutableVector constants for an empty result and for one-cell results
 * holding "1" or "0".
 */
package com.lordara.eam.base;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

/**
 * A class to represent Vector of parameters.
 * Basically this class is just a Vector with some extensions.
 *
 */
public class ParameterVector extends Vector {

	public ParameterVector() {
		super();
	}

	public ParameterVector(Collection c) {
		super(c);
	}

	public ParameterVector(int initialCapacity) {
		super(initialCapacity);
	}

	public ParameterVector(int initialCapacity, int capacityIncrement) {
		super(initialCapacity, capacityIncrement);
	}

	/**
	 * Same null and Date handling as add(Object); the index follows Vector rules, so an index past
	 * size() throws.
	 */
	public void add(int index, Object o) {
		if(o == null) {
			super.add(index, "");
		} else {
			o = dateConversion(o);
			super.add(index, o);
		}
	}

	/**
	 * If there's java.util.Date instance, changes it to String instance whose
	 * format is yyyy-MM-dd HH:mm:ss. Otherwise, does nothing.
	 */
	private Object dateConversion(Object o) {
		if(o instanceof Date) {
			// SimpleDateFormat is not thread-safe, so calls on the one static sdf are serialized
			// by locking on it.
			synchronized(sdf) {
				o = sdf.format((Date)o);
			}
		}
		return o;
	}

	public boolean add(Object o) {
		if(o == null) {
			return super.add("");
		} else {
			o = dateConversion(o);
			return super.add(o);
		}
	}

	public void addElement(Object o) {
		if(o == null) {
			super.addElement("");
		} else {
			o = dateConversion(o);
			super.addElement(o);
		}
	}

	public Object set(int index, Object o) {
		if(o == null) {
			return super.set(index, "");
		} else {
			o = dateConversion(o);
			return super.set(index, o);
		}
	}

	/**
	 * Shared empty result; any add, addElement or set on it throws UnsupportedOperationException,
	 * so callers must not fill it.
	 */
	public static final Vector nullVectorConstant = new ImmutableVector();
	public static Vector nullVector() {
		return nullVectorConstant;
	}

	/**
	 * A one-row, one-cell table holding "1", the same shape packSingleElementTable builds, so
	 * unpackSingleElementTable returns "1" from it.
	 */
	public static final ImmutableVector updateSuccessVector =
	new ImmutableVector(new ImmutableVector("1"));
	public static Vector makeSuccessResult() {
		return updateSuccessVector;
	}

	public static final ImmutableVector updateFailVector =
	new ImmutableVector(new ImmutableVector("0"));
	public static Vector makeFailResult() {
		return updateFailVector;
	}



	/**
	 * Just throw NullPointerException if object is null.
	 */
	public static void parameterCheck(String objname, Object obj) {
		if(obj == null)
			throw new NullPointerException(objname + " should not be null.");
	}

	public static Vector packSingleElementTable(Object obj) {
		Vector ret = new Vector(1);
		Vector row = new Vector(1);
		row.add(obj);
		ret.add(row);
		return ret;
	}

	/**
	 * Reads row 0, column 0; an empty table or empty first row makes elementAt throw
	 * ArrayIndexOutOfBoundsException, and a non-Vector row fails the cast.
	 */
	public static Object unpackSingleElementTable(Vector vec) {
		Vector row = (Vector)vec.elementAt(0);
		return row.elementAt(0);
	}

	public static final SimpleDateFormat sdf =
	new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	static class ImmutableVector extends Vector {
		public ImmutableVector() {
		}
		public ImmutableVector(Object obj) {
			// Calls Vector's add directly, because this class's own add always throws.
			super.add(obj);
		}
		public void add(int index, Object o) {
			throw new UnsupportedOperationException("I'm an ImmutableVector.");
		}
		public boolean add(Object o) {
			throw new UnsupportedOperationException("I'm an ImmutableVector.");
		}
		public void addElement(Object o) {
			throw new UnsupportedOperationException("I'm an ImmutableVector.");
		}
		public Object set(int index, Object o) {
			throw new UnsupportedOperationException("I'm an ImmutableVector.");
		}

	}
}
