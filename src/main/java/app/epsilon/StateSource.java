/*
 * Sealed over three sources, each giving a node and resolving one per session, tick and counter.
 */
package app.epsilon;

import java.util.UUID;

sealed interface StateSource permits TimedSource, GuardedSource, ResolvedSource {
    Node state();

    Node resolve(UUID sessionId, long tick, StepCounter counter);
}
