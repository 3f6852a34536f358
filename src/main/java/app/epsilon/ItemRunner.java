/*
 * Runs a SpanPair action at a Vec3 location and returns a raw List.
 */
package app.epsilon;

import java.util.List;

interface ItemRunner {
    List run(SpanPair action, Vec3 location);
}
