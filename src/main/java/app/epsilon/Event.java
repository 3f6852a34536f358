package app.epsilon;

/**
 * Something that happened to a player and is recorded in order: a move, a change of abilities or
 * stats, a set update. EventRules decide on events. Every entry of a client tick on the timeline is
 * one (MovementPredictor.simulateSegment reads the entries as events).
 */
public interface Event {
}
