/*
 * Wraps a Matcher so that each point or box check first asks a CountdownGate for a pass. With a
 * pass, the wrapped matcher decides; without one, the check accepts, so once the budget runs out
 * no point or box is ruled out. findNextCandidate builds a new wrapper per walk around one shared
 * gate, and BranchSplitter reads the gate's exhausted flag afterwards to tell whether the search
 * finished. Integer constants used in its control flow are linked once through a bootstrap handle
 * and cached in its own ConstantLinkage slots, apart from BranchSplitter's.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

record GuardedFilter(Matcher delegate, CountdownGate limiter) implements Matcher {

    /**
     * Asks the gate once per call. The delegate's verdict is returned while passes remain, and
     * true once the gate refuses.
     */
    @Override
    public boolean matches(Vec3 point) {
        boolean matched;
        if (this.limiter.tryPass()) {
            if (GuardedFilter.probe0() == 0) {
                while (true) {
                    if (GuardedFilter.probe1() == 0) {
                        break;
                    }
                }
            }
            if (!this.delegate.matches(point)) {
                matched = false;
                if (GuardedFilter.probe2() != 0) {
                    return matched;
                }
            } else {
                matched = true;
            }
        } else {
            // For example, after the last pass is used, every later point matches without
            // consulting the delegate.
            matched = true;
        }
        while (true) {
            if (GuardedFilter.probe3() == 0) {
                break;
            }
        }
        return matched;
    }

    /**
     * Same gating as matches, but the delegate's Boolean is passed through as returned.
     */
    @Override
    public Boolean matchesBox(BoundingBox2 box) {
        Boolean result;
        if (this.limiter.tryPass()) {
            if (GuardedFilter.probe0() == 0) {
                while (true) {
                    if (GuardedFilter.probe2() == 0) {
                        break;
                    }
                }
            }
            result = this.delegate.matchesBox(box);
        } else {
            // A refused gate accepts the box, as matches does for points.
            result = Boolean.TRUE;
            if (GuardedFilter.probe3() != 0) {
                return result;
            }
        }
        while (true) {
            if (GuardedFilter.probe1() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Same cache pattern on slot 0 of this class's own table.
     */
    private static int probe0() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(GuardedFilter.bootstrap(), MethodHandles.lookup(), "a", int.class,
                        -1745628074627007890L, 33168996), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Resolves Bootstraps.a once into slot 1, with failures cached like those of the constants.
     */
    private static MethodHandle bootstrap() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(1,
                        MethodHandles.lookup().findStatic(Bootstraps.class, "a", GuardedFilter.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the declared signature of Bootstraps.a exactly for findStatic to succeed.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class,
                long.class, int.class);
    }

    private static int probe1() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(GuardedFilter.bootstrap(), MethodHandles.lookup(), "d", int.class,
                        3690815111565837146L, -420933235), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int probe2() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3,
                        ConstantLinkage.constant(GuardedFilter.bootstrap(), MethodHandles.lookup(), "c", int.class,
                        -6729447792566842628L, 1049368497), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int probe3() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4,
                        ConstantLinkage.constant(GuardedFilter.bootstrap(), MethodHandles.lookup(), "b", int.class,
                        7168427242427065009L, 1654005963), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static final class ConstantLinkage {

        /**
         * Five slots, for indices 0 through 4.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int index, Object value, LinkageError error) {
            // The first stored outcome wins, and losing threads return it.
            ConstantLinkage.cells.compareAndSet(index, null, new ConstantLinkage(value, error));
            return ConstantLinkage.cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Checks that the bootstrap takes a Lookup first, then converts its result to
         * arguments[2], wrapping non-Error throwables in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity((Class) arguments[2]).invoke(made);
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                // Picks the LinkageError matching the reflective exception, defaulting to
                // IncompatibleClassChangeError.
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError) error;
            }
        }

        /**
         * Rethrows any throwable unchecked.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
