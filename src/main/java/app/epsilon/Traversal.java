package app.epsilon;

/**
 * Extra data an action record may carry. Records merge their extras through merge, and hashKey is
 * folded into the record's hash.
 */
interface Traversal {
    int hashKey();

    /**
     * This extra combined with an earlier one, within the given scope.
     */
    Traversal merge(Traversal earlier, Scope scope);
}
