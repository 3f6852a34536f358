package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ChunkColumnTest {
    // A section whose block is base * 1000 plus its local coordinates, and which holds what a
    // query asks for when match is set.
    private static Scorer section(int base, boolean match) {
        return new Scorer() {
            public int scoreLeft(int x, int y, int z) {
                return base * 1000 + x * 100 + y * 10 + z;
            }

            public int scoreRight(int x, int y, int z) {
                return -1;
            }

            public boolean allowsEvent(ChunkContext context) {
                return match;
            }
        };
    }

    @Test
    void readsTheSectionOfTheHeightAtLocalCoordinates() {
        var column = new ChunkColumn(3, -1, List.of(section(1, false), section(2, true)), Map.of(), Map.of());
        // The world starts at -64: -60 lies in section 0 at local y 4, -40 in section 1.
        assertEquals(1000 + 2 * 100 + 4 * 10 + 11, column.sampleValue(50, -60, -5, -64));
        // The collisions read the same block state.
        assertEquals(2000 + 2 * 100 + 8 * 10 + 11, column.lightAt(50, -40, -5, -64));
        // Above and below the column there is air.
        assertEquals(0, column.sampleValue(50, -32, -5, -64));
        assertEquals(0, column.lightAt(50, -65, -5, -64));

        assertFalse(column.hasMatch(ChunkContext.DEFAULT, ShapeBindings.create(), 0, 0, null));
        assertTrue(column.hasMatch(ChunkContext.DEFAULT, ShapeBindings.create(), 0, 9, null));
    }
}
