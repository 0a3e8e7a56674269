package com.lordara.eam.api;

import com.lordara.eam.base.APIException;

import junit.framework.TestCase;
import junit.textui.TestRunner;

public class TestAttributeAPI extends TestCase {
	/**
	 * JUnit 3 builds a new instance for each test method, so each test gets its own context aimed
	 * at the same server.
	 */
	NXContext context = null;

	public TestAttributeAPI(String name) {
		super(name);

		context = new NXContext(System.getProperty("nexess.test.url", "http://localhost:5480"));
	}

	public static void main(String[] args) {
		TestRunner.run(TestAttributeAPI.class);
	}

	protected void setUp() throws Exception {
	}

	protected void tearDown() throws Exception {
	}

	/**
	 * The "atest" prefix keeps JUnit 3 from running this method, because it discovers only public
	 * methods whose names start with "test".
	 */
	public void atestGetInstance() {
	}

	public void testGetAllAttributes() throws APIException {
		NXAttributeAPI api = NXAttributeAPI.getInstance(context);

		NXAttributeTypeSet aSet = api.getAllAttributes();

		// The server's data must already hold a "부서" type with the value "/ExampleCorp/영업부".
		assertEquals(true, aSet.containsType("부서"));
		assertEquals(false, aSet.containsType("없는Type"));

		NXAttributeValue aVal =
			aSet.getAttributeValue("부서", "/ExampleCorp/영업부");

		assertEquals("영업부", aVal.getDescription());
		// The internal-use type must not appear in the set that getAllAttributes returns.
		assertTrue(!aSet.containsType("DEFAULT-INTERNAL-USE"));
		
	}

	public void atestAddAttributeType() {
	}

	public void atestChangeAttributeTypeDescription() {
	}

	public void testAddAttributeValueTree() throws APIException {
		NXAttributeAPI api = NXAttributeAPI.getInstance(context);

		try {
			api.addAttributeValue("부서", "/ExampleCorp/영업부/영업팀");
			fail("Already exist!! It must fail!!");
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException with any other message is rethrown, so an unrelated
			// failure is not counted as a pass.
			if (e.getMessage().indexOf("already exist") == -1)
				throw e;
		}

		try {
			api.addAttributeValue("부서", "/ExampleCorp/없는부/영업팀");
			fail("Parent doesn't exist!! It must fail!!");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().indexOf("Parent Attribute Value") != -1);
		}

