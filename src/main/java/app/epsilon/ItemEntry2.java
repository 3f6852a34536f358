package app.epsilon;

import java.util.List;

/**
 * The items list is raw, so its element type goes unchecked.
 */
record ItemEntry2(Binding key, List items) {
}
