package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class ChunkFilterTest {
    private static ChunkFilter filter(ToneType type, int index, List entries) {
        return new ChunkFilter(new SoundPool(type, index, entries, 0L, false), false);
    }

    @Test
    void onlySingleEntryPatternsAtIndexZeroPass() {
        var kept = filter(ToneType.PATTERN, 0, List.of("a"));
        List all = List.of(kept, filter(ToneType.LIST, 0, List.of("a")),
            filter(ToneType.PATTERN, 1, List.of("a")), filter(ToneType.PATTERN, 0, List.of("a", "b")));
        assertEquals(List.of(kept), ChunkFilter.filterEligible(all, new StepCounter()));
    }
}
