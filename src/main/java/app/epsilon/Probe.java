package app.epsilon;

import java.util.Objects;

public record Probe(PlayerContext ref, Setting setting, boolean enabled) implements Handler, Action {
    /**
     * ref and setting must be non-null. enabled is primitive and needs no check.
     */
    public Probe {
        Objects.requireNonNull(ref);
        Objects.requireNonNull(setting);
    }
}
