package app.epsilon;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BoundingBox3Test {
    @Test
    void groupsAndEntitiesAreFoundByKey() {
        ReachRegion box = new ReachRegion(null);
        assertFalse(box.isValid());
        box.expand(-1.5, 64, 2);
        box.expand(3, 64, -4);
        assertTrue(box.isValid());
        assertEquals(4.5, box.spanX());
        assertEquals(6, box.spanZ());

        double[] faces = {0, 0, 0, 1, 0.5, 1, 0, 0.5, 0, 1, 1, 0.5};
        double[] edges = {0, 0, 0, 1, 1.5, 1};
        int slab = box.addGroup(-1, 64, 2, faces, 2, edges, 1);
        int plain = box.addGroup(-1, -64, 2, faces, 1, null, 0);
        assertEquals(slab, box.addGroup(-1, 64, 2, faces, 1, null, 0));
        assertEquals(2, box.edgeCount());
        assertEquals(slab, box.indexOf(-1, 64, 2));
        assertEquals(plain, box.indexOf(-1, -64, 2));
        assertEquals(-1, box.indexOf(2, -1, 64));
        assertEquals(2, box.faceCount(slab));
        assertEquals(0.5, box.coord(slab, 1, 5));
        assertEquals(1, box.cellKind[plain]);
        assertEquals(1.0, box.coord(plain, 0, 3));
        assertTrue(box.cellFlag[slab] && !box.cellFlag[plain]);
        assertEquals(1.5, box.edgeValue(slab, 0, 4));

        int zombie = box.addEntity(42, false, true, 0, 1, 2, 3, 4, 5);
        assertEquals(zombie, box.indexOfSlot(42));
        assertEquals(-1, box.indexOfSlot(7));
        assertEquals(4.0, box.value(zombie, 4));
        box.clear();
        assertTrue(box.isEmpty());
        assertEquals(-1, box.indexOf(-1, 64, 2));
    }
}
