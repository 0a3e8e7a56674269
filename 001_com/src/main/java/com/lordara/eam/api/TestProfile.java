/*
 * Integration test that asks a server at a fixed address for a user's NXApplication and prints its
 * "Web" resources. The constructor builds one NXContext and the API objects from it. Both tests
 * print each resource's description path and code path and assert nothing, so they fail only on an
 * exception.
 */
package com.lordara.eam.api;

import com.lordara.eam.base.APIException;

import java.util.Iterator;

import junit.framework.TestCase;

public class TestProfile extends TestCase {
	
	private NXContext context = null;
	private NXProfile profileAPI = null;
	private NXUser userAPI = null;
	
	private final static String SERVER = "203.0.113.10";
	private final static String PORT = "54800"; 
	private final static String USER_ID = "999";

	public TestProfile(String arg0) {
		super(arg0);
		
		String serverUrl = "http://"+SERVER+":"+PORT;
		
		context = new NXContext(serverUrl);
		profileAPI = new NXProfile(context);
		userAPI = new NXUser(context);
	}

	public static void main(String[] args) {
		junit.textui.TestRunner.run(TestProfile.class);
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
    public void testGetNXApplicationWithoutConstraint() throws APIException {
        // Two-argument form: a user id and an application URL.
        NXApplication application = profileAPI.getNXApplication("user01", "http://sales.bank.example");
        NXResourceSet resourceSet = application.getNXResourceSetByType("Web");
        NXResource resource = null;
        Iterator it = resourceSet.iterator();
        while(it.hasNext()) {
            resource = (NXResource)it.next();
            System.out.println(resource.getDescriptionPath() + " : " + resource.getCodePath());
        }
    }

    public void testGetNXApplicationWithConstraint() throws APIException {
        // Adds an address and an integer between the user id and the application URL; otherwise
        // the same steps as the unconstrained test, so the two outputs can be compared.
        NXApplication application = profileAPI.getNXApplication("user01", "127.0.0.1", 1, "http://sales.bank.example");
        NXResourceSet resourceSet = application.getNXResourceSetByType("Web");
        NXResource resource = null;
        Iterator it = resourceSet.iterator();
        while(it.hasNext()) {
            resource = (NXResource)it.next();
            System.out.println(resource.getDescriptionPath() + " : " + resource.getCodePath());
        }
    }

}
