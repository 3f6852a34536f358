/*
 * Models a region as a set of indices (the values DoubleMath.indexOf gives for x coordinates) plus
 * an inclusive y band [low, high], built from a position and a YawRanges interval. build turns the
 * interval's coefficients into Quantizer boundaries, widens x by the largest boundary extent, and
 * fills an IndexSink with the index ranges those boundaries cover; the y band comes from y and the
 * interval's offsets. The instance methods test points, list indices inside the band, or pass the
 * region to a Tessellator, and each costly step reports its work to an optional StepCounter
 * through setLimit. Every numeric constant is resolved lazily through one shared bootstrap handle
 * and cached once per cell in Linkage, and a linking error is cached in its place.
 */
package ac.epsilon;

import app.epsilon.*;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Immutable value: indices holds the covered x indices and low..high is the inclusive y band; low
 * > high means the band is empty (see isEmpty).
 */
public record Progress(IndexRangeSet indices, double low, double high) {
    /**
     * These static fields resolve their constants during class initialization, so a linkage error
     * cached by any of them makes initialization of Progress fail, and later uses of the class
     * fail as well.
     */
    private static final double DEFAULT_OFFSET = constant0();
    static final double MARGIN = constant1();
    /**
     * The smallest float strictly above FloatRanges.LOWER_LIMIT; fillSegments clamps every range
     * start to it, so the limit itself is never indexed.
     */
    private static final float MIN_COORD = Math.nextUp(FloatRanges.LOWER_LIMIT);
    /**
     * The largest float strictly below the resolved float limit; range ends are clamped to it,
     * keeping them inside that open bound.
     */
    private static final float MAX_COORD = Math.nextDown(constant3());
    /**
     * Shared instance that build returns whenever the interval's options are disabled, with no
     * indices and a band taken from two resolved constants.
     */
    private static final Progress EMPTY = new Progress(IndexRangeSet.EMPTY, constant4(), constant5());
    private static final int SPLIT_INDEX = constant2();

    /**
     * Resolves cell 0 as a double. On first call it fetches the shared bootstrap handle, calls it
     * with this class's lookup, a name, the wanted type and two keys, and stores the result; later
     * calls only read the cell. A LinkageError, including one already cached by handle0, is stored
     * instead, so each later call rethrows it rather than retrying. Errors of other kinds are not
     * caught and leave the cell empty, so the next call tries again.
     */
    private static double constant0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "d";
                Class type = Double.TYPE;
                long key = 5930892831090010243L;
                // keep stores only if the cell is still empty, so when two threads race, linked
                // becomes whichever entry won and both callers return the same value.
                linked = Linkage.keep(0, Linkage.constant(bootstrap, lookup, name, type, key, 693155276), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        // get rethrows a cached error; otherwise the cast unboxes the stored value to double.
        return (double) linked.get();
    }

