package com.lordara.eam.api;

import com.lordara.eam.base.APIException;

import java.util.Vector;

/**
 * NEXESS API for Profile of the user.
 * 
 * User can use NXProfile to get Profile information of the user at authentication.  
 */
public class NXProfile extends NXSuperAPI {
    /**
     * Holds the profile built by the most recent successful lookup. Each lookup replaces it, and
     * the find methods at the end read it.
     */
    private NXApplication application;
    

    /**
     * Constructor.
     * @param con		NXContext
     * @see		NXContext
     */
    public NXProfile(NXContext con) {
        super(con);
    }
    
    
    /**
     * Returns user's profile. 
     * @param	userID	User ID
     * @param	applicationBaseID	Application ID
     * @return	NXApplication
     * @see		NXApplication
     */
    public NXApplication getNXApplication(String userID, String applicationBaseID) throws APIException {
    	Vector args = new Vector();
    	args.add(userID);
    	args.add(applicationBaseID);

    	Vector res = execute("PDE.getProfile", args);
    	NXApplication nxa = null;
    	try{
    		nxa = makeApplication(userID, applicationBaseID, res); 
    		return nxa;
    	}catch(APIException apie){
    		throw apie;
    	}
    }

    /**
     * Returns user's profile. 
     * @param	userID	User ID
     * @param	applicationBaseID	Application ID
     * @param	searchPath	Begin path of search path
     * @param	searchLevel	End path of search path
     * @return	NXApplication
     * @see		NXApplication
     */
    public NXApplication getNXApplication(String userID, 
    		String applicationBaseID,
			String searchPath, 
			int searchLevel) throws APIException {
    	// A null search path is sent as an empty string, so the argument list keeps four entries
    	// in a fixed order. The level is sent as a decimal string; for example, 2 becomes "2".
    	if (searchPath == null) searchPath="";
    	
    	Vector args = new Vector();
    	args.add(userID);
    	args.add(applicationBaseID);
		args.add(searchPath);
		args.add( new Integer(searchLevel).toString() );
    	
    	Vector res = execute("PDE.getProfile", args);
    	NXApplication nxa = null;
    	try{
    		nxa = makeApplication(userID, applicationBaseID, res); 
    		return nxa;
    	}catch(APIException apie){
    		throw apie;
    	}
    }

    /**
     * Returns user's profile. 
     * @param	userID	User ID
     * @param	applicationBaseID	Application ID
     * @param	searchPath	Begin path of search path
     * @param	searchLevel	End path of search path
     * @param	localIP	Local IP
     * @return	NXApplication
     * @see		NXApplication
     */
    public NXApplication getNXApplication(String userID, 
    		String applicationBaseID,
			String searchPath, 
			int searchLevel, 
			String localIP) throws APIException {
    	// localIP is added unchecked as the fifth argument, and null is passed through.
    	if (searchPath == null) searchPath="";
    	
    	Vector args = new Vector();
    	args.add(userID);
    	args.add(applicationBaseID);
		args.add(searchPath);
		args.add( new Integer(searchLevel).toString() );
		args.add(localIP);
    	
    	Vector res = execute("PDE.getProfile", args);
    	NXApplication nxa = null;
    	try{
    		nxa = makeApplication(userID, applicationBaseID, res); 
    		return nxa;
    	}catch(APIException apie){
    		throw apie;
    	}
    }
    
    /**
     * Returns user's profile without description-path. 
     * @param	userID	User ID
     * @param	applicationBaseID	Application ID
     * @return	NXApplication
     * @see		NXApplication
     */
    public NXApplication getNXApplicationNoDescPath(String userID, String applicationBaseID) throws APIException {
    	Vector args = new Vector();
    	args.add(userID);
    	args.add(applicationBaseID);

    	Vector res = execute("PDE.getProfileNoDescPath", args);
    	NXApplication nxa = null;
    	try{
    		nxa = makeApplication(userID, applicationBaseID, res); 
    		return nxa;
    	}catch(APIException apie){
    		throw apie;
    	}
    }
    
    /**
     * Returns user's profile without description-path. 
     * @param	userID	User ID
     * @param	applicationBaseID	Application ID
     * @param	searchPath	Begin path of search path
     * @param	searchLevel	End path of search path
     * @return	NXApplication
     * @see		NXApplication
     */
    public NXApplication getNXApplicationNoDescPath(String userID, String applicationBaseID, String searchPath, int searchLevel) throws APIException {
    	if (searchPath == null) searchPath="";
    	
    	Vector args = new Vector();
    	args.add(userID);
    	args.add(applicationBaseID);
    	args.add(searchPath);
    	args.add( new Integer(searchLevel).toString() );
    	
    	Vector res = execute("PDE.getProfileNoDescPath", args);
    	NXApplication nxa = null;
    	try{
    		nxa = makeApplication(userID, applicationBaseID, res); 
    		return nxa;
    	}catch(APIException apie){
    		throw apie;
    	}
    }
    
