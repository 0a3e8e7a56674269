/*
 * Fetches one user's external fields from a fixed host through NXUserAPI and prints each one; with
 * no assertions it fails only if a call throws.
 */
package com.lordara.eam.api;

import com.lordara.eam.base.APIException;

import java.util.Iterator;

import junit.framework.TestCase;

public class TestGetExternalFieldInUserAPI extends TestCase {

    
    public TestGetExternalFieldInUserAPI(String arg0) {
        super(arg0);
    }

    public void testGetExternalField() throws APIException {
        
        String hostname = "http://test.vendor.example:5480";
        String userId = "user001";
        String externalFieldName = "kctelephone";

        NXContext context = new NXContext(hostname);
        NXUserAPI userApi = new NXUserAPI(context);
        NXExternalField externalField = null;
        NXExternalFieldSet externalFieldSet = null;
        Iterator ir = null;
        
        // Goes to the server at hostname, so the test depends on that host being reachable.
        externalFieldSet = userApi.getUserExternalFields(userId);
        ir = externalFieldSet.iterator();
        
        while (ir.hasNext()) {
            System.out.println(ir.next());
        }

    }

}