    /**
     * Resolves cell 1, the bootstrap handle every constant method uses: the static method
     * Bootstraps.a with the signature from type0. A failed lookup is turned into a LinkageError by
     * failure and cached, so each constant method that calls this afterwards caches that same
     * error in its own cell.
     */
    private static MethodHandle handle0() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(Bootstraps.class, "a", type0());
                linked = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are checked exceptions, so they are converted to a
                // LinkageError before caching; the constant methods catch only LinkageError.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Signature (Lookup, String, Class, long, int) -> Object, matching the five arguments each
     * constant method passes to Linkage.constant.
     */
    private static MethodType type0() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Resolves cell 2 as a double; it feeds MARGIN, and build subtracts it directly when it
     * derives the band bottom.
     */
    private static double constant1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "a";
                Class type = Double.TYPE;
                long key = 8880279682292131938L;
                linked = Linkage.keep(2, Linkage.constant(bootstrap, lookup, name, type, key, 326270110), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Resolves cell 3 as an int; it feeds SPLIT_INDEX, and collect uses it as the index where its
     * two flatten passes divide.
     */
    private static int constant2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "b";
                Class type = Integer.TYPE;
                long key = 7345816096057769240L;
                linked = Linkage.keep(3, Linkage.constant(bootstrap, lookup, name, type, key, -718592546), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        return (int) linked.get();
    }

    /**
     * Resolves cell 4 as a float, the upper bound that MAX_COORD stays strictly below.
     */
    private static float constant3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "c";
                Class type = Float.TYPE;
                long key = 2330380140228377879L;
                linked = Linkage.keep(4, Linkage.constant(bootstrap, lookup, name, type, key, -2133865403), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        return (float) linked.get();
    }

    /**
     * Resolves cell 5 as a double, the low bound of EMPTY.
     */
    private static double constant4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "d";
                Class type = Double.TYPE;
                long key = 8956183886867808677L;
                linked = Linkage.keep(5, Linkage.constant(bootstrap, lookup, name, type, key, -2077076682), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Resolves cell 6 as a double, the high bound of EMPTY.
     */
    private static double constant5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "a";
                Class type = Double.TYPE;
                long key = 7651517855802143645L;
                linked = Linkage.keep(6, Linkage.constant(bootstrap, lookup, name, type, key, 1211975718), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Resolves cell 7 as an int through the same cached path.
     */
    private static int constant6() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "a";
                Class type = Integer.TYPE;
                long key = 5817568038697841026L;
                linked = Linkage.keep(7, Linkage.constant(bootstrap, lookup, name, type, key, -999236106), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }

        return (int) linked.get();
    }

    /**
     * Resolves cell 8 as an int through the same cached path.
     */
    private static int constant7() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "c";
                Class type = Integer.TYPE;
                long key = -4880561400095348591L;
                linked = Linkage.keep(8, Linkage.constant(bootstrap, lookup, name, type, key, -452946506), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }

        return (int) linked.get();
    }

    /**
     * Resolves cell 9 as an int, the most steps setLimit adds in one call.
     */
    private static int constant8() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "d";
                Class type = Integer.TYPE;
                long key = -6670148461315567412L;
                linked = Linkage.keep(9, Linkage.constant(bootstrap, lookup, name, type, key, 1228295503), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }

        return (int) linked.get();
    }

    /**
     * Resolves cell 10 as an int through the same cached path.
     */
    private static int constant9() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "b";
                Class type = Integer.TYPE;
                long key = -7896457562979900963L;
                linked = Linkage.keep(10, Linkage.constant(bootstrap, lookup, name, type, key, 2082613844), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }

