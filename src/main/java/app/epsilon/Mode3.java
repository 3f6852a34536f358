package app.epsilon;

/**
 * Relation between two lists of constraints, as PathSearchUtils.compareSequences reports it in an
 * Outcome. Its readers name the relation of equal lists SAME (ChangeMerger) and MATCH (Unifier):
 * both are EQUAL.
 */
final class Mode3 {
    static final Mode3 EQUAL = new Mode3();
    static final Mode3 SAME = EQUAL;
    static final Mode3 MATCH = EQUAL;
    static final Mode3 IMPLIES = new Mode3();
    static final Mode3 IMPLIED_BY = new Mode3();
    static final Mode3 EXTRA = new Mode3();
    static final Mode3 DIFFERS_AT = new Mode3();
    static final Mode3 SINGLE_DIFFERENCE = new Mode3();
    static final Mode3 UNRELATED = new Mode3();

    private Mode3() {
    }
}
