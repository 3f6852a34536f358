/*
 * Event recording ground, water, flying and swimming flags with a speed.
 */
package app.epsilon;

public record MoveState(boolean onGround, boolean inWater, float speed, boolean flying, boolean swimming) implements Event {
}
