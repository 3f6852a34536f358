package app.epsilon;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The answers of one world query per section: columns share section objects, so a section that
 * two columns hold is asked once.
 */
public final class ShapeBindings {
    private final Map<Scorer, Boolean> answers = new IdentityHashMap<>();

    private ShapeBindings() {
    }

    public static ShapeBindings create() {
        return new ShapeBindings();
    }

    boolean matches(final Scorer section, final ChunkContext context) {
        return answers.computeIfAbsent(section, s -> s.allowsEvent(context));
    }
}
