/*
 * Integration test for NXExternalFieldMetaAPI that needs a running server. The constructor builds
 * the context and the API object, so under JUnit 3, which creates one TestCase instance per test
 * method, each test gets its own. The test expects the server to define exactly two external
 * fields, "birthday" and "home", both single-valued Strings, with only "birthday" required.
 */
package com.lordara.eam.api;

import com.lordara.eam.base.APIException;

import junit.framework.TestCase;

public class TestExternalFieldMetaAPI extends TestCase {
	private NXContext context = null;
	private NXExternalFieldMetaAPI externalFieldMetaAPI = null;
	private final static String SERVER = "203.0.113.10";
	private final static String PORT = "54800";
	private final static boolean IS_DB = true;
	
	public TestExternalFieldMetaAPI(String arg0) {
		super(arg0);
		
		// A system property can point the test at another server; otherwise SERVER and PORT are
		// used.
		String serverUrl = System.getProperty("nexess.test.url", "http://"+SERVER+":"+PORT);
		
		context = new NXContext(serverUrl);
		externalFieldMetaAPI = NXExternalFieldMetaAPI.getInstance(context);
	}

	public static void main(String[] args) {
		junit.textui.TestRunner.run(TestExternalFieldMetaAPI.class);
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testGetExternalFieldMetaSet() throws APIException {
		NXExternalFieldMetaSet externalFieldMetaSet = externalFieldMetaAPI.getExternalFieldMetaSet();
		assertEquals(2,externalFieldMetaSet.size());
		
		NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet.getExternalFieldMetaByName("birthday");
		
		assertEquals(false, externalFieldMeta.getIsMulti());
		assertEquals(true, externalFieldMeta.getIsMust());
		assertEquals("String",externalFieldMeta.getType());
		
		externalFieldMeta = externalFieldMetaSet.getExternalFieldMetaByName("home");
		
		assertEquals(false, externalFieldMeta.getIsMulti());
		assertEquals(false, externalFieldMeta.getIsMust());
		assertEquals("String",externalFieldMeta.getType());
	}

}
