package app.epsilon;

import static org.junit.jupiter.api.Assertions.*;

import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import org.junit.jupiter.api.Test;

class DigSweepTest {
    @Test
    void everyVertexLiesOnOneContourAtItsOwnYaw() {
        int seen = 0;
        for (Contour edge : Contour.ALL) {
            for (int h = 0; h < edge.size(); h++) {
                int vertex = edge.vertexAt(h);
                assertEquals(h, edge.segmentOf(vertex));
                int rho = edge == Contour.ROOT ? -h : edge.offset() + h;
                assertEquals(rho, Directions.angleOf(vertex));
                seen++;
            }
            // Inside the split window neither horizontal component is zero.
            for (int h : new int[] {edge.minIndex(), edge.maxIndex()}) {
                assertNotEquals(0.0, Directions.xOf(edge.vertexAt(h), 0));
                assertNotEquals(0.0, Directions.zOf(edge.vertexAt(h), 0));
            }
        }
        assertEquals(Directions.STEPS, seen);
        // A quarter turn of yaw faces +x; yaw 0 faces +z.
        assertEquals(1.0, Directions.xOf(2 * Directions.QUARTER - 1, 0), 1e-6);
        assertEquals(1.0, Directions.zOf(0, 0), 1e-6);
    }

    @Test
    void pitchSidesNameTheTableEntriesTheClientReads() {
        assertEquals(Directions.QUARTER, Directions.project(0, -1, 0), 1e-9);
        assertEquals(0.0, Directions.project(1, 0, 0), 1e-9);
        assertEquals(0, Directions.lowerIndex(0));
        // Just below the next step the cosine rounds up a step: a second face.
        int upper = Directions.upperIndex(0);
        assertTrue(upper > 0);
        assertEquals(Directions.yOf(Directions.lowerIndex(0)), Directions.yOf(upper));
        assertEquals(-1, Directions.lowerIndex(Directions.QUARTER));
        assertEquals(-1, Directions.upperIndex(-Directions.QUARTER - 1));
        // Looking down reads a negative sine.
        assertTrue(Directions.yOf(Directions.lowerIndex(100)) < 0);
    }

    @Test
    void clickFromInsideTheBlockLeavesNothingToSweep() {
        SweepSolver2 solver = new SweepSolver2();
        ReachRegion eyes = new ReachRegion(null);
        eyes.expand(0, 64, 0);
        eyes.expand(2, 64, 2);
        BlockDigAction inside = new BlockDigAction(InteractionHand.MAIN_HAND, 1, 1, 64, 1, 1, 0.5f, 1f, 0.5f, true, false);
        assertFalse(solver.prepare(eyes, inside));
        assertFalse(solver.contains());
        solver.solveFromIndex(-1);
        assertEquals(0, solver.getCount());
        assertFalse(solver.isDone());
    }
}
