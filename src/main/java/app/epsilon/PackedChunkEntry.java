package app.epsilon;

/**
 * Why a menu's output is recomputed: CHANGED after the contents of a slot changed.
 */
enum PackedChunkEntry {
    CHANGED
}
