/*
 * Immutable Value of a code, a label and a List.copyOf item snapshot; a null list or null elements
 * throw NullPointerException.
 */
package app.epsilon;

import java.util.List;

public record ListResult(int code, List items, String label) implements Value {
    public ListResult(int code, List items, String label) {
        this.code = code;
        this.items = List.copyOf(items);
        this.label = label;
    }
}
