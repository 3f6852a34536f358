package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ShapeChangesTest {
    @Test
    void changesWithTheSameSensorsJoinTheirShapes() {
        PredictionPlayer owner = new PredictionPlayer(new NodeState(), null, null, null, new StepCounter(), null);
        TransformChain body = TransformChain.createRoot(new Rect(0, 0, 0, 1, YawTransform.IDENTITY), null);
        SpriteState low = new SpriteState(new BoundingBox2(0, 1, 0, 1, 0, 1), List.of(), body, owner);
        SpriteState high = new SpriteState(new BoundingBox2(Math.nextUp(1.0), 2, 0, 1, 0, 1), List.of(), body, owner);
        List merged = ChangeMerger.simplify(List.of(low, high), null);
        assertEquals(List.of(new BoundingBox2(0, 2, 0, 1, 0, 1)),
                merged.stream().map(change -> ((SpriteState) change).shape()).toList());
    }
}
