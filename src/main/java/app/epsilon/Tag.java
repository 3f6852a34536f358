package app.epsilon;

import java.util.Locale;

/**
 * Category of an alert or a reading. Each category is one bit in MessageQueue's per-player slots.
 */
public enum Tag {
    ALERT,
    NOTICE;

    /**
     * The chat line for key in this category; a flagged line is marked.
     */
    String format(String key, boolean flagged) {
        String line = name().toLowerCase(Locale.ROOT) + ": " + key;
        return flagged ? line + " *" : line;
    }
}
