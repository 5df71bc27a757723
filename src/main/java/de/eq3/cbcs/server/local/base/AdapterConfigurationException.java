package de.eq3.cbcs.server.local.base;

/**
 * Thrown when the adapter configured under an index has a type that cannot be set up.
 */
public class AdapterConfigurationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AdapterConfigurationException(String type, int index)
	{
		this(type, index, null);
	}

	public AdapterConfigurationException(String type, int index, Throwable cause)
	{
		// Index 1 and type T give "Adapter 1 of type T could not be configured".
		super("Adapter " + index + " of type " + type + " could not be configured", cause);
	}
}
