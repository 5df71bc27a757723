/*
 * Wraps one nrjavaserial SerialPort, which the constructor opens and configures, as an
 * ICommDevice. setReceiver registers a port event listener that passes incoming bytes to the
 * receiver, send writes straight to the port's output stream, and close undoes both. The receiver
 * runs from the serial library's event delivery, not in the thread that called setReceiver.
 */
package de.eq3.cbcs.lib.nrjavaserialdevice;

import de.eq3.cbcs.lib.commdevice.CommDeviceException;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.TooManyListenersException;
import java.util.function.Consumer;

/**
 * A serial port opened with nrjavaserial at 115200 baud, 8 data bits, no parity, 1 stop bit.
 */
public class SerialCommDevice implements ICommDevice
{
	/**
	 * The number of milliseconds open() may wait for the port to be released before giving up with
	 * PortInUseException.
	 */
	private static final int OPEN_TIMEOUT_MILLIS = 2000;

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(SerialCommDevice.class);

	private final SerialPort serialPort;

	/**
	 * @throws CommDeviceException with a NoSuchPortException or PortInUseException as cause when the port is
	 *             missing or taken
	 */
	public SerialCommDevice(String port) throws CommDeviceException
	{
		try
		{
			serialPort = (SerialPort) CommPortIdentifier.getPortIdentifier(port).open(SerialCommDevice.class.getName(), OPEN_TIMEOUT_MILLIS);
			// Sets 8N1 at 115200 baud; an unsupported setting ends in CommDeviceException, the
			// same as a missing or busy port.
			serialPort.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		}
		catch (NoSuchPortException | PortInUseException | UnsupportedCommOperationException e)
		{
			throw new CommDeviceException("Could not open serial port " + port, e);
		}
	}

	@Override
	public void setReceiver(Consumer<byte[]> receiver) throws CommDeviceException
	{
		try
		{
			InputStream inputStream = serialPort.getInputStream();
			// The library takes only one listener per port, so a second setReceiver call fails
			// with TooManyListenersException wrapped in CommDeviceException.
			serialPort.addEventListener(event -> {
				if (event.getEventType() == SerialPortEvent.DATA_AVAILABLE)
				{
					try
					{
						// Sizes the buffer to the bytes already available but at least 1, so read
						// gets room even when available() reports 0. The copy below passes on only
						// the bytes read, in a new array each time.
						byte[] buffer = new byte[Math.max(inputStream.available(), 1)];
						int length = inputStream.read(buffer);
						if (length > 0)
						{
							receiver.accept(Arrays.copyOf(buffer, length));
						}
					}
					catch (IOException e)
					{
						// Read errors are logged and dropped, since the listener has no caller to
						// throw to.
						logger.error("Could not read from serial port", e);
					}
				}
			});
			// Without this the port raises no DATA_AVAILABLE events and the listener is never
			// called.
			serialPort.notifyOnDataAvailable(true);
		}
		catch (IOException | TooManyListenersException e)
		{
			throw new CommDeviceException("Could not listen on serial port " + serialPort.getName(), e);
		}
	}

	@Override
	public void send(byte[] data) throws CommDeviceException
	{
		try
		{
			serialPort.getOutputStream().write(data);
			// Flushes after each write so the whole frame is pushed to the port before send
			// returns.
			serialPort.getOutputStream().flush();
		}
		catch (IOException e)
		{
			throw new CommDeviceException("Could not write to serial port " + serialPort.getName(), e);
		}
	}

	@Override
	public void close()
	{
		// Removes the listener first so that no event reaches the receiver while the port closes.
		serialPort.removeEventListener();
		serialPort.close();
	}
}
