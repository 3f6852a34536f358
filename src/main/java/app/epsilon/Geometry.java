/*
 * Computes integer Bounds from pairs of Range2 values, using long constants that are resolved at
 * run time rather than written as literals. Each private decode method owns one slot of the nested
 * Linkage cell array. On its first call it looks up the static bootstrap Bootstraps.a, which is
 * itself cached in slot 1, and invokes it with this class's lookup, a one-letter name, long.class
 * and a long/int pair. It then stores either the result or the LinkageError, and later calls reuse
 * the slot. The static fields force seven of these resolutions during class initialization, in
 * declaration order, while between, whole and around resolve the rest on first use.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class Geometry {
/**
 * Initializers run top to bottom, and the handle slot is filled before slot 0. A failure stored in
 * any slot is rethrown here and aborts initialization of the class.
 */
private static final long valueC = decodeC();
static final long valueB = decodeB();
/**
 * valueA shares slot 3 with the decodeA call in around, so both see the same number.
 */
static final long valueA = decodeA();
static final long valueG = decodeG();
static final long valueE = decodeE();
static final long valueD = decodeD();
static final long valueH = decodeH();

private Geometry() {}

/**
 * Widens outward from the inputs. The upper bound is scaled.high times the first multiplier
 * divided by divisor.low, rounded toward positive infinity. The lower bound is scaled.low times
 * the second multiplier over divisor.high, rounded toward negative infinity. A product that
 * overflows a long throws ArithmeticException from multiplyExact, as does a zero divisor bound.
 */
static Bounds between(Range2 scaled, Range2 divisor, long value) {
    // For a product of 21 over a divisor of 2, ceilDiv gives 11, and for -21 over 2, floorDiv
    // gives -11, so rounding never pulls either bound inward.
    long ceil = Math.ceilDiv(Math.multiplyExact(decodeA1(), scaled.high()), divisor.low());
    long floor = Math.floorDiv(Math.multiplyExact(decodeB1(), scaled.low()), divisor.high());
    // Bounds receives a decoded leading value, then floor, ceil and the caller's value, in that
    // order.
    return new Bounds(decodeC1(), floor, ceil, value);
}

static Bounds whole() {
    // One centered range serves as both the scaled range and the divisor, so each bound is a ratio
    // of that range's own ends times a multiplier; a center that makes either end zero throws on
    // division.
    Range2 range = Range2.fromCenter(decodeD1());
    return between(range, range, decodeA2());
}

/**
 * Scales a range built from the same constant as valueA against the caller's range, whose low and
 * high must both be nonzero.
 */
static Bounds around(Range2 range) {
    return between(Range2.fromOffset(decodeA()), range, decodeC2());
}

/**
 * Pattern shared by every long decoder here: an empty slot triggers resolution through
 * Linkage.constant. A LinkageError from that call is stored in place of the value, so the same
 * error is rethrown on every later call. Two threads may resolve at once; keep lets only the first
 * result into the slot and both return it.
 */
private static long decodeC() {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
        try {
            // decodeHandle is evaluated first, so slot 1 is filled, with a handle or an error,
            // before this slot.
            linked = Linkage.keep(0, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "d", long.class, -3934165940214002260L, 911523032), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
        }
    }
    // The cast unboxes the stored Long; get throws instead when the slot holds an error.
    return (long) linked.get();
}

/**
 * Finds Bootstraps.a with the five-parameter type from decodeType and caches the handle in slot 1
 * for every decoder in this class. Reflective failures are converted by Linkage.failure into the
 * matching LinkageError so they are stored and rethrown like those of the other slots.
 */
private static MethodHandle decodeHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
        try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", decodeType()), null);
        } catch (ReflectiveOperationException thrown) {
            linked = Linkage.keep(1, null, Linkage.failure(thrown));
        } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType decodeType() {
    // Lookup, name, requested class, a long and an int, matching the arguments each decoder passes
    // to constant.
    Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};

    return MethodType.methodType(Object.class, parameters);
}

