package app.epsilon;

import java.util.List;

/**
 * A pool of sound entries of one type, at an index.
 */
public record SoundPool(ToneType type, int index, List entries) {
}