    /**
     * Returns user's profile without description-path. 
     * @param	userID	User ID
     * @param	applicationBaseID	Application ID
     * @param	searchPath	Begin path of search path
     * @param	searchLevel	End path of search path
     * @param	localIP	Local IP
     * @return	NXApplication
     * @see		NXApplication
     */
    public NXApplication getNXApplicationNoDescPath(String userID, String applicationBaseID, String searchPath, int searchLevel, String localIP) throws APIException {
    	if (searchPath == null) searchPath="";
    	
    	Vector args = new Vector();
    	args.add(userID);
    	args.add(applicationBaseID);
    	args.add(searchPath);
    	args.add( new Integer(searchLevel).toString() );
    	args.add(localIP);
    	
    	Vector res = execute("PDE.getProfileNoDescPath", args);
    	NXApplication nxa = null;
    	try{
    		nxa = makeApplication(userID, applicationBaseID, res); 
    		return nxa;
    	}catch(APIException apie){
    		throw apie;
    	}
    }
    
    /**
     * Get Profile information from IMMS. 
     * @param	user_id	User ID
     * @param	context_id	Context ID
     * @return	Vector
     * @see		Vector
     */
    public Vector getProfileFromIMMS(String user_id, String context_id) throws APIException{
    	Vector args = new Vector();
    	args.add(user_id);
    	args.add(context_id);
    	
    	return execute("PDE.getProfileFromIMMS", args);
    }
    
    public boolean hasProfile(String user_id, String code) throws APIException{
    	Vector args = new Vector();
    	args.add(user_id);
    	args.add(code);
    	
    	return execute("PDE.hasProfile", args, false);
    }
    
    /**
     * Verifies constraints of user.
     * This method calls {@link #getNXApplicationNoDescPath(String, String)} and {@link NXApplication#constraintCheck(String, int)}. 
     * 
     * @param	userID	User ID
     * @param	userIP	User IP
     * @param	toa	User Time of Access
     * @param	applicationBaseID	Application ID
     * @return	NXApplication
     * @see		NXApplication
     */
    public NXApplication getNXApplicationNoDescPath(String userID, String userIP, int toa, String applicationBaseID) throws APIException {
    	// This uses the two-argument lookup, so no search path or level applies before the
    	// constraint check.
    	NXApplication nxa = getNXApplicationNoDescPath(userID, applicationBaseID);
    	return nxa.constraintCheck(userIP, toa);
    }
    
    
    private NXApplication makeApplication(String userID, String applicationBaseID, Vector res) throws APIException {
    	NXApplication nxa = null;
		try{
			nxa = NXApplication.make(res);
			nxa.setUserID(userID);
			nxa.setApplicationID(applicationBaseID);
			// The profile is cached before constraintCheck runs, so the find methods see it even
			// if the caller's later constraintCheck fails.
			application = nxa;
			return nxa;
		}catch(ArrayIndexOutOfBoundsException aiobe){
			throw new APIException(2810, "profile info : "+res);
		}
    }
    
    
    /**
     * Clears algorithm cache.
     * No return value.
     */
	public void clearCache() throws APIException {
		try {
			execute("PDE.clearCache", new Vector());
		} catch(Exception e) {
			throw new APIException("Failed to clear Algorithm-Cache");
		}
	}
    
	public boolean isDuplicatedLogin(String userID, String localIP) throws APIException {
		Vector args=new Vector();
		args.add(userID);
		args.add(localIP);
		
		Vector res=execute("PDE.isDuplicatedLogin", args);
		// Only a first element equal to "TRUE", in any case, gives true; null or any other value
		// gives false. An empty reply throws ArrayIndexOutOfBoundsException.
		String retValue=(String)res.get(0);
		
		return "TRUE".equalsIgnoreCase(retValue);
	}
    
    /**
     * Verifies constraints of user.
     * This method calls {@link #getNXApplication(String, String)} and {@link NXApplication#constraintCheck(String, int)}. 
     *
     * @param	userID	User ID
     * @param	userIP	User IP
     * @param	toa	User Time of Access
     * @param	applicationBaseID	Application ID
     * @return	NXApplication
     * @see		NXApplication
     */
    public NXApplication getNXApplication(String userID, String userIP, int toa, String applicationBaseID) throws APIException {
    	// This overload differs from the four-argument search overload by the int in third
    	// position. Passing the argument kinds in the other order selects the other method. It
    	// returns whatever constraintCheck returns.
    	NXApplication nxa = getNXApplication(userID, applicationBaseID);
    	return nxa.constraintCheck(userIP, toa);
    }
    
	public NXResource findNXResourceByCodePath(String resourcePath) {
		// This throws NullPointerException if no lookup has succeeded yet, because application is
		// still null. Results always come from the most recent profile, not from one chosen by the
		// caller.
		return application.findNXResourceByCodePath(resourcePath);
	}

	public NXResource findNXResourceByDescriptionPath(String resourcePath) {
		return application.findNXResourceByDescriptionPath(resourcePath);
	}
}
