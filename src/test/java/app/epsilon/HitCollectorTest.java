package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HitCollectorTest {
    private static MoveContext query(SpriteState body, boolean sneaking, Vec3 origin) {
        MovementState flags = new MovementState(true, sneaking, false, false, 0, 0);
        return new MoveContext(body, new Bundle3(null, List.of(), null, flags, origin), null, List.of(), false,
                Kind.FORWARD, null);
    }

    @Test
    void predicateRunsOncePerBodyAndViewButAlwaysWithoutABody() {
        PredictionPlayer owner = new PredictionPlayer(new NodeState(), null, null, null, new StepCounter(), null);
        SpriteState body = new SpriteState(null, List.of(), TransformChain.createRoot(new Rect(0, 0, 0, 1, YawTransform.IDENTITY), null), owner);
        Vec3 origin = new Vec3(1, 2, 3);
        List<Vec3> seen = new ArrayList<>();
        HitFilter predicate = (query, hit) -> {
            seen.add(hit);
            return List.of();
        };
        List<MoveContext> queries = List.of(query(body, false, origin), query(body, false, origin),
                query(body, true, origin), query(body, false, origin), query(null, false, origin), query(null, false, origin));
        assertTrue(HitCollector.collect((points, context, plotter) -> fail(), queries, 10, predicate, predicate,
                new StepCounter()).isEmpty());
        // The body's unsneaking and sneaking views run once each; the bodiless queries run every time.
        assertEquals(List.of(origin, origin, origin, origin), seen);
    }
}
