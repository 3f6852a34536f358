package app.epsilon;

import java.io.Serializable;
import java.util.function.Supplier;

/**
 * A supplier that can be serialized.
 *
 * @param <T> the type of the supplied value
 */
interface SerializableSupplier<T> extends Supplier<T>, Serializable {

}
