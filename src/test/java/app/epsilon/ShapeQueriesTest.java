package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ShapeQueriesTest {
    @Test
    void translatorPointsGoWhereMatchesSendsThem() {
        List<Vec3> seen = new ArrayList<>();
        Matcher recorder = new Matcher() {
            public boolean matches(Vec3 point) {
                seen.add(point);
                return true;
            }

            public Boolean matchesBox(BoundingBox2 cell) {
                return null;
            }
        };
        Translator translator = new Translator(new Palette(new Vec3(10, 20, 30), List.of()),
                new MeshData(null, null, null, List.of(Constraint.of(true, recorder))), 0.6f, 0.8f, 0.8f, -0.6f, null);
        Vec3 sample = new Vec3(1, 2, 3);
        translator.matches(sample);
        assertEquals(seen.get(0), translator.transformPoint(sample));
    }

    @Test
    void mergedSpansKeepTheValuesInRange() {
        List<AxisInterval> spans = IntervalSolver.mergeIntervals(0, 0, 10, (a, b) -> null, t -> t,
                new DoubleRange(2, true, 4, true));
        List<Boolean> seen = new ArrayList<>();
        for (AxisInterval span : spans) {
            if (span.constraint() == null && span.start() <= 3 && 3 <= span.end()) {
                seen.add(span.visible());
            }
            if (span.constraint() == null && span.start() <= 1 && 1 <= span.end()) {
                seen.add(!span.visible());
            }
        }
        // 3 lies in a visible span and 1 in an invisible one.
        assertEquals(List.of(true, true), seen);
    }

    // Collider.getEntryFlags counts the boxes that MovementSolver.test and CollisionSearch read.
    @Test
    void fullCubeIsOneBox() {
        Collider collider = new Collider(new WorldChunk(), BlockStateTable.PLAIN);
        assertEquals(1, collider.getEntryFlags(1));
        assertEquals(1.0, collider.getEntryOffset(1, 0, 4));
    }

    // The constraint of an undecided span holds where the bound lies in range.
    @Test
    void rangeFilterMatchesValuesInRange() {
        RangeFilter filter = new RangeFilter(0, (a, b) -> null, t -> t, new DoubleRange(2, true, 4, true));
        assertEquals(true, filter.matches(new Vec3(3, 0, 0)));
        assertEquals(false, filter.matches(new Vec3(1, 0, 0)));
    }
}
