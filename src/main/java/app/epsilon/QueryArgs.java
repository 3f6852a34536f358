package app.epsilon;

import java.util.List;

/**
 * The itemKeys list is raw, so its element type goes unchecked.
 */
record QueryArgs(SpanPair action, Vec3 location, List itemKeys, double duration) {

}
