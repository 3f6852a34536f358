package app.epsilon;

import static app.epsilon.TestSupport.logging;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.LogRecord;

import org.bukkit.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What reaches the predicted branches besides the ticks: rotations, placements, vehicle moves, the held slot. */
class PredictorEntryPointsTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final StandInServer server = new StandInServer(new PrintStream(printed, true, StandardCharsets.UTF_8));
    private static final BlockChange BLOCK = new BlockChange(1, 64, 1, 5);
    private PlayerContext session;

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Starts the server, hands it the lines, and gives Alex's session the branches. */
    private void serve(List<PredictionPlayer> branches, String... lines) throws Exception {
        server.start();
        server.handle("join Alex");
        server.handle("client Alex PLAYER_FLYING onGround=true");
        session = TestSupport.session(server, "Alex");
        branches.forEach(branch -> branch.triggerHandler = session.movementHandler().world);
        session.movement().players = Pipeline.from(new BranchCodec(), branches);
        for (String line : lines) {
            server.handle(line);
        }
    }

    /** A branch holding nothing, that expects the vehicle at the sample (or nowhere). */
    private static PredictionPlayer branch(AimSample vehicle) {
        PredictionPlayer branch = new PredictionPlayer(new NodeState(), new PlayerData(), new Attackers(), null,
                new StepCounter(), new LaPermission(new Actor[PlayerContext.INVENTORY_SIZE], 0));
        branch.modifiers = new WorldChunk();
        branch.lastAttack = vehicle == null ? null : new Toggle(vehicle, null);
        return branch;
    }

    private List<PredictionPlayer> branches() {
        List<PredictionPlayer> left = new ArrayList<>();
        session.movement().players = session.movement().players.peek(branch -> left.add((PredictionPlayer) branch));
        return left;
    }

    @Test
    void aRotationTurnsEveryBranch() throws Exception {
        PredictionPlayer branch = branch(null);
        serve(List.of(branch), "client Alex PLAYER_ROTATION location=0,0,0,45,-5");
        assertEquals(List.of(45f, -5f), List.of(branch.physics.yaw, branch.physics.pitch));
    }

    @Test
    void aPlacementKeepsTheBranchesThatMayFillTheCellItsFaceLeadsToAndFlagsWhenNoneMay() throws Exception {
        PredictionPlayer branch = branch(null);
        // Against the bottom face of the world's top block the cell is free; against its top, outside the world.
        serve(List.of(branch), "client Alex PLAYER_BLOCK_PLACEMENT blockPosition=0,319,0 faceId=0 insideBlock=false "
                + "worldBorderHit=false");
        MovementPredictor predictor = session.movementHandler().predictor;
        assertEquals(List.of(branch), branches());
        assertFalse(predictor.isNeedsReset());
        // An item used in the air (face 255) leads to no cell: the branches stay, and the listener does not throw.
        List<LogRecord> thrown = new ArrayList<>();
        logging("PacketEvents", thrown, () -> server.handle(
                "client Alex PLAYER_BLOCK_PLACEMENT faceId=255 insideBlock=false worldBorderHit=false"));
        assertEquals(List.of(), thrown);
        assertEquals(List.of(branch), branches());
        server.handle("client Alex PLAYER_BLOCK_PLACEMENT blockPosition=0,319,0 faceId=1 insideBlock=false "
                + "worldBorderHit=false");
        assertTrue(branches().isEmpty());
        assertTrue(predictor.isNeedsReset());
    }

    @Test
    void aVehicleMoveTurnsTheBranchesAndKeepsThoseThatExpectedTheVehicleThere() throws Exception {
        AimSample sent = new AimSample(1, 65, 2, 30, 5, true);
        PredictionPlayer there = branch(sent);
        PredictionPlayer elsewhere = branch(new AimSample(1, 66, 2, 30, 5, true));
        serve(List.of(there, elsewhere), "client Alex VEHICLE_MOVE position=1,65,2 yaw=30 pitch=5 onGround=true");
        MovementPredictor predictor = session.movementHandler().predictor;
        assertEquals(List.of(there), branches());
        assertEquals(30, there.physics.yaw);
        assertNull(there.lastAttack);
        assertFalse(predictor.hasPendingFlag());
        // When no branch expected it there, all stay and the move is flagged.
        server.handle("client Alex VEHICLE_MOVE position=1,70,2 yaw=30 pitch=5 onGround=true");
        assertTrue(predictor.hasPendingFlag());
    }

    @Test
    void theHeldSlotGoesOnTheTimelineAndANewFirstBranchHoldsIt() throws Exception {
        logging(MovementHandler.class.getName(), new ArrayList<>(), () -> {
            serve(List.of(), "client Alex HELD_ITEM_CHANGE slot=3", "client Alex CLIENT_TICK_END");
            assertTrue(session.movement().timeline.get(0).getEntries().contains(new HeldSlot(3)));
            // The tick stops in the collider; the next first branch starts past the entry.
            server.handle("client Alex CLIENT_TICK_END");
            return null;
        });
        assertEquals(3, session.movement().caughtUp.container.selectedSlot());
    }

    @Test
    void aReplayedHeldSlotIsTheBranchsSelectedSlot() {
        PredictionPlayer branch = branch(null);
        BlockEntry tick = new BlockEntry(0);
        tick.add(new HeldSlot(4), 0);
        branch.replay(tick, 1);
        assertEquals(4, branch.container.selectedSlot());
    }

    /** A branch that holds back one change of the block at 1, 64, 1, due at tick 1. */
    private static PredictionPlayer holdingBack() {
        PredictionPlayer branch = branch(null);
        branch.triggerHandler = new SessionWorldView(new PlayerContext(new Identity(1, 0, UUID.randomUUID(), "Alex")));
        branch.previousActions = List.of(new Checks(List.of(BLOCK), List.of(new TimedEntry(
                WorldChunk.packLocal(1, 64, 1), new Settings2(1, 5, 0, 0, 0, false))), 0));
        Checks.rebuildKeys(branch);
        return branch;
    }

    @Test
    void aBranchSplitsByTheChangeItHoldsBackAsItFallsDueOrAnUpdateOfItsChunkComes() {
        BlockEntry chunkUnloaded = new BlockEntry(0);
        chunkUnloaded.add(new Wrapper(new ChunkUnload(1, 1)), 0);
        // Moving on to tick 1, and an update of the chunk (its x and z shifted by a hidden 0).
        for (List<PredictionPlayer> split : List.of(holdingBack().replay(new BlockEntry(1), 0),
                holdingBack().replay(chunkUnloaded, 1))) {
            // One branch without the change, one with it; neither holds it back any more.
            assertEquals(List.of(List.of(), List.of(BLOCK)), split.stream().map(b -> b.damageState.items()).toList());
            assertTrue(split.stream().allMatch(b -> b.previousActions.isEmpty()));
        }
    }
}
