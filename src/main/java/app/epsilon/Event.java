package app.epsilon;

/**
 * Something that happened to a player and is recorded in order: a move, a change of abilities or
 * stats, a set update. EventRules decide on events.
 */
public interface Event {
}
