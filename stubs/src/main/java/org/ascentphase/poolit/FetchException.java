/* Replacement for the org.ascentphase.poolit library (not available). */
package org.ascentphase.poolit;

public class FetchException extends Exception {
    public FetchException(String message) { super(message); }
}
