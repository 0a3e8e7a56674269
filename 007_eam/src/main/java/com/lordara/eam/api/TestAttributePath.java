/*
 * Checks how NXAttributePath parses and validates a path and what it reports about one. A path is
 * built either from a List of String tokens or from a slash-separated string. Repeated, leading
 * and trailing slashes are ignored, and equality compares tokens. Construction rejects an empty
 * list, an empty token, a non-String token, a token containing a slash, and a string with no
 * tokens. Positions are 1-based: get(1) is the root and get(depth) is the last token, returned by
 * getSelf.
 */
package com.lordara.eam.api;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;
import junit.textui.TestRunner;

public class TestAttributePath extends TestCase {

	/**
	 * Constructor for TestAttributePath.
	 * @param name
	 */
	public TestAttributePath(String name) {
		super(name);
	}
	
	public static void main(String[] args) {
		TestRunner.run(TestAttributePath.class);
	}

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testNXAttributePathList() {
		List list = new ArrayList();
		list.add("생명은행");
		list.add("영업부");
		list.add("영업전략실");
		NXAttributePath path = new NXAttributePath(list);
		// Token은 java.lang.String 인스턴스여야만 한다.
		list = new ArrayList();
		// A non-String token is rejected with IllegalArgumentException, as is a token containing a
		// slash below.
		list.add(new Integer(1));
		try {
			path = new NXAttributePath(list);
			fail("Token should be java.lang.String!! It should fail!!");
		}
		catch(IllegalArgumentException e) {
			// Reaching the catch is the expected outcome; the assertion only marks it.
			assertTrue(true);
		}
		// Token은 "/" 를 포함해서는 안된다.
		list = new ArrayList();
		list.add("생명/은행");
		try {
			path = new NXAttributePath(list);
			fail("Token should not have \"/\"!! It should fail!!");
		}
		catch(IllegalArgumentException e) {
			assertTrue(true);
		}
	}
	
	public void testNXAttributePathString() {
		List list = new ArrayList();
		list.add("생명은행");
		list.add("영업부");
		list.add("영업전략실");
		NXAttributePath pathFromList = new NXAttributePath(list);
		NXAttributePath pathFromString = new NXAttributePath("/생명은행/영업부/영업전략실");
		// Three list tokens and the three-segment string give equal paths, so equals does not
		// depend on how the path was built.
		assertEquals(pathFromList, pathFromString);
	}
	
	public void testValidPath() {
		NXAttributePath standardPath = new NXAttributePath("/생명은행/영업부/영업전략실");
		NXAttributePath validPath = null;
		
		// A double slash in the middle, a missing leading slash and a trailing slash all reduce to
		// the same three tokens.
		validPath = new NXAttributePath("생명은행//영업부/영업전략실/");
		assertEquals(standardPath, validPath);
		
		validPath = new NXAttributePath("생명은행/영업부/영업전략실");
		assertEquals(standardPath, validPath);
		
		validPath = new NXAttributePath("생명은행/영업부/영업전략실/");
		assertEquals(standardPath, validPath);
	}
	
	public void testEmptyPath() {
		NXAttributePath emptyPath = null;
		List list = new ArrayList();
		// List가 빈 List인 경우
		try {
			emptyPath = new NXAttributePath(list);
			fail("Empty path!! It should fail!!");
		}
		catch(IllegalArgumentException e) {
			assertTrue(true);
		}
		// List 안에 빈 값이 있는 경우
		list.add("");
		try {
			emptyPath = new NXAttributePath(list);
			fail("Empty path!! It should fail!!");
		}
		catch(IllegalArgumentException e) {
			assertTrue(true);
		}
		// String representation이 Empty String 인 경우
		try {
			// "", "/" and "//" all yield zero tokens and are refused like an empty list.
			emptyPath = new NXAttributePath("");
			fail("Empty path!! It should fail!!");
		}
		catch(IllegalArgumentException e) {
			assertTrue(true);
		}
		// String representation이 "/" 인 경우
		try {
			emptyPath = new NXAttributePath("/");
			fail("Empty path!! It should fail!!");
		}
		catch(IllegalArgumentException e) {
			assertTrue(true);
		}
		// String representation이 "//" 인 경우
		try {
			emptyPath = new NXAttributePath("//");
			fail("Empty path!! It should fail!!");
		}
		catch(IllegalArgumentException e) {
			assertTrue(true);
		}
		
	}
	
	public void testGet() {
		NXAttributePath path = new NXAttributePath("/생명은행/영업부/영업전략실");
		assertEquals("생명은행", path.get(1));
		assertEquals("영업부", path.get(2));
		assertEquals("영업전략실", path.get(3));
		try {
			// With depth 3 only indexes 1 to 3 are valid; both 10 and 0 throw
			// IndexOutOfBoundsException.
			assertEquals("영업전략실", path.get(10));
			fail("Index is Out Of Bounce. It must fail!!");
		}
		catch(IndexOutOfBoundsException e) {
			assertTrue(true);
		}
		try {
			assertEquals("영업전략실", path.get(0));
			fail("Index is Out Of Bounce. It must fail!!");
		}
		catch(IndexOutOfBoundsException e) {
			assertTrue(true);
		}
		
	}
	
	public void testGetSelf() {
		NXAttributePath path = new NXAttributePath("/생명은행/영업부/영업전략실");
		assertEquals("영업전략실", path.getSelf());
	}

	public void testGetParent() {
		NXAttributePath path = new NXAttributePath("/생명은행/영업부/영업전략실");
		assertEquals("영업부", path.getParent());
	}
	
	public void testGetParentPath() {
		NXAttributePath path = new NXAttributePath("/생명은행/영업부/영업전략실");
		// The parent path is a String with a leading slash and the last token dropped:
		// "/생명은행/영업부/영업전략실" gives "/생명은행/영업부".
		assertEquals("/생명은행/영업부", path.getParentPath());
	}
	
	public void testGetSubPath() {
		NXAttributePath path = new NXAttributePath("/생명은행/영업부/영업전략실/영업팀");
		// Bounds are 1-based and inclusive. On a 4-token path, getSubPath(2, 3) keeps tokens 2 and
		// 3, and getSubPath(3) keeps token 3 through the end.
		assertEquals(new NXAttributePath("/영업부/영업전략실"), path.getSubPath(2, 3));
		assertEquals(new NXAttributePath("/영업전략실/영업팀"), path.getSubPath(3));
	}

	public void testGetRoot() {
		NXAttributePath path = new NXAttributePath("/생명은행/영업부/영업전략실");
		assertEquals("생명은행", path.getRoot());
	}
	
	public void testNoParent() {
		// A single token with no slash is a depth-1 path with no parent, so getParent and
		// getParentPath throw IllegalStateException rather than returning a value.
		NXAttributePath path = new NXAttributePath("생명은행");
		try {
			path.getParent();
			fail("Depth is 1. No Parent. It must fail!!");
		}
		catch(IllegalStateException e) {
			assertTrue(true);
		}
		try {
			path.getParentPath();
			fail("Depth is 1. No Parent. It must fail!!");
		}
		catch(IllegalStateException e) {
			assertTrue(true);
		}		
	}
	
	public void testGetDepth() {
		NXAttributePath path = new NXAttributePath("/생명은행/영업부/영업전략실");
		// Depth counts tokens, so three segments give 3.
		assertEquals(3, path.getDepth());
		
	}
}
