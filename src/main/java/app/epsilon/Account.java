package app.epsilon;

import java.util.UUID;

/**
 * The record adds no checks, so id and profile may be null.
 */
public record Account (UUID id, boolean banned, boolean verified, boolean online, Token2 profile) implements Component {
}
