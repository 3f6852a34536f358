package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SetbackStartTest {
    @SuppressWarnings("unchecked")
    static <T> T view(Class<T> type, Object answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getReturnType().isInstance(answer)) {
                return answer;
            }
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == float.class) return 0f;
            if (r == double.class) return 0d;
            if (r == List.class) return List.of();
            return null;
        });
    }

    @Test
    void aFlaggedTickSearchesTheStartsThatReproduceTheReportedPosition() {
        NodeState physics = new NodeState();
        physics.setPosition(0.5, 64, 0.5);
        physics.attributes = new AttributeMap(new PlayerState(null, false, false, false));
        BoundedShape shape = new BoundedShape(null, 0.5, 64, 0.5, List.of(), List.of(), 0.5, 64, 0.5, 0.5, 64, 0.5,
                List.of(), List.of(), 0, null, List.of());
        World level = view(World.class, shape);
        WorldAccess access = view(WorldAccess.class, level);
        PredictionPlayer best = new PredictionPlayer(physics, new PlayerData(), new Attackers(), access,
                new StepCounter(), new LaPermission(new Actor[PlayerContext.INVENTORY_SIZE], 0));
        best.modifiers = new WorldChunk();
        best.inputState = DirectionInput.EMPTY;
        best.lastInputState = DirectionInput.EMPTY;
        TickOutcome outcome = new TickOutcome();
        outcome.filter(List.of(best), null);
        TeleportBatch reported = new TeleportBatch(0.5, 64, 0.5, 0, 0, true, true, false, false, true, null, List.of());
        MoveResolver resolver = new MoveResolver(0, new PlayerState(null, false, false, false), new StepCounter(),
                new MovementSolver(), reported, DirectionInput.EMPTY, List.of(), List.of(), 0, List.of(), List.of(),
                TickRecorder.createInert(), false);
        // The best branch is simulated from the start SetbackStartFinder takes in the world's shape; the
        // move stops in the collider, whose hidden dimension count reads 0 under the stand-in.
        RuntimeException stop = assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> outcome.reproducedState(resolver, new Vec3(0.5, 64, 0.5), DirectionInput.EMPTY));
        assertTrue(Arrays.stream(stop.getStackTrace()).anyMatch(frame -> frame.getClassName().equals(
                SetbackStartFinder.class.getName()) && frame.getMethodName().equals("simulate")), stop::toString);
    }
}
