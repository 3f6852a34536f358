/*
 * Pairs a LocationRecord owner with an enabled flag; a null owner throws NullPointerException.
 */
package app.epsilon;

import java.util.Objects;

record Snapshot(LocationRecord owner, boolean enabled) {

    Snapshot {
        Objects.requireNonNull(owner);
    }

}
