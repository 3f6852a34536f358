package app.epsilon;

import static app.epsilon.TestSupport.SAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PredictionPartsTest {
    @Test
    void guardRefusesAHeldSlotOnlyInDefaultMode() {
        ValueSmoother handle = new ValueSmoother(0);
        handle.secondary.hold(3);
        assertThrows(IllegalStateException.class, () -> new Guard(handle, StepKind.DEFAULT, 3).checkState());
        new Guard(handle, StepKind.DEFAULT, 2).checkState();
        new Guard(handle, StepKind.STEP_ON, 3).checkState();
        handle.secondary.release(3);
        new Guard(handle, StepKind.DEFAULT, 3).checkState();
    }

    @Test
    void clientSendsThePacketForWhatChanged() {
        assertEquals(InputKind.POSITION_ROTATION, InputClassifier.classify(true, true, true));
        assertEquals(InputKind.POSITION, InputClassifier.classify(true, false, true));
        assertEquals(InputKind.ROTATION, InputClassifier.classify(false, true, true));
        assertEquals(InputKind.FLYING, InputClassifier.classify(false, false, true));
        assertEquals(InputKind.NONE, InputClassifier.classify(false, false, false));
    }

    @Test
    void lookupFindsTheFirstTeleportAcknowledgementInRange() {
        BlockEntry entry = new BlockEntry(7);
        entry.add("move", 0);
        entry.add(new ActionBinding(null), 11);
        entry.add("move", 0);
        entry.add(new ActionBinding(null), 12);
        assertEquals(1, entry.lookup(0, 4));
        assertEquals(3, entry.lookup(2, 4));
        assertEquals(-1, entry.lookup(2, 3));
        assertEquals(12, entry.valueAt(3));
        entry.seal();
        assertThrows(IllegalStateException.class, () -> entry.add("late", 0));
    }

    @Test
    void chainBuilderBuildsOnceFromItsSource() {
        Pipeline source = Pipeline.from(SAME, List.of("a", "b"));
        Pipeline current = Pipeline.from(SAME, List.of("c"));
        ChainBuilder builder = new ChainBuilder(() -> source, current, item -> List.of(item, item));
        BuiltPipeline built = builder.build();
        assertFalse(built.direct());
        assertEquals(4, built.pipeline().size());
        assertThrows(IllegalStateException.class, builder::build);
    }

    @Test
    void collectAllFlagsAStepThatRejectedEveryPlayer() {
        List<List> none = new ArrayList<>();
        none.add(List.of());
        none.add(List.of());
        BranchResult rejected = new BranchSet(SAME, none, false).collectAll();
        assertTrue(rejected.isFlagged());
        assertTrue(rejected.players().isEmpty());

        BranchResult forked = new BranchSet(SAME, List.of(List.of("a", "b"), List.of("c")), false).collect();
        assertTrue(forked.hasBranches());
        assertFalse(forked.isFlagged());
        assertEquals(3, forked.players().size());
    }

    @Test
    void angleFloatsAreCloseWithinOneStep() {
        assertTrue(Angles.isClose(90f, Math.nextUp(90f)));
        assertFalse(Angles.isClose(90f, Math.nextUp(Math.nextUp(90f))));
        assertSame(Ranges.Cut, Ranges.orderFor(null).getLast());
        assertTrue(Ranges.Cut.isTerminal());
        assertFalse(Ranges.Lock.isTerminal());
    }
}
