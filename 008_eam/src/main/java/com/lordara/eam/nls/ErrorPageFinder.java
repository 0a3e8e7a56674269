/*
 * Returns the first configured application context the URL starts with, joined to Environment's
 * error page, or "N/A" when none matches.
 */
package com.lordara.eam.nls;

import java.util.List;

public class ErrorPageFinder {
	
	/**
	 * Read once at class load, so Environment.setConfig must have run first.
	 */
	private static List applicationContextList = Environment.getApplicationContextList();
	
	public static String getErrorPage(String uurl) {
		int n = applicationContextList.size();
		for (int i=0;i<n;i++) {
			String nlsContext = (String)applicationContextList.get(i);
			if (uurl.startsWith(nlsContext)) {
				return nlsContext + Environment.getErrorPage();
			}
		}
		return "N/A";
	}
	 
}
