package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IChannel;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The configuration values of a device: one map of parameter values per channel, by channel
 * index.
 */
public class PersistentDeviceConfiguration {

	private ArrayList<HashMap<String, Object>> channelConfigurations = new ArrayList<>();

	/**
	 * @return a view of the channel's values: changes to it change this configuration
	 */
	public JsonObject getConfigurationValues(int channelIndex) throws InvalidChannelIndexException {
		return new JsonObject(getChannelConfiguration(channelIndex));
	}

	/**
	 * Puts the values into the channel's values; values of other parameters stay.
	 */
	public void setConfigurationValues(int channelIndex, Map<String, Object> values) throws InvalidChannelIndexException {
		getChannelConfiguration(channelIndex).putAll(values);
	}

	/**
	 * Removing a name that has no value does nothing. A removed described parameter gets its
	 * default again on the next addMissingChannelParameter.
	 */
	public void removeConfigurationValue(int channelIndex, String parameterName) throws InvalidChannelIndexException {
		getChannelConfiguration(channelIndex).remove(parameterName);
	}

	/**
	 * @return the number of channels this configuration holds values for
	 */
	public int getConfigurationSize() {
		return channelConfigurations.size();
	}

	/**
	 * Adds the values of a channel at that index: the default value of each parameter its
	 * description has.
	 */
	public void addChannelConfiguration(HMIPDevice device, int channelIndex) {
		HashMap<String, Object> values = new HashMap<>();
		putMissingDefaultValues(device, channelIndex, values);
		// ArrayList.add(index, ...) inserts, so every later channel moves up by one. The index
		// must lie between 0 and the current size, or IndexOutOfBoundsException is thrown.
		channelConfigurations.add(channelIndex, values);
	}

	/**
	 * Adds empty values for each channel up to that index that has none yet.
	 */
	public void addEmptyChannelConfigurations(int channelIndex) {
		// Afterwards the size is at least channelIndex + 1. Example: size 2 and index 4 add maps
		// at 2, 3 and 4. A negative index adds nothing.
		while (channelConfigurations.size() <= channelIndex) {
			channelConfigurations.add(new HashMap<>());
		}
	}

	/**
	 * Gives each described parameter the channel has no value for its default value.
	 */
	public void addMissingChannelParameter(HMIPDevice device, int channelIndex) {
		// An index outside the list throws IndexOutOfBoundsException here, not
		// InvalidChannelIndexException.
		putMissingDefaultValues(device, channelIndex, channelConfigurations.get(channelIndex));
	}

	private static void putMissingDefaultValues(HMIPDevice device, int channelIndex, Map<String, Object> values) {
		IChannel channel = device.getChannel(channelIndex);
		// A stored channel the device no longer has gets no defaults.
		if (channel == null) {
			return;
		}
		for (ConfigurationParameter parameter : channel.getChannelDescription().getChannelTypeDescription().getConfigurationDescription()
				.getParameters()) {
			// Values already there are kept. HashMap.putIfAbsent treats a key mapped to null as
			// absent, so that key gets the default.
			values.putIfAbsent(parameter.getName(), parameter.getDefaultValue());
		}
	}

	/**
	 * Returns the stored map itself, so callers change this configuration in place. Indexes
	 * outside 0 to size-1, negative ones included, throw InvalidChannelIndexException.
	 */
	private HashMap<String, Object> getChannelConfiguration(int channelIndex) throws InvalidChannelIndexException {
		if (channelIndex < 0 || channelIndex >= channelConfigurations.size()) {
			throw new InvalidChannelIndexException(channelIndex);
		}
		return channelConfigurations.get(channelIndex);
	}
}
