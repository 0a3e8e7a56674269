package com.lordara.eam.xmlrpc.ssomsg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * dateTime.iso8601 값의 형식 (yyyyMMdd'T'HH:mm:ss). 하나의 객체를 여럿이 함께 쓰므로 synchronized.
 */
final class Formatter {
	private final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");

	Formatter() {
	}

	synchronized String format(Date date) {
		return format.format(date);
	}

	synchronized Date parse(String str) throws ParseException {
		return format.parse(str);
	}
}
