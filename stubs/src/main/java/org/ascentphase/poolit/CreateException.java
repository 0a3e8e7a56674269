/* Replacement for the org.ascentphase.poolit library (not available). */
package org.ascentphase.poolit;

public class CreateException extends Exception {
    public CreateException(String message) { super(message); }
}
