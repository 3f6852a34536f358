package app.epsilon;

import java.util.List;

/**
 * The entries of one entity update, in packet order; the list is an unmodifiable copy.
 */
public record UpdateBatch(List entries) {
    public UpdateBatch(List entries) {
        this.entries = List.copyOf(entries);
    }
}
