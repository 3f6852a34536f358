package app.epsilon;

public interface Listener2 {

    void onEnter(int node, int depth, StepCounter counters);

    void onExit(int node, int depth, StepCounter counters);

    /**
     * One shared stateless instance, for callers that need no callbacks.
     */
    Listener2 NO_OP = new NoOpListener();
}
