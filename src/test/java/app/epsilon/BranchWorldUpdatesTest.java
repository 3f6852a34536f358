package app.epsilon;

import static app.epsilon.TestSupport.logging;
import static app.epsilon.TestSupport.payload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.world.Difficulty;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientTickEnd;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerPositionAndRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDifficulty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class BranchWorldUpdatesTest {
    private static final class Air implements Scorer {
        @Override
        public int scoreLeft(int x, int y, int z) {
            return 0;
        }

        @Override
        public int scoreRight(int x, int y, int z) {
            return 0;
        }
    }

    @Test
    void theWorldUpdatesOfATickGoIntoTheWorldOfTheBranchThatReplaysIt() throws Exception {
        User user = new User(null, UUID.randomUUID(), "Alex", ClientVersion.LATEST);
        PlayerTracker tracker = new PlayerTracker(new StateRegistry());
        PlayerContext session = tracker.openSession(user, 7, payload(
                new WrapperPlayServerBlockChange(new Vector3i(0, 63, 0), 1), EventType.PLAY_CLIENTBOUND));
        tracker.openSession(user, 7, payload(new WrapperPlayServerDifficulty(Difficulty.HARD, false),
                EventType.PLAY_CLIENTBOUND));
        logging(MovementHandler.class.getName(), new ArrayList<>(), () -> {
            tracker.openSession(user, 7, payload(new WrapperPlayClientPlayerPositionAndRotation(
                    new Location(0.5, 64, 0.5, 0, 0), true), EventType.PLAY_SERVERBOUND));
            return tracker.openSession(user, 7, payload(new WrapperPlayClientClientTickEnd(),
                    EventType.PLAY_SERVERBOUND));
        });
        // The simulated tick holds both updates; a branch replays them into its own world, which a
        // copy made before does not share.
        BlockEntry tick = session.movement().timeline.get(0);
        assertEquals(List.of(new Wrapper(new BlockChange(0, 63, 0, 1)), new Wrapper(new NameTag("hard"))),
                tick.getEntries().stream().filter(Wrapper.class::isInstance).toList());
        PredictionPlayer branch = new PredictionPlayer(new NodeState(), new PlayerData(), new Attackers(),
                new SessionWorldView(session), new StepCounter(), null);
        branch.modifiers = new WorldChunk();
        PredictionPlayer before = branch.copy();
        branch.replay(tick, tick.getEntries().size());
        assertEquals("hard", branch.modifiers.biomeName);
        assertEquals(new WorldChunk().biomeName, before.modifiers.biomeName);

        // The block change finds no loaded column (the stand-in's WorldChunk storage holds none), so
        // its write into a column is shown on one: the cell reads the new state, its neighbours and
        // a place above the column's height do not change.
        ChunkColumn column = new ChunkColumn(0, 0, Collections.nCopies(24, new Air()), Map.of(), Map.of());
        ChunkColumn changed = column.withBlock(0, 63, 0, -64, 1, null);
        assertEquals(List.of(1, 1, 0), List.of(changed.lightAt(0, 63, 0, -64), changed.sampleValue(0, 63, 0, -64),
                changed.lightAt(0, 64, 0, -64)));
        assertSame(column, column.withBlock(0, 320, 0, -64, 1, null));
    }

    @Test
    void anAcknowledgementConfirmsNothingInABranchThatHoldsNoBlockChangeBack() throws Exception {
        String printed = TestSupport.serve("join Alex", "server Alex ACKNOWLEDGE_BLOCK_CHANGES sequence=3",
                "client Alex PLAYER_POSITION_AND_ROTATION location=0.5,64,0.5,0,0 onGround=true",
                "client Alex CLIENT_TICK_END");
        assertFalse(printed.contains("acknowledgement 3"), printed);

        PredictionPlayer branch = new PredictionPlayer(new NodeState(), new PlayerData(), new Attackers(), null,
                new StepCounter(), null);
        branch.pendingEffects = branch.pendingEffects.rebase(
                List.of(new TimedEntry(5, new Settings2(1, 1, 0, 0, 0, false))), -1, null);
        assertThrows(UnsupportedOperationException.class, () -> branch.applyUpdate(new BlockChangeAck(3)));
    }
}
