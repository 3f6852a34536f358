package app.epsilon;

import static app.epsilon.TestSupport.logging;
import static app.epsilon.TestSupport.payload;
import static app.epsilon.TestSupport.serve;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;
import com.github.retrooper.packetevents.protocol.world.Difficulty;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientTickEnd;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDifficulty;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class MovementJoinsTest {
    private static PredictionPlayer branch() {
        PredictionPlayer branch = new PredictionPlayer(new NodeState(), new PlayerData(), new Attackers(), null,
                new StepCounter(), null);
        branch.modifiers = new WorldChunk();
        return branch;
    }

    @Test
    void aReplayedTeleportPutsTheBranchWhereTheClientAnswersFrom() {
        PredictionPlayer branch = branch();
        branch.physics.setPosition(1, 64, 1);
        // Absolute on x, z and the angles, relative on y: the client's answer comes from (10, 66, -3).
        TeleportTarget target = new TeleportTarget(4, 10, 2, -3, 90, 10, 0, 0, 0, RelativeFlag.Y);
        BlockEntry tick = new BlockEntry(0);
        tick.add(new ActionBinding(target), 0);
        branch.replay(tick, 1);
        NodeState state = branch.physics;
        assertEquals(List.of(10.0, 66.0, -3.0, 90f, 10f), List.of(state.posX, state.posY, state.posZ, state.yaw,
                state.pitch));
    }

    @Test
    void aNewFirstBranchKeepsTheWorldUpdatesOfTicksBeforeTheDroppedOnes() throws Exception {
        User user = new User(null, UUID.randomUUID(), "Alex", ClientVersion.LATEST);
        PlayerTracker tracker = new PlayerTracker(new StateRegistry());
        PlayerContext session = tracker.openSession(user, 7, payload(new WrapperPlayServerDifficulty(Difficulty.HARD,
                false), EventType.PLAY_CLIENTBOUND));
        // Every tick stops at the collider's hidden constants; its branches are dropped.
        logging(MovementHandler.class.getName(), new ArrayList<>(), () -> {
            for (int i = 0; i < 3; i++) {
                tracker.openSession(user, 7, payload(new WrapperPlayClientClientTickEnd(), EventType.PLAY_SERVERBOUND));
            }
            return null;
        });
        // The third tick's first branch, caught up, still holds the first tick's update.
        assertEquals("hard", session.movement().caughtUp.modifiers.biomeName);
    }

    @Test
    void aTickAheadPassesOverEveryKindOfEntry() throws Exception {
        PredictionPlayer branch = branch();
        MovementContext context = new MovementContext(Pipeline.from(new BranchCodec(), List.of(branch)),
                new VehicleUtils());
        BlockEntry tick = context.timeline.open();
        // Every kind of entry a tick holds: a teleport, an entity group, a client action kept as it came.
        tick.add(new ActionBinding(new TeleportTarget(1, 5, 6, 7, 0, 0, 0, 0, 0, RelativeFlag.NONE)), 0);
        tick.add(new Group(3, List.of(), List.of()), 0);
        tick.add(new Empty3(), 0);
        tick.seal();
        MovementPredictor predictor = new MovementPredictor(new ByteInput(user(), ServerVersion.V_26_1), context,
                new StepCounter());
        Method segment = MovementPredictor.class.getDeclaredMethod("simulateSegment", PredictionPlayer.class,
                int.class, int.class);
        segment.setAccessible(true);
        PredictionPlayer moved = (PredictionPlayer) segment.invoke(predictor, branch, 0, 0);
        assertEquals(List.of(3, 5.0), List.of(moved.cursor, moved.physics.posX));
    }

    @Test
    void theSetbackOfAFlaggedTickSendsTheBestBranchsMotionAsItsDelta() {
        PredictionPlayer best = branch();
        best.physics.setMotion(0.25, -0.08, 0);
        best.physics.yaw = 90;
        TickOutcome outcome = new TickOutcome();
        outcome.filter(List.of(best), null);
        TeleportTarget setback = outcome.safeState().toPacket();
        assertEquals(List.of(0.25, -0.08, 0.0), List.of(setback.deltaX(), setback.deltaY(), setback.deltaZ()));
    }

    @Test
    void aTickThatForksTheBranchOnASneakChangeMovesBothForks() throws Exception {
        List<LogRecord> logged = new ArrayList<>();
        logging(MovementHandler.class.getName(), logged, () -> serve("join Alex",
                "client Alex PLAYER_POSITION_AND_ROTATION location=0.5,64,0.5,0,0 onGround=true",
                "client Alex PLAYER_INPUT shift=true",
                "client Alex CLIENT_TICK_END"));
        // Both forks keep their pending move, so the tick goes on to the collider, whose hidden
        // dimension count stops it under the stand-in.
        Throwable stop = logged.getFirst().getThrown();
        assertEquals(Collider.class.getName(), stop.getStackTrace()[0].getClassName(), stop::toString);
    }

    private static User user() {
        return new User(null, UUID.randomUUID(), "Alex", ClientVersion.V_26_1);
    }
}
