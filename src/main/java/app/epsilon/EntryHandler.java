/*
 * Callback that receives a Handler together with a raw set of entries.
 */
package app.epsilon;

import java.util.Set;

@FunctionalInterface
public interface EntryHandler {
    void accept(Handler handler, Set entries);
}
