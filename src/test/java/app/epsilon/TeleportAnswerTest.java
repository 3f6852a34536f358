package app.epsilon;

import static app.epsilon.TestSupport.logging;
import static app.epsilon.TestSupport.payload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClientTickEnd;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerPositionAndRotation;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTeleportConfirm;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class TeleportAnswerTest {
    @Test
    void theMoveAfterTheConfirmationReplaysTheBranchThroughTheTeleport() throws Exception {
        User user = new User(null, UUID.randomUUID(), "Alex", ClientVersion.LATEST);
        PlayerTracker tracker = new PlayerTracker(new StateRegistry());
        PlayerContext session = tracker.openSession(user, 7, payload(new WrapperPlayServerPlayerPositionAndLook(5,
                new Vector3d(10, 64, 10), new Vector3d(0, 0, 0), 90, 0, RelativeFlag.NONE),
                EventType.PLAY_CLIENTBOUND));
        List<LogRecord> logged = new ArrayList<>();
        logging(MovementHandler.class.getName(), logged, () -> {
            // The tick ends (its branch stops at the collider's hidden constants and is dropped).
            tracker.openSession(user, 7, payload(new WrapperPlayClientClientTickEnd(), EventType.PLAY_SERVERBOUND));
            BlockEntry tick = session.movement().timeline.get(0);
            TeleportTarget target = ((ActionBinding) tick.getEntries().getFirst()).target();
            assertEquals(List.of(5, 10.0, 90f), List.of(target.id(), target.x(), target.yaw()));

            // A branch where the teleport puts the client, before the teleport on the timeline.
            NodeState physics = new NodeState();
            physics.setPosition(10, 64, 10);
            physics.yaw = 90;
            Actor[] items = new Actor[PlayerContext.INVENTORY_SIZE];
            Arrays.fill(items, Actor.EMPTY);
            PredictionPlayer branch = new PredictionPlayer(physics, new PlayerData(), new Attackers(),
                    new SessionWorldView(session), new StepCounter(), new LaPermission(items, 0));
            branch.tick = tick.tick();
            session.movement().players = Pipeline.from(new BranchCodec(), List.of(branch));

            tracker.openSession(user, 7, payload(new WrapperPlayClientTeleportConfirm(5), EventType.PLAY_SERVERBOUND));
            tracker.openSession(user, 7, payload(new WrapperPlayClientPlayerPositionAndRotation(
                    new Location(10, 64, 10, 90, 0), false), EventType.PLAY_SERVERBOUND));
            return null;
        });
        // The answer replays the branch up to the teleport (updateFromInput); there it stops, logged,
        // because collectSegments' hidden "no entry" index reads 0 under the stand-in, so it takes
        // the path of a position tracker that a single branch has not.
        assertEquals(2, logged.size());
        Throwable stop = logged.getLast().getThrown();
        List<String> frames = Arrays.stream(stop.getStackTrace())
                .map(frame -> frame.getClassName() + "." + frame.getMethodName()).toList();
        assertTrue(stop instanceof NullPointerException
                && frames.indexOf(MovementPredictor.class.getName() + ".collectSegments") == 0
                && frames.contains(MovementPredictor.class.getName() + ".updateFromInput"), frames::toString);
        assertTrue(session.movement().players.isEmpty());
    }

    @Test
    void aBranchReplaysTheTickUpToATeleportItHasNotPassed() {
        PredictionPlayer branch = new PredictionPlayer(new NodeState(), new PlayerData(), new Attackers(), null,
                new StepCounter(), null);
        branch.modifiers = new WorldChunk();
        MovementContext context = new MovementContext(Pipeline.from(new BranchCodec(), List.of(branch)),
                new VehicleUtils());
        TeleportTarget answered = new TeleportTarget(1, 0, 0, 0, 0, 0, 0, 0, 0, RelativeFlag.NONE);
        TeleportTarget sent = new TeleportTarget(2, 0, 0, 0, 0, 0, 0, 0, 0, RelativeFlag.NONE);
        BlockEntry tick = context.timeline.open();
        for (Object entry : List.of(new ActionBinding(answered), new Wrapper(new NameTag("hard")),
                new ActionBinding(sent), new Wrapper(new NameTag("easy")))) {
            tick.add(entry, 0);
        }
        context.processTick(new TeleportBatch(0, 0, 0, 0, 0, false, false, false, false, false, null, List.of(sent)),
                0, null);
        // The branch passes the confirmed teleport and waits at the one the client has not confirmed.
        assertEquals(List.of(2, "hard"), List.of(branch.cursor, branch.modifiers.biomeName));
    }
}
