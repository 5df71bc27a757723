package de.eq3.cbcs.devicemanagement.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the getter of a persisted device property: its place in the stored record and its name
 * in an exported device.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PersistentProperty {

	/**
	 * Must be unique per class; Annotated orders the record by this index, ascending.
	 */
	int index();

	String name();
}
