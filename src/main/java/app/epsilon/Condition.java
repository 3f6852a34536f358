package app.epsilon;

/**
 * A condition over predicted players: told of every updated player, and tested against one.
 */
interface Condition {

    void onUpdate(PredictionPlayer player);

    boolean test(PredictionPlayer player);
}
