package app.epsilon;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The elements of a pipeline after {@link Pipeline#select}, and whether the selection is flagged.
 * As Pipeline.partition and ChainBuilder.collect do, map expands the elements only when flagged
 * (none met the predicate); otherwise the elements are kept as they are.
 */
record BranchSelection(Codec codec, List items, boolean flagged) {

    /** Each element as its own group, or, when flagged, expanded into its group of branches. */
    BranchSet map(Function expand) {
        List<List> groups = new ArrayList<>(items.size());
        for (Object item : items) {
            groups.add(flagged ? (List) expand.apply(item) : List.of(item));
        }
        return new BranchSet(codec, groups, flagged);
    }
}
