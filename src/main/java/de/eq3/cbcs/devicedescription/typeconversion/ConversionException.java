package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * Thrown when a parameter value cannot be converted to the type its description gives.
 */
public class ConversionException extends Exception {
}
