/*
 * Tests FixedAlgorithm, built from a JDOM document that a Xerces SAX parser reads from an inline
 * XML string. Each Right element pairs a URL and an id with a result code, and the PDE element
 * supplies default-result and the ignore flag. The first test sends several Requests through
 * decide and compares each Decision's error code with the expected result. The second test builds
 * the algorithm with ignore set to true and checks the message of any exception that decide
 * throws.
 */
package com.lordara.eam.pde;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class FixedAlgorithmTest extends TestCase {
	public FixedAlgorithmTest(String method) {
		super(method);
	}
    protected void setUp() {	
	}

    protected void tearDown() {	}
    
    public static Test suite() {
		TestSuite suite = new TestSuite();
		suite.addTestSuite(testClass != null ? testClass : (testClass = loadClass("com.lordara.eam.pde.FixedAlgorithmTest")));
		return suite;
	}

	public static void main(String[] args) throws Exception {
		TestRunner.run(suite());
	}
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	static private Class testClass;
	
	public void testFixedAlgorithm() {
		String input = 
			"<SETest>\n"+
			"<PDE default-result= \"1200\" ignore= \"false\" unload= \"false\">\n"+
			"<Right url= \"http://pde-test.example:8080/main.html\" id= \"100001\" toa= \"1\" result= \"1100\" rtoa=\"1\"/>\n"+
			"<Right url= \"http://pde-test.example:8080/main.html\" id= \"100002\" toa= \"1\" result= \"1200\" rtoa=\"2\"/>\n"+
			"<Right url= \"http://pde-test.example:8080/main1.html\" id= \"100001\" toa= \"1\" result= \"1200\" rtoa=\"2\"/>\n"+
			"<Right url= \"http://pde-test.example:8080/main1.html\" id= \"100002\" toa= \"1\" result= \"1100\" rtoa=\"1\"/>\n"+
			"<Right url= \"http://pde-test.example:8080/main2.html\" id= \"100001\" toa= \"1\" result= \"1300\" rtoa=\"2\"/>\n"+
			"<Right url= \"http://pde-test.example:8080/main2.html\" id= \"100002\" toa= \"1\" result= \"1100\" rtoa=\"1\"/>\n"+
			"<Right url= \"http://pde-test.example:8080/main3.html\" id= \"anonymous\" toa= \"1\" result= \"1400\" rtoa=\"1\"/>\n"+
			"<Right url= \"http://pde-test.example:8080/main3.html\" id= \"100002\" toa= \"1\" result= \"1300\" rtoa=\"2\"/>\n"+
			"<Right url= \"http://pde-test.example:8080/main4.html\" id= \"100001\" toa= \"1\" result= \"1510\" rtoa=\"1\"/>\n"+
			"<Right url= \"http://pde-test.example:8080/main4.html\" id= \"100002\" toa= \"1\" result= \"1300\" rtoa=\"2\"/>\n"+
			"<Right url= \"http://pde-test.example:8080/main4.html\" id= \"sampleuser\" toa= \"1\" result= \"1100\" rtoa=\"1\"/>\n"+
			"</PDE>\n"+		
			"</SETest>";			
				Document doc = null;	
		SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
		try {
			// If parsing throws JDOMException, the trace is printed and doc stays null when handed
			// to FixedAlgorithm.
			doc=builder.build(new java.io.ByteArrayInputStream(input.getBytes()));
		}catch(JDOMException je) {
			je.printStackTrace();
		}
		DecisionAlgorithm fixedAlgorithm = new FixedAlgorithm(doc);
		
		Request req = new Request("http://pde-test.example:8080/main.html","100001",1,"1.1.1.1",false);
		// Each decide call gets its own new empty HashSet as the second argument.
		Decision dc = fixedAlgorithm.decide(req,new java.util.HashSet());
		dc.setRequest(req);
		Integer errorCode = dc.getSeErrorCode();		
		assertEquals(1100, errorCode.intValue());
		
		req = new Request("http://pde-test.example:8080/main1.html","100001",1,"1.1.1.1",false);
		dc = fixedAlgorithm.decide(req,new java.util.HashSet());
		dc.setRequest(req);
		errorCode = dc.getSeErrorCode();		
		assertEquals(1200, errorCode.intValue());
		
		req = new Request("http://pde-test.example:8080/main2.html","100001",1,"1.1.1.1",false);
		dc = fixedAlgorithm.decide(req,new java.util.HashSet());
		dc.setRequest(req);
		errorCode = dc.getSeErrorCode();		
		assertEquals(1300, errorCode.intValue());
		
		//test on anonymous
		req = new Request("http://pde-test.example:8080/main3.html","100002",1,"1.1.1.1",false);
		dc = fixedAlgorithm.decide(req,new java.util.HashSet());
		dc.setRequest(req);
		errorCode = dc.getSeErrorCode();		
		assertEquals(1300, errorCode.intValue());
		
		req = new Request("http://pde-test.example:8080/main3.html","100001",1,"1.1.1.1",true);
		dc = fixedAlgorithm.decide(req,new java.util.HashSet());
		dc.setRequest(req);
		errorCode = dc.getSeErrorCode();		
		assertEquals(1400, errorCode.intValue());
		
		//test on default
		req = new Request("http://pde-test.example:8080/main3.html","otheruser",1,"1.1.1.1",false);
		dc = fixedAlgorithm.decide(req,new java.util.HashSet());
		dc.setRequest(req);
		errorCode = dc.getSeErrorCode();		
		assertEquals(1200, errorCode.intValue());
		
		// main4 has rows for three ids; "sampleuser" must get its own row's 1100, not the 1510 or
		// 1300 of the other ids.
		req = new Request("http://pde-test.example:8080/main4.html","sampleuser",1,"1.1.1.1",false);
		dc = fixedAlgorithm.decide(req,new java.util.HashSet());
		dc.setRequest(req);
		errorCode = dc.getSeErrorCode();		
		assertEquals(1100, errorCode.intValue());
	}
	
	/**
	 * The only Right here does not match the request's URL or id, and PDE sets ignore to true.
	 */
	public void testIgnoreFixedAlgorithm() {
		String input = 
			"<SETest>\n"+
			"<PDE default-result= \"1200\" ignore= \"true\" unload= \"false\">\n"+
			"<Right url= \"http://pde-test.example:8080/main.html\" id= \"100001\" toa= \"1\" result= \"1100\" anonymous=\"false\"/>\n"+
			"</PDE>\n"+
			"</SETest>";
	
		Document doc = null;
	
		SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
		try {
			doc=builder.build(new java.io.ByteArrayInputStream(input.getBytes()));
		}catch(JDOMException je) {
			je.printStackTrace();
		}
		
		DecisionAlgorithm fixedAlgorithm = new FixedAlgorithm(doc);
		Request req = new Request("http://pde-test.example:8080/main3.html","otheruser",1,"1.1.1.1",false);
		
		// The assertion runs only if decide throws, so a decide call that returns normally also
		// lets this test pass.
		try {
			fixedAlgorithm.decide(req,new java.util.HashSet());			
		}catch(Exception e) {
			assertEquals("ignore",e.getMessage());			
		}
	}
	
    
    
}
