package app.epsilon;

/**
 * What the player's client shows on its signs: the text of one side of the sign at a block
 * position (Point2's flag tells the front side from the back).
 */
interface SignTextLookup {
    String getText(Point2 side);
}
