package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * Why a local adapter could not be brought up.
 */
public enum AccessPointErrorType
{
	LOCAL_ADAPTER_INITIALIZATION_ERROR,
	/**
	 * These correspond to the NoSuchPortException and PortInUseException causes of
	 * CommDeviceException.
	 */
	LOCAL_ADAPTER_NO_SUCH_PORT,
	LOCAL_ADAPTER_PORT_IN_USE
}
