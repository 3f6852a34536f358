package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CollisionAndLiquidStateTest {
    @Test
    void collisionAreaSpansTheBoxesLowerAndUpperBounds() {
        // CollisionSearch hands boundsOf each box's lowerOf, then each box's upperOf
        double[] lows = {-1, 0, 5, 6};
        double[] highs = {1, 2, 7, 8};
        List candidates = new ArrayList();
        CollisionTester tester = new CollisionTester(null, null, BoundsMath.boundsOf(lows, highs),
                Interval3.bounded(0, 2), new double[2], candidates);
        tester.plan(1.5, 0.5, 7.5, 1.8, 1.0, 7.9);
        assertEquals(1, candidates.size());
    }

    @Test
    void aLiquidStateKeepsTheBranchesThatMetItUnflagged() {
        PredictionPlayer met = new PredictionPlayer(new NodeState(), new PlayerData(), new Attackers(), null,
                new StepCounter(), null);
        met.modifiers = new WorldChunk();
        PredictionPlayer other = met.copy();
        met.lastAttack = new Toggle(null, true);
        other.lastAttack = new Toggle(null, false);
        MovementContext context = new MovementContext(Pipeline.from(new BranchCodec(), List.of(met, other)),
                new VehicleUtils());
        MovementPredictor predictor = new MovementPredictor(new ByteInput(new User(null, UUID.randomUUID(), "Alex",
                ClientVersion.V_26_1), ServerVersion.V_26_1), context, new StepCounter());
        predictor.applyLiquidState(true);
        assertEquals(List.of(met), context.players.items);
        assertEquals(null, predictor.getFlagReason());
    }
}
