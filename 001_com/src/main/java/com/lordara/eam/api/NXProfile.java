package com.lordara.eam.api;

import com.lordara.eam.base.APIException;

import java.util.Vector;

/**
 * <p>The NXProfile class handles NXTachyon profiles.</p>
 * 
 */
public class NXProfile extends NXSuperAPI {
	/**
	 * Set only by makeApplication after a successful build, so it holds the application from the
	 * most recent fetch by any overload. The find methods read it and throw NullPointerException
	 * if no fetch has succeeded yet on this instance.
	 */
	private NXApplication application;
	
	/**
	 * A sole constructor
	 * 
	 * @param con
	 * @see com.lordara.eam.api.NXContext
	 */
	public NXProfile(NXContext con) {
		super(con);
	}
	
	/**
	 * This method returns an NXApplication object, the array of permitted actionTypes for a particular user.
	 * 
	 * @param userID The user ID to check the privileges of
	 * @param applicationBaseID The base ID of the application to retrieve the permissions in
	 * @return an NXApplication object
	 * @throws APIException
	 */
	public NXApplication getNXApplication(String userID, String applicationBaseID) throws APIException {
		
		Vector args = new Vector();
		args.add(userID);
		args.add(applicationBaseID);
		Vector res = null;
		NXApplication nxa = null;
		
		res = execute("PDE.getProfile", args);
		try {
			nxa = makeApplication( userID, applicationBaseID, res);
		} catch (APIException apie) {
			throw apie;
		}
		
		return nxa;
	}
	
	/**
	 * This method returns an NXApplication object, the array of permitted actionTypes for a particular user on a
	 * specific resourcePath. The search is conducted to a max depth of searchLevel.
	 * 
	 * @param userID The user ID to check the privileges of.
	 * @param applicationBaseID The base ID of the application to retrieve the permissions in
	 * @param searchPath The resource path to search on (e.g. "/index.html/images/insurance")
	 * @param searchLevel The maximum number of levels to search deep.
	 * @return an NXApplication object
	 * @throws APIException
	 */
	public NXApplication getNXApplication(String userID, String applicationBaseID, String searchPath, int searchLevel) throws APIException {
		// A null path becomes the empty string so the argument list never carries a null path.
		if(searchPath==null) searchPath="";	// root path
		Vector args = new Vector();
		args.add(userID);
		args.add(applicationBaseID);
		args.add(searchPath);
		// The level is sent as its decimal string, so 3 becomes "3" and a negative level such as
		// -1 is sent as "-1".
		args.add(new Integer(searchLevel).toString());

		Vector res = null;
		NXApplication nxa = null;
		
		res = execute("PDE.getProfile", args);
		try {
			nxa = makeApplication(userID, applicationBaseID, res);
		} catch (APIException apie) {
			throw apie;
		} 
		
		return nxa;
	}
	
	
	/**
	 * This method returns an NXApplication object, the array of permitted actionTypes for a particular user on a
	 * specific resourcePath. The search is conducted to a max depth of searchLevel. The localIP is passed
	 * along to the server as well.
	 * 
	 * @param userID The user ID to check the privileges of.
	 * @param applicationBaseID The base ID of the application to retrieve the permissions in
	 * @param searchPath The resource path to search on (e.g. "/index.html/images/insurance")
	 * @param searchLevel The maximum number of levels to search deep.
	 * @param localIP
	 * @return an NXApplication object
	 * @throws APIException
	 */
	public NXApplication getNXApplication(String userID, String applicationBaseID, String searchPath, int searchLevel, String localIP ) throws APIException {
		if(searchPath==null) searchPath="";	// root path
		Vector args = new Vector();
		args.add(userID);
		args.add(applicationBaseID);
		args.add(searchPath);
		args.add(new Integer(searchLevel).toString());
		// localIP is added as given, so a null goes out as the fifth argument.
		args.add(localIP);

		Vector res = null;
		NXApplication nxa = null;
		
		res = execute("PDE.getProfile", args);
		try {
			nxa = makeApplication(userID, applicationBaseID, res);
		} catch (APIException apie) {
			throw apie;
		} 
		
		return nxa;
	}
	
	
	/**
	 * This method returns an NXApplication object, the array of permitted actionTypes for a particular user,
	 * without descriptions.
	 * 
	 * @param userID The user ID to check the privileges of
	 * @param applicationBaseID The base ID of the application to retrieve the permissions in
	 * @return an NXApplication object
	 * @throws APIException
	 */
	public NXApplication getNXApplicationNoDescPath(String userID, String applicationBaseID) throws APIException {
		
		Vector args = new Vector();
		args.add(userID);
		args.add(applicationBaseID);
		Vector res = null;
		NXApplication nxa = null;
		
		res = execute("PDE.getProfileNoDescPath", args);
		try {
			nxa = makeApplication( userID, applicationBaseID, res);
		} catch (APIException apie) {
			throw apie;
		}
		
		return nxa;
	}
	
	/**
	 * This method returns an NXApplication object, the array of permitted actionTypes for a particular user on a
	 * specific resourcePath, without descriptions. The search is conducted to a max depth of searchLevel.
	 * 
	 * @param userID The user ID to check the privileges of.
	 * @param applicationBaseID The base ID of the application to retrieve the permissions in
	 * @param searchPath The resource path to search on (e.g. "/index.html/images/insurance")
	 * @param searchLevel The maximum number of levels to search deep.
	 * @return an NXApplication object
	 * @throws APIException
	 */
	public NXApplication getNXApplicationNoDescPath(String userID, String applicationBaseID, String searchPath, int searchLevel) throws APIException {
		if(searchPath==null) searchPath="";	// root path
		
		Vector args = new Vector();
		args.add(userID);
		args.add(applicationBaseID);
		args.add(searchPath);
		args.add(new Integer(searchLevel).toString());

		Vector res = null;
		NXApplication nxa = null;
		
		res = execute("PDE.getProfileNoDescPath", args);
		try {
			nxa = makeApplication(userID, applicationBaseID, res);
		} catch (APIException apie) {
			throw apie;
		} 
		
		return nxa;	
	}
	
