/*
 * Expands one SpriteState into a list of states by passing it, index by index, through
 * IntervalSolver.solve and building a new state for each span the solver accepts. Each flagged
 * index works on the states produced by the previous one, so the list can grow or shrink from
 * index to index, and an empty list ends the sweep early. The last index is a constant resolved on
 * first use through the nested LinkCell, which caches the value or its LinkageError in a two-slot
 * array shared with the bootstrap handle.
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

/**
 * Passes a state through the interval solver, one flagged index at a time.
 */
final class PolygonSweep {
    private PolygonSweep() {
    }

    /**
     * Runs every flagged index through the interval solver and keeps each accepted result.
     *
     * @param state      starting state
     * @param changed    which indices take part
     * @param jointSpans value handed to the solver for each index
     * @return resulting states; empty as soon as no state is left
     */
    static List expand(final SpriteState state, final boolean[] changed, final double[] jointSpans) {
        List incoming = List.of(state);
        // changed and jointSpans are read at every index from 0 to lastJointIndex(), so both need
        // more entries than that index.
        for (int jointAddress = 0; jointAddress <= lastJointIndex(); jointAddress++) {
            if (!changed[jointAddress]) continue;
            // The same start range goes to the solver for every parent state at this index.
            final DoubleRange start = DoubleRange.of(jointSpans[jointAddress]);
            final List outgoing = new ArrayList<>(incoming.size());
            for (final SpriteState parent : (List<SpriteState>) incoming) {
                // Each parent advances one step before solving and one more for each returned
                // span, in that order.
                parent.applyStep(1);
                final List spans = IntervalSolver.solve(parent, jointAddress, Mode2.DEFAULT, start);
                for (int last = 0; last < spans.size(); last++) {
                    final AxisInterval span = (AxisInterval) spans.get(last);
                    parent.applyStep(1);
                    // Only spans whose endInclusive() is true yield a state; the others still
                    // count toward the step above.
                    if (span.endInclusive()) {
                        List reports = parent.sensors();
                        if (span.bounds() != null) {
                            // With bounds present, the step advances by the report count, and the
                            // new list is filled from sensors() read after that step with the
                            // bounds appended; capacity size + 1 fits both.
                            parent.applyStep(reports.size());
                            final List all = new ArrayList<>(reports.size() + 1);
                            all.addAll(parent.sensors());
                            all.add(span.bounds());
                            reports = all;
                        }
                        // The child replaces only the axis at jointAddress with [start, end] and
                        // carries over bodyRef, owner and pivot from the parent.
                        outgoing.add(new SpriteState(parent.shape().withAxis(
                                jointAddress, span.start(), span.end()), reports,
                                parent.bodyRef(), parent.owner())
                                .withPivot(parent.pivot()));
                    }
                }
            }
            // The next index works on these results, not on the original state.
            incoming = outgoing;
            if (incoming.isEmpty()) return incoming;
        }
        return incoming;
    }

    /**
     * Cached in slot 0; slot 1 holds the bootstrap handle, which is why the array has two slots.
     */
    private static int lastJointIndex() {
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) {
            try {
                final MethodHandle called = LinkCell.bootstrapHandle();
                linked = LinkCell.keep(0,
                        LinkCell.constant(called, MethodHandles.lookup(), "",
                                int.class, -8375215198640816597L, 1421639475), null);
            } catch (final LinkageError failed) {
                linked = LinkCell.keep(0, null, failed);
            }
        }
        return (int) linked.get();
    }

    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        LinkCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(final int site, final Object value,
                             final LinkageError error) {
            // Only the first cell stored for a slot is kept, so concurrent first calls agree on
            // one value or one error.
            cells.compareAndSet(site, null, new LinkCell(value, error));
            return cells.get(site);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        private static MethodType bootstrapType() {
            final Class[] parameters = new Class[5];
            parameters[0] = MethodHandles.Lookup.class;
            parameters[1] = String.class;
            parameters[2] = Class.class;
            parameters[3] = long.class;
            parameters[4] = int.class;
            return MethodType.methodType(Object.class, parameters);
        }

        /**
         * Finds the static method a on ConstantDecoder with bootstrapType(); the handle or the
         * failure is stored in slot 1 and returned or thrown on every later call.
         */
        private static MethodHandle bootstrapHandle() {
            LinkCell linked = cells.get(1);
            if (linked == null) {
                try {
                    linked = keep(1, MethodHandles.lookup().findStatic(
                            ConstantDecoder.class, "a", bootstrapType()), null);
                } catch (final ReflectiveOperationException failed) {
                    linked = keep(1, null, failure(failed));
                } catch (final LinkageError failed) {
                    linked = keep(1, null, failed);
                }
            }
            return (MethodHandle) linked.get();
        }

        static LinkageError failure(final ReflectiveOperationException failed) {
            // A LinkageError cause is reused directly; otherwise the reflective exception is
            // mapped to the matching LinkageError subtype.
            if (failed.getCause() instanceof LinkageError failure) return failure;
            LinkageError failure
                    = new IncompatibleClassChangeError(failed.getMessage());
            if (failed instanceof IllegalAccessException) {
                failure = new IllegalAccessError(failed.getMessage());
            }
            if (failed instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(failed.getMessage());
            }
            if (failed instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(failed.getMessage());
            }
            failure.initCause(
                    failed.getCause() == null ? failed : failed.getCause());
            return failure;
        }

        static Object constant(final MethodHandle bootstrap,
                               final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The result passes through an identity handle of the requested class, so
                // int.class yields an Integer that lastJointIndex unboxes.
                return MethodHandles.identity(
                        (Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error failed) {
                throw failed;
            } catch (final Throwable failed) {
                throw new BootstrapMethodError(failed);
            }
        }

        static Object site(final MethodHandle bootstrap,
                           final Object... arguments) {
            try {
                final Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A CallSite is accepted only when its target type equals arguments[2].
                if (!((CallSite) result).getTarget().type()
                        .equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (final Error failed) {
                throw failed;
            } catch (final Throwable failed) {
                throw new BootstrapMethodError(failed);
            }
        }

        /**
         * Rethrows its argument without a checked-exception declaration.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
