/*
 * Checked exception with an optional message; callers must catch or declare it.
 */
package com.lordara.eam.base;

public class DelimiterException extends Exception {

    public DelimiterException() {
        super();
    }

    public DelimiterException(String msg) {
        super(msg);
    }
}
