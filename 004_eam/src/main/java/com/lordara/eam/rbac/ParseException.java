/*
 * Checked exception whose message describes where a promotion expression is malformed.
 */
package com.lordara.eam.rbac;

/**
 * 승격식의 문법 오류.
 */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
