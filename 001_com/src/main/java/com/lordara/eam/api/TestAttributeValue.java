/*
 * Checks that an NXAttributeValue built from a raw three-element Vector exposes each element
 * through its getter.
 */
package com.lordara.eam.api;

import java.util.Vector;

import junit.framework.TestCase;

public class TestAttributeValue extends TestCase {

	public static void main(String[] args) {
		junit.textui.TestRunner.run(TestAttributeValue.class);
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}
	/**
		 * Constructor for TestAttributeValue.
		 * 
		 * @param arg0
		 */
	public TestAttributeValue(String arg0) {
		super(arg0);
	}

	public void testNXAttributeValue() {

		String id = "11111111";
		String description = "영업부";
		String parentId = "00000000";
	
		// Element order is the contract: index 0 is the id, 1 the description and 2 the parent id,
		// the same layout as the value rows used for attribute type sets.
		Vector rawData = new Vector();
	
		rawData.add(id);
		rawData.add(description);
		rawData.add(parentId);
	
		NXAttributeValue value = new NXAttributeValue(rawData);
	
		assertEquals(id, value.getID());
		assertEquals(description, value.getDescription());
		assertEquals(parentId, value.getParentID());
	}

}
