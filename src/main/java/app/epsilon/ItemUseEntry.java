package app.epsilon;

public record ItemUseEntry(int index, IntRangeSet source, BlockState mode,
        InventoryState behavior) {
    /** An entry with the default mode and behavior. */
    ItemUseEntry(int index, IntRangeSet source) {
        this(index, source, BlockState.DEFAULT, InventoryState.DEFAULT);
    }
}