        return (int) linked.get();
    }

    /**
     * Resolves cell 11 as an int through the same cached path.
     */
    private static int constant10() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "d";
                Class type = Integer.TYPE;
                long key = 7765880623392296358L;
                linked = Linkage.keep(11, Linkage.constant(bootstrap, lookup, name, type, key, 1500170045), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }

        return (int) linked.get();
    }

    /**
     * Resolves cell 12 as an int: the number of coefficients per boundary in build, and the
     * starting step count in collect.
     */
    private static int constant11() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "a";
                Class type = Integer.TYPE;
                long key = 3310358700080712197L;
                linked = Linkage.keep(12, Linkage.constant(bootstrap, lookup, name, type, key, -2131797998), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }

        return (int) linked.get();
    }

    /**
     * Resolves cell 13 as an int: a coefficient stride in build and the padding collect adds on
     * each side of its index window.
     */
    private static int constant12() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "c";
                Class type = Integer.TYPE;
                long key = 7182412916574300237L;
                linked = Linkage.keep(13, Linkage.constant(bootstrap, lookup, name, type, key, 125019968), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }

        return (int) linked.get();
    }

    /**
     * Resolves cell 14 as an int: a coefficient stride in build and a factor in the cost estimate
     * of indicesWithin.
     */
    private static int constant13() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "d";
                Class type = Integer.TYPE;
                long key = -2730847456117551544L;
                linked = Linkage.keep(14, Linkage.constant(bootstrap, lookup, name, type, key, -268280812), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }

        return (int) linked.get();
    }

    /**
     * Resolves cell 15 as a double, the divisor for each Quantizer's center offset.
     */
    private static double constant14() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "a";
                Class type = Double.TYPE;
                long key = -1882208699638946762L;
                linked = Linkage.keep(15, Linkage.constant(bootstrap, lookup, name, type, key, -333603531), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Resolves cell 16 as an int, a coefficient stride used for the spread in build.
     */
    private static int constant15() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "b";
                Class type = Integer.TYPE;
                long key = -1232221003524454632L;
                linked = Linkage.keep(16, Linkage.constant(bootstrap, lookup, name, type, key, 1148311547), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }

        return (int) linked.get();
    }

    /**
     * Resolves cell 17 as a double, the divisor for each Quantizer's spread.
     */
    private static double constant16() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "d";
                Class type = Double.TYPE;
                long key = 6456286442691743019L;
                linked = Linkage.keep(17, Linkage.constant(bootstrap, lookup, name, type, key, 285392651), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Resolves cell 18 as a double, the starting extent in build before any boundary widens it.
     */
    private static double constant17() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "d";
                Class type = Double.TYPE;
                long key = 8867053787476709612L;
                linked = Linkage.keep(18, Linkage.constant(bootstrap, lookup, name, type, key, 1229963075), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Resolves cell 19 as a float, the x threshold that chooses how build derives the lower x
     * limit.
     */
    private static float constant18() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "a";
                Class type = Float.TYPE;
                long key = -4950147165514171219L;
                linked = Linkage.keep(19, Linkage.constant(bootstrap, lookup, name, type, key, -36244815), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }

        return (float) linked.get();
    }

    /**
     * Resolves cell 20 as a float, the x threshold that chooses how build derives the upper x
     * limit.
     */
    private static float constant19() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "c";
                Class type = Float.TYPE;
                long key = 6254335308475665361L;
                linked = Linkage.keep(20, Linkage.constant(bootstrap, lookup, name, type, key, -156163407), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }

        return (float) linked.get();
    }

    /**
     * Resolves cell 21 as a float, the y threshold at or below which build uses a fixed band
     * bottom.
     */
    private static float constant20() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "b";
                Class type = Float.TYPE;
                long key = 8739835654186662857L;
                linked = Linkage.keep(21, Linkage.constant(bootstrap, lookup, name, type, key, -374905877), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }

        return (float) linked.get();
    }

    /**
     * Resolves cell 22 as a double, that fixed band bottom.
     */
    private static double constant21() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "a";
                Class type = Double.TYPE;
                long key = -4819743322363249916L;
                linked = Linkage.keep(22, Linkage.constant(bootstrap, lookup, name, type, key, -1042418), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Resolves cell 23 as a float, the y threshold at or above which build uses a fixed band top.
     */
    private static float constant22() {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "b";
                Class type = Float.TYPE;
                long key = -5406569726091064895L;
                linked = Linkage.keep(23, Linkage.constant(bootstrap, lookup, name, type, key, 277727087), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }

        return (float) linked.get();
    }

    /**
     * Resolves cell 24 as a double, that fixed band top.
     */
    private static double constant23() {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "c";
                Class type = Double.TYPE;
                long key = -6904792295731578191L;
                linked = Linkage.keep(24, Linkage.constant(bootstrap, lookup, name, type, key, -2086266807), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Resolves cell 25 as a double, the margin added above y minus the minimum offset.
     */
    private static double constant24() {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "b";
                Class type = Double.TYPE;
                long key = -3709388770754053578L;
                linked = Linkage.keep(25, Linkage.constant(bootstrap, lookup, name, type, key, 1483632215), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Resolves cell 26 as a double, the floor that the band bottom is raised to.
     */
    private static double constant25() {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "c";
                Class type = Double.TYPE;
                long key = -5301967105071182799L;
                linked = Linkage.keep(26, Linkage.constant(bootstrap, lookup, name, type, key, -1024596914), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Resolves cell 27 as a double, the ceiling that the band top is lowered to.
     */
    private static double constant26() {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "d";
                Class type = Double.TYPE;
                long key = -50444798568982633L;
                linked = Linkage.keep(27, Linkage.constant(bootstrap, lookup, name, type, key, -481553863), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Resolves cell 28 as a double, the factor that scales y values to steps in indicesWithin and
     * collect.
     */
    private static double constant27() {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "b";
                Class type = Double.TYPE;
                long key = 1886362740459915883L;
                linked = Linkage.keep(28, Linkage.constant(bootstrap, lookup, name, type, key, 1611683830), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Resolves cell 29 as a long, added to the step span in indicesWithin.
     */
    private static long constant28() {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "c";
                Class type = Long.TYPE;
                long key = -7786690140079667177L;
                linked = Linkage.keep(29, Linkage.constant(bootstrap, lookup, name, type, key, 1648985876), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }

        return (long) linked.get();
    }

    /**
     * Resolves cell 30 as a long: the per-step capacity factor and the end padding in
     * indicesWithin.
     */
    private static long constant29() {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "a";
                Class type = Long.TYPE;
                long key = 7713762194685661046L;
                linked = Linkage.keep(30, Linkage.constant(bootstrap, lookup, name, type, key, 1148311547), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }

        return (long) linked.get();
    }

    /**
     * Resolves cell 31 as a long: the start padding and the loop increment in indicesWithin.
     */
    private static long constant30() {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "c";
                Class type = Long.TYPE;
                long key = 9133739079759562618L;
                linked = Linkage.keep(31, Linkage.constant(bootstrap, lookup, name, type, key, 1376083691), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }

        return (long) linked.get();
    }

    /**
     * Resolves cell 32 as a double, the factor that scales the band top in indicesWithin.
     */
    private static double constant31() {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "d";
                Class type = Double.TYPE;
                long key = -4815216910047697584L;
                linked = Linkage.keep(32, Linkage.constant(bootstrap, lookup, name, type, key, -2095002327), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Resolves cell 33 as a long, added to the step count that indicesWithin reports.
     */
    private static long constant32() {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "b";
                Class type = Long.TYPE;
                long key = 7479447338685346496L;
                linked = Linkage.keep(33, Linkage.constant(bootstrap, lookup, name, type, key, -72029519), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }

        return (long) linked.get();
    }

    /**
     * Resolves cell 34 as a double, the offset collect adds before flooring or ceiling the scaled
     * band.
     */
    private static double constant33() {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "a";
                Class type = Double.TYPE;
                long key = 3928025784531140111L;
                linked = Linkage.keep(34, Linkage.constant(bootstrap, lookup, name, type, key, -714637455), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Resolves cell 35 as an int, the upper clamp for the index window in collect.
     */
    private static int constant34() {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "d";
                Class type = Integer.TYPE;
                long key = 7595368746607085891L;
                linked = Linkage.keep(35, Linkage.constant(bootstrap, lookup, name, type, key, 254673972), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }

        return (int) linked.get();
    }

    /**
     * Resolves cell 36 as an int, the bound past which collect stops advancing its first index.
     */
    private static int constant35() {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "c";
                Class type = Integer.TYPE;
                long key = 2549157423749127064L;
                linked = Linkage.keep(36, Linkage.constant(bootstrap, lookup, name, type, key, -1646630939), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }

        return (int) linked.get();
    }

    /**
     * Resolves cell 37 as a double; collect runs its first flatten pass only when low is below it.
     */
    private static double constant36() {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "d";
                Class type = Double.TYPE;
                long key = -258949519146308463L;
                linked = Linkage.keep(37, Linkage.constant(bootstrap, lookup, name, type, key, 762498715), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Resolves cell 38 as an int, the last index the first flatten pass may cover.
     */
    private static int constant37() {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "c";
                Class type = Integer.TYPE;
                long key = 5919269624346752462L;
                linked = Linkage.keep(38, Linkage.constant(bootstrap, lookup, name, type, key, -1705289686), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }

        return (int) linked.get();
    }

    /**
     * Resolves cell 39 as a double; collect runs its second flatten pass only when high reaches
     * it.
     */
    private static double constant38() {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "c";
                Class type = Double.TYPE;
                long key = -7654882268562296583L;
                linked = Linkage.keep(39, Linkage.constant(bootstrap, lookup, name, type, key, -36244815), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Resolves cell 40 as an int, the first index the second flatten pass may cover.
     */
    private static int constant39() {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "b";
                Class type = Integer.TYPE;
                long key = 8205998280436184788L;
                linked = Linkage.keep(40, Linkage.constant(bootstrap, lookup, name, type, key, -1307262024), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(40, null, error);
            }
        }

        return (int) linked.get();
    }

    /**
     * Resolves cell 41 as a double, the largest tolerance for which fillSegments splits a boundary
     * into periodic segments.
     */
    private static double constant40() {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "c";
                Class type = Double.TYPE;
                long key = 985110125255155373L;
                linked = Linkage.keep(41, Linkage.constant(bootstrap, lookup, name, type, key, -2002261382), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(41, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Resolves cell 42 as a double, the bound on ulp(center) for that same choice.
     */
    private static double constant41() {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "b";
                Class type = Double.TYPE;
                long key = 1322215172840562437L;
                linked = Linkage.keep(42, Linkage.constant(bootstrap, lookup, name, type, key, -855573323), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(42, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Resolves cell 43 as a double: the period divisor for the first step and the multiplier for
     * segment ends in fillSegments.
     */
    private static double constant42() {
        Linkage linked = Linkage.cells.get(43);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "d";
                Class type = Double.TYPE;
                long key = 4802514203779511150L;
                linked = Linkage.keep(43, Linkage.constant(bootstrap, lookup, name, type, key, 907991851), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(43, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Resolves cell 44 as a double, the period divisor for the last step in fillSegments.
     */
    private static double constant43() {
        Linkage linked = Linkage.cells.get(44);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "a";
                Class type = Double.TYPE;
                long key = 2148506875309708223L;
                linked = Linkage.keep(44, Linkage.constant(bootstrap, lookup, name, type, key, 1872196116), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(44, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Resolves cell 45 as a double, the increment of the step loop in fillSegments.
     */
    private static double constant44() {
        Linkage linked = Linkage.cells.get(45);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "a";
                Class type = Double.TYPE;
                long key = -2475233258318829873L;
                linked = Linkage.keep(45, Linkage.constant(bootstrap, lookup, name, type, key, -2122996741), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(45, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Resolves cell 46 as a double, the multiplier for segment starts in fillSegments.
     */
    private static double constant45() {
        Linkage linked = Linkage.cells.get(46);
        if (linked == null) {
            try {
                MethodHandle bootstrap = handle0();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "c";
                Class type = Double.TYPE;
                long key = 6709994931775582063L;
                linked = Linkage.keep(46, Linkage.constant(bootstrap, lookup, name, type, key, -431759601), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(46, null, error);
            }
        }

        return (double) linked.get();
    }

    /**
     * Same as create, but also adds the number of resulting indices to counters; counters must be
     * non-null here, because addSize is called on it directly even though build itself accepts
     * null.
     */
    public static Progress createAndRecord(float x, float y, YawRanges interval, StepCounter counters) {
        Progress result = build(x, y, interval, counters);
        counters.addSize(result.indices.size());
        return result;
    }

    /**
     * Builds without counting any work, passing null so that setLimit skips reporting.
     */
    public static Progress create(float x, float y, YawRanges interval) {
        return build(x, y, interval, null);
    }

    /**
     * Adds amount to the step count, clamped to [0, resolved cap], so a negative amount adds 0 and
     * an oversized one adds only the cap. A null counters is ignored, so callers can pass through
     * an optional counter.
     */
    public static void setLimit(StepCounter counters, long amount) {
        if (counters != null) {
            counters.addSteps(Math.clamp(amount, 0, constant8()));
        }

    }

    /**
     * Builds the region in three stages: boundaries from the coefficients, an x window [lower,
     * upper] wide enough for every boundary, then the indices those boundaries cover inside that
     * window. The y band is derived separately from y and the offsets and clamped to fixed limits.
     */
    private static Progress build(float x, float y, YawRanges interval, StepCounter counters) {
        if (interval.options().isDisabled()) {
            return EMPTY;
        } else {
            double[] coefficients = interval.bounds();
            // Integer division by the group size, so coefficients past the last full group are
            // ignored; each boundary costs one counted step.
            Boundary[] boundaries = new Boundary[coefficients.length / constant11()];
            setLimit(counters, (long)boundaries.length);

            for(int index = 0; index < boundaries.length; ++index) {
                // Each Quantizer is centered at x shifted by a scaled sum of two of its
                // coefficients, with a spread from their scaled difference, and shares the
                // interval's padding.
                boundaries[index] = new Quantizer(x - (coefficients[constant12() * index] + coefficients[constant13() * index + 1]) / constant14(), (coefficients[constant15() * index + 1] - coefficients[constant12() * index]) / constant16(), interval.padding());
            }

            // reach is how far the x window must extend on the far side: the interval's transform
            // of x when that option is set, otherwise |x|.
            double reach = interval.options().usesTransform() ? YawRanges.transform(x) : Math.abs(x);
            double extent = constant17();
            Boundary[] all = boundaries;
            int count = boundaries.length;
            int position = 0;

            while(position < count) {
                Boundary boundary = all[position];
                // extent becomes the largest tolerance at reach plus the boundary's distance from
                // x, so the window covers every boundary around x.
                extent = Math.max(extent, boundary.tolerance(reach) + Math.abs(boundary.scale() - x));
                ++position;
            }

            if (interval.options().isPadded()) {
                extent += interval.padding();
            }

            // Above the threshold the window starts at x - extent (x = 3, extent = 2 gives 1);
            // otherwise it starts at -reach - extent, so it also spans the mirrored side. upper is
            // chosen the same way.
            float lower = (float)(x > constant18() ? x - extent : -reach - extent);
            float upper = (float)(x < constant19() ? x + extent : reach + extent);
            // The sink starts with FloatRanges.cover's ranges for the window, and fillSegments
            // then adds each boundary's own ranges to the same sink.
            IndexSink sink = (new IndexSink()).with(FloatRanges.cover(boundaries, lower, upper));
            fillSegments(boundaries, lower, upper, sink);
            // At or below the y threshold the bottom is a fixed constant; otherwise it is y minus
            // the largest offset minus the margin. The top works the same way with the smallest
            // offset.
            double bottom = y <= constant20() ? constant21() : y - interval.maxOffset() - constant1();
            double top = y >= constant22() ? constant23() : y - interval.minOffset() + constant24();
            // Clamping keeps the band within fixed limits; it can still leave low > high, which
            // isEmpty then reports.
            return new Progress(sink.build(), Math.max(bottom, constant25()), Math.min(top, constant26()));
        }
    }

    /**
     * Adds to sink the indices of each boundary's segments inside [from, to], after that window is
     * clipped to [MIN_COORD, MAX_COORD]. A window that clips to nothing adds nothing.
     */
    private static void fillSegments(Boundary[] boundaries, double from, double to, IndexSink sink) {
        double start = Math.max(from, MIN_COORD);
        double end = Math.min(to, MAX_COORD);
        if (start <= end) {
            Boundary[] all = boundaries;
            int count = boundaries.length;

            for(int position = 0; position < count; ++position) {
                Boundary boundary = all[position];
                // The tolerance is taken at the window's end, and every segment of this boundary
                // uses that one value.
                double extent = boundary.tolerance(end);
                double center = boundary.scale();
                // A boundary splits into periodic segments only when its tolerance is small and
                // its center is precise enough for steps to resolve; otherwise the whole window is
                // added.
                if (extent < constant40() && Math.ulp(center) < constant41()) {
                    // Step numbers whose segments, widened by extent, can touch [start, end]:
                    // first is rounded up and last rounded down, so out-of-window steps are
                    // skipped. If first > last the loop does not run.
                    double firstStep = Math.ceil((start - extent - center) / constant42());
                    double lastStep = Math.floor((end + extent - center) / constant43());

                    for(double step = firstStep; step <= lastStep; step += constant44()) {
                        // The segment for this step is [center + period*step - extent, center +
                        // period*step + extent], cut to the window.
                        double segmentStart = Math.max(start, center + constant45() * step - extent);
                        double segmentEnd = Math.min(end, center + constant42() * step + extent);
                        if (segmentStart <= segmentEnd) {
                            // round inwards so the float range stays inside the double range
                            float low = (float)segmentStart;
                            float high = (float)segmentEnd;
                            // Worked case for the high end: segmentEnd = 0.1 casts to 0.1f =
                            // 0.10000000149..., which is above 0.1, so high becomes nextDown(0.1f)
                            // = 0.099999994. The low end moves up the same way.
                            if ((double)low < segmentStart) {
                                low = Math.nextUp(low);
                            }

                            if ((double)high > segmentEnd) {
                                high = Math.nextDown(high);
                            }

                            // Inward rounding can cross the coordinate limits, so the values are
                            // clamped again; rounding a tiny segment inward can leave low > high,
                            // and that segment is then dropped.
                            low = Math.max(low, MIN_COORD);
                            high = Math.min(high, MAX_COORD);
                            if (low <= high) {
                                // addRange takes a half-open range, hence the +1: indices 10 and
                                // 12 give addRange(10, 13), covering 10, 11 and 12.
                                sink.addRange(DoubleMath.indexOf(low), DoubleMath.indexOf(high) + 1);
                            }
                        }
                    }
                } else if (start <= end) {
                    // Coarse case: the whole clipped window is added for this boundary, rounded
                    // inward the same way as a segment.
                    float low = (float)start;
                    float high = (float)end;
                    if ((double)low < start) {
                        low = Math.nextUp(low);
                    }

                    if ((double)high > end) {
                        high = Math.nextDown(high);
                    }

                    low = Math.max(low, MIN_COORD);
                    high = Math.min(high, MAX_COORD);
                    if (low <= high) {
                        sink.addRange(DoubleMath.indexOf(low), DoubleMath.indexOf(high) + 1);
                    }
                }
            }

        }
    }

    /**
     * True only when x maps to a non-negative index in the set and y lies within the inclusive
     * band; a NaN y fails both comparisons and gives false.
     */
    public boolean contains(float x, float y) {
        int index = DoubleMath.indexOf(x);
        return index >= 0 && this.indices.contains(index) && (double)y >= this.low && (double)y <= this.high;
    }

    /**
     * Lists the indices whose y coverage meets the band, walking the scaled band one step at a
     * time. It returns null when the estimated work (index count times factor times span) exceeds
     * limit, so callers must handle null.
     */
    int[] indicesWithin(long limit, StepCounter counters) {
        // span is the band height in scaled steps, rounded up and padded, and sizes both the cost
        // check and the result buffer.
        long span = (long)Math.ceil((this.high - this.low) * constant27()) + constant28();
        if (this.indices.size() * constant13() * span > limit) {
            return null;
        } else {
            int[] found = new int[(int)(constant29() * span)];
            int count = 0;
            // The walk runs from just below the scaled low to just above the scaled high, so
            // indices at both edges get checked.
            long start = (long)Math.floor(this.low * constant27()) - constant30();
            long end = (long)Math.ceil(this.high * constant31()) + constant29();
            setLimit(counters, end - start + constant32());

            for(long step = start; step <= end; step += constant30()) {
                int lower = DoubleMath.lowerIndex(step);
                int upper = DoubleMath.upperIndex(step);
                // Each step yields a lower and an upper index; negative indices are skipped, and
                // each one is kept only if Coverage.within places it in [low, high].
                if (lower >= 0 && Coverage.within(lower, this.low, this.high)) {
                    found[count++] = lower;
                }

                if (upper >= 0 && Coverage.within(upper, this.low, this.high)) {
                    found[count++] = upper;
                }
            }

            // Trims the buffer to the number of indices found; the result is empty if none
            // matched.
            return Arrays.copyOf(found, count);
        }
    }

    /**
     * Empty when no index is covered or the band is inverted after clamping.
     */
    boolean isEmpty() {
        return this.indices.isEmpty() || this.low > this.high;
    }

    /**
     * True when the region holds exactly one index and it is x's index.
     */
    boolean matchesSegment(float x) {
        return this.indices.size() == 1 && this.indices.first() == DoubleMath.indexOf(x);
    }

    /**
     * Turns the region into vertices with a Tessellator. An index window is derived from the
     * scaled band, padded, clamped and then shrunk to indices that Coverage.within keeps; each
     * index dropped while shrinking counts as one extra step.
     */
    List collect(StepCounter counters) {
        if (this.isEmpty()) {
            return List.of();
        } else {
            // Both ends are padded outwards before clamping, so a negative value becomes 0: a
            // computed -4 gives first = 0.
            int first = Math.clamp((int)Math.floor(constant33() + this.low * constant27()) - constant12(), 0, constant34());
            int last = Math.clamp((int)Math.ceil(constant33() + this.high * constant27()) + constant12(), 0, constant34());
            int steps = constant11();

            // first moves up until its index is covered or it hits the bound; last then moves
            // down, but never below first.
            while(first < constant35() && !Coverage.within(DoubleMath.lowerIndex(first), this.low, this.high)) {
                ++first;
                ++steps;
            }

            while(last >= first && !Coverage.within(DoubleMath.lowerIndex(last), this.low, this.high)) {
                --last;
                ++steps;
            }

            setLimit(counters, (long)steps);
            // No covered index remains, so nothing is flattened and the result is empty.
            if (first > last) {
                return List.of();
            } else {
                Tessellator tessellator = new Tessellator(this, counters);
                // Two passes split at the resolved split index: this one covers the low part, up
                // to a capped last index, only when the band reaches low enough. The end argument
                // is exclusive, hence the +1.
                if (this.low < constant36() && first <= constant2()) {
                    tessellator.flatten(first, Math.min(last, constant37()) + 1);
                }

                // The second pass covers the high part from a fixed first index; when both
                // conditions hold, both passes add to the same tessellator.
                if (this.high >= constant38() && last > constant2()) {
                    tessellator.flatten(Math.max(first, constant39()), last + 1);
                }

                // Returns the tessellator's own vertex list, not a copy.
                return tessellator.vertices;
            }
        }
    }

    // Caches resolved constants (or the error raised while resolving them) per cell.
    private static final class Linkage {
        /**
         * One slot per cached value: 47 cells, from cell 0 up to cell 46, the last one used by
         * constant45. Each slot is written once, through keep.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(47);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet leaves an existing entry alone, so the first stored result wins and every
         * caller reads that winner back.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the cached value, or throws the cached error on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls a bootstrap method and checks that it returned a CallSite whose target type equals
         * arguments[2]. Errors pass through unchanged and any other throwable is wrapped in
         * BootstrapMethodError.
         */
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
         * Calls a bootstrap for a constant after checking that the handle takes a Lookup as its
         * first of at least two parameters. The result is passed through identity of the requested
         * type (arguments[2]), so a value that cannot convert to that type fails here and gets
         * wrapped, rather than failing later at the caller's cast.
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
         * Maps a reflective failure to the matching LinkageError: an existing LinkageError cause
         * is returned as is. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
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
            // The cause is the underlying cause if there is one, otherwise the exception itself; a
            // NoSuchMethodException with no cause gives a NoSuchMethodError caused by that
            // exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable, checked ones included, without declaring it, because the cast to
         * T is erased; the return type lets callers write throw pass(thrown).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
