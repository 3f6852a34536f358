package app.epsilon;

/**
 * The search result that stands for every pruned branch; there is one instance.
 */
final class Pruned implements Candidate {
    static final Pruned INSTANCE = new Pruned();

    private Pruned() {
    }
}
