package de.eq3.cbcs.devicemanagement.persistence;

import java.lang.reflect.Method;
import java.util.TreeMap;

/**
 * The persisted properties of a class, read from its {@link PersistentProperty} getters, and their
 * values on one object.
 */
public class Annotated {

	private final Object object;
	private final TreeMap<Integer, PropertyHolder> properties = new TreeMap<>();

	public Annotated(Object object) {
		this(object.getClass(), object);
	}

	/**
	 * Without an object, only the property list is usable; getValue has no object to read from.
	 */
	public Annotated(Class<?> type) {
		this(type, null);
	}

	private Annotated(Class<?> type, Object object) {
		this.object = object;
		// getMethods covers public methods only, inherited ones included. A non-public annotated
		// getter is not seen.
		for (Method method : type.getMethods()) {
			PersistentProperty property = method.getAnnotation(PersistentProperty.class);
			if (property != null) {
				// A repeated index replaces the getter stored earlier under that index.
				properties.put(property.index(), new PropertyHolder(property.name(), method));
			}
		}
	}

	/**
	 * @return the properties by index, in ascending order
	 */
	public TreeMap<Integer, PropertyHolder> getProperties() {
		return properties;
	}

	/**
	 * @return the stored value of the property on the object; an enum gives its value
	 */
	public Object getValue(PropertyHolder property) {
		return property.getValue(object);
	}
}
