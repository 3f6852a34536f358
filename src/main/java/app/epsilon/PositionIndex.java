/*
 * Record pairing a Placement with an int index.
 */
package app.epsilon;

public record PositionIndex(Placement position, int index) {

}
