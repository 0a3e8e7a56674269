/*
 * Holds an XML-RPC dateTime.iso8601 value as a Date and converts it to and from wire text through
 * one Formatter that all instances share.
 */
package com.lordara.eam.xmlrpc.ssomsg;

import com.lordara.sso.admin.protocol.Content;

import java.text.ParseException;
import java.util.Date;

final class DateTimeData implements XmlRpcData {
	private Date data;

	private final Content type = new Content(XmlRpcDataParser.DATETIME_TYPE_STR.getBytes());

	private final static Formatter dateformat = new Formatter();

	DateTimeData(Date data) {
		this.data = data;
	}

	/**
	 * Surrounding whitespace is trimmed before parsing, and a ParseException becomes an
	 * IllegalArgumentException that names the rejected text.
	 */
	DateTimeData(String data) {
		try {
			this.data = dateformat.parse(data.trim());
		}
		catch (ParseException pe) {
			throw new IllegalArgumentException("Illegal date.iso8601 data: " + data);
		}
	}

	public Content encodeSso() {
		Content dataContent = new Content(dateformat.format(data).getBytes());
		Content ret = new Content(new Content[] {type, dataContent});

		return ret;
	}

	public Object encodeJava() {
		return data;
	}

	public String toString() {
		return data.toString();
	}
}