		try {
			// A hierarchical type rejects the root path itself as a new value.
			api.addAttributeValue("부서", "/ROOT");
			fail("Can't add Root Value!! It must fail!!");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().indexOf("Root Value") != -1);
		}

		// This creates the value that the rename and remove tests expect later. If it already
		// exists from an earlier run, this call throws.
		NXAttributeValue val =
			api.addAttributeValue("부서", "/ExampleCorp/영업부/영업0팀");

		NXAttributeTypeSet aSet = api.getAllAttributes();

		NXAttributeValue val2 =
			aSet.getAttributeValue("부서", "/ExampleCorp/영업부/영업0팀");
		// Reading the set back and comparing the ID and parent ID shows that the value was stored
		// under the right parent.
		assertEquals(val.getID(), val2.getID());
		assertEquals(val.getParentID(), val2.getParentID());

		// The new child goes under the value just created. testRemoveAttributeValue later checks
		// that it exists under its renamed parent.
		val = api.addAttributeValue("부서", "/ExampleCorp/영업부/영업0팀/영업11");
		aSet = api.getAllAttributes();
		val2 = aSet.getAttributeValue("부서", "/ExampleCorp/영업부/영업0팀/영업11");
		assertEquals(val.getID(), val2.getID());
		assertEquals(val.getParentID(), val2.getParentID());
	}

	public void testAddAttributeValuePartition() throws APIException {
		NXAttributeAPI api = NXAttributeAPI.getInstance(context);

		try {
			api.addAttributeValue("직급", "사장");
			fail("Already exist!! It must fail!!");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().indexOf("already exist") != -1);
		}

		try {
			// "직급" is a flat type, so a value that contains a slash is rejected as hierarchical.
			api.addAttributeValue("직급", "대리/이사");
			fail("Can't add Hierarchical value!! It must fail!!");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().indexOf("Hierarchical value") != -1);
		}

		NXAttributeValue val = api.addAttributeValue("직급", "과장");
		NXAttributeTypeSet aSet = api.getAllAttributes();
		NXAttributeValue val2 = aSet.getAttributeValue("직급", "과장");
		assertEquals(val.getID(), val2.getID());
		assertEquals(val.getParentID(), val2.getParentID());
	}

	public void atestAddAttributeValueRoot() {
	}

	public void testChangeAttributeValueDescription() throws APIException {
		NXAttributeAPI api = NXAttributeAPI.getInstance(context);
		NXAttributeTypeSet aSet = api.getAllAttributes();

		assertEquals(
			true,
			aSet
				.getAttributeType("부서")
				.containsValue("/ExampleCorp/영업부/영업0팀"));
		assertEquals(
			false,
			aSet
				.getAttributeType("부서")
				.containsValue("/ExampleCorp/영업부/영업1팀"));

		// Changing the description renames the last path segment, so afterwards the old path is
		// gone and the new one is present.
		api.changeAttributeValueDescription(
			"부서",
			"/ExampleCorp/영업부/영업0팀",
			"영업1팀");
		aSet = api.getAllAttributes();

		assertEquals(
			false,
			aSet
				.getAttributeType("부서")
				.containsValue("/ExampleCorp/영업부/영업0팀"));
		assertEquals(
			true,
			aSet
				.getAttributeType("부서")
				.containsValue("/ExampleCorp/영업부/영업1팀"));

		assertEquals(true, aSet.getAttributeType("직급").containsValue("과장"));
		assertEquals(
			false,
			aSet.getAttributeType("직급").containsValue("과장1"));

		// This is the overload that takes an NXAttributePath instead of a string path.
		api.changeAttributeValueDescription(
			"직급",
			new NXAttributePath("과장"),
			"과장1");
		aSet = api.getAllAttributes();

		assertEquals(false, aSet.getAttributeType("직급").containsValue("과장"));
		assertEquals(true, aSet.getAttributeType("직급").containsValue("과장1"));
	}

	public void atestMoveAttributeValueStringNXAttributePathNXAttributePath() {
	}

	public void atestMoveAttributeValueStringStringString() {
	}

	public void testRemoveAttributeValue() throws APIException {
		NXAttributeAPI api = NXAttributeAPI.getInstance(context);
		NXAttributeTypeSet aSet = api.getAllAttributes();

		assertEquals(
			true,
			aSet
				.getAttributeType("부서")
				.containsValue("/ExampleCorp/영업부/영업1팀/영업11"));
		assertEquals(
			true,
			aSet
				.getAttributeType("부서")
				.containsValue("/ExampleCorp/영업부/영업1팀"));
		assertEquals(true, aSet.getAttributeType("직급").containsValue("과장1"));

		try {
			api.removeAttributeValue("부서", "/ExampleCorp/영업부/없는 팀");
			fail("This value doesn't exist!! It must fail!!");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().indexOf("doesn't exist") != -1);
		}

		try {
			// Removal is refused while the value still has a child. That is why the child "영업11"
			// is removed first, at the next step.
			api.removeAttributeValue("부서", "/ExampleCorp/영업부/영업1팀");
			fail("This value has children!! It must fail!!");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().indexOf("has children") != -1);
		}

		api.removeAttributeValue("부서", "/ExampleCorp/영업부/영업1팀/영업11");
		aSet = api.getAllAttributes();
		assertEquals(
			false,
			aSet
				.getAttributeType("부서")
				.containsValue("/ExampleCorp/영업부/영업1팀/영업11"));

		// Once its only child is gone, the parent can be removed.
		api.removeAttributeValue("부서", "/ExampleCorp/영업부/영업1팀");
		aSet = api.getAllAttributes();
		assertEquals(
			false,
			aSet.getAttributeType("부서").containsValue("/ExampleCorp/영업부/영업1팀"));

		api.removeAttributeValue("직급", "과장1");
		aSet = api.getAllAttributes();
		assertEquals(false, aSet.getAttributeType("직급").containsValue("과장1"));
	}
}
