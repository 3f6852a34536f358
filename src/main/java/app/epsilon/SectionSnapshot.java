package app.epsilon;

import java.util.List;

/**
 * entries is a raw List, so its element type is not checked when compiling.
 */
record SectionSnapshot(long timestamp, long sequence, List entries, long id) {}
