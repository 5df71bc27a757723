package de.eq3.cbcs.devicedescription;

/**
 * A configuration parameter of a channel type and the value a new configuration gets.
 */
public class ConfigurationParameter {

	private String name;
	/**
	 * Held as Object because parameters differ in type, so callers cast to the type the parameter
	 * needs.
	 */
	private Object defaultValue;

	public String getName() {
		return name;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}
}
