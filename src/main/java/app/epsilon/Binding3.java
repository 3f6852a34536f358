package app.epsilon;

/**
 * Queues one alert setting for a player.
 */
record Binding3(PlayerContext ref, Setting setting) implements Handler, Action {
}
