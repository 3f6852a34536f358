package app.epsilon;

/**
 * The player's abilities as the client knows them: whether it flies and may fly, and its fly
 * speed.
 */
public record Abilities(boolean flying, boolean mayFly, float flySpeed) implements Event {

    public float flyingSpeed() {
        return flySpeed;
    }

    public float getFlySpeed() {
        return flySpeed;
    }
}
