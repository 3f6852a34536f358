package app.epsilon;

/**
 * Relation between two lists of constraints, as PathSearchUtils.compareSequences reports it in an
 * Outcome. Its readers name the relation of equal lists SAME (ChangeMerger) and MATCH (Unifier):
 * both are EQUAL.
 */
final class SequenceRelation {
    static final SequenceRelation EQUAL = new SequenceRelation();
    static final SequenceRelation SAME = EQUAL;
    static final SequenceRelation MATCH = EQUAL;
    static final SequenceRelation IMPLIES = new SequenceRelation();
    static final SequenceRelation IMPLIED_BY = new SequenceRelation();
    static final SequenceRelation EXTRA = new SequenceRelation();
    static final SequenceRelation DIFFERS_AT = new SequenceRelation();
    static final SequenceRelation SINGLE_DIFFERENCE = new SequenceRelation();
    static final SequenceRelation UNRELATED = new SequenceRelation();

    private SequenceRelation() {
    }
}
