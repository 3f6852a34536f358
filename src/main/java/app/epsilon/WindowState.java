package app.epsilon;

/**
 * The container window the client has open, as PlayerData tracks it: whether it is open or
 * locked, its window id (raised on each close) and the last state id.
 */
public final class WindowState {
    public boolean open;
    public boolean locked;
    public int windowId;
    public int stateId;
}
