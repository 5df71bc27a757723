package de.eq3.cbcs.lib.commdevice;

/**
 * Thrown when a comm device cannot be opened or used; the cause tells why.
 */
public class CommDeviceException extends Exception
{
	/**
	 * Kept fixed so that serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	public CommDeviceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
