package com.lordara.eam.api;

import com.lordara.eam.base.APIException;

import java.util.Vector;

/**
 *  NXProfile provides APIs to get various kind of information(proile) about specified users and applications.<br>
 *
 *  NXProfile does not perform access control.
 */
public class NXProfile extends NXSuperAPI {

	/**
	 * Holds the profile built by the most recent successful getNXApplication or
	 * getNXApplicationNoDescPath call on this instance. It stays null until one succeeds, and both
	 * find methods read it.
	 */
	private NXApplication application;

	/**
	 * Constructor having {@link NXContext} as an argument.
	 * @param con
	 */
	public NXProfile(NXContext con) {
		super(con);
	}

	/**
	 * Returns specified user's corresponding application profile.
	 * @param userID UserID
	 * @param applicationBaseID Application ID
	 * @return {@link NXApplication}
	 * @throws APIException Error occurred at retrieving information in NXApplication
	 * @see NXApplication
	 * @see #getNXApplication(String, String, String, int)
	 */
	public NXApplication getNXApplication(
			String userID,
			String applicationBaseID) throws APIException {
		Vector args = new Vector();
		args.add(userID);
		args.add(applicationBaseID);
		Vector res = execute("PDE.getProfile", args);

		NXApplication nxa = null;
		try {
			nxa = makeApplication(userID, applicationBaseID, res);
		} catch (APIException apie) {
			throw apie;
		}

		return nxa;
	}

	/**
	 * Returns specified user's corresponding application profile.
	 * @param userID UserID
	 * @param applicationBaseID Application ID
	 * @param searchPath Specifies the group code for which resources searched. <br>
	 * Ex) "1.4.2"  Find for resources belongs to this point.
	 * @param searchLevel Specifies depth for the hierarchy.<br>
	 * Ex) searchLevel=0 &rarr; searches only that specified in searchPath.<br>
	 * Ex) searchLevel=1 &rarr; searching covers resources that belongs to this code + direct children of that code.
	 * @return {@link NXApplication}
	 * @throws APIException Error occurred at retrieving information in NXApplication
	 * @see NXApplication
	 */
	public NXApplication getNXApplication(
			String userID,
			String applicationBaseID,
			String searchPath,
			int searchLevel) throws APIException {
		// Arguments are positional, so a null path becomes "" to keep searchLevel in the fourth
		// slot.
		if(searchPath == null) searchPath = "";
		Vector args = new Vector();
		args.add(userID);
		args.add(applicationBaseID);
		args.add(searchPath);
		// The level is sent as a decimal string, so 2 goes out as "2".
		args.add(new Integer(searchLevel).toString());
		Vector res = execute("PDE.getProfile", args);

		NXApplication nxa = null;
		try {
			nxa = makeApplication(userID, applicationBaseID, res);
		} catch (APIException apie) {
			throw apie;
		}

		return nxa;
	}

	/**
	 * Returns specified user's corresponding application profile.<br>
	 * The given localIP is sent along with the request.
	 * @param userID UserID
	 * @param applicationBaseID Application ID
	 * @param searchPath Specifies the group code for which resources searched. <br>
	 * Ex) "1.4.2"  Find for resources belongs to this point.
	 * @param searchLevel Specifies depth for the hierarchy.<br>
	 * Ex) searchLevel=0 &rarr; searches only that specified in searchPath.<br>
	 * Ex) searchLevel=1 &rarr; searching covers resources that belongs to this code + direct children of that code.
	 * @param localIP User's IP
	 * @return {@link NXApplication}
	 * @throws APIException Error occurred at retrieving information in NXApplication
	 * @see NXApplication
	 */
	public NXApplication getNXApplication(
			String userID,
			String applicationBaseID,
			String searchPath,
			int searchLevel,
			String localIP) throws APIException {
		if(searchPath == null) searchPath = "";
		Vector args = new Vector();
		args.add(userID);
		args.add(applicationBaseID);
		args.add(searchPath);
		args.add(new Integer(searchLevel).toString());
		args.add(localIP);
		Vector res = execute("PDE.getProfile", args);

		NXApplication nxa = null;
		try {
			nxa = makeApplication(userID, applicationBaseID, res);
		} catch (APIException apie) {
			throw apie;
		}

		return nxa;
	}

