/*
 * Callbacks for entering and leaving a node at a depth; NO_OP ignores both.
 */
package app.epsilon;

public interface ChunkListener {

    void onEnter(int node, int depth, StepCounter counters);

    void onExit(int node, int depth, StepCounter counters);

    ChunkListener NO_OP = new NoOpListener();
}
