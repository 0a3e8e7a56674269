/*
 * Tests NDComponentInfo's two-way mapping between status letters and numeric status, and building
 * an instance from one byte of Base64-decoded YooHoo component info together with a host address,
 * port and name.
 */
package com.lordara.eam.adminengine;

import com.lordara.util.Base64Util;

import junit.framework.Assert;
import junit.framework.TestCase;
import junit.textui.TestRunner;

public class NDComponentInfoTest extends TestCase {
	
	public static void main(String[] args) {
		TestRunner.run(
				ndComponentInfoTestClass == null 
				? (ndComponentInfoTestClass = loadClass("com.lordara.eam.adminengine.NDComponentInfoTest"))
				: ndComponentInfoTestClass);
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	public NDComponentInfoTest(String name) {
		super(name);
	}

	/**
	 * Each letter must round-trip: N maps to 0, S to 1, O to 2 and E to 3, and reading the string
	 * back returns the letter that was set.
	 */
	public void testGetSetStatusString() {
		NDComponentInfo component = new NDComponentInfo();
		
		component.setStatusString("N");
		Assert.assertEquals(0, component.getStatus());
		Assert.assertEquals("N", component.getStatusString());
		component.setStatusString("S");
		Assert.assertEquals(1, component.getStatus());
		Assert.assertEquals("S", component.getStatusString());
		component.setStatusString("O");
		Assert.assertEquals(2, component.getStatus());
		Assert.assertEquals("O", component.getStatusString());		
		component.setStatusString("E");
		Assert.assertEquals(3, component.getStatus());
		Assert.assertEquals("E", component.getStatusString());
	}

	public void testGetInstanceFromYooHooInfo() throws Exception{

		String encodedComponentInfoCode = "GgaS";
		byte[] componentInfoCodes = Base64Util.decode(encodedComponentInfoCode.getBytes());
		NDComponentInfo[] components = {
				new NDComponentInfo(6,  "http://203.0.113.23:5480/", 2, "node.example",0),
				new NDComponentInfo(1,  "http://203.0.113.23:5480/", 2, "node.example",0),
				new NDComponentInfo(4,  "http://203.0.113.23:5480/", 2, "node.example",1),
		};	

		for(int i=0; i<componentInfoCodes.length; i++){
			NDComponentInfo component = NDComponentInfo.getInstanceFromYooHooInfo(
							componentInfoCodes[i],
							"203.0.113.23",
							5480,
							"node.example");
			Assert.assertEquals(components[i], component);
		}
	}

	/**
	 * Cached by main so that the class is loaded by name only once.
	 */
	static java.lang.Class ndComponentInfoTestClass; 
	 
	 static Class loadClass(String className) { 
	    try { 
	      return Class.forName(className); 
	    } catch (ClassNotFoundException e) { 
	      throw new NoClassDefFoundError(e.getMessage());
	    }
	  } 	
}