	/**
	 * Returns specified user's corresponding applications profile.<br>
	 * If profile target application, getNXApplicationNoDescPath() can reduce burdens to load unnecessary resource descriptions.
	 * @param userID UserID
	 * @return {@link NXApplication}
	 * @throws APIException Error occurred at retrieving information in NXApplication
	 * @see NXApplication
	 */
	public NXApplication getNXApplicationNoDescPath(
			String userID,
			String applicationBaseID) throws APIException {
		Vector args = new Vector();
		args.add(userID);
		args.add(applicationBaseID);
		// Uses the same argument layout as PDE.getProfile, and the response is parsed by the same
		// makeApplication.
		Vector res = execute("PDE.getProfileNoDescPath", args);

		NXApplication nxa = null;
		try {
			nxa = makeApplication(userID, applicationBaseID, res);
		} catch (APIException apie) {
			throw apie;
		}

		return nxa;
	}

	/**
	 * Returns specified user's corresponding applications profile.<br>
	 * If profile target application, getNXApplicationNoDescPath() can reduce burdens to load unnecessary resource descriptions.
	 * @param userID UserID
	 * @param applicationBaseID Application ID
	 * @param searchPath Specifies the group code for which resources searched. <br>
	 * Ex) "1.4.2"  Find for resources belongs to this point.
	 * @param searchLevel Specifies depth for the hierarchy.<br>
	 * Ex) searchLevel=0 &rarr; searches only that specified in searchPath.<br>
	 * Ex) searchLevel=1 &rarr; searching covers resources that belongs to this code + direct children of that code.
	 * @return {@link NXApplication}
	 * @throws APIException Error occurred at retrieving information in NXApplication
	 * @see NXApplication
	 */
	public NXApplication getNXApplicationNoDescPath(
			String userID,
			String applicationBaseID,
			String searchPath,
			int searchLevel) throws APIException {
		if(searchPath == null) searchPath = "";
		Vector args = new Vector();
		args.add(userID);
		args.add(applicationBaseID);
		args.add(searchPath);
		args.add(new Integer(searchLevel).toString());
		Vector res = execute("PDE.getProfileNoDescPath", args);

		NXApplication nxa = null;
		try {
			nxa = makeApplication(userID, applicationBaseID, res);
		} catch (APIException apie) {
			throw apie;
		}

		return nxa;
	}

	/**
	 * Returns specified user's corresponding applications profile.<br>
	 * If profile target application, getNXApplicationNoDescPath() can reduce burdens to load unnecessary resource descriptions.<br>
	 * The given localIP is sent along with the request.
	 * @param userID UserID
	 * @param applicationBaseID Application ID
	 * @param searchPath Specifies the group code for which resources searched. <br>
	 * Ex) "1.4.2"  Find for resources belongs to this point.
	 * @param searchLevel Specifies depth for the hierarchy.<br>
	 * Ex) searchLevel=0 &rarr; searches only that specified in searchPath.<br>
	 * Ex) searchLevel=1 &rarr; searching covers resources that belongs to this code + direct children of that code.
	 * @param localIP User's IP
	 * @return {@link NXApplication}
	 * @throws APIException Error occurred at retrieving information in NXApplication
	 * @see NXApplication
	 */
	public NXApplication getNXApplicationNoDescPath(
			String userID,
			String applicationBaseID,
			String searchPath,
			int searchLevel,
			String localIP) throws APIException {
		if(searchPath == null) searchPath = "";
		Vector args = new Vector();
		args.add(userID);
		args.add(applicationBaseID);
		args.add(searchPath);
		args.add(new Integer(searchLevel).toString());
		args.add(localIP);
		Vector res = execute("PDE.getProfileNoDescPath", args);

		NXApplication nxa = null;
		try {
			nxa = makeApplication(userID, applicationBaseID, res);
		} catch (APIException apie) {
			throw apie;
		}

		return nxa;
	}

	/**
	 * Returns specified user's corresponding role profile.
	 * @param user_id UserID
	 * @param context_id Account Name for the target system.
	 * @return A vector of information corresponding to specified user's role.
	 * @throws APIException Thrown when system error occurs.
	 */
	public Vector getProfileFromIMMS(String user_id, String context_id) throws APIException
	{
		Vector args = new Vector();
		args.add(user_id);
		args.add(context_id);
		Vector res = execute("PDE.getProfileFromIMMS", args);

		return res;
	}

	/**
	 * Returns specified profile.<br>
	 * @param user_id UserID
	 * @param container_name Name of classification code
	 * @param hash object's unique ID in container
	 * @return Vector Vector of Vector.
	 * @throws APIException Thrown when system error occurs.
	 */
	public Vector getProfileFromIMMS(String user_id, String container_name, String hash) throws APIException
	{
		Vector args = new Vector();
		args.add(user_id);
		args.add(container_name);
		args.add(hash);
		// Shares the remote name with the two-argument overload, and only the argument count tells
		// the two requests apart.
		Vector res = execute("PDE.getProfileFromIMMS", args);

		return res;
	}

