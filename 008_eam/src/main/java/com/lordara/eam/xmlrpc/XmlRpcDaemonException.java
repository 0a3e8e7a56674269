/*
 * Checked error type for the XML-RPC daemon, a ListException subtype whose four constructors each
 * pass message and cause straight to the parent.
 */
package com.lordara.eam.xmlrpc;

import com.lordara.eam.base.ListException;

public class XmlRpcDaemonException extends ListException {
    public XmlRpcDaemonException() {
        super();
    }

    public XmlRpcDaemonException(String message) {
        super(message);
    }

    public XmlRpcDaemonException(Exception cause) {
        super(cause);
    }
    
    public XmlRpcDaemonException(String message, Exception cause) {
        super(message, cause);
    }
}
