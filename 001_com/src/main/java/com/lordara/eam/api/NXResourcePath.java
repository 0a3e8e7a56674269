package com.lordara.eam.api;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * <p>The NXResourcePath class handles parsing the NXTachyon resource paths.</p>
 * 
 */

public class NXResourcePath {
	static final Logger logger = Logger.getLogger(NXResourcePath.class);
	/*
	 * resourcePath delimeter
	 */
	protected static final String DELIMITER = "/";
	/**
	 * Char form of DELIMITER, used to test the last character of path for a trailing "/".
	 */
	protected static final char DELIMITER_CHAR = DELIMITER.charAt(0);
	
	/*
	 * resourcePath inner delimeter
	 */
	protected static String INNER_DELIMITER = "/|/";
		
	private static final int NOT_INITIALIZED = -999;
	private String path;
	private String selfPath;
	private String selfValue;
	private String selfValueForDL;
	private NXResourcePath parentPath;
	private int depth = NOT_INITIALIZED;
	private Vector tokens;
	
	/**
	 * default Constructor. 
	 */
	public  NXResourcePath() {
		path = "";
	}
	/**
	 * The (String-only) constructor
	 * 
	 * @param path A string that is the access path the resource
	 */
	public NXResourcePath(String path) {		
		this.path = path;
	}
	/**
	 * the (String-String) Constructor 
	 * 
	 * @param path A string that is the access path the resource
	 * @param delimeter the inner delimiter to use from now on
	 */	
	public NXResourcePath(String path, String delimeter){
		this.path = path;
		// INNER_DELIMITER is static, so this changes the delimiter for every instance whose tokens
		// are not cached yet. makeToken always skips exactly 3 characters, so the delimiter must
		// be three characters long, like "/|/".
		INNER_DELIMITER = delimeter;
	}
	
	/**
	 * 
	 * @return primary key of this resourcePath. it works for both decimal pathString and non-decimal pathString
	 */
	public String getSelfPath() {
		logger.debug(" getSelfPath() selfPath : " + selfPath);
		if(selfPath == null){			
			Vector tokens = makeToken();
			// root path
			if(tokens.size() == 0) return DELIMITER;
			StringBuffer pathBuf = new StringBuffer();
			for(int i=0; i<tokens.size(); i++){
				// Tokens are rejoined with "/", so "/|/1/|/2/|/3" gives tokens 1, 2, 3 and the
				// self path "/1/2/3".
				pathBuf.append(DELIMITER).append((String)tokens.get(i));
			}
			// If the path ends with '/', keep a trailing '/'
			//    - so /index.html and /index.html/ stay distinct.
			if(path.charAt(path.length()-1) == DELIMITER_CHAR) pathBuf.append(DELIMITER);
			selfPath = pathBuf.toString();
		}
		return selfPath;
	}
	
	/**
	 * 
	 * @return primary key of this resource's parent. 
	 * - works for both decimal pathString and non-decimal pathString
	 */
	public NXResourcePath getParentPath() {
		if(parentPath==null) {
			// Uses a fresh token vector, not the cached one, because the removeElementAt below
			// would otherwise shorten the cached tokens and change this path's depth and self
			// value.
			Vector tokens = makeToken(path);
			switch(tokens.size()){
				case 0:
					// Paths of depth 0 and 1 both have the root as parent. A new root object is
					// returned on each call and is not cached.
					return new NXResourcePath(INNER_DELIMITER);
				case 1:
					return new NXResourcePath(INNER_DELIMITER);
				default :
					StringBuffer parentPath = new StringBuffer();
					tokens.removeElementAt(tokens.size()-1);
					for(int i=0; i<tokens.size(); i++){
						// The parent keeps the inner delimiter, so "/|/1/|/2/|/3" gives the parent
						// "/|/1/|/2".
						parentPath.append(INNER_DELIMITER).append((String)tokens.get(i));
					}
					this.parentPath = new NXResourcePath(parentPath.toString());
			}
		}
		return parentPath;
	}
	
	/**
	 * 
	 *  /1/2/3 => 3 / index.html => index.html
	 */
	public String getSelfValue() {
		if(selfValue==null){
			Vector tokens = makeToken();		
			if(tokens.size()==0){
				selfValue = DELIMITER;
			}
			else{
				selfValue = (String)tokens.get(tokens.size()-1);
			}
		}		
		return selfValue;
	}
	/**
	 * <p>
	 * 	If the path ends with the delimeter ("/"), return value with delimeter("/")
	 *  else return value without delimeter("/")
	 *  (transfor semantics of codePath into semantics of legal Directory Path)</p>
	 *  (/1/2/3 => root/branch/leaf )
	 */
	public String getSelfValueForDL() {
		if(selfValueForDL==null){
			Vector tokens = makeToken();
			if(tokens.size()==0){
				selfValueForDL = DELIMITER;
			}
			else{
				selfValueForDL = (path.charAt(path.length()-1) == DELIMITER_CHAR) ? ((String)tokens.get(tokens.size()-1)+DELIMITER) : (String)tokens.get(tokens.size()-1);
			}
		}
		return selfValueForDL;
	}
	
	/**
	 * 
	 * @return whether the passed-in string is the same as the resourcePath
	 */
	public boolean isIdentical(String aPath) {
		
		return getSelfPath().equals(aPath);
	}
	
	/**
	 * 
	 * @return A string repesentation
	 */
	public String toString() {
		return getSelfPath();
	}
	
	/**
	 * 
	 * 	low decimal code means high hierachy
	 * 	ROOT is 0, increasing by 1 for each deeper level
	 * 
	 * 	for tree structure
	 */
	public int getDepth(){
		if(depth==NOT_INITIALIZED){			
			Vector tokens = makeToken();
			depth = tokens.size();
		}
		return depth;
	}
	
	/**
	 * 
	 * @param path a path whose elements are separated by INNER_DELIMITER
	 * @return Vector tokens. tokens.size() <=> tree depths
	 */
	private Vector makeToken(String path){
		Vector res = new Vector();
		if(path.equals(INNER_DELIMITER)){
			return res;
		}
		else{
			// Skips the leading delimiter, and Math.min keeps paths shorter than 3 characters from
			// throwing. An empty last segment is dropped, and a null path throws
			// NullPointerException.
			String parsePath = path.substring(Math.min(3, path.length()));
			while(true){
				int firstIndex = parsePath.indexOf(INNER_DELIMITER);
				if(firstIndex==-1){
					if(parsePath.length() != 0) 
						res.add(parsePath);
					return res;
				}
				else{
					res.add(parsePath.substring(0, firstIndex));
					parsePath = parsePath.substring(firstIndex+3);
				}				
			}
		}
	}
	
	/**
	 * Tokens of this path, computed once and cached.
	 * 
	 * @return Vector tokens, tokens.size() <=> tree depths
	 */
	private Vector makeToken(){
		if(tokens==null){
			tokens = makeToken(path);
		}
		return tokens;
	}
}