	/**
	 * Checks whether specified user has the profile.
	 * @param user_id UserID
	 * @param code Account Name for the target system.
	 * @return true or false
	 * @throws APIException Thrown when system error occurs.
	 */
	public boolean hasProfile(String user_id, String code) throws APIException
	{
		Vector args = new Vector();
		args.add(user_id);
		args.add(code);
		// The three-argument execute returns a single object that is cast to Boolean rather than a
		// Vector. A non-Boolean result fails with ClassCastException, and a null one fails with
		// NullPointerException on unboxing.
		Boolean result = (Boolean) execute("PDE.hasProfile", args, false);

		return result.booleanValue();
	}

	/**
	 * Checks the constraints based on current request and returns applications profile.<br>
	 * Ex. Profile is generated in spite user's current IP is not on the specified IP range; the constraint IP check will fail. <br>
	 * @param userID UserID
	 * @param userIP Current User's IP
	 * @param toa current time
	 * @param applicationBaseID Application ID
	 * @return {@link NXApplication}
	 * @throws APIException Error occurred at retrieving information in NXApplication
	 * @see #getNXApplicationNoDescPath(String, String)
	 */
	public NXApplication getNXApplicationNoDescPath(
			String userID,
			String userIP,
			int toa,
			String applicationBaseID) throws APIException {
		// The int in third position selects this overload over the (String, String, String, int)
		// one. The fetched profile replaces the cached one before the constraint check runs, and
		// the checked result is what is returned.
		NXApplication nxa = getNXApplicationNoDescPath(userID, applicationBaseID);
		return nxa.constraintCheck(userIP, toa);
	}

	/**
	 * Check existence of dubplicated login,
	 * @return boolean value describing if the userID has dubpicated login
	 * @throws APIException Thrown when system error occurs.
	 */
	public boolean isDuplicatedLogin(String userID, String localIP) throws APIException
	{
		Vector args = new Vector();
		args.add(userID);
		args.add(localIP);
		Vector res = execute("PDE.isDuplicatedLogin", args);

		// Only the first response element is read. Any casing of "TRUE" gives true, and any other
		// value, including null, gives false. An empty response throws
		// ArrayIndexOutOfBoundsException from Vector.get.
		String retValue = (String)res.get(0);

		return "TRUE".equalsIgnoreCase(retValue);
	}

    /**
     * Returns the user's application-profile that is generated after the checking of given constraints.
     * @param userID
     * @param userIP
     * @param toa - current time
     * @param applicationBaseID
     * @return the constraint-checked {@link NXApplication}
     * @throws APIException
     * @see NXProfile#getNXApplication(String, String)
     */
    public NXApplication getNXApplication(
          String userID,
          String userIP,
          int toa,
          String applicationBaseID)
    throws APIException
    {
    	// As in the NoDescPath variant, the unchecked profile is cached and the constraint-checked
    	// one is returned.
    	NXApplication nxa = getNXApplication(userID, applicationBaseID);
    	return nxa.constraintCheck(userIP, toa);
    }

	/**
	 * Searches the last profile this instance built, not a fresh one. Called before any profile is
	 * fetched, it dereferences a null application and throws NullPointerException.
	 */
	public NXResource findNXResourceByCodePath(String resourcePath) {

		return application.findNXResourceByCodePath(resourcePath);
	}

	public NXResource findNXResourceByDescriptionPath(String resourcePath) {
		return application.findNXResourceByDescriptionPath(resourcePath);
	}

	//profile clear cache
	public void clearCache() throws APIException{
		try {
			// Every failure, including an APIException from execute, is replaced by one with a
			// fixed message, and the original exception is not attached.
			execute("PDE.clearCache", new Vector());
		} catch (Exception e) {
			throw new APIException("Failed to clear Algorithm-Cache");
		}
	}

	/**
	 * Builds the profile from the raw response and stamps it with the caller's userID and
	 * applicationBaseID, not with values from the response. A response too short for
	 * NXApplication.make surfaces as APIException 2810 with the response text appended. Other
	 * runtime exceptions pass through unchanged.
	 */
	private NXApplication makeApplication(String userID, String applicationBaseID, Vector res)
	throws APIException
	{
		NXApplication nxa = null;
		try {
			nxa = NXApplication.make(res);
			nxa.setUserID(userID);
			nxa.setApplicationID(applicationBaseID);
			// Assigned only after make and both setters succeed, so a failed call leaves the
			// previously cached profile in place.
			application = nxa;
		} catch (ArrayIndexOutOfBoundsException aiobe) {
			throw new APIException(2810, "profile info : " + res);
		}

		return nxa;
	}
}
