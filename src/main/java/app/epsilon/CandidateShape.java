/*
 * Builds an axis-aligned shape over a per-axis grid of coordinates from a BoundingBox, and answers
 * queries about it: its bounds, whether it is empty, a filled-cell region, and how far a moving
 * box may travel along one axis before meeting it. Every number the code relies on (array lengths,
 * axis indices, tolerances, limits) comes from a private accessor. Each accessor resolves a
 * dynamic constant once through the bootstrap method "a" on Bootstraps and caches the value or the
 * failure in Linkage.cells. fromBox chooses among the shared `full` and `empty` instances, an
 * explicit two-point grid, or a power-of-two cell grid picked by levelOf. The queries then map
 * coordinates to cell indices through indexOf and read faces back through coordinate.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class CandidateShape {
    /**
     * Resolves the int constant for slot 0 on first use and returns the cached value afterwards.
     * It serves as the length of the point grid and of fromBox's lower-index array, and as the
     * modulus that picks the next axis in boundary.
     */
    private static final int dimensions() {
        // A null slot means no resolution has been stored yet. Threads racing here may each
        // resolve, but keep stores only the first result.
        Linkage cell = (Linkage) Linkage.cells.get(0);
        if (cell == null) {
            try {
                // The bootstrap receives this class's lookup, a name, the wanted type and two
                // numeric arguments. resolveConstant hands the result back boxed, as an Integer
                // here.
                Object value = Linkage.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, 7909740203778534913L, -250444168
                );
                cell = Linkage.keep(0, value, null);
            } catch (LinkageError error) {
                // The failure is cached as well, so every later call rethrows the same error from
                // get() instead of retrying the bootstrap.
                cell = Linkage.keep(0, null, error);
            }
        }

        // Unboxing the cached Integer; get() throws instead if the slot holds an error.
        return (Integer) cell.get();
    }

    /**
     * Finds the static bootstrap method and caches its handle in slot 1, which every constant
     * accessor shares. Checked reflective failures are turned into LinkageErrors by
     * Linkage.failure so they can be cached and rethrown like any other linkage failure.
     */
    private static final MethodHandle bootstrapHandle() {
        Linkage cell = (Linkage) Linkage.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType());
                cell = Linkage.keep(1, bootstrap, null);
            } catch (ReflectiveOperationException thrown) {
                cell = Linkage.keep(1, null, Linkage.failure(thrown));
            } catch (LinkageError error) {
                cell = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    /**
     * The signature (Lookup, String, Class, long, int) returning Object must match the argument
     * list each accessor passes to resolveConstant, or findStatic fails.
     */
    private static final MethodType bootstrapType() {
        Class[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Double constant from slot 2: the single x coordinate of the point grid and the first x of
     * the unit grid.
     */
    private static final double lowCoord() {
        Linkage cell = (Linkage) Linkage.cells.get(2);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "c", Double.TYPE, 3554976257730436468L, 236634454
                );
                cell = Linkage.keep(2, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(2, null, error);
            }
        }

        return (Double) cell.get();
    }

    /**
     * Double constant from slot 3, used as the single y coordinate of the point grid.
     */
    private static final double highCoord() {
        Linkage cell = (Linkage) Linkage.cells.get(3);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "d", Double.TYPE, 6948781932648251818L, -1550926280
                );
                cell = Linkage.keep(3, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(3, null, error);
            }
        }

        return (Double) cell.get();
    }

    /**
     * Int constant from slot 4. It serves as a grid array length in the static initializer and
     * fromBox, and as an axis index in bounds, isEmpty and toRegion.
     */
    private static final int zAxis() {
        Linkage cell = (Linkage) Linkage.cells.get(4);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, 1867953738093794393L, 1554005137
                );
                cell = Linkage.keep(4, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(4, null, error);
            }
        }

        return (Integer) cell.get();
    }

    /**
     * Double constant from slot 5. It starts the unit grid's y and z rows, and clipRecording
     * compares an offset against it to decide the direction of motion.
     */
    private static final double origin() {
        Linkage cell = (Linkage) Linkage.cells.get(5);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(
                    bootstrapHandle(), MethodHandles.lookup(), "b", Double.TYPE, -678993348470503281L, -1399997468
                );
                cell = Linkage.keep(5, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(5, null, error);
            }
        }

        return (Double) cell.get();
    }

    /**
     * Int constant from slot 6. It is the inclusive upper bound of levelOf's search, the length of
     * several index arrays, and an extent slot in toRegion.
     */
    private static final int maxBits() {
        Linkage cell = (Linkage) Linkage.cells.get(6);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, -603808986216070455L, 898364270);
                cell = Linkage.keep(6, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(6, null, error);
            }
        }

        return (Integer) cell.get();
    }

    /**
     * Int constant from slot 7, used as an array length for levels, grids and index arrays, and as
     * the modulus for otherAxis in boundary.
     */
    private static final int axisSlots() {
        Linkage cell = (Linkage) Linkage.cells.get(7);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, -5598172675560134766L, 102190320);
                cell = Linkage.keep(7, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(7, null, error);
            }
        }

        return (Integer) cell.get();
    }

    /**
     * Int constant from slot 8, used as an array length for the unit grid, the cell grid and
     * lower-index arrays.
     */
    private static final int axisArrayLength() {
        Linkage cell = (Linkage) Linkage.cells.get(8);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, -8112586983972061707L, -1401597522);
                cell = Linkage.keep(8, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(8, null, error);
            }
        }

        return (Integer) cell.get();
    }

    /**
     * Int constant from slot 9. It is an array length for coordinate rows and an index into index
     * arrays and extent.
     */
    private static final int lastAxis() {
        Linkage cell = (Linkage) Linkage.cells.get(9);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, 2844571023241312694L, -1869143810);
                cell = Linkage.keep(9, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(9, null, error);
            }
        }

        return (Integer) cell.get();
    }

    /**
     * Double constant from slot 10, the second x coordinate of the unit grid.
     */
    private static final double unitEndX() {
        Linkage cell = (Linkage) Linkage.cells.get(10);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "d", Double.TYPE, -8822396932786426033L, 1732010806);
                cell = Linkage.keep(10, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(10, null, error);
            }
        }

        return (Double) cell.get();
    }

    /**
     * Double constant from slot 11, the second y and z coordinate of the unit grid.
     */
    private static final double unitEnd() {
        Linkage cell = (Linkage) Linkage.cells.get(11);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "c", Double.TYPE, -1588698108048519985L, -336778641);
                cell = Linkage.keep(11, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(11, null, error);
            }
        }

        return (Double) cell.get();
    }

    /**
     * Int constant from slot 12. It is fromBox's inclusive axis bound, an index into index arrays,
     * and the divisor that halves the span in indexOf's search.
     */
    private static final int maxAxis() {
        Linkage cell = (Linkage) Linkage.cells.get(12);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, -8858988562989016868L, -416688086);
                cell = Linkage.keep(12, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(12, null, error);
            }
        }

        return (Integer) cell.get();
    }

    /**
     * Double constant from slot 13. It is the minimum box extent on x and y in fromBox, the inset
     * on the box's low side in boundary, and the upper cutoff for a negative move in
     * clipRecording.
     */
    private static final double epsilon() {
        Linkage cell = (Linkage) Linkage.cells.get(13);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "a", Double.TYPE, 754314163328542299L, -1069679426);
                cell = Linkage.keep(13, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(13, null, error);
            }
        }

        return (Double) cell.get();
    }

    /**
     * Double constant from slot 17. It is the minimum z extent in fromBox and the inset on the
     * box's high side in boundary.
     */
    private static final double tolerance() {
        Linkage cell = (Linkage) Linkage.cells.get(17);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "b", Double.TYPE, 1069424945003874933L, 848816039);
                cell = Linkage.keep(17, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(17, null, error);
            }
        }

        return (Double) cell.get();
    }

    /**
     * Int constant from slot 18, used as an axis index and as the inclusive loop bound when
     * fromBox builds cell grids.
     */
    private static final int maxZIndex() {
        Linkage cell = (Linkage) Linkage.cells.get(18);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, -6587414826541998924L, 511317186);
                cell = Linkage.keep(18, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(18, null, error);
            }
        }

        return (Integer) cell.get();
    }

    /**
     * Double constant from slot 20, the smallest bound levelOf accepts.
     */
    private static final double lowerLimit() {
        Linkage cell = (Linkage) Linkage.cells.get(20);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "d", Double.TYPE, -2441112218431247354L, 1479564416);
                cell = Linkage.keep(20, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(20, null, error);
            }
        }

        return (Double) cell.get();
    }

    /**
     * Double constant from slot 21, the largest bound levelOf accepts.
     */
    private static final double upperLimit() {
        Linkage cell = (Linkage) Linkage.cells.get(21);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "a", Double.TYPE, 437600880080297947L, 1661441239);
                cell = Linkage.keep(21, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(21, null, error);
            }
        }

        return (Double) cell.get();
    }

    /**
     * Double constant from slot 22, levelOf's alignment tolerance for a minimum bound and an inset
     * in boundary.
     */
    private static final double tolX() {
        Linkage cell = (Linkage) Linkage.cells.get(22);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "c", Double.TYPE, 5565090859199279177L, -352221277);
                cell = Linkage.keep(22, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(22, null, error);
            }
        }

        return (Double) cell.get();
    }

    /**
     * Double constant from slot 23. It is levelOf's tolerance for a maximum bound, an inset in
     * boundary, and the offset size below which clipRecording defers to Collider.
     */
    private static final double tolY() {
        Linkage cell = (Linkage) Linkage.cells.get(23);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "d", Double.TYPE, -2660975511819049702L, 1306226037);
                cell = Linkage.keep(23, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(23, null, error);
            }
        }

        return (Double) cell.get();
    }

    /**
     * Int constant from slot 24, the value levelOf returns when no subdivision fits.
     */
    private static final int noIndex() {
        Linkage cell = (Linkage) Linkage.cells.get(24);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, -3144064563534862010L, -127798129);
                cell = Linkage.keep(24, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(24, null, error);
            }
        }

        return (Integer) cell.get();
    }

    /**
     * Int constant from slot 25, the length of the extent array toRegion fills.
     */
    private static final int boundsLength() {
        Linkage cell = (Linkage) Linkage.cells.get(25);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, -19814989540417108L, 397043708);
                cell = Linkage.keep(25, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(25, null, error);
            }
        }

        return (Integer) cell.get();
    }

    /**
     * Int constant from slot 26, the extent slot for the maximum y.
     */
    private static final int maxYSlot() {
        Linkage cell = (Linkage) Linkage.cells.get(26);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, -6931898154299160834L, -122077634);
                cell = Linkage.keep(26, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(26, null, error);
            }
        }

        return (Integer) cell.get();
    }

    /**
     * Int constant from slot 27, the extent slot for the maximum z.
     */
    private static final int maxZSlot() {
        Linkage cell = (Linkage) Linkage.cells.get(27);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, 6877824349237853214L, -1152999696);
                cell = Linkage.keep(27, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(27, null, error);
            }
        }

        return (Integer) cell.get();
    }

    /**
     * Double constant from slot 28, the least distance a positive move accepts in clipRecording.
     */
    private static final double negativeTolerance() {
        Linkage cell = (Linkage) Linkage.cells.get(28);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "c", Double.TYPE, -1745110202078255706L, 497256988);
                cell = Linkage.keep(28, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(28, null, error);
            }
        }

        return (Double) cell.get();
    }

    /**
     * Double constant from slot 29, returned by boundary when the shape is empty.
     */
    private static final double emptyBoundary() {
        Linkage cell = (Linkage) Linkage.cells.get(29);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "a", Double.TYPE, 881353830049236016L, -1303031337);
                cell = Linkage.keep(29, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(29, null, error);
            }
        }

        return (Double) cell.get();
    }

    /**
     * Double constant from slot 30. boundary returns it when the shape does not overlap the box
     * across the axis, or when no cell lies ahead in the positive direction.
     */
    private static final double noBoundary() {
        Linkage cell = (Linkage) Linkage.cells.get(30);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "b", Double.TYPE, 199310160938022560L, -597885158);
                cell = Linkage.keep(30, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(30, null, error);
            }
        }

        return (Double) cell.get();
    }

    /**
     * Double constant from slot 31, returned by boundary when no cell lies behind the box in the
     * negative direction.
     */
    private static final double noLowerBoundary() {
        Linkage cell = (Linkage) Linkage.cells.get(31);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "d", Double.TYPE, 961545502603850506L, 964184676);
                cell = Linkage.keep(31, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(31, null, error);
            }
        }

        return (Double) cell.get();
    }

    /**
     * Double constant from slot 32, the lower clamp applied to scaled positions in row's
     * predicate.
     */
    private static final double rowClampMin() {
        Linkage cell = (Linkage) Linkage.cells.get(32);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "a", Double.TYPE, 5424647605800464575L, -389832458);
                cell = Linkage.keep(32, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(32, null, error);
            }
        }

        return (Double) cell.get();
    }

    /**
     * Double constant from slot 33, the low end of the range row passes to BoundarySearch.
     */
    private static final double searchLow() {
        Linkage cell = (Linkage) Linkage.cells.get(33);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "b", Double.TYPE, 1972398804043261184L, -1102302888);
                cell = Linkage.keep(33, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(33, null, error);
            }
        }

        return (Double) cell.get();
    }

    /**
     * Double constant from slot 34, the high end of the range row passes to BoundarySearch.
     */
    private static final double searchHigh() {
        Linkage cell = (Linkage) Linkage.cells.get(34);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "c", Double.TYPE, -5445659699697408036L, 1701818702);
                cell = Linkage.keep(34, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(34, null, error);
            }
        }

        return (Double) cell.get();
    }

    /**
     * Double constant from slot 35, the lower clamp on scaled values in discrete indexOf.
     */
    private static final double upperClamp() {
        Linkage cell = (Linkage) Linkage.cells.get(35);
        if (cell == null) {
            try {
                Object value = Linkage.resolveConstant(bootstrapHandle(), MethodHandles.lookup(), "c", Double.TYPE, -5789875573196399882L, -346997720);
                cell = Linkage.keep(35, value, null);
            } catch (LinkageError error) {
                cell = Linkage.keep(35, null, error);
            }
        }

        return (Double) cell.get();
    }

    /** Holds each resolved dynamic constant, or the error its resolution raised, in a fixed slot. */
    private static final class Linkage {
        /**
         * One slot per constant, 36 in all. Slots change only through compareAndSet from null, so
         * each is written at most once and never cleared.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(36);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * When two threads resolve the same slot, only one compareAndSet succeeds. Re-reading the
         * slot makes both return the stored cell, and the loser's value is dropped.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, (Object) null, new Linkage(value, error));
            return (Linkage) cells.get(slot);
        }

        /**
         * A cached error is thrown again on every call, so a failed constant fails each accessor
         * call the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is reused as is.
         * Otherwise IncompatibleClassChangeError is the default, replaced by IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError according to the exception's type.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The error was created just above, so initCause has not yet been called on it.
                // The cause is the exception's own cause when present, otherwise the exception
                // itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return error;
        }

        /**
         * Invokes a bootstrap and requires it to return a CallSite whose target type equals
         * arguments[2]; either failed check throws. Errors pass through unchanged, and any other
         * Throwable is wrapped in BootstrapMethodError.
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
         * Accepts only a bootstrap with at least two parameters whose first is a Lookup. Its
         * result is passed through identity for arguments[2], which converts it to the requested
         * type; a mismatch throws, and that is wrapped below.
         */
        static Object resolveConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The unchecked cast lets any Throwable, checked or not, be thrown from a caller that
         * declares nothing. The RuntimeException return type allows the form `throw rethrow(t)`.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Returned by fromBox for boxes too thin on some axis. Its index arrays are all zero, so
     * isEmpty reports true for it.
     */
    static final CandidateShape full;
    /**
     * Returned by fromBox when every axis reaches level 0. The static initializer builds it over
     * the unit grid, marked discrete.
     */
    private static final CandidateShape empty;

    static {
        // The point grid holds one coordinate per axis row. Because both index arrays are
        // zero-filled, lower equals upper on every axis.
        double[][] pointGrid = new double[dimensions()][];
        pointGrid[0] = new double[]{lowCoord()};
        pointGrid[1] = new double[]{highCoord()};
        pointGrid[zAxis()] = new double[]{origin()};
        full = new CandidateShape(pointGrid, new int[maxBits()], new int[axisSlots()], false);

        // The unit grid holds two coordinates per axis. Lower indices stay 0 and upper indices are
        // set to 1 at indices 0, 1 and lastAxis(), so the shape covers the first cell of those
        // rows.
        double[][] unitGrid = new double[axisArrayLength()][];
        double[] xs = new double[lastAxis()];
        xs[0] = lowCoord();
        xs[1] = unitEndX();
        unitGrid[0] = xs;
        double[] ys = new double[zAxis()];
        ys[0] = origin();
        ys[1] = unitEnd();
        unitGrid[1] = ys;
        int zIndex = maxAxis();
        double[] zs = new double[zAxis()];
        zs[0] = origin();
        zs[1] = unitEnd();
        unitGrid[zIndex] = zs;
        int[] unitLower = new int[axisSlots()];
        int[] unitUpper = new int[axisArrayLength()];
        unitUpper[0] = 1;
        unitUpper[1] = 1;
        unitUpper[lastAxis()] = 1;
        empty = new CandidateShape(unitGrid, unitLower, unitUpper, true);
    }

    /**
     * Per-axis sorted coordinate rows; cell i on an axis spans grid[axis][i] to grid[axis][i + 1].
     */
    private final double[][] grid;
    /**
     * Inclusive first occupied cell per axis; upperIndex below is exclusive, as toRegion's loops
     * and isEmpty show.
     */
    private final int[] lowerIndex;
    private final int[] upperIndex;
    /**
     * True for the evenly spaced grids fromBox builds from 0 to 1. This lets indexOf compute
     * indices arithmetically and makes row rebuild boundaries by search.
     */
    private final boolean discrete;

    private CandidateShape(double[][] grid, int[] lowerIndex, int[] upperIndex, boolean discrete) {
        this.grid = grid;
        this.lowerIndex = lowerIndex;
        this.upperIndex = upperIndex;
        this.discrete = discrete;
    }

    /**
     * Boxes thinner than the thresholds on any axis map to `full`. Otherwise each axis gets a
     * subdivision level from levelOf. Example: x from 0.25 to 0.75, with small tolerances and
     * limits that admit both bounds, gets level 2, since 0.25*4=1 and 0.75*4=3 are whole and level
     * 1 gives 0.5 and 1.5.
     */
    static CandidateShape fromBox(BoundingBox box) {
        if (box.maxX() - box.minX() < epsilon() || box.maxY() - box.minY() < epsilon() || box.maxZ() - box.minZ() < tolerance()) {
            return full;
        } else {
            int[] levels = new int[axisSlots()];

            for (int axis = 0; axis <= maxAxis(); axis++) {
                levels[axis] = levelOf(box.minCoord(axis), box.maxCoord(axis));
                // A negative level means neither bound pair fits any power-of-two grid, so the
                // box's own coordinates become a two-point row per axis.
                if (levels[axis] < 0) {
                    // Bounds not aligned to any supported subdivision: keep them as an explicit grid
                    double[][] boxGrid = new double[axisSlots()][];
                    double[] xs = new double[zAxis()];
                    xs[0] = box.minX();
                    xs[1] = box.maxX();
                    boxGrid[0] = xs;
                    double[] ys = new double[lastAxis()];
                    ys[0] = box.minY();
                    ys[1] = box.maxY();
                    boxGrid[1] = ys;
                    int zIndex = maxZIndex();
                    double[] zs = new double[maxAxis()];
                    zs[0] = box.minZ();
                    zs[1] = box.maxZ();
                    boxGrid[zIndex] = zs;
                    int[] boxLower = new int[axisArrayLength()];
                    boxLower[0] = 0;
                    boxLower[1] = 0;
                    boxLower[lastAxis()] = 0;
                    int[] boxUpper = new int[maxBits()];
                    boxUpper[0] = 1;
                    boxUpper[1] = 1;
                    boxUpper[maxAxis()] = 1;
                    // Indices 0 to 1 on each axis make the shape exactly the box; it is
                    // non-discrete, so indexOf will search these rows.
                    return new CandidateShape(boxGrid, boxLower, boxUpper, false);
                }
            }

            // Level 0 means both bounds lie within tolerance of whole numbers. When x, y and z all
            // have that, the shared unit shape is reused instead of building a new one.
            if (levels[0] == 0 && levels[1] == 0 && levels[lastAxis()] == 0) {
                return empty;
            } else {
                double[][] cellGrid = new double[axisArrayLength()][];
                int[] lower = new int[dimensions()];
                int[] upper = new int[maxBits()];

                for (int axis = 0; axis <= maxZIndex(); axis++) {
                    // Level L gives 2^L cells and 2^L + 1 grid points. Continuing the example,
                    // level 2 on x gives {0, 0.25, 0.5, 0.75, 1}.
                    int cells = 1 << levels[axis];
                    cellGrid[axis] = new double[cells + 1];

                    for (int step = 0; step <= cells; step++) {
                        cellGrid[axis][step] = (double) step / cells;
                    }

                    // Rounding snaps bounds already within tolerance of a grid point to that
                    // point's index; in the example lower becomes 1 and upper becomes 3.
                    lower[axis] = (int) Math.round(box.minCoord(axis) * cells);
                    upper[axis] = (int) Math.round(box.maxCoord(axis) * cells);
                }

                return new CandidateShape(cellGrid, lower, upper, true);
            }
        }
    }

    /** Smallest power-of-two subdivision on which both bounds lie, or {@link #noIndex()} if there is none. */
    private static int levelOf(double min, double max) {
        // Bounds outside the accepted limits never align. Otherwise the loop returns the smallest
        // bit count whose grid fits both bounds.
        if (min < lowerLimit() || max > upperLimit()) {
            return noIndex();
        } else {
            for (int bits = 0; bits <= maxBits(); bits++) {
                int cells = 1 << bits;
                double scaledMin = min * cells;
                double scaledMax = max * cells;
                // Comparing against tolerance times cells equals asking whether the unscaled bound
                // is within tolerance of a multiple of 1/cells, so the tolerance does not tighten
                // as the grid gets finer.
                boolean minAligned = Math.abs(scaledMin - Math.round(scaledMin)) < tolX() * cells;
                boolean maxAligned = Math.abs(scaledMax - Math.round(scaledMax)) < tolY() * cells;
                if (minAligned && maxAligned) {
                    return bits;
                }
            }

            return noIndex();
        }
    }

    /**
     * Cells lie between adjacent coordinates, so a row of n points has n - 1 cells.
     */
    int cellCount(int axis) {
        return this.grid[axis].length - 1;
    }

    double coordinate(int axis, int index) {
        return this.grid[axis][index];
    }

    /**
     * The minimum corner reads each row at its lower index, and the maximum corner reads it at its
     * upper index.
     */
    BoundingBox bounds() {
        return new BoundingBox(
            this.grid[0][this.lowerIndex[0]],
            this.grid[1][this.lowerIndex[1]],
            this.grid[zAxis()][this.lowerIndex[lastAxis()]],
            this.grid[0][this.upperIndex[0]],
            this.grid[1][this.upperIndex[1]],
            this.grid[maxZIndex()][this.upperIndex[maxAxis()]]
        );
    }

    /**
     * A single axis with no occupied cells is enough to make the whole shape empty.
     */
    boolean isEmpty() {
        return this.lowerIndex[0] >= this.upperIndex[0] || this.lowerIndex[1] >= this.upperIndex[1] || this.lowerIndex[maxAxis()] >= this.upperIndex[zAxis()];
    }

    /**
     * Only a discrete shape with exactly one cell on each axis counts, and that result is passed
     * on to ShapeData.
     */
    private boolean isSingleCell() {
        return this.discrete && this.cellCount(0) == 1 && this.cellCount(1) == 1 && this.cellCount(maxAxis()) == 1;
    }

    /**
     * Marks each occupied cell in a flat array with x varying fastest. Example: sizeX 4 and sizeY
     * 2 put cell (1, 1, 0) at 1 + 4*(1 + 2*0) = 5.
     */
    ShapeData toRegion() {
        int sizeX = this.cellCount(0);
        int sizeY = this.cellCount(1);
        boolean[] filled = new boolean[sizeX * sizeY * this.cellCount(maxAxis())];

        for (int z = this.lowerIndex[zAxis()]; z < this.upperIndex[maxZIndex()]; z++) {
            for (int y = this.lowerIndex[1]; y < this.upperIndex[1]; y++) {
                for (int x = this.lowerIndex[0]; x < this.upperIndex[0]; x++) {
                    filled[x + sizeX * (y + sizeY * z)] = true;
                }
            }
        }

        BoundingBox box = this.bounds();
        double[] extent;
        // An empty shape reports a zero-length extent, not corner coordinates.
        if (this.isEmpty()) {
            extent = new double[0];
        } else {
            extent = new double[boundsLength()];
            extent[0] = box.minX();
            extent[1] = box.minY();
            extent[lastAxis()] = box.minZ();
            extent[maxBits()] = box.maxX();
            extent[maxYSlot()] = box.maxY();
            extent[maxZSlot()] = box.maxZ();
        }
        // The grid array is passed by reference, so ShapeData and this shape share the same rows.
        return new ShapeData(this.grid, filled, extent, this.isSingleCell());
    }

    double clip(int axis, BoundingBox box, double offset) {
        return this.clipRecording(axis, box, offset, null);
    }

    /**
     * Shortens a proposed move of the box along axis so it stops at this shape's nearest face.
     * When sample is non-null, the face coordinate that limited the move is stored in it.
     */
    double clipRecording(int axis, BoundingBox box, double offset, SampleDefault sample) {
        if (this.isEmpty()) {
            return offset;
        } else if (Math.abs(offset) < tolY()) {
            return Collider.defaultSample(sample);
        } else {
            boolean positive = offset > origin();
            double edge = this.boundary(axis, box, positive);
            // A NaN edge means boundary found no face to hit, so the move stands.
            if (Double.isNaN(edge)) {
                return offset;
            } else {
                // The distance is measured from the box's leading face: its maximum when moving
                // positive, its minimum when moving negative. Example: offset 0.5, box maxCoord
                // 0.2 and edge 0.5 give a distance of 0.3, which replaces 0.5 if it passes the
                // range checks.
                double distance = positive ? edge - box.maxCoord(axis) : edge - box.minCoord(axis);
                boolean closer = positive ? distance >= negativeTolerance() && distance < offset : distance <= epsilon() && distance > offset;
                if (closer) {
                    offset = distance;
                    if (sample != null) {
                        sample.initialValue = edge;
                    }
                }

                return offset;
            }
        }
    }

    /**
     * Returns the coordinate of the nearest occupied face beyond the box along axis in the given
     * direction. It only does so when the shape overlaps the box on the other two axes. The box is
     * inset by small tolerances before indexing, so faces that merely touch do not count as
     * overlap.
     */
    double boundary(int axis, BoundingBox box, boolean positive) {
        if (this.isEmpty()) {
            return emptyBoundary();
        }
        // The other two axes are derived by modular arithmetic from axis.
        int nextAxis = (axis + 1) % dimensions();
        int otherAxis = (axis + maxZIndex()) % axisSlots();
        double max = box.maxCoord(axis);
        int lowCell = this.indexOf(axis, box.minCoord(axis) + epsilon());
        int highCell = this.indexOf(axis, max - tolerance());
        int nextLow = Math.max(0, this.indexOf(nextAxis, box.minCoord(nextAxis) + tolX()));
        int nextHigh = Math.min(this.cellCount(nextAxis), this.indexOf(nextAxis, box.maxCoord(nextAxis) - tolY()) + 1);
        int otherLow = Math.max(0, this.indexOf(otherAxis, box.minCoord(otherAxis) + epsilon()));
        int otherHigh = Math.min(this.cellCount(otherAxis), this.indexOf(otherAxis, box.maxCoord(otherAxis) - tolerance()) + 1);
        boolean overlaps = Math.max(nextLow, this.lowerIndex[nextAxis]) < Math.min(nextHigh, this.upperIndex[nextAxis])
            && Math.max(otherLow, this.lowerIndex[otherAxis]) < Math.min(otherHigh, this.upperIndex[otherAxis]);
        if (!overlaps) {
            return noBoundary();
        } else if (positive) {
            // Moving positive, the first occupied cell past the box's highest cell blocks the
            // move, and its lower coordinate is the face.
            int first = Math.max(highCell + 1, this.lowerIndex[axis]);
            return first < this.upperIndex[axis] ? this.coordinate(axis, first) : noBoundary();
        } else {
            // Moving negative, the last occupied cell before the box's lowest cell blocks the
            // move. last + 1 selects its upper coordinate.
            int last = Math.min(lowCell - 1, this.upperIndex[axis] - 1);
            return last >= this.lowerIndex[axis] ? this.coordinate(axis, last + 1) : noLowerBoundary();
        }
    }

    /**
     * A non-discrete shape returns its own row array, not a copy. A discrete shape rebuilds each
     * boundary by search over [searchLow(), searchHigh()].
     */
    double[] row(int axis) {
        if (!this.discrete) {
            return this.grid[axis];
        } else {
            int cells = this.cellCount(axis);
            double[] values = new double[cells + 1];

            for (int index = 0; index <= cells; index++) {
                // The loop variable changes on each pass, so it is copied to an effectively final
                // local before the lambda captures it.
                int target = index;
                values[index] = BoundarySearch.findBoundary(
                    position -> MathHelper.floorToInt(MathHelper.clamp(position * cells, rowClampMin(), cells)) >= target, searchLow(), searchHigh()
                );
            }

            return values;
        }
    }

    /**
     * Maps a coordinate to a cell index on one axis. Discrete rows compute it directly; for
     * example, 4 cells and value 0.6 give floor(2.4) = 2.
     */
    private int indexOf(int axis, double value) {
        if (this.discrete) {
            int cells = this.cellCount(axis);
            return MathHelper.floorToInt(MathHelper.clamp(value * cells, upperClamp(), cells));
        } else {
            // Binary search for the last grid coordinate not above the value
            int low = 0;
            int span = this.cellCount(axis) + 1;

            while (span > 0) {
                int half = span / maxAxis();
                int middle = low + half;
                if (value < this.coordinate(axis, middle)) {
                    span = half;
                } else {
                    low = middle + 1;
                    span -= half + 1;
                }
            }

            // For a sorted row the result is the last index whose coordinate is not above value,
            // or -1 when value is below them all. Example: row {0, 0.25, 1} and value 0.5 give 1.
            return low - 1;
        }
    }
}
