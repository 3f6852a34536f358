package app.epsilon;

/**
 * The player's abilities as the client knows them: whether it flies and may fly, and its fly
 * speed.
 */
public record Abilities(boolean flying, boolean mayFly, float flySpeed) implements Event {
    /** A player's abilities until the server sends others: the game's defaults. */
    static final Abilities DEFAULT = new Abilities(false, false, 0.05f);

    public float flyingSpeed() {
        return flySpeed;
    }

    public float getFlySpeed() {
        return flySpeed;
    }
}
