/*
 * Exercises NXAttributeAPI against a live server reached through NXContext. It covers lookups,
 * additions, description changes and removals of attribute values for a hierarchical type (부서,
 * slash paths) and a flat type (직급, single names). Each test gets the API with getInstance,
 * changes or queries it, then re-reads everything with getAllAttributes to confirm the result was
 * stored. The tests share server state: the rename test expects values the add tests created, and
 * the remove test expects the renamed ones. They therefore pass only when run in declaration order
 * against a fresh data set, and a second run fails because the added values already exist.
 */
package com.lordara.eam.api;

import com.lordara.eam.base.APIException;

import junit.framework.TestCase;
import junit.textui.TestRunner;

public class TestAttributeAPI extends TestCase {

	/**
	 * Set in the constructor, and JUnit 3 makes one instance per test method, so each test works
	 * through its own context.
	 */
	NXContext context = null;
	
	public TestAttributeAPI(String name) {
		super(name);
		context = new NXContext("http://localhost:5480");
	}

	public static void main(String[] args) {
		TestRunner.run(TestAttributeAPI.class);
	}

	protected void setUp() throws Exception {
	}

	protected void tearDown() throws Exception {
	}

	public void atestGetInstance() {
		
	}

	/**
	 * Depends on data already on the server: the 부서 type with a value under 영업부 whose description
	 * is its last segment. The DEFAULT-INTERNAL-USE type must not appear in what getAllAttributes
	 * returns.
	 */
	public void testGetAllAttributes() throws APIException {
		NXAttributeAPI attributeAPI = NXAttributeAPI.getInstance(context);
		NXAttributeTypeSet attributeTypeSet = attributeAPI.getAllAttributes();
		assertEquals(true, attributeTypeSet.containsType("부서"));
		assertEquals(false, attributeTypeSet.containsType("없는Type"));
		NXAttributeValue value = attributeTypeSet.getAttributeValue("부서", "/Acme/영업부");
		assertEquals("영업부", value.getDescription());
		assertTrue(!attributeTypeSet.containsType("DEFAULT-INTERNAL-USE"));
	}

	public void atestAddAttributeType() {
		
	}

	public void atestChangeAttributeTypeDescription() {
		
	}
	
	public void testAddAttributeValueTree() throws APIException {
		NXAttributeAPI attributeAPI = NXAttributeAPI.getInstance(context);
		// Already exist !!
		try {
			// fail throws AssertionFailedError, which this IllegalArgumentException catch does not
			// trap, so a call that does not throw still fails the test.
			attributeAPI.addAttributeValue("부서", "/Acme/영업부/영업팀");
			fail("Already exist!! It must fail!!");
		}
		catch(IllegalArgumentException e) {
			// Unlike the other cases, a wrong message is rethrown rather than asserted, so it is
			// reported as an error instead of a failure.
			if (e.getMessage().indexOf("already exist") == -1) {
				throw e;
			}
		}
		// Parent doesn't exist !!
		try {
			attributeAPI.addAttributeValue("부서", "/Acme/없는부/영업팀");
			fail("Parent doesn't exist!! It must fail!!");
		}
		catch(IllegalArgumentException e) {
			assertTrue(e.getMessage().indexOf("Parent Attribute Value") != -1);
		}
		// Can't add root value !!
		try {
			attributeAPI.addAttributeValue("부서", "/ROOT");
			fail("Can't add Root Value!! It must fail!!");
		}
		catch(IllegalArgumentException e) {
			assertTrue(e.getMessage().indexOf("Root Value") != -1);
		}
		
		// Add 1 level
		NXAttributeValue newValue = attributeAPI.addAttributeValue("부서", "/Acme/영업부/영업0팀");
		// Comparing ID and parent ID after a fresh read confirms the server stored the value
		// returned by addAttributeValue at the requested place in the tree.
		NXAttributeTypeSet attributeTypeSet = attributeAPI.getAllAttributes();
		NXAttributeValue checkValue = attributeTypeSet.getAttributeValue("부서", "/Acme/영업부/영업0팀");
		assertEquals(newValue.getID(), checkValue.getID());
		assertEquals(newValue.getParentID(), checkValue.getParentID());
		
		// Add 2 levels
		newValue = attributeAPI.addAttributeValue("부서", "/Acme/영업부/영업0팀/영업11");
		// The parent 영업0팀 exists only because of the addition above, so these two additions must
		// stay in this order.
		attributeTypeSet = attributeAPI.getAllAttributes();
		checkValue = attributeTypeSet.getAttributeValue("부서", "/Acme/영업부/영업0팀/영업11");
		assertEquals(newValue.getID(), checkValue.getID());
		assertEquals(newValue.getParentID(), checkValue.getParentID());
		
	}
	
