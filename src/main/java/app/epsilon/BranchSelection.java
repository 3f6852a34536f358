package app.epsilon;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The elements of a pipeline after {@link Pipeline#select}: all of them, and whether any failed
 * the selection's predicate. map expands them into a BranchSet that carries that flag.
 */
record BranchSelection(Codec codec, List items, boolean flagged) {

    /** Expands every element into its group of branches. */
    BranchSet map(Function expand) {
        List<List> groups = new ArrayList<>(items.size());
        for (Object item : items) {
            groups.add((List) expand.apply(item));
        }
        return new BranchSet(codec, groups, flagged);
    }
}
