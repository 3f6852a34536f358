package app.epsilon;

public record Index2(int index) implements Block {
}
