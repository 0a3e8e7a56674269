package com.lordara.eam.logmanager;

/**
 * 접근 로그(logger "accesslog") 한 줄, Common Log Format:
 * host ident authuser [date] "request" status bytes
 */
public class CommonLogFormat {
	private String[] fields;

	public CommonLogFormat(String host, String ident, String authUser,
			String date, String request, String status, String bytes) {
		fields = new String[] { host, ident, authUser, date, request, status, bytes };
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] == null) {
				fields[i] = "-";
			}
		}
	}

	public String toString() {
		return fields[0] + " " + fields[1] + " " + fields[2] + " [" + fields[3]
				+ "] \"" + fields[4] + "\" " + fields[5] + " " + fields[6];
	}
}
