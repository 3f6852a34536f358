package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class PagesTest {
    @Test
    void pinnedSortFirstThenNamesIgnoringCaseThenUuid() {
        var bob = new PlayerEntry(new UUID(0, 1), "bob", "", false, "");
        var alexLate = new PlayerEntry(new UUID(0, 9), "alex", "", false, "");
        var alexEarly = new PlayerEntry(new UUID(0, 2), "Alex", "", false, "");
        var zed = new PlayerEntry(new UUID(0, 3), "Zed", "", true, "");
        var entries = List.of(bob, alexLate, zed, alexEarly);
        assertEquals(List.of(zed, alexEarly, alexLate, bob), Pages.sortedCopy(entries));
        // The caller's list keeps its order.
        assertEquals(List.of(bob, alexLate, zed, alexEarly), entries);
    }

    @Test
    void onlyOneNonBlankArgumentIsAValue() {
        assertEquals("", Pages.singleValue(new String[0]));
        assertEquals("Steve", Pages.singleValue(new String[] {"Steve"}));
        assertNull(Pages.singleValue(new String[] {" "}));
        assertNull(Pages.singleValue(new String[] {"Steve", "Alex"}));
    }
}
