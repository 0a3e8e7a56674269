package com.lordara.eam.nls;

import java.util.List;

/**
 * This class manages Error page information.
 *
 * @see com.lordara.eam.nls.Environment
 */
public class ErrorPageFinder {

	/**
	 * NLS service Application Context List.
	 */
	private static List applicationContextList = Environment.getApplicationContextList();
	
	/**
	 * Returns Error page address corresponding to requested uurl.
	 *
	 * @param uurl          A string parameter of url.
	 * @return Returns Error page address corresponding to requested uurl.
	 */
	public static String getErrorPage(String uurl){
		for(int i=0, n=applicationContextList.size(); i<n; i++){
			String nlsContext = (String)applicationContextList.get(i);
			if(uurl.startsWith(nlsContext)){
				return nlsContext + Environment.getErrorPage();
			}
		}
		return "N/A";
	}
}
