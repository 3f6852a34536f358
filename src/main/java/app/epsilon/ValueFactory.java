/*
 * Builds a Lazy from an id object and a Supplier.
 */
package app.epsilon;

import java.util.function.Supplier;

public interface ValueFactory {
    Lazy create(Object id, Supplier init);
}
