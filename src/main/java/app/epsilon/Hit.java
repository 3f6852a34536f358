package app.epsilon;

import java.util.List;

/**
 * A point paired with the bindings that passed the filter. The collector only builds it with a
 * non-empty list.
 */
record Hit(Vec3 hit, List<Binding> matches) {
}
