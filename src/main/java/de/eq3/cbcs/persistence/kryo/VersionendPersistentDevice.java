package de.eq3.cbcs.persistence.kryo;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDevice;

/**
 * A stored device record with the release version of its data; KryoPersistenceWorker migrates
 * records below the newest release version.
 */
public class VersionendPersistentDevice extends PersistentDevice {

	/**
	 * The newest release version that KryoPersistenceWorker migrates to.
	 */
	private static final int NEWEST_RELEASE_VERSION = 13;

	/**
	 * Kryo restores this with the record; 0 marks a record taken over from one saved before
	 * release versions.
	 */
	private int releaseVersion;

	/**
	 * Kryo calls this and then sets releaseVersion to the stored value.
	 */
	private VersionendPersistentDevice() {
		// for Kryo
	}

	/**
	 * A new record of the device, already at the newest release version.
	 */
	public VersionendPersistentDevice(ShareableHMIPDevice device) {
		super(device);
		this.releaseVersion = NEWEST_RELEASE_VERSION;
	}

	/**
	 * Takes over a record stored before release versions existed, at release version 0.
	 */
	public VersionendPersistentDevice(PersistentDevice persistentDevice) {
		// The configurations and link lists are shared with the given record, not copied.
		super(persistentDevice);
		this.releaseVersion = 0;
	}

	public int getReleaseVersion() {
		return releaseVersion;
	}

	public void setReleaseVersion(int releaseVersion) {
		this.releaseVersion = releaseVersion;
	}
}
