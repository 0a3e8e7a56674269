/*
 * Connection management failure type, a ListException whose three constructors pass a message or
 * cause unchanged to the parent.
 */
package com.lordara.eam.xmlrpc;

import com.lordara.eam.base.ListException;

public class ConnectionManagerException extends ListException {
	public ConnectionManagerException() {
		super();
	}

	public ConnectionManagerException(String message) {
		super(message);
	}

	public ConnectionManagerException(Exception cause) {
		super(cause);
	}
}