	public void testAddAttributeValuePartition() throws APIException {
		NXAttributeAPI attributeAPI = NXAttributeAPI.getInstance(context);
		// Already exist !!
		try {
			attributeAPI.addAttributeValue("직급", "사장");
			fail("Already exist!! It must fail!!");
		}
		catch(IllegalArgumentException e) {
			assertTrue(e.getMessage().indexOf("already exist") != -1);
		}
		// Can't add Hierarchical Value !!
		try {
			// A slash makes the name hierarchical, which the flat 직급 type refuses.
			attributeAPI.addAttributeValue("직급", "대리/이사");
			fail("Can't add Hierarchical value!! It must fail!!");
		}
		catch(IllegalArgumentException e) {
			assertTrue(e.getMessage().indexOf("Hierarchical value") != -1);
		}
		// 과장 is created here and renamed to 과장1 by testChangeAttributeValueDescription.
		NXAttributeValue newValue = attributeAPI.addAttributeValue("직급", "과장");
		NXAttributeTypeSet attributeTypeSet = attributeAPI.getAllAttributes();
		NXAttributeValue checkValue = attributeTypeSet.getAttributeValue("직급", "과장");
		assertEquals(newValue.getID(), checkValue.getID());
		assertEquals(newValue.getParentID(), checkValue.getParentID());
		
	}

	public void atestAddAttributeValueRoot() {
		
	}

	public void testChangeAttributeValueDescription() throws APIException {
		NXAttributeAPI attributeAPI = NXAttributeAPI.getInstance(context);
		NXAttributeTypeSet attributeTypeSet = attributeAPI.getAllAttributes();
		// These checks pass only if testAddAttributeValueTree has already run and no 영업1팀 exists
		// yet.
		assertEquals(true, attributeTypeSet.getAttributeType("부서").containsValue("/Acme/영업부/영업0팀"));
		assertEquals(false, attributeTypeSet.getAttributeType("부서").containsValue("/Acme/영업부/영업1팀"));
		// Changing the description changes the value's path: afterwards only the path ending in
		// 영업1팀 is found. testRemoveAttributeValue then finds 영업11 under that new path, so children
		// follow the rename.
		attributeAPI.changeAttributeValueDescription("부서", "/Acme/영업부/영업0팀", "영업1팀");
		attributeTypeSet = attributeAPI.getAllAttributes();
		assertEquals(false, attributeTypeSet.getAttributeType("부서").containsValue("/Acme/영업부/영업0팀"));
		assertEquals(true, attributeTypeSet.getAttributeType("부서").containsValue("/Acme/영업부/영업1팀"));
		
		assertEquals(true, attributeTypeSet.getAttributeType("직급").containsValue("과장"));
		assertEquals(false, attributeTypeSet.getAttributeType("직급").containsValue("과장1"));
		// Same operation, with the value given as an NXAttributePath instead of a path string.
		attributeAPI.changeAttributeValueDescription("직급", new NXAttributePath("과장"), "과장1");
		attributeTypeSet = attributeAPI.getAllAttributes();
		assertEquals(false, attributeTypeSet.getAttributeType("직급").containsValue("과장"));
		assertEquals(true, attributeTypeSet.getAttributeType("직급").containsValue("과장1"));
	}

	public void atestMoveAttributeValueStringNXAttributePathNXAttributePath() {
		
	}

	public void atestMoveAttributeValueStringStringString() {
		
	}

	public void testRemoveAttributeValue() throws APIException {
		NXAttributeAPI attributeAPI = NXAttributeAPI.getInstance(context);
		NXAttributeTypeSet attributeTypeSet = attributeAPI.getAllAttributes();
		// All three values exist only after the add and rename tests have run.
		assertEquals(true, attributeTypeSet.getAttributeType("부서").containsValue("/Acme/영업부/영업1팀/영업11"));
		assertEquals(true, attributeTypeSet.getAttributeType("부서").containsValue("/Acme/영업부/영업1팀"));
		assertEquals(true, attributeTypeSet.getAttributeType("직급").containsValue("과장1"));
		
		// Doesn't exist !!
		try {
			attributeAPI.removeAttributeValue("부서", "/Acme/영업부/없는 팀");
			fail("This value doesn't exist!! It must fail!!");
		}
		catch(IllegalArgumentException e) {
			assertTrue(e.getMessage().indexOf("doesn't exist") != -1);
		}
		// Has Children
		try {
			// 영업1팀 still holds 영업11 here, so its removal is refused; the child is removed first
			// below.
			attributeAPI.removeAttributeValue("부서", "/Acme/영업부/영업1팀");
			fail("This value has children!! It must fail!!");
		}
		catch(IllegalArgumentException e) {
			assertTrue(e.getMessage().indexOf("has children") != -1);
		}
		
		// 2 levels case
		attributeAPI.removeAttributeValue("부서", "/Acme/영업부/영업1팀/영업11");
		// The leaf was removed first, which is what lets the removal of its parent below succeed.
		attributeTypeSet = attributeAPI.getAllAttributes();
		assertEquals(false, attributeTypeSet.getAttributeType("부서").containsValue("/Acme/영업부/영업1팀/영업11"));
		
		// 1 level case
		attributeAPI.removeAttributeValue("부서", "/Acme/영업부/영업1팀");
		attributeTypeSet = attributeAPI.getAllAttributes();
		assertEquals(false, attributeTypeSet.getAttributeType("부서").containsValue("/Acme/영업부/영업1팀"));
		
		// partition case
		attributeAPI.removeAttributeValue("직급", "과장1");
		attributeTypeSet = attributeAPI.getAllAttributes();
		assertEquals(false, attributeTypeSet.getAttributeType("직급").containsValue("과장1"));
	}

}
