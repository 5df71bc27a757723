package de.eq3.cbcs.util.core;

/**
 * Thrown when a verticle cannot be deployed and the program cannot work without it.
 */
public class FatalDeploymentException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers need not declare it.
     */
    public FatalDeploymentException(String message, Throwable cause) {
        super(message, cause);
    }
}
