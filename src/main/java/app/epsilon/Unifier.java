/*
 * Collapses a list of types, each paired by index with a bound, into fewer types by merging
 * compatible pairs. unify first trims each type's constraint list, then hands the pairs to a
 * group-and-merge routine, with hashBound as the grouping key and mergeBounds as the pairwise
 * combiner, and returns the surviving types in merged order. hashBound's two multipliers come from
 * a bootstrap method handle and are resolved lazily into shared Linkage cells. The first stored
 * result for a cell, value or error, is reused on every later call.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class Unifier {
    private Unifier() {}

    /**
     * bounds must have at least as many entries as types, since both are read by the same index.
     */
    static List<Bundle3> unify(TransformChain ctx, List<Bundle3> types, List<NodeState> bounds, StepCounter counter) {
        List<TypedBound> entries = new ArrayList<>(types.size());
        for (int i = 0; i < types.size(); i++) entries.add(new TypedBound(substitute(types.get(i), counter), bounds.get(i)));
        List<TypedBound> merged = PathSearchUtils.groupAndMerge(entries, (entry, steps) -> hashBound((TypedBound) entry, steps),
                (first, second, steps) -> mergeBounds(ctx, (TypedBound) first, (TypedBound) second, steps), counter);
        List<Bundle3> result = new ArrayList<>(merged.size());
        for (TypedBound e : merged) result.add(e.type());
        return result;
    }

    private static Bundle3 substitute(Bundle3 type, StepCounter counter) {
        List<Constraint> newChecks = PathSearchUtils.takeWhileAvailable(type.player(), type.list(), counter);
        // This is a reference comparison: when takeWhileAvailable returns the original list,
        // nothing was trimmed and the type is reused instead of rebuilt.
        if (newChecks == type.list()) return type;
        return new Bundle3(type.player(), newChecks, type.meta(), type.flags(), type.result());
    }

    /**
     * Returns null when the pair can't be combined: flags must be equal, b1's meta and bound must
     * include b2's, and both types must classify alike. A merged entry always keeps b1's bound and
     * t1's meta, flags and result.
     */
    private static TypedBound mergeBounds(TransformChain ctx, TypedBound b1, TypedBound b2, StepCounter counter) {
        Bundle3 t1 = b1.type(), t2 = b2.type();
        if (!t1.flags().equals(t2.flags()) || !t1.meta().includes(t2.meta())) return null;
        if (ShapeCollider.classifyResult(ctx, t1) != ShapeCollider.classifyResult(ctx, t2)) return null;
        if (!b1.bound().includes(b2.bound())) return null;

        Outcome cmp = PathSearchUtils.compareSequences(t1.list(), t2.list(), counter);
        // With the same constraint sequence, the two player boxes are joined. The merge holds only
        // if they join and every remapped constraint still holds over the joined box.
        if (cmp.relation() == SequenceRelation.MATCH) {
            BoundingBox2 common = t1.player().mergeAdjacent(t2.player());
            if (common == null) return null;
            List<Constraint> newChecks = PathSearchUtils.mapEach(t1.list(), common, counter);
            if (!PathSearchUtils.allSatisfy(newChecks, common, counter)) return null;
            Bundle3 newType = new Bundle3(common, newChecks, t1.meta(), t1.flags(), t1.result());
            return new TypedBound(newType, b1.bound());
        }
        // With the same box and sequences differing at one position, the constraint at that
        // position is removed from a copy of t1's list; e.g. index 1 on [a, b, c] leaves [a, c].
        if (cmp.relation() == SequenceRelation.SINGLE_DIFFERENCE && t1.player().equals(t2.player())) {
            // The copy costs one step per constraint, and counter may be null here.
            if (counter != null) counter.addSteps(t1.list().size());
            List<Constraint> newChecks = new ArrayList<>(t1.list());
            newChecks.remove(cmp.index());
            Bundle3 newType = new Bundle3(t1.player(), newChecks, t1.meta(), t1.flags(), t1.result());
            return new TypedBound(newType, b1.bound());
        }
        return null;
    }

    /**
     * Folds the meta code, the flags hash and the constraint-list hash into one int; the int
     * arithmetic wraps on overflow.
     */
    private static int hashBound(TypedBound b, StepCounter counter) {
        Bundle3 t = b.type();
        return (t.meta().code() * firstHashFactor() + t.flags().hashCode()) * secondHashFactor()
                + PathSearchUtils.hashAll(t.list(), counter);
    }

    // The hash factors are resolved once through the constant bootstrap and cached.
    private static int firstHashFactor() {
        // Cell 0 holds this factor. A stored failure is rethrown by get on every later call rather
        // than retried.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "a", int.class, 9084741250619836903L,
                        369851051), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 1 caches the handle for ConstantBootstrap.a, which both factor lookups share.
     * Reflective failures are converted to matching linkage errors before being stored.
     */
    private static MethodHandle constantBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This is the signature the bootstrap must have: a lookup, a name, an expected type and two
     * numeric arguments, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Uses the same scheme as firstHashFactor, with cell 2 and the name b.
     */
    private static int secondHashFactor() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "b", int.class, 2545938539208152661L,
                        -1896860649), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static final class Linkage {
        /**
         * One slot per cached value: slots 0 and 2 hold the hash factors, and slot 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first Linkage stored in a cell, so threads racing to
         * resolve it all return that same entry, even if their own attempt had a different
         * outcome.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a handle that can't take a lookup as its first argument, as the JVM
                // requires of a bootstrap method.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] is the expected type. Passing the result through identity for that
                // type converts it, so a wrongly typed result fails here.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A linkage error already underlying the reflective failure is returned as is.
            // Otherwise the exception kind selects the error subclass, with
            // IncompatibleClassChangeError as the fallback.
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
            // The cause is the reflective exception's own cause when present, else the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
    }
}
