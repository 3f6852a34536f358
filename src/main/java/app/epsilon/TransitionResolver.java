package app.epsilon;

import java.util.List;
import java.util.function.Consumer;

/**
 * Decides the sneak transition of a branch and finishes it.
 */
final class TransitionResolver {

    private TransitionResolver() {
    }

    /**
     * Whether a sneak state is consistent with the recorded inputs: unchanged sneaking always is;
     * a change must show as a sneak input in one of the inputs.
     */
    static boolean matchesSneak(boolean wasSneaking, boolean sneaking, List inputs) {
        if (wasSneaking == sneaking) {
            return true;
        }
        for (Object input : inputs) {
            if (input instanceof DirectionInput d && d.sneak() == sneaking) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finishes the transition of a session that moved with the given input: the finisher runs on
     * the session's physics and the session is the one that goes on.
     */
    static PredictionPlayer resolve(PredictionPlayer session, DirectionInput input, Consumer<NodeState> finish) {
        session.lastInputState = input;
        finish.accept(session.physics);
        return session;
    }
}
