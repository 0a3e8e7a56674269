/*
 * Splits a resource path whose segments are separated by INNER_DELIMITER and derives the
 * "/"-separated path, last segment, depth and parent path from that token list. Each result is
 * cached in its own field on first call, so path must not change afterwards.
 */
package com.lordara.eam.api;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
<p>
resource의 경로를 다루기 위한 class. <br/>
내부 경로는 INNER_DELIMITER로 구분되며, getSelfPath()는 "/"로 구분된 경로를 돌려준다. <br/>
원래 경로가 "/"로 끝나면 getSelfPath()의 결과도 "/"로 끝난다.
</p>

@see		NXResourceSet
 */
public class NXResourcePath {

	static final Logger logger = Logger.getLogger(NXResourcePath.class);
	
	protected static final String DELIMITER = "/";
	protected static final char DELIMITER_CHAR = DELIMITER.charAt(0);
	
	/**
	 * Not final and static, so the two-argument constructor replaces it for every instance; tokens
	 * already cached keep the old split.
	 */
	protected static String INNER_DELIMITER = "/|/";
	private static final int NOT_INITIALIZED = -999;
	private String path = null;
	private String selfPath = null;
	private String selfValue = null;
	private String selfValueForDL = null;
	private NXResourcePath parentPath = null;
	/**
	 * -999 marks depth as not yet computed, because 0 is a valid depth for the root.
	 */
	private int depth = NOT_INITIALIZED;
	private Vector tokens = null;

	public NXResourcePath() {
		this.path = "";
	}
	
/**	
 * @param path INNER_DELIMITER로 시작하고 구분되는 경로.		
 */	
	public NXResourcePath(String path) {
		this.path = path;
	}
	
    public NXResourcePath(String path, String delimeter) {
        this.path = path;
        this.INNER_DELIMITER = delimeter;
    }
    
	public String getSelfPath() {
	    logger.debug(" getSelfPath() selfPath : " + selfPath);
		if (selfPath == null) {
			Vector tokens = makeToken();
			if (tokens.size() == 0) {
				// An empty path or a bare INNER_DELIMITER yields "/" without caching, so
				// path.charAt below is never reached on an empty string.
				return "/";
			}
			
			StringBuffer pathBuf = new StringBuffer();
			
			for (int i = 0; i < tokens.size(); i++) {
				pathBuf.append("/").append(tokens.get(i));
			}
			
			// Example: "/|/a/|/b/|/" splits to [a, b] because the empty tail is dropped, giving
			// "/a/b", and the trailing '/' makes it "/a/b/".
			if (path.charAt(path.length() - 1) == DELIMITER_CHAR) {
				pathBuf.append("/");				
			}
			
			selfPath = pathBuf.toString();	
		}
		
		return selfPath;		
	}
	
	
	public NXResourcePath getParentPath() {
		if (parentPath == null) {
			Vector tokens = makeToken(path);
			
			switch (tokens.size()) {
				// With zero or one segment the parent is the root; these results are built anew on
				// each call and not cached.
				case 0 : return new NXResourcePath(INNER_DELIMITER);
				case 1 : return new NXResourcePath(INNER_DELIMITER);
			}
			
			StringBuffer parentPath = new StringBuffer();

			tokens.removeElementAt(tokens.size() -1);
			
			for (int i = 0; i < tokens.size(); i++) {
				parentPath.append(INNER_DELIMITER).append(tokens.get(i));
			}
			
			this.parentPath = new NXResourcePath(parentPath.toString());
		}
		
		return this.parentPath;		
	}	
	
	public String getSelfValue() {
		if (selfValue == null) {
			Vector tokens = makeToken();
			if (tokens.size() == 0) {
				selfValue = "/";
			} else {
				selfValue = (String) tokens.get(tokens.size() - 1);
			}
		}
		
		return selfValue;
	}

	public String getSelfValueForDL() {
		if (selfValueForDL == null) {
			Vector tokens = makeToken();
			if (tokens.size() == 0) {
				selfValueForDL = "/";
			} else {				
				// Same last segment as getSelfValue, plus "/" when the raw path ends with '/':
				// "/|/a/|/b/|/" gives "b/".
				selfValueForDL = (path.charAt(path.length() - 1) == DELIMITER_CHAR) ? (String) tokens.get(tokens.size() - 1) + "/" : (String) tokens.get(tokens.size() - 1);
			}
		}
		
		return selfValueForDL;
	}
	
	public boolean isIdentical(String aPath) {		 
		// Compares the "/"-form, so aPath must use "/" separators and match any trailing slash
		// exactly.
		return getSelfPath().equals(aPath) ;
	}
	
	public String toString() {
		return getSelfPath();
	}
	
	public int getDepth() {
		if (depth == NOT_INITIALIZED) {
			Vector tokens = makeToken();
			depth = tokens.size();
		}
		
		return depth;
	}
	
	private Vector makeToken(String path) {
		Vector res = new Vector(); 
		if (path.length() == 0 || path.equals(INNER_DELIMITER)) {
			return res;
		}
		// Assumes path starts with INNER_DELIMITER and just skips its length; a segment between
		// two adjacent delimiters is kept as an empty string.
		String parsePath = path.substring(INNER_DELIMITER.length());

		while (true) {
			int firstIndex = parsePath.indexOf(INNER_DELIMITER);
			if (firstIndex == -1) {
				if (parsePath.length() != 0) {
					res.add(parsePath);
				}
				break;
			}

			res.add(parsePath.substring(0, firstIndex));
			parsePath = parsePath.substring(firstIndex + INNER_DELIMITER.length());
		} 
		
		return res;
	}
		
	
	private Vector makeToken() {
		if (tokens == null) {
			tokens = makeToken(path);
		}
		
		return tokens;
	}
}
