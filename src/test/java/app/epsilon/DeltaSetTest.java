package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;
import org.junit.jupiter.api.Test;

class DeltaSetTest {
    @Test
    void updatesAddDenyAndResetTheGrantedIds() {
        DeltaSet set = new DeltaSet();
        set.update(new FilteredSets(false, Set.of("a", "b"), Set.of()), new StepCounter());
        assertNull(set.lookup("a"));
        // An id the server never granted gets an error text.
        assertNotNull(set.lookup("c"));

        // A denied id is gone from the entries once the next round starts from them.
        set.update(new FilteredSets(false, Set.of(), Set.of("b")), null);
        set.resolve(null);
        assertNull(set.lookup("a"));
        assertNotNull(set.lookup("b"));

        // A valid update replaces everything granted before.
        set.update(new FilteredSets(true, Set.of("c"), Set.of()), null);
        set.resolve(null);
        assertNotNull(set.lookup("a"));
        assertNull(set.lookup("c"));
    }
}
