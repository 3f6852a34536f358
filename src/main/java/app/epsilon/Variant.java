/*
 * Sealed Command subtype: only the eight permitted types may implement it directly.
 */
package app.epsilon;

public sealed interface Variant extends Command
        permits Quad,
                BoxTraceRequest,
                Weighted,
                ArrayPair,
                Triangle,
                Batch2, Segment, SearchRequest {}
