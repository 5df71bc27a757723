/*
 * Checked exception that ByteArrayUtils.validateParameterLength throws for an array of the wrong
 * length.
 */
package de.eq3.cbcs.util.core;

public class InvalidParameterLengthException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidParameterLengthException(String message) {
        super(message);
    }
}
