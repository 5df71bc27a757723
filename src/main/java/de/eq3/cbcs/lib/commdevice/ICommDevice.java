package de.eq3.cbcs.lib.commdevice;

import java.util.function.Consumer;

/**
 * An opened byte channel to a device, such as a serial port: bytes are sent with send() and the received bytes
 * are handed, as they arrive, to the receiver.
 */
public interface ICommDevice
{
	/**
	 * Chunks carry no framing, so one message can span several receiver calls.
	 */
	void setReceiver(Consumer<byte[]> receiver) throws CommDeviceException;

	void send(byte[] data) throws CommDeviceException;

	void close();
}
