/*
 * An immutable 3D vector whose operations each return a new instance. The ORIGIN components are
 * decoded lazily through a decoder method and cached in slots of a shared atomic array. Slot 1
 * caches the decoder handle for every accessor, and a decoding failure is cached as a LinkageError
 * and rethrown. component reads further decoded constants in a fixed order to pick its path.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record Vec3(double x, double y, double z) {
    /**
     * Built during class initialization, so the three origin accessors run then; an error they
     * throw propagates out of Vec3's initialization.
     */
    public static final Vec3 ORIGIN = new Vec3(originXConstant(), originYConstant(), originZConstant());

    /**
     * Axis 0 gives x and axis 1 gives y; any other value, such as 2, -1 or 5, gives z.
     */
    public double component(int axis) {
        double result;
        if (axis == 0) {
            result = this.x;
        } else if (axis == 1) {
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
            result = y;
        } else {
            result = z;
            // For the z path a non-zero flag returns z at once, skipping the closing loop; zero
            // falls through to it.
            if (exitFlagConstant() != 0) {
                return result;
            }
        }
        // The x and y paths, and the z path when the flag is zero, all pass through this loop
        // before returning.
        while (true) {
            if (spinCConstant() == 0) {
                break;
            }
        }
        return result;
    }

    public Vec3 offset(double x, double y, double z) {
        return new Vec3(this.x + x, this.y + y, this.z + z);
    }

    public Vec3 subtract(Vec3 other) {
        // Implemented as an offset by the negated components: (5, 2, 1) minus (1, 1, 1) gives (4,
        // 1, 0).
        return offset(-other.x, -other.y, -other.z);
    }

    /**
     * Multiplies componentwise by three separate factors rather than by one scalar.
     */
    public Vec3 scale(double x, double y, double z) {
        return new Vec3(this.x * x, this.y * y, this.z * z);
    }

    /**
     * Ignores y: (3, 100, 4) has horizontal length 5.
     */
    public double horizontalLength() {
        return Math.sqrt(x * x + z * z);
    }

    /**
     * Uses MathHelper's fast approximations for cosine and sine, then applies the exact rotation
     * below.
     */
    public Vec3 rotateX(float angle) {
        return rotateX(MathHelper.fastCos(angle), MathHelper.fastSin(angle));
    }

    public Vec3 rotateY(float angle) {
        return rotateY(MathHelper.fastCos(angle), MathHelper.fastSin(angle));
    }

    /**
     * Rotates in the y-z plane and keeps x; the caller must pass a matching cosine and sine pair
     * for the result to keep its length.
     */
    public Vec3 rotateX(float cosine, float sine) {
        // With cosine 0 and sine 1, (0, 1, 0) maps to (0, 0, -1): nextY = 1·0 + 0·1 = 0 and nextZ
        // = 0·0 − 1·1 = −1.
        double nextY = y * cosine + z * sine;
        double nextZ = z * cosine - y * sine;
        return new Vec3(x, nextY, nextZ);
    }

    /**
     * Rotates in the x-z plane and keeps y; the cosine and sine should come from the same angle.
     */
    public Vec3 rotateY(float cosine, float sine) {
        // With cosine 0 and sine 1, (1, 0, 0) maps to (0, 0, -1): nextX = 1·0 + 0·1 = 0 and nextZ
        // = 0·0 − 1·1 = −1.
        double nextX = x * cosine + z * sine;
        double nextZ = z * cosine - x * sine;
        return new Vec3(nextX, y, nextZ);
    }

    /**
     * Delegates to MathHelper, avoiding the square root that a full length would need.
     */
    public double lengthSquared() {
        return MathHelper.lengthSquared(x, y, z);
    }

    /**
     * Slot 0 holds the origin's x component; it is decoded on first use and reused afterwards.
     */
    private static double originXConstant() {
        var constantLinkage = ConstantLinkage.cells.get(0);
        if (constantLinkage == null) {
            try {
                final var constantHandle = bootstrapHandle();
                constantLinkage = ConstantLinkage.keep(0, ConstantLinkage.constant(constantHandle, MethodHandles.lookup(), "d", Double.TYPE, 251897046582963278L, 1529717130), null);
            } catch (LinkageError e) {
                // The failure is stored in the slot, so later reads rethrow it; an Error that
                // isn't a LinkageError isn't caught and leaves the slot empty.
                constantLinkage = ConstantLinkage.keep(0, null, e);
            }
        }
        final double constant = (double) constantLinkage.get();
        return constant;
    }

    // Resolves the static decoder method that produces the constants in this record.
    private static MethodHandle bootstrapHandle() {
        // Slot 1 is shared by every constant accessor in this record, so the decoder lookup
        // happens at most once per successful resolution.
        var bootstrapLinkage = ConstantLinkage.cells.get(1);
        if (bootstrapLinkage == null) {
            try {
                // findStatic needs a static method named a on ConstantDecoder whose type matches
                // bootstrapType exactly.
                bootstrapLinkage = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures become the matching LinkageError so they are cached and
                // rethrown like other linkage failures.
                bootstrapLinkage = ConstantLinkage.keep(1, null, ConstantLinkage.failure(e));
            } catch (LinkageError e) {
                bootstrapLinkage = ConstantLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) bootstrapLinkage.get();
    }

    /**
     * The decoder's expected signature: Lookup, String, Class, long, int, returning Object, in the
     * order the accessors pass their arguments.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class,String.class,Class.class,long.class,int.class});
    }

    /**
     * Slot 2 holds the origin's y component, decoded under its own name and numeric arguments.
     */
    private static double originYConstant() {
        var constantLinkage = ConstantLinkage.cells.get(2);
        if (constantLinkage == null) {
            try {
                final var constantHandle = bootstrapHandle();
                constantLinkage = ConstantLinkage.keep(2, ConstantLinkage.constant(constantHandle, MethodHandles.lookup(), "a", Double.TYPE, 6697758649361377341L, 1641773234), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(2, null, e);
            }
        }
        final double constant = (double) constantLinkage.get();
        return constant;
    }

    /**
     * Slot 3 holds the origin's z component; with slots 0 and 2 it completes ORIGIN.
     */
    private static double originZConstant() {
        var constantLinkage = ConstantLinkage.cells.get(3);
        if (constantLinkage == null) {
            try {
                final var constantHandle = bootstrapHandle();
                constantLinkage = ConstantLinkage.keep(3, ConstantLinkage.constant(constantHandle, MethodHandles.lookup(), "b", Double.TYPE, 3342179058579261230L, -1193010606), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(3, null, e);
            }
        }
        final double constant = (double) constantLinkage.get();
        return constant;
    }

    /**
     * Slots 4 to 7 hold the int constants read by the loops and the early return in component;
     * each is decoded once and cached.
     */
    private static int spinAConstant() {
        var constantLinkage = ConstantLinkage.cells.get(4);
        if (constantLinkage == null) {
            try {
                final var constantHandle = bootstrapHandle();
                constantLinkage = ConstantLinkage.keep(4, ConstantLinkage.constant(constantHandle, MethodHandles.lookup(), "b", Integer.TYPE, -4724544983159599067L, -1151886833), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(4, null, e);
            }
        }
        final int constant = (int) constantLinkage.get();
        return constant;
    }

    private static int spinBConstant() {
        var constantLinkage = ConstantLinkage.cells.get(5);
        if (constantLinkage == null) {
            try {
                final var constantHandle = bootstrapHandle();
                constantLinkage = ConstantLinkage.keep(5, ConstantLinkage.constant(constantHandle, MethodHandles.lookup(), "a", Integer.TYPE, -7965500537803751860L, 768744774), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(5, null, e);
            }
        }
        final int constant = (int) constantLinkage.get();
        return constant;
    }

    private static int exitFlagConstant() {
        var constantLinkage = ConstantLinkage.cells.get(6);
        if (constantLinkage == null) {
            try {
                final var constantHandle = bootstrapHandle();
                constantLinkage = ConstantLinkage.keep(6, ConstantLinkage.constant(constantHandle, MethodHandles.lookup(), "d", Integer.TYPE, -3321917775223125480L, -2122644277), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(6, null, e);
            }
        }
        final int constant = (int) constantLinkage.get();
        return constant;
    }

    private static int spinCConstant() {
        var constantLinkage = ConstantLinkage.cells.get(7);
        if (constantLinkage == null) {
            try {
                final var constantHandle = bootstrapHandle();
                constantLinkage = ConstantLinkage.keep(7, ConstantLinkage.constant(constantHandle, MethodHandles.lookup(), "c", Integer.TYPE, 4141772013364820205L, 448109563), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(7, null, e);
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
         * Eight slots: 0 and 2 to 7 for the constants, 1 for the decoder handle.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot, so when threads race the first stored entry
            // wins and every caller receives that one.
            cells.compareAndSet(index, null, new ConstantLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown on every read, so callers see the same error each time.
            if (error != null) {
                throw error;
            }

            return value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                // The handle's result must be a CallSite whose target type equals args[2];
                // otherwise a ClassCastException or WrongMethodTypeException is raised and
                // wrapped.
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
                // Rejects handles taking fewer than two parameters or not starting with a Lookup,
                // before calling them.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                final var type = (Class<?>) args[2];
                // identity(type).invoke converts the decoder's Object result to the requested
                // primitive type and boxes it again, so an unconvertible result fails here as a
                // BootstrapMethodError.
                return MethodHandles.identity(type).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned directly instead of being wrapped.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            // IncompatibleClassChangeError is the default; the checks below replace it for access,
            // method and field failures.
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

            // The new error's cause is the original cause, or the reflective exception itself when
            // it has none.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * The unchecked cast lets any Throwable be thrown where T is inferred as unchecked; the
         * RuntimeException return type only lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
