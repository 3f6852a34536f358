/*
 * Tests a point against a circular bound whose numbers are decoded lazily from a decoder method.
 * Each constant accessor owns one slot of a shared atomic array. On first use it resolves the
 * decoder handle, which slot 1 keeps for every accessor, and asks it for a value of the requested
 * type. It then stores either that value or the LinkageError raised, and later calls reuse the
 * slot. isInside reads the accessors in a fixed order, so each constant is decoded the first time
 * that path reaches it.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds a point as two floats plus a flag; isInside widens both floats to double before squaring
 * them.
 */
public record CircleBounds(float x, float y, boolean flag) {
    /**
     * Returns true when x² + y² plus the decoded offset is not below the decoded bound, and false
     * when it is below. A NaN coordinate makes the comparison false, so the negated test is true
     * and the result is true. For x = 3, y = 4 the squares contribute 25 before the offset is
     * added.
     */
    public boolean isInside() {
        boolean result;
        // The casts make each product a double, so large coordinates don't overflow: 1e20f * 1e20f
        // is infinity in float arithmetic but 1e40 in double.
        if (!((double) x * x + offsetConstant() + (double) y * y < radiusSquaredConstant())) {
            // Spins until the decoded constant reads zero.
            if (spinAConstant() == 0) {
                // The decoded constant is cached after its first read, so every pass of this loop
                // reads the same value.
                while (true) {
                    if (spinBConstant() == 0) {
                        break;
                    }
                }
            }
            result = true;
        } else {
            result = false;
            // A non-zero flag returns false at once and skips the closing loop; zero falls through
            // to it.
            if (exitFlagConstant() != 0) {
                return result;
            }
        }
        // Both branches that don't return early pass through this loop before the result is
        // returned.
        while (true) {
            if (spinCConstant() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Slot 0 holds the offset added in isInside. A null slot means nothing is cached yet; two
     * threads may both decode, but keep stores only the first result and each thread returns that
     * stored one.
     */
    private static double offsetConstant() {
        var constantLinkage = ConstantLinkage.cells.get(0);
        if (constantLinkage == null) {
            try {
                final var constantHandle = bootstrapHandle();
                constantLinkage = ConstantLinkage.keep(0, ConstantLinkage.constant(constantHandle, MethodHandles.lookup(), "a", Double.TYPE, 946912676471062415L, 2013579304), null);
            } catch (LinkageError e) {
                // The failure is cached like a value, so later calls rethrow this same error
                // instead of decoding again; an Error that isn't a LinkageError isn't caught here
                // and leaves the slot empty, so the next call retries.
                constantLinkage = ConstantLinkage.keep(0, null, e);
            }
        }
        // get throws the cached error if one was stored; otherwise the cast unboxes the Double
        // produced by constant.
        final double constant = (double) constantLinkage.get();
        return constant;
    }

    // Resolves the static decoder method that produces the constants in this record.
    private static MethodHandle bootstrapHandle() {
        // Slot 1 is shared by every constant accessor in this record, so the decoder is looked up
        // at most once per successful resolution.
        var bootstrapLinkage = ConstantLinkage.cells.get(1);
        if (bootstrapLinkage == null) {
            try {
                // findStatic needs a static method named a on ConstantDecoder whose type matches
                // bootstrapType exactly.
                bootstrapLinkage = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached and rethrown the same way as the other linkage failures.
                bootstrapLinkage = ConstantLinkage.keep(1, null, ConstantLinkage.failure(e));
            } catch (LinkageError e) {
                bootstrapLinkage = ConstantLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) bootstrapLinkage.get();
    }

    /**
     * Describes (Lookup, String, Class, long, int) returning Object, the same order in which the
     * accessors pass their arguments to constant.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class,String.class,Class.class,long.class,int.class});
    }

    /**
     * Slot 2 holds the bound isInside compares against, decoded separately from the offset under
     * its own name and numeric arguments.
     */
    private static double radiusSquaredConstant() {
        var constantLinkage = ConstantLinkage.cells.get(2);
        if (constantLinkage == null) {
            try {
                final var constantHandle = bootstrapHandle();
                constantLinkage = ConstantLinkage.keep(2, ConstantLinkage.constant(constantHandle, MethodHandles.lookup(), "b", Double.TYPE, -745975621802578456L, 944648397), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(2, null, e);
            }
        }
        final double constant = (double) constantLinkage.get();
        return constant;
    }

    /**
     * Slots 3 to 6 hold the int constants read by the loops and the early return in isInside; each
     * is decoded and cached the same way as the offset.
     */
    private static int spinAConstant() {
        var constantLinkage = ConstantLinkage.cells.get(3);
        if (constantLinkage == null) {
            try {
                final var constantHandle = bootstrapHandle();
                constantLinkage = ConstantLinkage.keep(3, ConstantLinkage.constant(constantHandle, MethodHandles.lookup(), "c", Integer.TYPE, 4392691703426791710L, 2074768797), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(3, null, e);
            }
        }
        final int constant = (int) constantLinkage.get();
        return constant;
    }

    private static int spinBConstant() {
        var constantLinkage = ConstantLinkage.cells.get(4);
        if (constantLinkage == null) {
            try {
                final var constantHandle = bootstrapHandle();
                constantLinkage = ConstantLinkage.keep(4, ConstantLinkage.constant(constantHandle, MethodHandles.lookup(), "a", Integer.TYPE, -4367969067854833572L, 806460592), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(4, null, e);
            }
        }
        final int constant = (int) constantLinkage.get();
        return constant;
    }

    private static int exitFlagConstant() {
        var constantLinkage = ConstantLinkage.cells.get(5);
        if (constantLinkage == null) {
            try {
                final var constantHandle = bootstrapHandle();
                constantLinkage = ConstantLinkage.keep(5, ConstantLinkage.constant(constantHandle, MethodHandles.lookup(), "d", Integer.TYPE, 8116224336769526283L, -1360617849), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(5, null, e);
            }
        }
        final int constant = (int) constantLinkage.get();
        return constant;
    }

    private static int spinCConstant() {
        var constantLinkage = ConstantLinkage.cells.get(6);
        if (constantLinkage == null) {
            try {
                final var constantHandle = bootstrapHandle();
                constantLinkage = ConstantLinkage.keep(6, ConstantLinkage.constant(constantHandle, MethodHandles.lookup(), "b", Integer.TYPE, -7918140169721696855L, 1878413740), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(6, null, e);
            }
        }
        final int constant = (int) constantLinkage.get();
        return constant;
    }

    /**
     * Caches one decoder result per slot: the value, or the LinkageError that decoding raised.
     */
    private static final class ConstantLinkage {
        /**
         * Seven slots: 0 and 2 to 6 for the constants, 1 for the decoder handle.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so a losing thread's result is dropped and the
         * winner's is returned, keeping every caller on the same value.
         */
        static ConstantLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new ConstantLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, so a failed decode fails the same way each
         * time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Invokes the handle and requires a CallSite whose target type equals args[2]; Errors pass
         * through unchanged and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                final var result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                final var call = (CallSite) result;
                if (!call.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return call;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                // The handle must take at least two parameters with a Lookup first, as
                // bootstrapType does; otherwise this fails before the handle is called.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                final var type = (Class<?>) args[2];
                // identity(type).invoke converts the decoder's Object result to the requested type
                // and boxes it back, so a result that can't be converted fails here and is wrapped
                // as a BootstrapMethodError.
                return MethodHandles.identity(type).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error:
         * NoSuchMethodException gives NoSuchMethodError, IllegalAccessException gives
         * IllegalAccessError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
         * IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            var result = (LinkageError) new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }

            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * The unchecked cast lets any Throwable, checked or not, be thrown where T is inferred as
         * an unchecked type; the RuntimeException return type exists only so callers can write
         * throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
