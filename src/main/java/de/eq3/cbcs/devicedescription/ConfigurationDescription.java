package de.eq3.cbcs.devicedescription;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration parameters a channel type has.
 */
public class ConfigurationDescription {

	private List<ConfigurationParameter> parameters = new ArrayList<>();

	public List<ConfigurationParameter> getParameters() {
		return parameters;
	}

	/**
	 * @return the parameter of that name, or null when the channel type has none
	 */
	public ConfigurationParameter getParameter(String name) {
		// The first parameter whose name matches exactly, case included, wins. A null name matches
		// nothing and gives null.
		for (ConfigurationParameter parameter : parameters) {
			if (parameter.getName().equals(name)) {
				return parameter;
			}
		}
		return null;
	}
}
