package app.epsilon;

public record BlockChange(int x, int y, int z, int id) implements Block {
}
