package app.epsilon;

/**
 * A recorded branch of the move: the input dimension it splits on and the expression it splits
 * at. A cutter cut anchors on the nearest earlier branch of its own dimension.
 */
record Branch(int dimension, Vector point) implements Command {
}
