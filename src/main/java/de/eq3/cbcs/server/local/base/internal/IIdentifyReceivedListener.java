package de.eq3.cbcs.server.local.base.internal;

/**
 * Gets the radio module's answer to ShareableHomeMaticIPTRXCommAdapter.getSGTIN.
 */
public interface IIdentifyReceivedListener
{
	/**
	 * The SGTIN becomes the access point id in HMIPTRXInitialResponseListener.
	 */
	void onIdentifyReceived(int requestId, String sgtin, int manufacturerCode, int deviceType);
}
