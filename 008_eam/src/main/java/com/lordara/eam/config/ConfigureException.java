/*
 * Subclass of ListException adding no state; each constructor forwards nothing, a message or a
 * wrapped exception to its superclass.
 */
package com.lordara.eam.config;

import com.lordara.eam.base.ListException;

public class ConfigureException extends ListException {
    public ConfigureException() {
        super();
    }

    public ConfigureException(String cause) {
        super(cause);
    }

    public ConfigureException(Exception cause) {
        super(cause);
    }
}
