package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class LongPositionMapTest {
    @Test
    void theCellIndexFollowsPutsAndRemoves() {
        var map = new LongPositionMap();
        map.putAt(1, 5, 6, 7, null);
        map.putAt(2, 5, 6, 7, null);
        long cell = map.getValue(1);
        var seen = new ArrayList<Integer>();
        // Only the first bound is read; the second lies past boundsSize.
        map.forEachInRange(new long[] {cell, cell + 1}, 1, null, (key, id) -> seen.add(id));
        assertEquals(List.of(1, 2), seen);

        map.remove(1, null);
        seen.clear();
        map.forEachInRange(new long[] {cell}, 1, null, (key, id) -> seen.add(id));
        assertEquals(List.of(2), seen);
    }
}
