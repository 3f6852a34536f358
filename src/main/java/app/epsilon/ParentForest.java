/*
 * Maintains an immutable forest of int nodes as two mirrored maps, child-to-parent links and
 * parent-to-ordered-children lists. Every mutator copies both maps, edits the copies together and
 * builds a new instance, so the two views must always be changed in step. Queries walk upward
 * along parent links (findRoot, hasAncestor, sameRoot) or downward along child lists
 * (countDescendants), using a seen-set to turn a cycle into an IllegalStateException. Most
 * operations take an optional StepCounter, which is charged only when non-null. Message strings
 * and one numeric factor are resolved lazily through method handles and cached per slot in the
 * nested Link holder.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.IntPredicate;

// Immutable forest of integer nodes, kept as a child→parent map and a parent→children map. Every change returns a new forest.
@lombok.EqualsAndHashCode
public final class ParentForest {
    /**
     * Shared empty instance; reparentAll returns it whenever no parent link survives, so callers
     * may get this same object rather than a fresh one.
     */
    public static final ParentForest EMPTY = new ParentForest(Map.of(), Map.of());

    // Child → parent for every node that has a parent; roots are not keys.
    private final Map parents;

    // Parent → ordered child list; immutable copies.
    private final Map children;

    /**
     * Both maps are copied into unmodifiable maps, and each child list into an unmodifiable list,
     * so later edits to the caller's HashMaps (the mutators pass their working copies) cannot
     * reach this instance. Map.copyOf and List.copyOf reject null keys, values and elements with a
     * NullPointerException.
     */
    private ParentForest(Map parents, Map children) {
        this.parents = Map.copyOf(parents);

        HashMap copiedChildren = new HashMap<>();

        // Each value is cast to List; a non-list value fails here with ClassCastException.
        children.forEach((key, value) -> copiedChildren.put(key, List.copyOf((List) value)));

        this.children = Map.copyOf(copiedChildren);
    }

    /**
     * Returns null both for a root and for a node the forest has never seen; the two cases cannot
     * be told apart here.
     */
    public Integer parentOf(int node) {
        return (Integer) this.parents.get(node);
    }

    /**
     * Tests only the link map, so a forest is empty exactly when it holds no child→parent link; a
     * node with no links is never stored.
     */
    public boolean isEmpty() {
        return this.parents.isEmpty();
    }

    // The node's children in order, or an empty list.
    public List childrenOf(int node) {
        // The returned list is unmodifiable, which is why attach, detach and reparentAll copy it
        // into an ArrayList before editing.
        return (List) this.children.getOrDefault(node, List.of());
    }

    public boolean hasChildren(int node) {
        // Relies on no empty list being stored: attach always stores a non-empty list, detach and
        // reparentAll prune emptied entries and clearChildren removes the key, so this matches
        // childrenOf(node) being non-empty.
        return this.children.containsKey(node);
    }

    // Smaller of the two parent-map sizes; zero when compared with itself.
    int minSize(ParentForest other) {
        int size;

        if (other == this) {
            size = 0;
        } else {
            // Compares link counts, which equal the number of non-root nodes in each forest, not
            // the total number of nodes.
            size = Math.min(this.parents.size(), other.parents.size());

            if (constant0() != 0) {
                return size;
            }
        }

        while (true) {
            if (constant1() == 0) {
                break;
            }
        }

        return size;
    }

    // Whether `predicate` holds for any node that has a parent or is a parent; charges the parent-map size to the counter.
    public boolean containsMatching(IntPredicate predicate, StepCounter counter) {
        // The charge is the link count taken before the scan, so it is the same whether the first
        // entry matches or none does.
        int prevSize = this.parents.size();

        StepCounter counter1 = counter;
        l1:
        {
            if (counter1 != null) {
                if (constant2() == 0) {
                    while (true) {
                        if (constant1() == 0) {
                            break;
                        }
                    }
                }

                counter1.addSteps(prevSize);

                if (constant0() != 0) {
                    break l1;
                }
            }

            while (true) {
                if (constant3() == 0) {
                    break;
                }
            }
        }

        // Each link tests its child and then its parent, stopping at the first match; a root is
        // reached only as a parent value, and an empty forest returns false without calling the
        // predicate.
        for (Map.Entry entry : (Set<Map.Entry>) this.parents.entrySet()) {
            if (!predicate.test((Integer) entry.getKey()) && !predicate.test((Integer) entry.getValue())) {
                continue;
            }

            return true;
        }

        return false;
    }

    public Set nodes() {
        // Fresh mutable set of every child plus every parent. Example: links {2→1, 3→1} give {1,
        // 2, 3}; a node with no links never appears.
        Set all = new HashSet(this.parents.keySet());

        all.addAll(this.parents.values());
        return all;
    }

    public boolean sameRoot(int first, int second, StepCounter counter) {
        // Both walks charge the same counter, so the cost is the sum of both chain lengths. An
        // absent node is its own root, so sameRoot(5, 5) is true even if 5 is absent, while
        // sameRoot(5, 6) for two absent nodes is false.
        return this.findRoot(first, counter) == this.findRoot(second, counter);
    }

    // Whether `ancestor` lies on `node`'s parent chain; an absent node has none. Aborts on cycle.
    public boolean hasAncestor(int node, int ancestor, StepCounter counter) {
        HashSet seen = new HashSet();

        // Starts at the node's parent, so a node is never its own ancestor. Example: links {1→2,
        // 2→3}, hasAncestor(1, 3) visits 2 then 3, charges 2 steps and returns true.
        for (Integer current = (Integer) this.parents.get(node); current != null; current = (Integer) this.parents.get(current)) {
            int step = 1;
            StepCounter counter1 = counter;

            if (counter1 != null) {
                counter1.addSteps(step);
            }

            // The match is checked before the cycle test, so an ancestor inside a cycle is still
            // found; the start node is not in the seen-set, so a loop back to it is caught one
            // step later.
            if (current == ancestor) {
                return true;
            }

            if (!seen.add(current)) {
                throw new IllegalStateException(constant4());
            }
        }

        return false;
    }

    // Walks to the root, aborting on cycle. An absent node has no ancestors, so its root is itself.
    public int findRoot(int node, StepCounter counter) {
        Integer parent = (Integer) this.parents.get(node);

        if (parent == null) {
            if (constant3() == 0) {
                while (true) {
                    if (constant1() == 0) {
                        return node;
                    }
                }
            }

            return node;
        } else {
            // Seeded with the start node so that a chain looping back to it throws instead of
            // walking forever.
            HashSet ancestors = new HashSet();
            ancestors.add(node);

            // After each step the lookup uses the advanced node, so the loop stops at the first
            // node without a parent. Example: links {1→2, 2→3}, findRoot(1) moves to 2 then 3,
            // charges 2 steps and returns 3.
            for (; parent != null; parent = (Integer) this.parents.get(node)) {
                int step = 1;
                StepCounter counter1 = counter;

                if (counter1 != null) {
                    counter1.addSteps(step);
                }

                if (!ancestors.add(parent)) {
                    throw new IllegalStateException(constant5());
                }

                node = parent;
            }

            return node;
        }
    }

    // Re-parents `child` under `parent`; a no-op when it already is, or when `child` is `parent` or on its ancestor chain (cycle). A child not yet in the forest is added.
    public ParentForest attach(int child, int parent, StepCounter counter) {
        // Boxing the parent and calling equals handles the null link of a root or absent child,
        // which then falls through to a normal attach.
        if (Integer.valueOf(parent).equals(this.parents.get(child))) {
            if (constant2() == 0) {
                while (true) {
                    if (constant2() == 0) {
                        return this;
                    }
                }
            }

            return this;
        } else {
            HashSet seen = new HashSet();

            // Walks up from the intended parent, charging one step per node; meeting the child
            // means the child is the parent or one of its ancestors, so linking would close a
            // cycle and the forest is returned unchanged. Example: links {2→1}, attach(1, 2) sees
            // 2 then 1, charges 2 steps and returns this.
            for (Integer ancestor = parent; ancestor != null; ancestor = (Integer) this.parents.get(ancestor)) {
                int step = 1;
                StepCounter counter1 = counter;

                if (counter1 != null) {
                    counter1.addSteps(step);
                }

                if (ancestor == child) {
                    return this;
                }

                if (!seen.add(ancestor)) {
                    throw new IllegalStateException(constant5());
                }
            }

            // Detaching first takes the child out of its old parent's list, so it never sits in
            // two lists; its own children keep their links to it and move with it.
            ParentForest detached = this.detach(child, counter);
            int size = detached.parents.size();
            StepCounter counter2 = counter;
            l5:
            {
                if (counter2 != null) {
                    // Second charge, the link count after detaching, made before the maps are
                    // copied.
                    counter2.addSteps(size);

                    if (constant3() != 0) {
                        break l5;
                    }
                }

                while (true) {
                    if (constant1() == 0) {
                        break;
                    }
                }
            }

            Map newParents = new HashMap(detached.parents);
            Map newChildren = new HashMap(detached.children);
            // The child is appended, so it becomes the last entry of the parent's list. Example:
            // parent 1 with [2, 3], attach(4, 1) gives [2, 3, 4].
            List siblings = new ArrayList(detached.childrenOf(parent));

            siblings.add(child);
            newParents.put(child, parent);
            newChildren.put(parent, siblings);
            return new ParentForest(newParents, newChildren);
        }
    }

    // Drops `node`'s parent link and its slot in `parent`'s child list (pruning the empty entry); the subtree stays detached, unchanged.
    public ParentForest detach(int node, StepCounter counter) {
        // A root or absent node has nothing to detach, so the same instance comes back without any
        // charge.
        Integer parent = (Integer) this.parents.get(node);

        if (parent == null) {
            if (constant3() == 0) {
                while (true) {
                    if (constant2() == 0) {
                        return this;
                    }
                }
            }

            return this;
        } else {
            int size = this.parents.size();
            StepCounter counter1 = counter;
            l4:
            {
                if (counter1 != null) {
                    if (constant3() == 0) {
                        while (true) {
                            if (constant0() == 0) {
                                break;
                            }
                        }
                    }

                    // Charges the current link count, made before the maps are copied.
                    counter1.addSteps(size);

                    if (constant2() != 0) {
                        break l4;
                    }
                }

                while (true) {
                    if (constant0() == 0) {
                        break;
                    }
                }
            }

            Map newParents = new HashMap(this.parents);
            Map newChildren = new HashMap(this.children);
            newParents.remove(node);
            List siblings = new ArrayList(this.childrenOf(parent));
            // Boxing makes List.remove drop the element equal to node rather than the element at
            // index node; only the first occurrence goes.
            siblings.remove(Integer.valueOf(node));
            l1:
            {
                // Removing the emptied entry keeps hasChildren and the empty-map fast path in
                // countDescendants in line with childrenOf.
                if (siblings.isEmpty()) {
                    if (constant1() == 0) {
                        while (true) {
                            if (constant1() == 0) {
                                break;
                            }
                        }
                    }

                    newChildren.remove(parent);
                } else {
                    newChildren.put(parent, siblings);

                    if (constant1() != 0) {
                        break l1;
                    }
                }

                while (true) {
                    if (constant3() == 0) {
                        break;
                    }
                }
            }

            return new ParentForest(newParents, newChildren);
        }
    }

    // Drops the parent links of `node`'s children and `node`'s child list; each child keeps its own subtree.
    public ParentForest clearChildren(int node) {
        // A node without a stored list returns the same instance.
        List kids = this.childrenOf(node);

        if (kids.isEmpty()) {
            if (constant0() == 0) {
                while (true) {
                    if (constant2() == 0) {
                        return this;
                    }
                }
            }

            return this;
        } else {
            // Each former child loses only its own link and becomes a root that keeps its child
            // list, so its subtree survives as a separate tree. Example: links {2→1, 3→2},
            // clearChildren(1) leaves {3→2}. The node's own parent link is kept and nothing is
            // charged.
            Map newParents = new HashMap(this.parents);

            for (Integer child : (List<Integer>) kids) {
                newParents.remove(child.intValue());
            }

            Map newChildren = new HashMap(this.children);
            newChildren.remove(node);
            return new ParentForest(newParents, newChildren);
        }
    }

    public ParentForest remove(int node) {
        // Detaching removes the node from its parent's list and clearing removes every link naming
        // it as parent, so afterwards it appears in neither map and drops out of nodes(). Neither
        // step charges a counter.
        return this.detach(node, null).clearChildren(node);
    }

    // Applies intended parent→children lists to a batch of parents; each re-parented child is detached from its current parent. A child claimed by two parents is rejected.
    public ParentForest reparentAll(Map newChildren, StepCounter counter) {
        // Sum of the intended list sizes, multiplied below by a fixed factor to form the up-front
        // charge.
        int total = 0;

        for (List ch : (Collection<List>) newChildren.values()) {
            total += ch.size();
        }

        int cost = constant6() * total;
        StepCounter counter1 = counter;
        l7:
        {
            if (counter1 != null) {
                if (constant1() == 0) {
                    while (true) {
                        if (constant1() == 0) {
                            break;
                        }
                    }
                }

                counter1.addSteps(cost);

                if (constant0() != 0) {
                    break l7;
                }
            }

            while (true) {
                if (constant0() == 0) {
                    break;
                }
            }
        }

        boolean changed = false;

        // Uses order-sensitive List.equals; a batch that only restates every listed parent's
        // current children in the same order returns this after the first charge.
        for (Map.Entry entry : (Set<Map.Entry>) newChildren.entrySet()) {
            if (!this.childrenOf((Integer) entry.getKey()).equals(entry.getValue())) {
                changed = true;
                break;
            }
        }

        if (!changed) {
            return this;
        } else {
            // Maps each claimed child to its intended parent; a child appearing twice, even under
            // the same parent, throws IllegalArgumentException before any map is built.
            Map claim = new HashMap();

            for (Map.Entry entry : (Set<Map.Entry>) newChildren.entrySet()) {
                for (Integer child : (List<Integer>) entry.getValue()) {
                    if (claim.putIfAbsent(child.intValue(), (Integer) entry.getKey()) != null) {
                        throw new IllegalArgumentException(constant7());
                    }
                }
            }

            // Charges the current link count, made before the maps are copied.
            int size = this.parents.size();
            StepCounter counter2 = counter;

            if (counter2 != null) {
                if (constant0() == 0) {
                    while (true) {
                        if (constant1() == 0) {
                            break;
                        }
                    }
                }

                counter2.addSteps(size);
            }

            Map newParents = new HashMap(this.parents);
            Map updatedChildren = new HashMap(this.children);

            for (Map.Entry entry : (Set<Map.Entry>) newChildren.entrySet()) {
                int parent = (Integer) entry.getKey();
                // Each batch parent is charged the size of its current child list, since all those
                // links are removed next.
                int childCount = this.childrenOf(parent).size();
                StepCounter counter3 = counter;

                if (counter3 != null) {
                    counter3.addSteps(childCount);
                }

                // Every current child of a batch parent loses its link; a child not claimed again
                // is left as a root.
                for (Integer child : (List<Integer>) this.childrenOf(parent)) {
                    newParents.remove(child.intValue());
                }

                // An empty intended list removes the parent's entry so no empty list is stored;
                // otherwise the caller's list is stored here and copied by the constructor.
                if (((List) entry.getValue()).isEmpty()) {
                    updatedChildren.remove(parent);
                } else {
                    updatedChildren.put(parent, (List) entry.getValue());
                }
            }

            for (Map.Entry entry : (Set<Map.Entry>) claim.entrySet()) {
                int child = (Integer) entry.getKey();
                Integer oldParent = (Integer) this.parents.get(child);

                // An old parent outside the batch still lists the child, so the child is removed
                // from that list (charging its size) and the entry is pruned if emptied; an old
                // parent inside the batch already had its list replaced above.
                if (oldParent != null && oldParent.intValue() != ((Integer) entry.getValue()).intValue() && !newChildren.containsKey(oldParent)) {
                    size = ((List) updatedChildren.get(oldParent)).size();
                    StepCounter counter4 = counter;

                    if (counter4 != null) {
                        counter4.addSteps(size);
                    }

                    List renum = new ArrayList((Collection) updatedChildren.get(oldParent));

                    renum.remove(Integer.valueOf(child));

                    if (renum.isEmpty()) {
                        updatedChildren.remove(oldParent);
                    } else {
                        updatedChildren.put(oldParent, renum);
                    }
                }

                // Claimed links are written last, overriding the removals above. Example: links
                // {2→1, 3→1}, children {1: [2, 3]}, batch {1: [3], 4: [2]}: links of 2 and 3 are
                // removed, then 3→1 and 2→4 are set; parent 1 is in the batch, so the children
                // become {1: [3], 4: [2]}.
                newParents.put(child, (Integer) entry.getValue());
            }

            ParentForest result;

            // When no link survives, the shared EMPTY is used instead of a new instance.
            if (newParents.isEmpty()) {
                if (constant3() == 0) {
                    while (true) {
                        if (constant3() == 0) {
                            break;
                        }
                    }
                }

                result = ParentForest.EMPTY;
            } else {
                result = new ParentForest(newParents, updatedChildren);

                if (constant2() != 0) {
                    return result;
                }
            }

            while (true) {
                if (constant2() == 0) {
                    break;
                }
            }

            return result;
        }
    }

    // Counts `node`'s descendants that match `predicate`, walking child lists breadth-first (cycle → abort); charges one step per visited node.
    public int countDescendants(int node, IntPredicate predicate, StepCounter counter) {
        // A forest with no child lists answers 0 without charging anything.
        if (this.children.isEmpty()) {
            if (constant3() == 0) {
                while (true) {
                    if (constant3() == 0) {
                        return 0;
                    }
                }
            }

            return 0;
        } else {
            // The node itself is never counted; its children seed the queue, and an absent or leaf
            // node returns 0 without charging.
            List roots = this.childrenOf(node);

            if (roots.isEmpty()) {
                if (constant2() == 0) {
                    while (true) {
                        if (constant1() == 0) {
                            return 0;
                        }
                    }
                }

                return 0;
            } else {
                // A FIFO queue gives breadth-first order, and the visited set catches any node
                // reached twice, whether by a cycle or by a child listed twice. Example: children
                // {1: [2, 3], 2: [4]} with an is-even predicate, countDescendants(1) dequeues 2,
                // 3, 4, charges 3 steps and returns 2.
                ArrayDeque topDown = new ArrayDeque(roots);
                HashSet visited = new HashSet();

                int count = 0;

                while (!topDown.isEmpty()) {
                    int step = 1;
                    StepCounter counter1 = counter;

                    if (counter1 != null) {
                        counter1.addSteps(step);
                    }

                    int current = (Integer) topDown.removeFirst();

                    if (!visited.add(current)) {
                        throw new IllegalStateException(constant8());
                    }

                    if (predicate.test(current)) {
                        count++;
                    }

                    topDown.addAll(this.childrenOf(current));
                }

                return count;
            }
        }
    }

    // Structural forest equality, charging this forest's size to the counter; true at once when identical.
    public boolean isEqualTo(ParentForest other, StepCounter counter) {
        if (other == this) {
            if (constant1() == 0) {
                while (true) {
                    if (constant0() == 0) {
                        return true;
                    }
                }
            }

            return true;
        } else {
            // The charge comes from this forest's link count only, whatever the other forest's
            // size.
            int size = this.parents.size();
            StepCounter counter1 = counter;
            l3:
            {
                if (counter1 != null) {
                    if (constant1() == 0) {
                        while (true) {
                            if (constant2() == 0) {
                                break;
                            }
                        }
                    }

                    counter1.addSteps(size);

                    if (constant3() != 0) {
                        break l3;
                    }
                }

                while (true) {
                    if (constant0() == 0) {
                        break;
                    }
                }
            }

            // Lombok's generated equals compares both maps, so child order counts: identical links
            // with siblings in a different order are not equal.
            return this.equals(other);
        }
    }

    /**
     * Resolves the value through handle0 on the first call and stores it in slot 0 of Link.cells;
     * later calls read the slot. A resolution failure is stored too, so every later call rethrows
     * the same LinkageError.
     */
    private static int constant0() {
        ParentForest.Link linked = (ParentForest.Link) ParentForest.Link.cells.get(0);

        if (linked == null) {
            try {
                // Passes the resolver handle, this class's lookup, an empty name, the expected
                // type int and two numeric inputs.
                linked = ParentForest.Link.keep(0, ParentForest.Link.constant(handle0(), MethodHandles.lookup(), "", java.lang.Integer.TYPE, 2451495497761704532L, -1770170575), (LinkageError) null);
            } catch (LinkageError error) {
                linked = ParentForest.Link.keep(0, null, error);
            }
        }

        return ((java.lang.Integer) linked.get()).intValue();
    }

    /**
     * Looks up the static resolver ConstantDecoder.a with the type0 signature once and caches the
     * handle in slot 1; a ReflectiveOperationException is converted by Link.failure so it can be
     * stored and rethrown like the other failures.
     */
    private static MethodHandle handle0() {
        ParentForest.Link putIfAbsent = (ParentForest.Link) ParentForest.Link.cells.get(1);

        if (putIfAbsent == null) {
            try {
                putIfAbsent = ParentForest.Link.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", type0()), (LinkageError) null);
            } catch (ReflectiveOperationException error) {
                putIfAbsent = ParentForest.Link.keep(1, null, ParentForest.Link.failure(error));
            } catch (LinkageError error) {
                putIfAbsent = ParentForest.Link.keep(1, null, error);
            }
        }

        return (MethodHandle) putIfAbsent.get();
    }

    private static MethodType type0() {
        // Signature (Lookup, String, Class, long, int) returning Object, shared by the numeric
        // values.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};
        MethodType type = MethodType.methodType(Object.class, parameters);
        return type;
    }

    /**
     * Same lazy, slot-cached resolution as constant0, using slot 2.
     */
    private static int constant1() {
        ParentForest.Link cached = (ParentForest.Link) ParentForest.Link.cells.get(2);

        if (cached == null) {
            try {
                cached = ParentForest.Link.keep(2, ParentForest.Link.constant(handle0(), MethodHandles.lookup(), "", java.lang.Integer.TYPE, 524927979351075321L, -2002250223), (LinkageError) null);
            } catch (LinkageError error) {
                cached = ParentForest.Link.keep(2, null, error);
            }
        }

        return ((java.lang.Integer) cached.get()).intValue();
    }

    /**
     * Same resolution, using slot 3.
     */
    private static int constant2() {
        ParentForest.Link cache = (ParentForest.Link) ParentForest.Link.cells.get(3);

        if (cache == null) {
            try {
                cache = ParentForest.Link.keep(3, ParentForest.Link.constant(handle0(), MethodHandles.lookup(), "", java.lang.Integer.TYPE, 4274149919987101108L, -834035486), (LinkageError) null);
            } catch (LinkageError error) {
                cache = ParentForest.Link.keep(3, null, error);
            }
        }

        return ((java.lang.Integer) cache.get()).intValue();
    }

    /**
     * Same resolution, using slot 4.
     */
    private static int constant3() {
        ParentForest.Link stash = (ParentForest.Link) ParentForest.Link.cells.get(4);

        if (stash == null) {
            try {
                stash = ParentForest.Link.keep(4, ParentForest.Link.constant(handle0(), MethodHandles.lookup(), "", java.lang.Integer.TYPE, -4040926954068628466L, 253704837), (LinkageError) null);
            } catch (LinkageError error) {
                stash = ParentForest.Link.keep(4, null, error);
            }
        }

        return ((java.lang.Integer) stash.get()).intValue();
    }

    /**
     * String variant resolved through handle1 with a string input and cached in slot 5; used as
     * the cycle message in hasAncestor.
     */
    private static String constant4() {
        ParentForest.Link prev = (ParentForest.Link) ParentForest.Link.cells.get(5);

        if (prev == null) {
            try {
                prev = ParentForest.Link.keep(5, ParentForest.Link.constant(handle1(), MethodHandles.lookup(), "", String.class, "", -511052023), (LinkageError) null);
            } catch (LinkageError error) {
                prev = ParentForest.Link.keep(5, null, error);
            }
        }

        return (String) prev.get();
    }

    /**
     * Looks up the string resolver with the type1 signature once and caches the handle in slot 6,
     * converting reflective failures as handle0 does.
     */
    private static MethodHandle handle1() {
        ParentForest.Link original = (ParentForest.Link) ParentForest.Link.cells.get(6);

        if (original == null) {
            try {
                original = ParentForest.Link.keep(6, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", type1()), (LinkageError) null);
            } catch (ReflectiveOperationException error) {
                original = ParentForest.Link.keep(6, null, ParentForest.Link.failure(error));
            } catch (LinkageError error) {
                original = ParentForest.Link.keep(6, null, error);
            }
        }

        return (MethodHandle) original.get();
    }

    private static MethodType type1() {
        // Signature (Lookup, String, Class, String, int) returning String.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, String.class, Integer.TYPE};
        MethodType type = MethodType.methodType(String.class, parameters);
        return type;
    }

    /**
     * Slot 7; supplies the cycle message thrown by findRoot and attach.
     */
    private static String constant5() {
        ParentForest.Link ignored = (ParentForest.Link) ParentForest.Link.cells.get(7);

        if (ignored == null) {
            try {
                ignored = ParentForest.Link.keep(7, ParentForest.Link.constant(handle1(), MethodHandles.lookup(), "", String.class, "", 1308244151), (LinkageError) null);
            } catch (LinkageError error) {
                ignored = ParentForest.Link.keep(7, null, error);
            }
        }

        return (String) ignored.get();
    }

    /**
     * Slot 8; supplies the factor that reparentAll multiplies by the total list size.
     */
    private static int constant6() {
        ParentForest.Link target = (ParentForest.Link) ParentForest.Link.cells.get(8);

        if (target == null) {
            try {
                target = ParentForest.Link.keep(8, ParentForest.Link.constant(handle0(), MethodHandles.lookup(), "", java.lang.Integer.TYPE, -7586954776306261330L, -1639273843), (LinkageError) null);
            } catch (LinkageError error) {
                target = ParentForest.Link.keep(8, null, error);
            }
        }

        return ((java.lang.Integer) target.get()).intValue();
    }

    /**
     * Slot 9; supplies the duplicate-claim message thrown by reparentAll.
     */
    private static String constant7() {
        ParentForest.Link wrapper = (ParentForest.Link) ParentForest.Link.cells.get(9);

        if (wrapper == null) {
            try {
                wrapper = ParentForest.Link.keep(9, ParentForest.Link.constant(handle1(), MethodHandles.lookup(), "", String.class, "", -333534549), (LinkageError) null);
            } catch (LinkageError error) {
                wrapper = ParentForest.Link.keep(9, null, error);
            }
        }

        return (String) wrapper.get();
    }

    /**
     * Slot 10; supplies the cycle message thrown by countDescendants.
     */
    private static String constant8() {
        ParentForest.Link linked = (ParentForest.Link) ParentForest.Link.cells.get(10);

        if (linked == null) {
            try {
                linked = ParentForest.Link.keep(10, ParentForest.Link.constant(handle1(), MethodHandles.lookup(), "", String.class, "", -55789764), (LinkageError) null);
            } catch (LinkageError error) {
                linked = ParentForest.Link.keep(10, null, error);
            }
        }

        return (String) linked.get();
    }

    /**
     * Holds either a resolved value or the LinkageError raised while resolving it, so a slot
     * records one outcome for good.
     */
    private static final class Link {
        /**
         * Static cache shared by the resolver methods; slots 0 to 10 are used above and each slot
         * is written at most once.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(15);

        final Object value;
        final LinkageError error;

        Link(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Link keep(int slot, Object value, LinkageError error) {
            // compareAndSet from null lets the first stored Link win; a thread that loses the race
            // drops its own Link and returns the winner, so every caller of a slot sees one value
            // or one error.
            cells.compareAndSet(slot, null, new Link(value, error));
            return (Link) cells.get(slot);
        }

        Object get() {
            // A stored failure is rethrown on each read rather than retried.
            if (this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        /**
         * Invokes the bootstrap handle and accepts only a CallSite whose target type equals
         * arguments[2], otherwise throwing ClassCastException or WrongMethodTypeException. Errors
         * pass through unchanged and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);

                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The handle must take at least two parameters with a Lookup first; its result
                // passes through an identity handle of the requested type in arguments[2], so a
                // result that cannot convert to that type fails and ends up wrapped in
                // BootstrapMethodError.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    MethodHandle identity = MethodHandles.identity((Class) arguments[2]);
                    return identity.invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflection) {
            // A LinkageError cause is returned as it is.
            if (reflection.getCause() instanceof LinkageError) {
                return (LinkageError) reflection.getCause();
            } else {
                // Starts from IncompatibleClassChangeError and switches to the matching subclass
                // for an access failure, a missing method or a missing field.
                LinkageError converted = new IncompatibleClassChangeError(reflection.getMessage());

                if (reflection instanceof IllegalAccessException) {
                    converted = new IllegalAccessError(reflection.getMessage());
                }

                if (reflection instanceof NoSuchMethodException) {
                    converted = new NoSuchMethodError(reflection.getMessage());
                }

                if (reflection instanceof NoSuchFieldException) {
                    converted = new NoSuchFieldError(reflection.getMessage());
                }

                // The cause is the reflective exception's own cause when present, otherwise the
                // exception itself.
                converted.initCause(reflection.getCause() == null ? reflection : reflection.getCause());
                return converted;
            }
        }

        /**
         * The cast to T is erased, so this rethrows any Throwable, checked ones included, without
         * declaring it; it never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable original) throws T {
            throw (T) original;
        }
    }
}
