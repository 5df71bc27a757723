package de.eq3.vertx.manager.contract;

import java.lang.reflect.Method;

import io.vertx.core.Verticle;
import io.vertx.core.Vertx;

/**
 * Conditions fulfilled per Vert.x instance; each newly fulfilled one is published on {@link #FULFILLED_ADDRESS}.
 */
public final class Condition {

    /** Event bus address that receives the name of each fulfilled condition. */
    public static final String FULFILLED_ADDRESS = "vertx.manager.condition.fulfilled";

    private static final String MAP_NAME = "vertx.manager.conditions";

    private Condition() {
    }

    /**
     * Fulfils every condition the verticle's class (or a superclass) names with {@link EnsuresCondition}
     * on itself or on one of its methods.
     */
    public static void fulfilled(Verticle verticle) {
        // Superclasses are walked because EnsuresCondition is not inherited, and
        // getDeclaredMethods sees only the class itself.
        for (Class<?> type = verticle.getClass(); type != null; type = type.getSuperclass()) {
            fulfil(verticle.getVertx(), type.getAnnotation(EnsuresCondition.class));
            // Declared methods include private ones. An annotated method fulfils its condition
            // whether or not it has run.
            for (Method method : type.getDeclaredMethods()) {
                fulfil(verticle.getVertx(), method.getAnnotation(EnsuresCondition.class));
            }
        }
    }

    /** Whether the named condition has been fulfilled on this Vert.x instance. */
    public static boolean isFulfilled(Vertx vertx, String name) {
        // The map is local to this Vert.x instance, so conditions are not shared across instances.
        return vertx.sharedData().getLocalMap(MAP_NAME).containsKey(name);
    }

    private static void fulfil(Vertx vertx, EnsuresCondition condition) {
        // putIfAbsent publishes each condition only once, even when fulfilled is called again or
        // from several threads.
        if (condition != null && vertx.sharedData().getLocalMap(MAP_NAME).putIfAbsent(condition.value(), true) == null) {
            vertx.eventBus().publish(FULFILLED_ADDRESS, condition.value());
        }
    }
}
