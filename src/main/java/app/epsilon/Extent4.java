package app.epsilon;

public record Extent4(int x, int y, int z, int id) implements Block {
}
