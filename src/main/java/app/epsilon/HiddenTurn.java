package app.epsilon;

/**
 * A turn that the client made between two reported rotations; NONE when there was none.
 */
public enum HiddenTurn {
    NONE,
    AROUND,
    BACK,
    RIGHT,
    LEFT
}
