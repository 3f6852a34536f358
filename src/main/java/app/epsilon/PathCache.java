package app.epsilon;

import java.util.HashMap;
import java.util.Map;

/**
 * Memoises what a Kernel gives along a node whose one step repeats: the nodes that extend merges
 * share this cache, each with a deeper repeat, so one Cursor per kernel walks the repeated step
 * and every depth it reached is kept under a KernelEntry. Work is reported to the node's tracker.
 */
final class PathCache {
    private final ChangeTracker stats;
    private final Map<Kernel, Cursor> cursors = new HashMap<>();
    private final Map<KernelEntry, Object> results = new HashMap<>();

    PathCache(ChangeTracker stats) {
        this.stats = stats;
    }

    /**
     * The kernel's value after node's step has run node's depth times. The walk starts at the
     * node's parent: the kernel samples it there (through base, or a Mapper built on the parent
     * at the kernel's domain when base is null), and the parent's point at the domain is the key
     * the steps move along; a kernel without a domain walks without a key.
     */
    Object lookup(Kernel kernel, TransformChain node, Mapper base) {
        KernelEntry entry = new KernelEntry(kernel, node.getDepth());
        Object known = results.get(entry);
        if (known != null) {
            return known;
        }
        Cursor cursor = cursors.get(kernel);
        // A cursor only moves forward, so a shallower depth than it reached starts a new one.
        if (cursor == null || cursor.index >= node.getDepth()) {
            TransformChain start = node.getParent();
            Vec3 domain = kernel.domain();
            Mapper mapper = base != null ? base : start.makeEvaluator(domain);
            Transform2 key = domain == null ? null : start.evaluate(domain);
            cursor = new Cursor(kernel, 0, kernel.sample(start, mapper), key);
            cursors.put(kernel, cursor);
        }
        Object value = cursor.advanceTo(node.getDepth(), node.getStep(), stats);
        if (value != null) {
            results.put(entry, value);
        }
        return value;
    }
}
