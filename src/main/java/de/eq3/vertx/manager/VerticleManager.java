/*
 * Queues verticle deployments and deploys each once the verticle named by its WaitForDeployment
 * has been deployed through this manager and its WaitForCondition is fulfilled. Readiness is
 * rechecked on each deploy call, after each successful deployment and on each fulfilled-condition
 * message, so deployments cascade. The pending list and deployed names are shared and guarded by
 * the manager's monitor.
 */
package de.eq3.vertx.manager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.vertx.manager.contract.Condition;
import de.eq3.vertx.manager.contract.WaitForCondition;
import de.eq3.vertx.manager.contract.WaitForDeployment;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Verticle;
import io.vertx.core.Vertx;

/**
 * Deploys each verticle once the verticles it waits for are deployed through this manager and the
 * condition it waits for is fulfilled.
 */
public class VerticleManager {

    private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(VerticleManager.class);

    private final Vertx vertx;

    /**
     * Simple class names, compared with WaitForDeployment values, so two classes with the same
     * simple name count as one.
     */
    private final Set<String> deployedNames = new HashSet<>();

    private final List<PendingDeployment> pendingDeployments = new ArrayList<>();

    public VerticleManager(Vertx vertx) {
        this.vertx = vertx;
        // A local consumer, so only conditions published on this Vert.x instance trigger a
        // recheck.
        vertx.eventBus().localConsumer(Condition.FULFILLED_ADDRESS, message -> deployReady());
    }

    /**
     * Deploys the verticle as soon as its prerequisites are met; the future carries the deployment id.
     */
    public Future<String> deploy(Verticle verticle, DeploymentOptions options) {
        final Promise<String> promise = Promise.promise();
        synchronized (this) {
            pendingDeployments.add(new PendingDeployment(verticle, options, promise));
        }
        deployReady();
        return promise.future();
    }

    private void deployReady() {
        final List<PendingDeployment> ready = new ArrayList<>();
        synchronized (this) {
            for (PendingDeployment pending : pendingDeployments) {
                // Annotations are read from the runtime class; WaitForCondition is also found on a
                // superclass.
                if (isReady(pending.verticle.getClass())) {
                    ready.add(pending);
                }
            }
            // Ready entries leave the list inside the lock, so a concurrent recheck cannot deploy
            // one entry twice.
            pendingDeployments.removeAll(ready);
        }
        for (PendingDeployment pending : ready) {
            final String name = pending.verticle.getClass().getSimpleName();
            // Runs outside the lock; a failed deployment is not retried and its name is never
            // added, so verticles waiting for it stay pending.
            vertx.deployVerticle(pending.verticle, pending.options).onComplete(result -> {
                if (result.succeeded()) {
                    synchronized (this) {
                        deployedNames.add(name);
                    }
                    deployReady();
                } else {
                    logger.error("Deployment of {} failed", pending.verticle.getClass().getName(), result.cause());
                }
                pending.promise.handle(result);
            });
        }
    }

    private boolean isReady(Class<?> type) {
        final WaitForDeployment deployment = type.getAnnotation(WaitForDeployment.class);
        final WaitForCondition condition = type.getAnnotation(WaitForCondition.class);
        return (deployment == null || deployedNames.contains(deployment.value()))
                && (condition == null || Condition.isFulfilled(vertx, condition.value()));
    }

    private record PendingDeployment(Verticle verticle, DeploymentOptions options, Promise<String> promise) {
    }
}
