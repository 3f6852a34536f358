/*
 * Static helpers for planar geometry: sine and cosine of degree angles through MathHelper,
 * rotation of a point by a given sine and cosine, squared-radius tests, and the angle between two
 * vectors. The angle test combines the two radius tests with angleBetween and a linked limit. Its
 * constants come from its own eleven-slot Linkage table, which works like the one in Stroke. The
 * three static fields resolve during class initialization in the order they are declared. A
 * LinkageError raised there propagates out of initialization, and later uses of the class then
 * fail with NoClassDefFoundError.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class VectorMath {
    private static final float DEG_TO_RAD = loadDegToRad();
    public static final double CIRCLE_RADIUS_SQ = loadCircleRadiusSq();
    public static final double ANGLE_EPSILON = loadAngleEpsilon();

    private VectorMath() {
    }

    /**
     * The degree-to-radian product is computed in float before it is widened, so the argument
     * carries only float precision.
     */
    public static double cosDeg(float angleDeg) {
        return MathHelper.fastCos((double) (angleDeg * DEG_TO_RAD));
    }

    public static double sinDeg(float angleDeg) {
        return MathHelper.fastSin((double) (angleDeg * DEG_TO_RAD));
    }

    /**
     * Float and double operands widen to double. For x=1, y=0, sin=0 and cos=1 the result is -1.
     */
    public static double crossRotate(double x, double y, float sinAngle, float cosAngle) {
        return (sinAngle * y) - (cosAngle * x);
    }

    /**
     * For x=0, y=2, sin=0 and cos=1 the result is 2.
     */
    public static double dotRotate(double x, double y, float sinAngle, float cosAngle) {
        return (cosAngle * y) + (sinAngle * x);
    }

    /**
     * The comparison is strict, so a point exactly on the squared radius counts as outside. For
     * x=3 and y=4 it is 25 that gets compared.
     */
    public static boolean withinRadius(double x, double y) {
        boolean inside;
        if (x * x + y * y < CIRCLE_RADIUS_SQ) {
            // The flag loops on both branches leave `inside` as it was; only a nonzero flag C
            // returns early, with the same false value.
            if (loadFlagD() == 0) {
                while (true) {
                    if (loadFlagB() == 0) {
                        break;
                    }
                }
            }
            inside = true;
        } else {
            inside = false;
            if (loadFlagC() != 0) {
                return inside;
            }
        }
        while (true) {
            if (loadFlagA() == 0) {
                break;
            }
        }
        return inside;
    }

    /**
     * Reads the outer squared radius through its slot on each call rather than from a field, and
     * otherwise follows the same strict test as withinRadius.
     */
    public static boolean withinOuterRadius(double x, double y) {
        boolean inside;
        if (x * x + y * y < loadOuterRadiusSq()) {
            if (loadFlagA() == 0) {
                while (true) {
                    if (loadFlagD() == 0) {
                        break;
                    }
                }
            }
            inside = true;
        } else {
            inside = false;
            if (loadFlagC() != 0) {
                return inside;
            }
        }
        while (true) {
            if (loadFlagB() == 0) {
                break;
            }
        }
        return inside;
    }

    /**
     * Returns true only when (dx, dz) is outside the inner radius, (relX, relY) is outside the
     * outer radius, and the angle between them is below the linked limit. Any other combination
     * returns false.
     */
    public static boolean isWithinAngle(double dx, double dz, double relX, double relY) {
        if (!withinRadius(dx, dz)) {
            if (loadFlagA() == 0) {
                while (true) {
                    if (loadFlagC() == 0) {
                        break;
                    }
                }
            }
            if (!withinOuterRadius(relX, relY)) {
                boolean within;
                // A NaN angle fails the comparison and so counts as not within.
                if (angleBetween(dx, dz, relX, relY) < loadAngleLimit()) {
                    within = true;
                } else {
                    within = false;
                    if (loadFlagA() != 0) {
                        return within;
                    }
                }
                while (true) {
                    if (loadFlagD() == 0) {
                        break;
                    }
                }
                return within;
            }
        }
        return false;
    }

    /**
     * Returns radians from 0 to π; for (1,0) and (0,1) the dot product is 0, giving π/2. A
     * zero-length vector divides 0 by 0, and the result is NaN.
     */
    public static double angleBetween(double ax, double ay, double bx, double by) {
        double dot = ax * bx + ay * by;
        return Math.acos(dot / Math.sqrt((ax * ax + ay * ay) * (bx * bx + by * by)));
    }

    /**
     * Slot 0 caches the degree-to-radian factor, read once by the static field above.
     */
    private static float loadDegToRad() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class, 3510864851219665470L,
                        -1198208962), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Slot 1 caches the resolving handle, as in Stroke.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
            MethodHandles.Lookup.class,
            String.class,
            Class.class,
            Long.TYPE,
            Integer.TYPE
        });
    }

    /**
     * Slot 2 caches the inner squared radius, exposed through CIRCLE_RADIUS_SQ.
     */
    private static double loadCircleRadiusSq() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -8680518011629711258L,
                        1076717467), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Slot 3 caches the value exposed through ANGLE_EPSILON.
     */
    private static double loadAngleEpsilon() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 5907023630241241496L,
                        -2108020031), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (double) linked.get();
    }

    private static float loadHalfTurn() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, -7641353978841357124L,
                        381111049), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Slots 5 to 8 cache the int flags that the radius and angle tests read; their letter suffixes
     * follow a different slot order than in Stroke.
     */
    private static int loadFlagD() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 488085196994234867L,
                        -1969352873), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int loadFlagB() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 8148178119589252141L,
                        -577686580), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int loadFlagC() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -2231991643470723569L,
                        1800245338), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int loadFlagA() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -2826529537909309940L,
                        -861368488), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 9 caches the outer squared radius used by withinOuterRadius.
     */
    private static double loadOuterRadiusSq() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 1125409709786527848L,
                        561453047), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Slot 10 caches the angle limit in the same units as angleBetween's result.
     */
    private static double loadAngleLimit() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 8041702002641099524L,
                        882946369), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (double) linked.get();
    }

    // Values resolved on first use; each slot keeps either the value or the linkage failure, which is rethrown.
    private static final class Linkage {
        /**
         * Eleven slots, indexed 0 to 10, separate from Stroke's table.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first entry stored wins, so racing resolutions still agree on one value or one
         * error.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the returned CallSite's target type equals arr[2], and wraps any non-Error
         * throwable in BootstrapMethodError.
         */
        static Object site(MethodHandle h, Object... arr) {
            try {
                Object r = h.invokeWithArguments(arr);
                if (r instanceof CallSite) {
                    if (!((CallSite) r).getTarget().type().equals(arr[2])) {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
                return r;
            } catch (Error el) {
                throw el;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Passes the result through an identity handle of arr[2], so a result of the wrong type is
         * reported as a BootstrapMethodError.
         */
        static Object constant(MethodHandle h, Object... arr) {
            try {
                Object r;
                if (h.type().parameterCount() >= 2 && h.type().parameterType(0) == MethodHandles.Lookup.class) {
                    r = h.invokeWithArguments(arr);
                    return MethodHandles.identity((Class<?>) arr[2]).invoke(r);
                }
                throw new BootstrapMethodError();
            } catch (Error el) {
                throw el;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Later type checks overwrite the default IncompatibleClassChangeError. The cause is the
         * original cause when there is one, otherwise the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError l = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                l = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                l = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                l = new NoSuchFieldError(e.getMessage());
            }
            l.initCause(e.getCause() == null ? e : e.getCause());
            return l;
        }

        /**
         * Throws the argument through an unchecked cast so that checked throwables need no throws
         * clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
