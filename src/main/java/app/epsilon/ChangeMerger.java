/*
 * Simplifies a list of SpriteState entries. It trims their sensor lists, merges compatible
 * entries, clips each shape against its constraints, and merges again if clipping changed
 * anything. simplify drives these passes, handing costOf and mergeEntries to
 * PathSearchUtils.groupAndMerge as callbacks; mergeEntries returns null for a pair it cannot
 * combine. Unchanged entries keep their identity, and identity checks decide whether the second
 * merge runs. A StepCounter, when present, is credited through addAz, and the guard methods return
 * int constants linked once and cached in ConstantLinkage.cells.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class ChangeMerger {

    private ChangeMerger() {
    }

    /**
     * changes must hold only SpriteState elements; the unchecked casts throw ClassCastException on
     * anything else. stats may be null, which only skips the counting.
     */
    static List simplify(List changes, StepCounter stats) {
        List trimmed = new ArrayList(changes.size());
        for (SpriteState change : (List<SpriteState>) changes) {
            if (stats != null) {
                stats.addAz(1);
            }
            List sensors = PathSearchUtils.takeWhileAvailable(change.shape(), change.sensors(), stats);
            // The identity test rebuilds an entry only when takeWhileAvailable returned a
            // different list object. Otherwise the original instance is kept, and later identity
            // checks rely on that.
            trimmed.add(sensors == change.sensors()
                    ? change
                    : new SpriteState(change.shape(), sensors, change.bodyRef(), change.owner(), change.pivot()));
        }
        // The first callback receives an entry and the StepCounter and yields costOf. The second
        // merges two entries, and its third argument is the StepCounter.
        List merged = PathSearchUtils.groupAndMerge(trimmed,
                (left, right) -> costOf((SpriteState) left, right),
                (left, right, count) -> mergeEntries((SpriteState) left, (SpriteState) right, count), stats);
        List simplified = new ArrayList(merged.size());
        boolean changed = false;
        for (SpriteState change : (List<SpriteState>) merged) {
            // An entry that clips away entirely (null) is dropped. That counts as a change, just
            // as a rebuilt instance does.
            SpriteState next = simplifyEntry(change, stats);
            if (next == null) {
                changed = true;
            } else {
                changed |= next != change;
                simplified.add(next);
            }
        }
        List result;
        // The merge pass is repeated only when clipping removed or rebuilt an entry, because new
        // shapes or sensor lists may let more entries combine. Otherwise the first merge result is
        // returned as is.
        if (changed) {
            if (guardA() == 0) {
                while (guardB() != 0) {
                }
            }
            result = PathSearchUtils.groupAndMerge(simplified,
                    (left, right) -> costOf((SpriteState) left, right),
                    (left, right, count) -> mergeEntries((SpriteState) left, (SpriteState) right, count), stats);
        } else {
            result = merged;
            // A nonzero guardC returns the first merge here. Otherwise both branches meet at the
            // guardD loop and return the same result.
            if (guardC() != 0) {
                return result;
            }
        }
        while (guardD() != 0) {
        }
        return result;
    }

    /**
     * Returns null when the entry clips away entirely. Entries whose bodyRef is terminal (it ends
     * at one fixed point), or with no sensors, are returned unchanged as the same instance.
     */
    private static SpriteState simplifyEntry(SpriteState change, StepCounter stats) {
        // The guard checks and the count sit inside this branch, so with null stats neither runs.
        if (stats != null) {
            if (guardD() == 0) {
                while (guardC() != 0) {
                }
            }
            stats.addAz(1);
        }
        if (!change.bodyRef().isTerminal()) {
            if (!change.sensors().isEmpty()) {
                BoundingBox2 clipped = change.shape();
                // Each constraint narrows the box in turn, and later constraints see the already
                // narrowed box, so the order of the sensor list affects the result.
                for (Constraint rhs : (List<Constraint>) change.sensors()) {
                    if (stats != null) {
                        stats.addAz(1);
                    }
                    // A negative axis skips refinement for this constraint, and the box carries on
                    // unchanged.
                    int axis = rhs.findAxis(clipped);
                    if (axis >= 0) {
                        clipped = BoxNarrower.refineAt(clipped, rhs, axis, stats);
                        // A null box ends the scan at once; the remaining constraints are not
                        // visited.
                        if (clipped == null) {
                            return null;
                        }
                    }
                }
                // Trimming and pruning run only after every constraint has been applied, so both
                // see the final clipped box.
                List sensors = PathSearchUtils.takeWhileAvailable(clipped, change.sensors(), stats);
                sensors = PathSearchUtils.pruneRedundant(clipped, sensors, stats);
                SpriteState next;
                unchanged: {
                    // The original instance is reused only when the box is equal by value and the
                    // sensor list is the very same object. A new but equal list still yields a new
                    // SpriteState, which simplify counts as a change.
                    if (clipped.equals(change.shape())) {
                        if (guardD() == 0) {
                            while (guardD() != 0) {
                            }
                        }
                        if (sensors == change.sensors()) {
                            if (guardA() == 0) {
                                while (guardC() != 0) {
                                }
                            }
                            next = change;
                            break unchanged;
                        }
                    }
                    // bodyRef, owner and pivot are carried over unchanged; only shape and sensors
                    // are replaced.
                    next = new SpriteState(clipped, sensors, change.bodyRef(), change.owner(), change.pivot());
                    if (guardA() != 0) {
                        return next;
                    }
                }
                while (guardA() != 0) {
                }
                return next;
            }
            // With no sensors, a nonzero guardB returns the entry here. Otherwise it falls to the
            // final guardB loop and is returned the same way.
            if (guardB() != 0) {
                return change;
            }
        }
        while (guardB() != 0) {
        }
        return change;
    }

    /**
     * Returns null when the entries cannot be combined. That happens when the bodyRef chains
     * differ, owner physics do not match, or the shapes do not merge. It also happens when the
     * mapped sensors fail on the merged shape, or when the sensor lists differ other than by one
     * extra or one differing entry.
     */
    private static SpriteState mergeEntries(SpriteState left, SpriteState right, StepCounter stats) {
        if (left.bodyRef().sameChain(right.bodyRef())) {
            if (guardC() == 0) {
                while (guardB() != 0) {
                }
            }
            if (left.owner().physics.matches(right.owner().physics)) {
                // compareSequences reports how the two sensor lists relate and, for EXTRA and
                // DIFFERS_AT, the index where they part.
                Outcome relation = PathSearchUtils.compareSequences(left.sensors(), right.sensors(), stats);
                if (relation.relation() == SequenceRelation.SAME) {
                    // With identical sensors, only the shapes differ, so they are joined into one
                    // box; mergeAdjacent returns null when they cannot be joined.
                    BoundingBox2 shape = left.shape().mergeAdjacent(right.shape());
                    if (shape == null) {
                        if (guardD() == 0) {
                            while (guardA() != 0) {
                            }
                        }
                        return null;
                    }
                    // The left sensors are mapped onto the merged box and must all still hold
                    // there, or the merge is refused.
                    List sensors = PathSearchUtils.mapEach(left.sensors(), shape, stats);
                    if (!PathSearchUtils.allSatisfy(sensors, shape, stats)) {
                        if (guardC() == 0) {
                            while (guardD() != 0) {
                            }
                        }
                        return null;
                    }
                    SpriteState merged = new SpriteState(shape, sensors, left.bodyRef(), left.owner());
                    // keep the left pivot, fall back to the right one
                    SpriteState withLeft = merged.withPivot(left.pivot());
                    if (withLeft.pivot() != null) {
                        if (guardB() == 0) {
                            while (guardB() != 0) {
                            }
                        }
                        return withLeft;
                    }
                    return merged.withPivot(right.pivot());
                }
                // Differing sensor lists can merge only when both entries cover an equal box.
                if (!left.shape().equals(right.shape())) {
                    if (guardC() == 0) {
                        while (guardA() != 0) {
                        }
                    }
                    return null;
                }
                if (stats != null) {
                    // Charges one step per sensor for copying the left list.
                    stats.addAz(left.sensors().size());
                }
                List sensors = new ArrayList(left.sensors());
                int index = relation.index();
                if (relation.relation() == SequenceRelation.EXTRA) {
                    // EXTRA drops the sensor at index from the left copy. For example, left [a, b,
                    // c] with index 1 becomes [a, c].
                    sensors.remove(index);
                } else if (relation.relation() == SequenceRelation.DIFFERS_AT) {
                    // DIFFERS_AT combines the two sensors at index. A trivial combination is
                    // removed; any other replaces the left sensor.
                    Constraint instead = ((Constraint) left.sensors().get(index))
                            .combine((Constraint) right.sensors().get(index));
                    if (instead.isTrivial()) {
                        if (guardA() == 0) {
                            while (guardD() != 0) {
                            }
                        }
                        sensors.remove(index);
                    } else {
                        sensors.set(index, instead);
                    }
                } else {
                    // Any other relation leaves no single-entry difference to resolve, so the pair
                    // stays apart.
                    return null;
                }
                SpriteState merged = new SpriteState(left.shape(), sensors, left.bodyRef(), left.owner());
                SpriteState withLeft = merged.withPivot(left.pivot());
                // Same pivot rule as the SAME branch: the left pivot when withPivot keeps a
                // non-null one, else the right.
                return withLeft.pivot() != null ? withLeft : merged.withPivot(right.pivot());
            }
        }
        return null;
    }

    private static int costOf(SpriteState left, StepCounter stats) {
        // Combines the chain hash, scaled by the guardE constant, with the hash of all sensors;
        // int arithmetic wraps silently on overflow.
        return left.bodyRef().chainHash() * guardE() + PathSearchUtils.hashAll(left.sensors(), stats);
    }

    // Constants are linked once through the ConstantDecoder bootstrap; a failed link is kept and rethrown.
    private static int guardA() {
        // Slot 0; the bootstrap handle in slot 1 is resolved first, then called with a lookup, a
        // name, int.class and two keys.
        ConstantLinkage cell = ConstantLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b",
                        int.class, 6099779526409079395L, 2015660941), null);
            } catch (LinkageError x) {
                // The failure is cached, so later calls rethrow it rather than retrying the link.
                cell = ConstantLinkage.keep(0, null, x);
            }
        }
        return ((Integer) cell.get()).intValue();
    }

    private static MethodHandle bootstrapHandle() {
        // Shared handle to ConstantDecoder.a. If this lookup fails, every guard in the class fails
        // with the same error.
        ConstantLinkage cell = ConstantLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException x) {
                cell = ConstantLinkage.keep(1, null, ConstantLinkage.failure(x));
            } catch (LinkageError x) {
                cell = ConstantLinkage.keep(1, null, x);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        // Must match ConstantDecoder.a's signature exactly, or findStatic fails and the failure is
        // cached.
        return MethodType.methodType(Object.class, params);
    }

    private static int guardB() {
        // Slot 2, same pattern with its own name and keys.
        ConstantLinkage cell = ConstantLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d",
                        int.class, -1825520714797759909L, 1157149230), null);
            } catch (LinkageError x) {
                cell = ConstantLinkage.keep(2, null, x);
            }
        }
        return ((Integer) cell.get()).intValue();
    }

    private static int guardC() {
        // Slot 3, same pattern.
        ConstantLinkage cell = ConstantLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(3, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c",
                        int.class, 6467956776210662363L, 1158324044), null);
            } catch (LinkageError x) {
                cell = ConstantLinkage.keep(3, null, x);
            }
        }
        return ((Integer) cell.get()).intValue();
    }

    private static int guardD() {
        // Slot 4, same pattern.
        ConstantLinkage cell = ConstantLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(4, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a",
                        int.class, 219031477274454614L, 1589840855), null);
            } catch (LinkageError x) {
                cell = ConstantLinkage.keep(4, null, x);
            }
        }
        return ((Integer) cell.get()).intValue();
    }

    private static int guardE() {
        // Slot 5 holds the multiplier that costOf applies to the chain hash.
        ConstantLinkage cell = ConstantLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(5, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c",
                        int.class, 4497700836438508493L, 844777225), null);
            } catch (LinkageError x) {
                cell = ConstantLinkage.keep(5, null, x);
            }
        }
        return ((Integer) cell.get()).intValue();
    }

    private static final class ConstantLinkage {
        /**
         * Six slots: 0, 2, 3, 4 and 5 hold guard constants, and 1 holds the bootstrap handle; null
         * means not yet linked.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int i, Object value, LinkageError error) {
            ConstantLinkage cell = new ConstantLinkage(value, error);

            // The first cell stored wins. A losing thread returns the winner's cell, so a value or
            // error is fixed once and shared by all threads.
            cells.compareAndSet(i, null, cell);
            return cells.get(i);
        }

        Object get() {
            // Rethrows the cached LinkageError on every access.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Accepts only a CallSite whose target type equals info[2]; other results are rejected and
         * wrapped as BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... info) {
            try {
                Object result = bootstrap.invokeWithArguments(info);
                if (!(result instanceof CallSite site)) {
                    throw new ClassCastException();
                }
                if (!(site.getTarget().type().equals(info[2]))) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error x) {
                throw x;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... info) {
            try {
                // Requires at least two parameters, with a Lookup first.
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                // The identity handle of type info[2] converts the bootstrap result to that type,
                // so a result that cannot convert fails here.
                return MethodHandles.identity((Class<?>) info[2]).invoke(bootstrap.invokeWithArguments(info));
            } catch (Error x) {
                throw x;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        /**
         * Keeps a cause that is already a LinkageError. Otherwise it picks the error matching the
         * exception kind, defaulting to IncompatibleClassChangeError, and sets the cause to x's
         * cause or to x itself.
         */
        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError cause) {
                return cause;
            }
            LinkageError error = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) {
                error = new IllegalAccessError(x.getMessage());
            }
            if (x instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(x.getMessage());
            }
            if (x instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(x.getMessage());
            }
            error.initCause(x.getCause() == null ? x : x.getCause());
            return error;
        }

        /**
         * Rethrows x without wrapping even if it is checked; the erased cast to T avoids a throws
         * clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }
}
