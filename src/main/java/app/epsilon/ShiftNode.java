/*
 * A Kernel defined by a source Vec3, an int kind and two doubles. Its domain is the source, and
 * sampling asks the Mapper to build a keyframe from kind, scale and offset. The generic apply and
 * matches entry points cast to Keyframe and delegate to applyStep and matchesState. Equality uses
 * all four fields, and hashCode mixes them with multipliers resolved once through a static
 * bootstrap method on ConstantBootstrap. Those multipliers and the branch constants are cached in
 * eight Linkage cells that keep either a value or the error to rethrow.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class ShiftNode extends Kernel {
    private final Vec3 source;
    /**
     * Selects the applyStep branch: 1 keeps the projected keyframe as is, any other value
     * overwrites its scale.
     */
    private final int kind;
    private final double scale;
    private final double offset;

    ShiftNode(Vec3 source, int kind, double scale, double offset) {
        this.source = source;
        this.kind = kind;
        this.scale = scale;
        this.offset = offset;
    }

    @Override
    Vec3 domain() {
        // Returns the stored source itself, so callers share this Vec3 with the node.
        return source;
    }

    @Override
    Keyframe sample(TransformChain math, Mapper mapper) {
        // The TransformChain argument is not used; the keyframe depends only on kind, scale and
        // offset.
        return mapper.createKeyframe(kind, scale, offset);
    }

    Keyframe applyStep(Transform4 evaluator, Keyframe keyframe, Transform2 remaining,
                       Transform2 box) {
        // The evaluator projects the keyframe for this kind using the remaining transform before
        // any scale adjustment.
        Keyframe sample = evaluator.project(kind, keyframe, remaining);
        Keyframe result;
        if (kind == 1) {
            if (constantValue0() == 0) {
                while (constantValue1() != 0) {
                }
            }
            result = sample;
        } else {
            // For kinds other than 1, the scale becomes a point interval at box.scale(); remaining
            // and box play different roles, so swapping them changes the result.
            result = sample.withScale(Interval3.point(box.scale()));
            if (constantValue2() != 0) {
                return result;
            }
        }
        while (constantValue3() != 0) {
        }
        return result;
    }

    boolean matchesState(Keyframe current, Keyframe cached) {
        // Plain Keyframe equality; a null current keyframe throws NullPointerException.
        return current.equals(cached);
    }

    @Override
    public boolean equals(Object other) {
        boolean same = false;
        // The pattern match fails for null and for other Kernel types, leaving same false.
        if (other instanceof ShiftNode node) {
            if (constantValue0() == 0) {
                while (constantValue0() != 0) {
                }
            }
            // Fields are compared from cheapest to most expensive: the int kind, then source
            // equality, then scale and offset.
            if (kind == node.kind) {
                if (constantValue3() == 0) {
                    while (constantValue3() != 0) {
                    }
                }
                if (source.equals(node.source)) {
                    if (constantValue1() == 0) {
                        while (constantValue1() != 0) {
                        }
                    }
                    // Scale and offset are compared through TransformChain.sameBits. hashCode hashes
                    // them with Double.hashCode, so change both methods together to keep equal
                    // nodes hashing equally.
                    if (TransformChain.sameBits(scale, node.scale)) {
                        if (constantValue2() == 0) {
                            while (constantValue3() != 0) {
                            }
                        }
                        if (TransformChain.sameBits(offset, node.offset)) {
                            if (constantValue1() == 0) {
                                while (constantValue2() != 0) {
                                }
                            }
                            same = true;
                        }
                    }
                }
            }
        }
        if (!same && constantValue0() != 0) {
            return false;
        }
        while (constantValue2() != 0) {
        }
        return same;
    }

    @Override
    public int hashCode() {
        // Each step computes result times a multiplier plus the next field, with multipliers from
        // cells 5, 6 and 7; int overflow wraps without error. Nodes that equals accepts hash alike
        // only while source.hashCode is consistent with source.equals.
        int result = source.hashCode() * constantValue4() + kind;
        result = result * constantValue5() + Double.hashCode(scale);
        return result * constantValue6() + Double.hashCode(offset);
    }


    @Override
    boolean matches(Object key, Object keyframe) {
        // Both arguments must be Keyframe instances, or the cast throws ClassCastException.
        return matchesState((Keyframe) key, (Keyframe) keyframe);
    }

    @Override
    Object apply(Transform4 evaluator, Object keyframe, Transform2 remaining, Transform2 box) {
        // Casts the keyframe and passes remaining and box on unchanged.
        return applyStep(evaluator, (Keyframe) keyframe, remaining, box);
    }

    // Resolves an int constant through the bootstrap method, cached per cell.
    private static int constantValue0() {
        // Cell 0 holds this constant; the first caller invokes the bootstrap with this class's
        // lookup, a name, int.class and two numeric arguments.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -2074434852470812762L,
                        32737986), null);
            } catch (LinkageError error) {
                // The failure is kept, so later calls rethrow it instead of retrying the
                // bootstrap.
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 1 caches the bootstrap handle that every constantValue method in this class goes
     * through.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError, so callers handle one
                // error type.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Must match the bootstrap's parameter list exactly, or the lookup fails.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int constantValue1() {
        // Same pattern as constantValue0, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -1797087881190375640L,
                        -586493948), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantValue2() {
        // Same pattern, using cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -6640484190098347914L,
                        89609425), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantValue3() {
        // Same pattern, using cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -6030795228532758952L,
                        -1754367088), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantValue4() {
        // First hashCode multiplier, cached in cell 5.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 1409226290555921116L,
                        -2059778557), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantValue5() {
        // Second hashCode multiplier, cached in cell 6.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 196613138444818385L,
                        -941427435), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantValue6() {
        // Third hashCode multiplier, cached in cell 7.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 7840941566658733548L,
                        -1088326796), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    // Lazily linked values and handles, one cell each; a linkage failure is kept and rethrown.
    private static final class Linkage {
        /**
         * Eight cells: 0 and 2 to 4 for branch constants, 1 for the bootstrap handle, and 5 to 7
         * for hashCode multipliers.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first stored Linkage survives a race; every caller returns whatever the
            // cell holds afterwards.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every read, so one failed link fails each later use of
            // that cell.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The returned object must be a CallSite whose target type equals arguments[2];
                // non-Error throwables are wrapped in BootstrapMethodError.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // A bootstrap whose first parameter is not a Lookup, or that takes fewer than two
                // parameters, is rejected before it is invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle converts the result to the requested type; for int.class a
                // non-Integer result throws ClassCastException, which is then wrapped in
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly; otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError, NoSuchFieldError or
            // IncompatibleClassChangeError.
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
            // The cause chain keeps the original's cause when present, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable unchecked through the generic cast; the return type only lets
         * callers write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
