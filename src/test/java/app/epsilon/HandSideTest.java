package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class HandSideTest {
    @Test
    void startBeginsAFreshStateAndResetDropsIt() {
        HandSide started = HandSide.EMPTY.advance(Transition.START, new Tick(5, 0));
        assertEquals(new HandSide(5, 0, false), started);
        // RESET never reads the tick.
        assertSame(HandSide.EMPTY, started.advance(Transition.RESET, null));
    }
}
