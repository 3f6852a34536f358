/*
 * Listener whose enter and exit callbacks both do nothing.
 */
package app.epsilon;

class NoOpListener implements ChunkListener {

    @Override
    public void onEnter(int node, int depth, StepCounter counters) {
    }

    @Override
    public void onExit(int node, int depth, StepCounter counters) {
    }
}
