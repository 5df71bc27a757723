/*
 * Tests how VerticleManager holds back deployments. A verticle annotated with WaitForCondition
 * waits until another verticle fulfils that condition, and one annotated with WaitForDeployment
 * waits until the named verticle is deployed. A failing start fails the returned future. Verticles
 * extending Started record their simple class names in a shared list, so a test can check the
 * start order.
 */
package de.eq3.vertx.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import de.eq3.vertx.manager.contract.Condition;
import de.eq3.vertx.manager.contract.EnsuresCondition;
import de.eq3.vertx.manager.contract.WaitForCondition;
import de.eq3.vertx.manager.contract.WaitForDeployment;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Vertx;

class VerticleManagerTest {

    /**
     * Static and thus shared by all tests; the ordering test clears it before use.
     */
    static final List<String> started = new CopyOnWriteArrayList<>();

    static class Started extends AbstractVerticle {
        @Override
        public void start() {
            started.add(getClass().getSimpleName());
        }
    }

    static class Prerequisite extends Started {
    }

    /**
     * Names the prerequisite by its simple class name.
     */
    @WaitForDeployment("Prerequisite")
    static class Dependent extends Started {
    }

    static class Ensuring extends AbstractVerticle {
        /**
         * The condition is fulfilled only when ready is called, not when the verticle is deployed.
         */
        @EnsuresCondition("test.ready")
        public void ready() {
            Condition.fulfilled(this);
        }
    }

    @WaitForCondition("test.ready")
    static class Waiting extends Started {
    }

    private final Vertx vertx = Vertx.vertx();

    private final VerticleManager manager = new VerticleManager(vertx);

    @AfterEach
    void close() throws Exception {
        await(vertx.close());
    }

    @Test
    void holdsBackUntilConditionFulfilled() throws Exception {
        // Deployed first, but it must not start before test.ready is fulfilled.
        final Future<String> waiting = manager.deploy(new Waiting(), new DeploymentOptions());
        final Ensuring ensuring = new Ensuring();
        await(manager.deploy(ensuring, new DeploymentOptions()));
        // Deploying the ensuring verticle alone does not fulfil the condition.
        assertFalse(waiting.isComplete());
        assertFalse(Condition.isFulfilled(vertx, "test.ready"));

        ensuring.ready();
        await(waiting);
        assertTrue(Condition.isFulfilled(vertx, "test.ready"));
    }

    @Test
    void holdsBackUntilWaitedVerticleDeployed() throws Exception {
        started.clear();
        // Deployed before its prerequisite, yet the list shows it started second.
        final Future<String> dependent = manager.deploy(new Dependent(), new DeploymentOptions());
        await(manager.deploy(new Prerequisite(), new DeploymentOptions()));
        await(dependent);
        assertEquals(List.of("Prerequisite", "Dependent"), started);
    }

    @Test
    void failedDeploymentFailsFuture() throws Exception {
        final Future<String> failing = manager.deploy(new AbstractVerticle() {
            @Override
            public void start() {
                throw new IllegalStateException("start failed");
            }
        }, new DeploymentOptions());
        // The start exception reaches the future unchanged, as the cause of the ExecutionException
        // from get.
        assertEquals("start failed", assertThrows(ExecutionException.class, () -> await(failing)).getCause().getMessage());
    }

    private static <T> T await(Future<T> future) throws Exception {
        // Blocks up to five seconds; a failed future surfaces as an ExecutionException.
        return future.toCompletionStage().toCompletableFuture().get(5, TimeUnit.SECONDS);
    }
}
