/*
 * Interact action and entity target pairing an int slot with a Vec3 source.
 */
package app.epsilon;

public record EntityHit(int slot, Vec3 source) implements InteractAction, EntityTarget {
}