private static long decodeB() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
        try {
            linked = Linkage.keep(2, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "a", long.class, -1374109813931280387L, 1164270973), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
        }
    }
    return (long) linked.get();
}

private static long decodeA() {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
        try {
            linked = Linkage.keep(3, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "b", long.class, 1655800755885246612L, -1095706912), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
        }
    }
    return (long) linked.get();
}

private static long decodeG() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
        try {
            linked = Linkage.keep(4, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "c", long.class, -4759743062449693052L, 1384870094), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
        }
    }
    return (long) linked.get();
}

private static long decodeE() {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
        try {
            linked = Linkage.keep(5, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "d", long.class, 8746116913107527656L, -1566658930), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
        }
    }
    return (long) linked.get();
}

private static long decodeD() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
        try {
            linked = Linkage.keep(6, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "a", long.class, -2922096844974218411L, 1063114537), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
        }
    }
    return (long) linked.get();
}

private static long decodeH() {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
        try {
            linked = Linkage.keep(7, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "b", long.class, -2582866660539801450L, -1603635548), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
        }
    }
    return (long) linked.get();
}

private static long decodeA1() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
        try {
            linked = Linkage.keep(8, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "a", long.class, -5658755178971497534L, 1289925939), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
        }
    }
    return (long) linked.get();
}

private static long decodeB1() {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
        try {
            linked = Linkage.keep(9, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "b", long.class, 1253409783969498178L, -719430601), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
        }
    }
    return (long) linked.get();
}

private static long decodeC1() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
        try {
            linked = Linkage.keep(10, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "c", long.class, -4385069490397088758L, 262931727), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
        }
    }
    return (long) linked.get();
}

private static long decodeD1() {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
        try {
            linked = Linkage.keep(11, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "d", long.class, -8039261391561969516L, -2105566655), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(11, null, error);
        }
    }
    return (long) linked.get();
}

private static long decodeA2() {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
        try {
            linked = Linkage.keep(12, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "a", long.class, 6760749352678985669L, 1670184639), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(12, null, error);
        }
    }
    return (long) linked.get();
}

private static long decodeC2() {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
        try {
            linked = Linkage.keep(13, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "c", long.class, 3501341156381568601L, 1595581857), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(13, null, error);
        }
    }
    return (long) linked.get();
}

// One lazily resolved value or linkage failure per cell; the first stored result wins.
private static final class Linkage {
/**
 * Fourteen slots, 0 to 13, each written by exactly one method of Geometry; slot 1 holds the
 * bootstrap handle, the rest hold longs.
 */
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(14);
final Object value;
final LinkageError error;

Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
}

/**
 * Stores only into an empty slot and then rereads it, so a losing concurrent caller gets the
 * winner's result, and a stored error is never replaced by a later success.
 */
static Linkage keep(int cell, Object value, LinkageError error) {
    Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
    return Linkage.cells.get(cell);
}

Object get() throws LinkageError {
    if (this.error != null) {
        throw this.error;
    }
    Object object = this.value;
    return object;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
            Object object = bootstrap.invokeWithArguments(arguments);
            if (!(object instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (!((CallSite) object).getTarget().type().equals(arguments[2])) {
                throw new WrongMethodTypeException();
            }
            return object;
        } catch (Error error) {
            throw error;
        } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
        }
    }

    /**
     * Rejects a bootstrap that takes fewer than two parameters or whose first parameter is not a
     * Lookup, then calls it with all arguments. Passing the result through identity on
     * arguments[2], the requested class, converts it to that type, so a result that does not match
     * fails there. Errors pass through unchanged; any other throwable becomes a
     * BootstrapMethodError, which the decoders catch as a LinkageError.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error error) {
            throw error;
        } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
        }
    }

    /**
     * Keeps a LinkageError cause as is. Otherwise it picks the Error that mirrors the exception
     * kind, defaulting to IncompatibleClassChangeError, and chains the original cause or, lacking
     * one, the exception itself. The three checks test unrelated exception types, so at most one
     * replaces the default.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
        if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
        } else {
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
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
}
