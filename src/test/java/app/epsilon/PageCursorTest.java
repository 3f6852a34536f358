package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class PageCursorTest {
    @Test
    void firstResolveLoadsFiltersAndSortsByOwner() {
        var owners = Map.of("a", new UUID(0, 2), "b", new UUID(0, 1), "x", new UUID(0, 3));
        var entry = PageCursor.of(OwnerKind.FILTERED).resolve(
            () -> new ListPair(List.of("a", "x", "b"), List.of(List.of("x"), List.of("c", "x"))),
            "x"::equals, owners::get, null);

        assertNull(entry.owner);
        // Values come sorted by owner; a page left empty by the filter is dropped.
        assertEquals(List.of(
            new ListReply(List.of(new ValueReply("b"), new ValueReply("a"))),
            new ListReply(List.of(new ItemsReply(List.of("c"))))), entry.entryType.getItems());
    }
}
