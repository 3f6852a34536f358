package app.epsilon;

interface Dominance {
    boolean test(Object kept, Object candidate, StepCounter counter);
}
