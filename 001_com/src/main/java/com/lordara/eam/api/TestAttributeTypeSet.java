/*
 * Exercises NXAttributeTypeSet against raw data built in memory as nested Vectors, so no server is
 * needed. The raw list holds two type entries. Each entry is a Vector of an id, a kind letter, a
 * description and a list of values, and each value is a Vector of id, description and parent id.
 * Every test builds a fresh set with NXAttributeTypeSet.make, looks things up by description, id
 * or path, and checks both hits and the exceptions or empty results expected on misses.
 */
package com.lordara.eam.api;

import java.util.Vector;

import junit.framework.TestCase;

public class TestAttributeTypeSet extends TestCase {
	/**
	 * Parent id given only to the tree's top value "01", so the path expected for "02" stops after
	 * two steps at "01".
	 */
	private static final String PARENT_ID_OF_ROOT = "000000000000000000";
	/**
	 * Parent id shared by all three "F" values, none of which is another value's id, so each path
	 * built from one holds just that value, e.g. "11" gives "/사장".
	 */
	private static final String PARENT_ID_OF_PARTITION = "999999999999999999";
	
	public TestAttributeTypeSet(String arg0) {
		super(arg0);
	}

	public static void main(String[] args) {
		junit.textui.TestRunner.run(TestAttributeTypeSet.class);
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Two type entries go in, so two types are expected out.
	 */
	public void testMake() {
		NXAttributeTypeSet attributeSet = NXAttributeTypeSet.make(this.makeRawData());
		assertEquals(2, attributeSet.size());
	}

	private Vector makeRawData() {
		Vector rawData = new Vector();
		
		Vector rawTreeData = makeRawDataForTree();
		rawData.add(rawTreeData);
		
		Vector rawPartitionData = makeRawDataForPartition();
		rawData.add(rawPartitionData);
			
		return rawData;
		
	}
	
	/**
	 * Type entry fields come in a fixed order: id, kind letter, description, then the value list;
	 * this entry uses "T" and the description "부서".
	 */
	private Vector makeRawDataForTree() {
		Vector rawTreeTypeData = new Vector();		
		rawTreeTypeData.add("00000000");
		rawTreeTypeData.add("T");
		rawTreeTypeData.add("부서");
		rawTreeTypeData.add(this.makeRawValueDataForTree());

		return rawTreeTypeData;
	}
	
	/**
	 * Builds a tree by parent id: "01" is at the top, "02" and "05" sit under it, and "03" and
	 * "04" sit under "02". The tests rely on "02" having ancestor "01", which gives the path
	 * "/생명은행/영업부".
	 */
	private Vector makeRawValueDataForTree() {
		Vector rawTreeData = new Vector();
		Vector rawTreeValueData = new Vector();
						
		rawTreeValueData.add("01");
		rawTreeValueData.add("생명은행");
		rawTreeValueData.add(PARENT_ID_OF_ROOT);		
		rawTreeData.add(rawTreeValueData);
		
		rawTreeValueData = new Vector();
		rawTreeValueData.add("02");
		rawTreeValueData.add("영업부");
		rawTreeValueData.add("01");
		rawTreeData.add(rawTreeValueData);
		
		rawTreeValueData = new Vector();
		rawTreeValueData.add("03");
		rawTreeValueData.add("영업실");
		rawTreeValueData.add("02");
		rawTreeData.add(rawTreeValueData);

		rawTreeValueData = new Vector();
		rawTreeValueData.add("04");
		rawTreeValueData.add("영업기획실");
		rawTreeValueData.add("02");
		rawTreeData.add(rawTreeValueData);

		rawTreeValueData = new Vector();
		rawTreeValueData.add("05");
		rawTreeValueData.add("기획부");
		rawTreeValueData.add("01");
		rawTreeData.add(rawTreeValueData);
		
		return rawTreeData;
	}
				
	/**
	 * Same layout as the tree entry, but with kind letter "F" and description "직위".
	 */
	private Vector makeRawDataForPartition() {
		Vector rawPartitionTypeData = new Vector();		
		rawPartitionTypeData.add("00000000");
		rawPartitionTypeData.add("F");
		rawPartitionTypeData.add("직위");
		rawPartitionTypeData.add(this.makeRawValueDataForPartition());

		return rawPartitionTypeData;
	}

	private Vector makeRawValueDataForPartition() {
		Vector rawPartitionData = new Vector();
		Vector rawPartitionValueData = new Vector();
						
		rawPartitionValueData.add("11");
		rawPartitionValueData.add("사장");
		rawPartitionValueData.add(PARENT_ID_OF_PARTITION);		
		rawPartitionData.add(rawPartitionValueData);
		
		rawPartitionValueData = new Vector();
		rawPartitionValueData.add("12");
		rawPartitionValueData.add("부장");
		rawPartitionValueData.add(PARENT_ID_OF_PARTITION);
		rawPartitionData.add(rawPartitionValueData);
		
		rawPartitionValueData = new Vector();
		rawPartitionValueData.add("13");
		rawPartitionValueData.add("사원");
		rawPartitionValueData.add(PARENT_ID_OF_PARTITION);
		rawPartitionData.add(rawPartitionValueData);
		
		return rawPartitionData;
	}
	
	
	/**
	 * Tree values are looked up by their full slash path from the top, while "직위" values are
	 * looked up by bare description; an unknown type description must throw
	 * IllegalArgumentException.
	 */
	public void testGetAttributeType() {
		NXAttributeTypeSet attributeSet = NXAttributeTypeSet.make(this.makeRawData());
		
		NXAttributeType type = attributeSet.getAttributeType("부서");
		assertEquals("영업부",type.getValueDescription("/생명은행/영업부"));
		
		type = attributeSet.getAttributeType("직위");
		assertEquals("사원",type.getValueDescription("사원"));
		
		try {
			type = attributeSet.getAttributeType("없는것");
			this.fail("Invalid type description. It must fail!!");
		}
		catch(IllegalArgumentException iae) {
			assertTrue(true);
		}	
	}
	
	/**
	 * getAttributeValuePath returns the values from the top down to the given id, e.g. "02" yields
	 * "생명은행" then "영업부"; an unknown id yields an empty Vector rather than an exception.
	 */
	public void testGetAttributeValuePath() {
		NXAttributeTypeSet attributeSet = NXAttributeTypeSet.make(this.makeRawData());
		
		Vector path = attributeSet.getAttributeValuePath("부서","02");
		
		assertEquals(2,path.size());
		assertEquals("생명은행",((NXAttributeValue)path.get(0)).getDescription());
		assertEquals("영업부",((NXAttributeValue)path.get(1)).getDescription());
		
		path = attributeSet.getAttributeValuePath("직위","11");
		
		assertEquals(1,path.size());
		assertEquals("사장",((NXAttributeValue)path.get(0)).getDescription());
		
		path = attributeSet.getAttributeValuePath("직위","없는것");
		assertEquals(0, path.size());
	}
	
	/**
	 * Unlike getAttributeValuePath, getAttributePath must throw IllegalArgumentException for an
	 * unknown value id as well as for an unknown type, and its toString puts a slash before each
	 * description.
	 */
	public void testGetAttributePath() {
		NXAttributeTypeSet attributeSet = NXAttributeTypeSet.make(this.makeRawData());
		
		NXAttributePath path = attributeSet.getAttributePath("부서","02");
		assertEquals("/생명은행/영업부",path.toString());
		
		path = attributeSet.getAttributePath("직위","11");
		assertEquals("/사장",path.toString());

		try {
			path = attributeSet.getAttributePath("없는Type","01");
			this.fail("Invalid type description. It must fail!!");
		}
		catch(IllegalArgumentException iae) {
			assertTrue(true);
		}	
		
		try {
			path = attributeSet.getAttributePath("부서","없는AttributeValueId");
			this.fail("Invalid attribute value id. It must fail!!");
		}
		catch(IllegalArgumentException iae) {
			assertTrue(true);
		}	
				
	}
	
	/**
	 * Returns the value at the end of the given path: a slash path for "부서", a bare description
	 * for "직위".
	 */
	public void testGetAttributeValue() {
		NXAttributeTypeSet attributeSet = NXAttributeTypeSet.make(this.makeRawData());
		
		NXAttributeValue value = attributeSet.getAttributeValue("부서","/생명은행/영업부");
		assertEquals("영업부",value.getDescription());
		
		value = attributeSet.getAttributeValue("직위","사장");
		assertEquals("사장",value.getDescription());

		try {
			attributeSet.getAttributePath("없는Type","/생명은행/영업부");
			this.fail("Invalid type description. It must fail!!");	
		}	
		catch(IllegalArgumentException iae) {
			assertTrue(true);
		}
		
		try {
			attributeSet.getAttributePath("부서","없는부서");
			this.fail("Invalid attribute path. It must fail!!");
		}
		catch(IllegalArgumentException iae) {
			assertTrue(true);
		}	
	}
	 
	
	/**
	 * A null description must give false rather than an exception.
	 */
	public void testContainsType() {
		NXAttributeTypeSet attributeSet = NXAttributeTypeSet.make(this.makeRawData());
		
		assertEquals(true, attributeSet.containsType("부서"));
		assertEquals(true, attributeSet.containsType("직위"));
		assertEquals(false, attributeSet.containsType("없는Type"));
		assertEquals(false, attributeSet.containsType(null));
	}
	
	/**
	 * Paths take the same two forms as the lookups: a slash path for "부서" and a bare description
	 * for "직위".
	 */
	public void testContainsValue() {
		NXAttributeTypeSet attributeSet = NXAttributeTypeSet.make(this.makeRawData());
		
		assertEquals(true, attributeSet.containsValue("부서",new NXAttributePath("/생명은행/영업부")));
		assertEquals(true, attributeSet.containsValue("직위",new NXAttributePath("사원")));
		assertEquals(false, attributeSet.containsValue("부서",new NXAttributePath("없는부서")));
		assertEquals(false, attributeSet.containsValue("직위",new NXAttributePath("없는직위")));

	}

	/**
	 * An id that matches no value in any type must throw IllegalArgumentException.
	 */
	public void testGetTypeContainsValue() {
		NXAttributeTypeSet attributeSet = NXAttributeTypeSet.make(this.makeRawData());
		
		try {
			assertEquals("부서", attributeSet.getTypeContainsValueById("없는ID").getDescription());
			this.fail("Invalid attribute ID. It must fail!!");
		}
		catch(IllegalArgumentException iae) {
			assertTrue(true);
		}
		
	}
	
}
