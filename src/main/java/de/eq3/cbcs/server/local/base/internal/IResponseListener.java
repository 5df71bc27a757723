package de.eq3.cbcs.server.local.base.internal;

/**
 * Gets the radio module's answer to ShareableHomeMaticIPTRXCommAdapter.configure.
 */
public interface IResponseListener
{
	/**
	 * False means the module refused the configuration.
	 */
	void onResponse(boolean accepted);
}
