/*
 * Pairs a count with an unmodifiable Map.copyOf snapshot, so null keys or values throw.
 */
package app.epsilon;

import java.util.Map;

public record CountMap(int count, Map counts) implements Element {
    public CountMap(int count, Map counts) {
        this.count = count;
        this.counts = Map.copyOf(counts);
    }
}
