package app.epsilon;

public sealed interface Variant extends Command
        permits Quad,
                Placement3,
                Weighted,
                ArrayPair,
                Triangle,
                Batch2, Segment, SearchRequest {}
