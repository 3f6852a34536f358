/*
 * Static helpers over lists of Constraint objects checked against a BoundingBox2: filtering,
 * pruning redundant guards, comparing, simplifying and hashing guard lists, plus a generic pass
 * that merges nodes sharing a key. pruneRedundant drives isDominated, which uses BoxNarrower to
 * narrow the box under a negated guard and then tests the other guards on the narrowed box. Every
 * helper that takes a StepCounter charges its work to it and skips counting when it is null.
 * takeWhileAvailable, pruneRedundant and mapEach return the input instance when nothing changes,
 * copying only once a change appears. Tuning values and branch guards are constants resolved
 * lazily and cached in the Linkage cells.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class PathSearchUtils {

    private PathSearchUtils() {}

    /**
     * Returns the constraints whose evaluate(rect) is not ALWAYS, in their original order. With
     * [A, B, C] and only B satisfied, the result is [A, C]. If none is satisfied, the input
     * instance itself is returned without a copy.
     */
    static List takeWhileAvailable(BoundingBox2 rect, List list, StepCounter counters) {
        counted: {
            if (counters != null) {
                if (branchGuard() == 0) {
                    while (loopGuard() != 0) {
                    }
                }
                // The whole list size is charged up front, since the scan below visits every
                // element once.
                counters.count(list.size());
                if (exitGuard() != 0) break counted;
            }
            while (flowGuard() != 0) {
            }
        }
        // Stays null until the first ALWAYS constraint; then the prefix before it is copied and
        // each later non-ALWAYS constraint is appended, so a list with nothing to drop costs no
        // allocation.
        List result = null;
        for (int i = 0; i < list.size(); i++) {
            Constraint c = (Constraint) list.get(i);
            if (c.evaluate(rect) == Verdict.ALWAYS) {
                if (result == null) {
                    result = new ArrayList<>(list.subList(0, i));
                }
            } else if (result != null) {
                result.add(c);
            }
        }
        List chosen;
        if (result == null) {
            if (flowGuard() == 0) {
                while (branchGuard() != 0) {
                }
            }
            chosen = list;
        } else {
            chosen = result;
            if (exitGuard() != 0) return chosen;
        }
        while (loopGuard() != 0) {
        }
        return chosen;
    }

    /**
     * Drops each guard that the remaining guards make redundant, testing left to right against
     * rect; a list of zero or one guard comes back as is, the original instance comes back when
     * nothing is dropped, and otherwise the result is an unmodifiable copy. With [A, B, C] where
     * isDominated reports B, index 1 is removed, the loop stays at index 1 to test C, and the
     * result is [A, C].
     */
    static List pruneRedundant(BoundingBox2 rect, List pathGuards, StepCounter counters) {
        if (pathGuards.size() <= 1) {
            if (branchGuard() == 0) {
                while (branchGuard() != 0) {
                }
            }
            return pathGuards;
        }
        List result = new ArrayList<>(pathGuards);
        counted: {
            if (counters != null) {
                if (exitGuard() == 0) {
                    while (flowGuard() != 0) {
                    }
                }
                counters.count(pathGuards.size());
                if (branchGuard() != 0) break counted;
            }
            while (loopGuard() != 0) {
            }
        }
        int i = 0;
        // i only advances when a guard is kept, because remove(i) shifts the next guard into slot
        // i.
        while (i < result.size()) {
            // The last surviving guard is never tested, so at least one guard always remains.
            if (result.size() <= 1) break;
            if (counters != null) counters.count(1);
            Constraint candidate = (Constraint) result.get(i);
            // The candidate is swapped for its negation in place so isDominated sees the list as
            // if this guard were flipped; the original is put back below when it is not dominated.
            Constraint flipped = candidate.negate();
            result.set(i, flipped);
            if (isDominated(rect, candidate, flipped, result, i, counters)) {
                result.remove(i);
            } else {
                result.set(i, candidate);
                i++;
            }
        }
        // Equal sizes mean nothing was removed, so the caller gets the original instance back.
        if (result.size() == pathGuards.size()) {
            if (flowGuard() == 0) {
                while (flowGuard() != 0) {
                }
            }
            return pathGuards;
        }
        if (counters != null) {
            if (loopGuard() == 0) {
                while (loopGuard() != 0) {
                }
            }
            counters.count(result.size());
            if (exitGuard() != 0) return List.copyOf(result);
        }
        while (exitGuard() != 0) {
        }
        return List.copyOf(result);
    }

    /**
     * Decides whether the guard at index is redundant, given that siblings already holds flipped,
     * its negation, at that index. It answers false once it finds a point or box where the
     * negation fits with the other guards, and true when narrowing rect by the negation yields
     * null or makes another guard NEVER hold there.
     */
    private static boolean isDominated(
        BoundingBox2 rect, Constraint candidate, Constraint flipped,
        List siblings, int index, StepCounter counters
    ) {
        // A BOUNDED negation that holds on rect is decided entirely in this block; if it does not
        // hold on rect, control falls through to the general test below.
        if (flipped.kind() == CouplingKind.BOUNDED) {
            if (branchGuard() == 0) {
                while (branchGuard() != 0) {
                }
            }
            if (flipped.holdsOn(rect)) {
                // every constraint holds at the centre sample: not dominated
                Vec3 centre = Sources.centerOf(flipped, rect);
                boolean sibAlwaysTrue = true;
                for (Constraint c : (List<Constraint>) siblings) {
                    if (counters != null) counters.count(1);
                    if (!c.holdsAt(centre)) { sibAlwaysTrue = false; break; }
                }
                if (sibAlwaysTrue) {
                    if (flowGuard() == 0) {
                        while (loopGuard() != 0) {
                        }
                    }
                    return false;
                }
                // Narrows rect to where the negation holds; null means there is no such part,
                // which leaves dominated set to true.
                BoundingBox2 narrowed = BoxNarrower.solveConstraint(rect, flipped, counters);
                boolean dominated;
                decided: {
                    if (narrowed != null) {
                        if (loopGuard() == 0) {
                            while (exitGuard() != 0) {
                            }
                        }
                        boolean fullPairContradiction = false;
                        // Any other guard that can never hold on the narrowed box shows the
                        // negation contradicts the rest; index is skipped because it holds the
                        // negation itself.
                        for (int i1 = 0; i1 < siblings.size(); i1++) {
                            if (i1 == index) continue;
                            if (counters != null) counters.count(1);
                            Verdict v = ((Constraint) siblings.get(i1)).evaluate(narrowed);
                            if (v == Verdict.NEVER) { fullPairContradiction = true; break; }
                        }
                        if (!fullPairContradiction) {
                            dominated = false;
                            if (exitGuard() != 0) return dominated;
                            break decided;
                        }
                    }
                    dominated = true;
                }
                while (loopGuard() != 0) {
                }
                return dominated;
            }
        }

        // every constraint holds at the centre sample: not dominated
        if (flipped.kind() == CouplingKind.RADIAL) {
            if (loopGuard() == 0) {
                while (branchGuard() != 0) {
                }
            }
            // The RADIAL case only adds this centre-sample shortcut; when some guard fails at the
            // centre, it goes on to the general test.
            Vec3 centre = Sources.centerOf(flipped, rect);
            boolean trivial = true;
            for (Constraint c : (List<Constraint>) siblings) {
                if (counters != null) counters.count(1);
                if (!c.holdsAt(centre)) { trivial = false; break; }
            }
            if (trivial) return false;
        }

        // full-pair disjointness
        BoundingBox2 narrowed = BoxNarrower.solveConstraint(rect, flipped, counters);
        // A null box means the negation has no room in rect, so the final return true applies.
        if (narrowed != null) {
            boolean disjoint = false;
            for (int i = 0; i < siblings.size(); i++) {
                if (i == index) continue;
                if (counters != null) counters.count(1);
                Verdict v = ((Constraint) siblings.get(i)).evaluate(narrowed);
                if (v == Verdict.NEVER) { disjoint = true; break; }
            }
            if (disjoint) return true;
            // With no single conflict, solveAll narrows by all siblings together; null means they
            // cannot hold alongside the negation, so the candidate is dominated.
            BoundingBox2 witnessRect = BoxNarrower.solveAll(narrowed, siblings, counters);
            if (witnessRect == null) {
                if (branchGuard() == 0) {
                    while (flowGuard() != 0) {
                    }
                }
                return true;
            }
            // Only non-strict RADIAL candidates get the sliced search; any other candidate with a
            // witness box is not dominated.
            if (candidate.kind() == CouplingKind.RADIAL && !candidate.isStrict()) {
                int slices = sliceCount();
                // The x span of the witness box is what gets sliced; a span at or below minSpan(),
                // or an infinite or NaN one, returns false without slicing.
                double a = witnessRect.minX(), b = witnessRect.maxX(), bin = (b - a);
                if (bin > minSpan() && Double.isFinite(bin)) {
                    double prev = a;
                    // slice bounds follow a square root, so slices get narrower towards the upper end
                    for (int s = 1; s <= slices; s++) {
                        // The last slice ends exactly at b so rounding cannot leave a gap. If
                        // sliceCount() were 4 with a = 0 and b = 4, ends fall at 2, about 2.83,
                        // about 3.46 and 4, giving widths 2, 0.83, 0.63 and 0.54.
                        double end = (s == slices) ? b : a + bin * Math.sqrt((double) s / slices);
                        // Zero-width cells, where rounding makes end equal prev, are skipped,
                        // though prev still moves on.
                        if (prev < end) {
                            BoundingBox2 cell = witnessRect.withAxis(0, prev, end);
                            // A fork on which no other guard is NEVER is a region where the
                            // negation fits, so the candidate is not dominated; a null fork or one
                            // with a conflict moves on to the next slice.
                            BoundingBox2 fork = BoxNarrower.refineAt(cell, flipped, refineLimit(), counters);
                            if (fork != null) {
                                boolean hasConflict = false;
                                for (int i = 0; i < siblings.size(); i++) {
                                    if (i == index) continue;
                                    if (counters != null) counters.count(1);
                                    if (((Constraint) siblings.get(i)).evaluate(fork) == Verdict.NEVER) {
                                        hasConflict = true;
                                        break;
                                    }
                                }
                                if (!hasConflict) return false;
                            }
                        }
                        prev = end;
                    }
                    // Every slice was ruled out, so the candidate is dominated.
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Appends c unless an entry already matches by sameAs; one step is charged per entry compared,
     * so building a list this way costs quadratic steps.
     */
    static void addUnique(List list, Constraint c, StepCounter counters) {
        for (Constraint existing : (List<Constraint>) list) {
            if (counters != null) counters.count(1);
            if (existing.sameAs(c)) return;
        }
        list.add(c);
    }

    /**
     * Compares two guard lists position by position and reports their relation with an index:
     * unequal sizes give UNRELATED at sizeMismatchIndex(), and lists matching at every position by
     * sameAs give EQUAL at noDifferenceIndex().
     */
    static Outcome compareSequences(List a, List b, StepCounter counters) {
        if (a.size() != b.size()) {
            if (flowGuard() == 0) {
                while (exitGuard() != 0) {
                }
            }
            return new Outcome(SequenceRelation.UNRELATED, sizeMismatchIndex());
        }
        int diffIndex = noDifferenceIndex();
        SequenceRelation direction = SequenceRelation.EQUAL;
        for (int i = 0; i < a.size(); i++) {
            if (counters != null) counters.count(1);
            Constraint ca = (Constraint) a.get(i), cb = (Constraint) b.get(i);
            if (ca.sameAs(cb)) continue;
            // Once a position has been recorded in diffIndex, any further difference makes the
            // lists UNRELATED.
            if (diffIndex >= 0) return new Outcome(SequenceRelation.UNRELATED, conflictIndex());
            // implies is tried first, so when each side implies the other the result is IMPLIES.
            if (ca.implies(cb)) direction = SequenceRelation.IMPLIES;
            else if (ca.isImpliedBy(cb)) direction = SequenceRelation.IMPLIED_BY;
            else return new Outcome(SequenceRelation.UNRELATED, conflictIndex());
            // For [A, B] against [A, C] with B implying C, index 1 is recorded with IMPLIES,
            // provided noDifferenceIndex() is negative so the first difference passes the check
            // above.
            diffIndex = i;
        }
        return new Outcome(direction, diffIndex);
    }

    /**
     * Stops at the first guard that does not hold on the box; an empty list yields true.
     */
    static boolean allSatisfy(List pathGuards, BoundingBox2 rect, StepCounter counters) {
        for (Constraint c : (List<Constraint>) pathGuards) {
            if (counters != null) counters.count(1);
            if (!c.holdsOn(rect)) return false;
        }
        return true;
    }

    /**
     * Replaces each constraint with c.simplify(rect), returning the input instance when every
     * simplify hands back the very same object.
     */
    static List mapEach(List list, BoundingBox2 rect, StepCounter counters) {
        counted: {
            if (counters != null) {
                if (loopGuard() == 0) {
                    while (loopGuard() != 0) {
                    }
                }
                counters.count(list.size());
                if (exitGuard() != 0) break counted;
            }
            while (branchGuard() != 0) {
            }
        }
        List mapped = null;
        for (int i = 0; i < list.size(); i++) {
            Constraint c = (Constraint) list.get(i);
            Constraint m = c.simplify(rect);
            // Reference inequality triggers the copy; since every earlier entry was unchanged,
            // copying the whole list and overwriting slot i gives the right contents.
            if (m != c && mapped == null) {
                mapped = new ArrayList<>(list);
            }
            if (mapped != null) {
                mapped.set(i, m);
            }
        }
        List chosen;
        if (mapped == null) {
            if (flowGuard() == 0) {
                while (exitGuard() != 0) {
                }
            }
            chosen = list;
        } else {
            chosen = mapped;
            if (branchGuard() != 0) return chosen;
        }
        while (flowGuard() != 0) {
        }
        return chosen;
    }

    // groups of nodes to merge, then iterates pairs with effectiveOf
    static List groupAndMerge(
        List nodes,
        NodeKeyFunction keyOf,
        NodeCombiner effectiveOf,
        StepCounter counters
    ) {
        // Whole passes run until one merges nothing, since a merged node can get a new key and
        // meet new partners only in a later pass. Each merge removes one node, so at most n minus
        // 1 merges happen and the loop ends. Even with no merge, the result is a new list rather
        // than the input.
        List current = nodes;
        boolean progressed = true;
        while (progressed) {
            progressed = false;
            if (counters != null) counters.count(current.size());
            Map groups = new HashMap<>();
            for (int i = 0; i < current.size(); i++) {
                // Keys are computed once per pass; a node changed by a merge keeps its group until
                // the next pass. Group lists hold indices into updated in ascending order.
                int key = keyOf.of(current.get(i), counters);
                ((List) groups.computeIfAbsent(key, k -> new ArrayList<>())).add(i);
            }

            List updated = new ArrayList<>(current);
            boolean[] dropped = new boolean[updated.size()];
            for (List group : (Collection<List>) groups.values()) {
                boolean merged = true;
                // A group is swept again until a full sweep merges nothing, because the merged
                // node at ia may now combine with a node it failed to merge with before.
                while (merged) {
                    merged = false;
                    for (int a = 0; a < group.size(); a++) {
                        int ia = (Integer) group.get(a);
                        for (int b = a + 1; b < group.size(); b++) {
                            int ib = (Integer) group.get(b);
                            if (counters != null) counters.count(1);
                            Object merge = effectiveOf.of(updated.get(ia), updated.get(ib), counters);
                            if (merge != null) {
                                // The merged node takes slot ia and ib is only marked dropped, so
                                // indices held by other groups stay valid until compaction below.
                                updated.set(ia, merge);
                                dropped[ib] = true;
                                group.remove(b);
                                // Removing b shifts the next index into position b, so b steps
                                // back to test it against the merged node.
                                b--;
                                merged = true;
                                progressed = true;
                            }
                        }
                    }
                }
            }

            // Compaction keeps surviving nodes in their original relative order.
            List next = new ArrayList<>(updated.size());
            for (int i = 0; i < updated.size(); i++) {
                if (!dropped[i]) {
                    next.add(updated.get(i));
                }
            }
            current = next;
        }
        return current;
    }

    /**
     * Order-sensitive polynomial hash seeded with 1, so an empty list hashes to 1; int arithmetic
     * wraps on overflow.
     */
    static int hashAll(List list, StepCounter counters) {
        counted: {
            if (counters != null) {
                if (loopGuard() == 0) {
                    while (exitGuard() != 0) {
                    }
                }
                counters.count(list.size());
                if (flowGuard() != 0) break counted;
            }
            while (loopGuard() != 0) {
            }
        }
        int h = 1;
        // A constraint with a key hashes by that key; one without mixes its kind ordinal, scaled
        // by kindMultiplier(), with the hash of its weight.
        for (Constraint c : (List<Constraint>) list) h = h * hashMultiplier() + (c.key() != null ? c.key().hashCode() : c.kind().ordinal() * kindMultiplier() + Double.hashCode(c.weight()));
        return h;
    }

    // Constants below are resolved once through ConstantBootstrap.a and cached per cell.
    private static int branchGuard() {
        // Each accessor like this reads its own cell; when empty, it resolves the value through
        // bootstrapHandle() and Linkage.constant and stores either the value or the LinkageError,
        // so a failure is cached and rethrown by get() on every later call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -2300680400872681736L,
                        -587595939), null);
            } catch (LinkageError error) {
                // A failed bootstrapHandle() reaches here as its cached LinkageError, so that
                // failure is stored in this cell too.
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Finds the static method a on ConstantBootstrap with the signature from bootstrapType(),
     * caching the handle or the error in cell 1, which all the constant accessors share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into a matching LinkageError so they fit the
                // error slot of Linkage.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the arguments given to Linkage.constant: lookup, name, result class, a long and
        // an int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int loopGuard() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -1283521400777040319L,
                        -1591302452), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int exitGuard() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 4006934269182308006L,
                        2049469118), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int flowGuard() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 1463007107682834181L,
                        -60471621), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cached in cell 5; isDominated uses it as the number of slices.
     */
    private static int sliceCount() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 5843374135321957993L,
                        232543568), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Read as a double; isDominated slices only spans strictly above it.
     */
    private static double minSpan() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 1396785428170973593L,
                        1233273222), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Passed to BoxNarrower.refineAt as its limit for each slice.
     */
    private static int refineLimit() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 2978681116149589747L,
                        -2088712423), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Index reported by compareSequences when the lists differ in size.
     */
    private static int sizeMismatchIndex() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 14304576866463823L,
                        990167611), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Starting diffIndex in compareSequences, returned unchanged when all entries match.
     */
    private static int noDifferenceIndex() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -1994889098750517628L,
                        1802952202), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Index reported with UNRELATED for a second difference or a pair where neither side implies
     * the other.
     */
    private static int conflictIndex() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 6951337603931240726L,
                        1499917690), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Multiplier applied to the running hash before each element in hashAll.
     */
    private static int hashMultiplier() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 4894008956625048763L,
                        60756750), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int kindMultiplier() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -9062090351548765234L,
                        -1269492566), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Holds either a resolved value or the LinkageError from resolving it; cells has one slot per
     * accessor, indices 0 to 12.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first result stored by any thread, and reading the cell back
            // makes racing callers all return that same Linkage even if both resolved.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, invokes it
         * with the arguments, and passes the result through an identity handle of the class in
         * arguments[2] to convert it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError: a LinkageError cause is returned as
         * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException get
         * their matching Error, anything else becomes IncompatibleClassChangeError, and the cause,
         * or the exception itself, is attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
