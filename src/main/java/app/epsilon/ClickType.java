package app.epsilon;

/**
 * The kind of a container click. The order is the one ClickTypeSwitchMap was built on; UNKNOWN
 * stands for a mode the client may send that no click logic handles.
 */
public enum ClickType {
    CLONE,
    PICKUP,
    PICKUP_ALL,
    QUICK_CRAFT,
    QUICK_MOVE,
    UNKNOWN,
    SWAP,
    THROW
}