	/**
	 * This method returns an NXApplication object, the array of permitted actionTypes for a particular user on a
	 * specific resourcePath, without descriptions. The search is conducted to a max depth of searchLevel.
	 * The localIP is passed along to the server as well.
	 * 
	 * @param userID The user ID to check the privileges of.
	 * @param applicationBaseID The base ID of the application to retrieve the permissions in
	 * @param searchPath The resource path to search on (e.g. "/index.html/images/insurance")
	 * @param searchLevel The maximum number of levels to search deep.
	 * @param localIP
	 * @return an NXApplication object
	 * @throws APIException
	 */
	public NXApplication getNXApplicationNoDescPath(String userID, String applicationBaseID, String searchPath, int searchLevel ,String localIP) throws APIException {
		if(searchPath==null) searchPath="";	// root path
		
		Vector args = new Vector();
		args.add(userID);
		args.add(applicationBaseID);
		args.add(searchPath);
		args.add(new Integer(searchLevel).toString());
		args.add(localIP);

		Vector res = null;
		NXApplication nxa = null;
		
		res = execute("PDE.getProfileNoDescPath", args);
		try {
			nxa = makeApplication(userID, applicationBaseID, res);
		} catch (APIException apie) {
			throw apie;
		} 
		
		return nxa;	
	}
	
	/**
	 * This method returns an NXApplication object, the array of permitted actionTypes for a particular user.
	 * This method is equivalent to calling the getNXApplicationNoDescPath() method, and then constraintCheck.
	 * 
	 * @param userID The user ID to check the privileges of
	 * @param userIP The ip address of the request issue
	 * @param toa The time of the request ticket issue
	 * @param applicationBaseID The base ID of the application to retrieve the permissions in
	 * @return an NXApplication object
	 * @throws APIException
	 */
	public NXApplication getNXApplicationNoDescPath(String userID, String userIP, int toa, String applicationBaseID) throws APIException {
		NXApplication nxa = getNXApplicationNoDescPath(userID, applicationBaseID);
		
		// The application field keeps the object built by getNXApplicationNoDescPath. The
		// constraint-checked result is returned but not stored, so the find methods still search
		// the profile from before the check.
		return nxa.constraintCheck(userIP, toa);
		
	}	
	
	/**
	 * <p>make an NXApplication object using vector</p>
	 * 
	 * @param userID
	 * @param applicationBaseID
	 * @param res
	 */
	private NXApplication makeApplication(String userID
										, String applicationBaseID
										, Vector res) throws APIException {
		NXApplication nxa = null;
		try {
			// The object is cached in application only after both setters run, so a failure in
			// make leaves the previous application in place. A result vector too short for make is
			// reported as APIException 2810, with the raw result in the message.
			nxa = NXApplication.make(res);
			nxa.setUserID(userID);
			nxa.setApplicationID(applicationBaseID);
			application = nxa;
		} catch (ArrayIndexOutOfBoundsException aiobe) {
			throw new APIException(2810, "profile info : "+res);
		}
		return nxa;
	}
	
	/**
	 * <p>Clears the EAM Algorithm Cache.</p>
	 *
	 * @throws APIException if the remote call fails
	 */
	public void clearCache() throws APIException {
		try {
			Vector args = new Vector();
			// Every failure, including an APIException thrown by execute, is replaced by one with
			// a fixed message, and the original cause is not attached.
			execute("PDE.clearCache", args);
		} catch (Exception e) {
			throw new APIException("Failed to clear Algorithm-Cache");
		}
	}	
	
	/**
	 * This method checks user's duplicated login
	 * 
	 * @param userID The user ID to check
	 * @param localIP The ip address of the request issue
	 * @return true when the user has already logged in.
	 * @throws APIException
	 */
	public boolean isDuplicatedLogin(String userID, String localIP)
			throws APIException {
			
			Vector args = new Vector();
			args.add(userID);
			args.add(localIP);
			Vector res = null;
			
			res = execute("PDE.isDuplicatedLogin", args);
			// Only the first element is read. "TRUE" in any letter case gives true, and any other
			// string or a null element gives false. An empty result throws
			// ArrayIndexOutOfBoundsException, and a non-String element throws ClassCastException.
			String retValue = (String) res.get(0);
			
			return "TRUE".equalsIgnoreCase(retValue);
	}
	
	
	/**
	 * This method returns an NXApplication object, the array of permitted actionTypes for a particular user.
	 * This method is equivalent to calling the getNXApplication() method, and then constraintCheck.
	 * 
	 * @param userID
	 * @param userIP
	 * @param toa
	 * @param applicationBaseID
	 * @return
	 * @throws APIException
	 */
	public NXApplication getNXApplication(String userID, String userIP, int toa, String applicationBaseID) throws APIException {
		NXApplication nxa = getNXApplication(userID, applicationBaseID);
		
		// As with the no-description variant, the field application keeps the unchecked object
		// rather than this returned one.
		return nxa.constraintCheck(userIP, toa);
	}	
	
	/**
	 * Searches the application from the last successful fetch, whichever user and overload it came
	 * from.
	 */
	public NXResource findNXResourceByCodePath(String resourcePath) {
		return application.findNXResourceByCodePath(resourcePath);
	}
	
	public NXResource findNXResourceByDescriptionPath(String resourcePath) {
		return application.findNXResourceByDescriptionPath(resourcePath);
	}	
}
