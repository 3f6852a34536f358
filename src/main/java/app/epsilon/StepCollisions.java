package app.epsilon;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Step collision helpers for a predicted player: whether the player steps on a block, and the
 * collection of step results from the player and from an alternative copy.
 */
final class StepCollisions {
    private StepCollisions() {}

    /**
     * Whether the binding is full and the player's move state is of the step-on kind.
     */
    static boolean canStepOn(PredictionPlayer player, BlockStateLookup binding) {
        return binding.isFull() && player.physics.moveState.kind() == StepKind.STEP_ON;
    }

    /**
     * Applies {@code function} to the player. If any result is touching, it is also applied to a
     * copy marked with the alternative kind, and the copy's touching results are added. Every
     * result is flushed before the list is returned.
     */
    static List collectSteps(PredictionPlayer player, Function function,
            StepCounter counters) {
        counters.recordStep();
        // Copied before attacked is set and before the function runs, so the alternative run
        // starts from the state before any step.
        PredictionPlayer copy = player.copy();
        player.physics.attacked = StepKind.ORIGINAL;
        List list = (List) function.apply(player);
        // With an empty or non-touching result list the copy is never run.
        if (list.stream().anyMatch(binding -> ((PredictionPlayer) ((Binding) binding).value()).physics.touching)) {
            // The copy runs with the alternative kind; only its touching results are kept.
            copy.physics.attacked = StepKind.ALTERNATIVE;
            // Copied so the list returned by the function is never modified.
            list = new ArrayList(list);
            List<Binding> list2 = (List<Binding>) function.apply(copy);
            for (Binding binding : list2) {
                if (((PredictionPlayer) binding.value()).physics.touching) {
                    list.add(binding);
                }
            }
        }
        // Flushing waits until both runs are done, so results taken from the copy are flushed too.
        for (Binding binding : (List<Binding>) list) {
            ((PredictionPlayer) binding.value()).physics.flush();
        }
        return list;
    }
}
