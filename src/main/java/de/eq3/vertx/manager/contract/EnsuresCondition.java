package de.eq3.vertx.manager.contract;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the condition that the verticle fulfils with {@link Condition#fulfilled}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface EnsuresCondition {

    // Runtime retention lets Condition read it by reflection; subclasses are covered by Condition
    // walking superclasses.
    String value();
}
