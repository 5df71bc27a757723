package de.eq3.cbcs.lib.nrjavaserialdevice;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.eq3.cbcs.lib.commdevice.CommDeviceException;

import gnu.io.NoSuchPortException;

import org.junit.jupiter.api.Test;

class SerialCommDeviceTest
{
	@Test
	void missingPortGivesNoSuchPortCause()
	{
		CommDeviceException e = assertThrows(CommDeviceException.class, () -> new SerialCommDevice("/dev/ttyNoSuchPort"));
		assertInstanceOf(NoSuchPortException.class, e.getCause());
	}
}
