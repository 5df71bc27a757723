package de.eq3.cbcs.devicemanagement.persistence;

import java.lang.reflect.Method;

/**
 * One persisted property: its name, its getter and, for an enum, the enum's getValue, which gives
 * the stored value.
 */
public class PropertyHolder {

	private final String name;
	private final Method getter;
	private final Method valueGetter;

	PropertyHolder(String name, Method getter) {
		this.name = name;
		this.getter = getter;
		try {
			// Looked up once here, so an enum without a public getValue() fails at construction,
			// not on the first read.
			this.valueGetter = getter.getReturnType().isEnum() ? getter.getReturnType().getMethod("getValue") : null;
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("The enum of property " + name + " has no getValue()", e);
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the simple name of the stored value's type, e.g. "String", "int" or "byte"
	 */
	public String getType() {
		// An enum reports its getValue() return type. For example, an InclusionState property
		// gives "int".
		return (valueGetter != null ? valueGetter : getter).getReturnType().getSimpleName();
	}

	Object getValue(Object object) {
		try {
			Object value = getter.invoke(object);
			// An enum property yields its number, not the constant itself.
			return valueGetter != null ? valueGetter.invoke(value) : value;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("The property " + name + " could not be read", e);
		}
	}
}
