package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class PredictionQueueTest {
    @Test
    void aStepOfThePredictionQueueStillSeesTheStateItStepsFrom() {
        // MovementPredictor.simulateEntity, run by moveTo, replaces and reads the current state
        // while it steps (replaceWith, then getCurrent for the sample buffer).
        NavigationHistory queue = new NavigationHistory();
        PredictionPlayer first = new PredictionPlayer(new NodeState(), null, null, null, new StepCounter(), null);
        PredictionPlayer next = new PredictionPlayer(new NodeState(), null, null, null, new StepCounter(), null);
        queue.start(first);
        queue.moveTo(player -> {
            queue.replaceWith(next);
            assertSame(next, queue.getCurrent());
            return player;
        });
        assertSame(first, queue.getCurrent());
    }
}
