/*
 * Holds a position, a rotation and a uniform scale as seven doubles, with per-axis accessors where
 * axes 0 and 1 pick X and Y and any other value picks Z. fromArray and withAxis rely on array
 * indexes and axis numbers that are not literals; they are ints resolved once through the static
 * method a of ConstantBootstrap. Each resolved int, or the error that stopped it, is stored in a
 * cell of the nested Linkage table. Later calls read that cell and rethrow a stored error instead
 * of retrying.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record Transform2(
        double positionX,
        double positionY,
        double positionZ,
        double rotationX,
        double rotationY,
        double rotationZ,
        double scale) {

    /**
     * Positions X and Y come from slots 0 and 1, while every other slot is a resolved index.
     * values must be long enough for the largest of those indexes, or the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Transform2 fromArray(double[] values) {
        return new Transform2(
                values[0],
                values[1],
                values[positionZIndex()],
                values[rotationXIndex()],
                values[rotationYIndex()],
                values[rotationZIndex()],
                values[scaleIndex()]
        );
    }

    /**
     * Any axis other than 0 or 1, negative ones included, returns positionZ; rotation(int) below
     * follows the same rule.
     */
    public double position(int axis) {
        return switch (axis) {
            case 0 -> positionX;
            case 1 -> positionY;
            default -> positionZ;
        };
    }

    public double rotation(int axis) {
        return switch (axis) {
            case 0 -> rotationX;
            case 1 -> rotationY;
            default -> rotationZ;
        };
    }

    public Vec3 rotationVector() {
        return new Vec3(rotationX, rotationY, rotationZ);
    }

    /**
     * Returns a copy with the position and rotation of one axis replaced. Axes 0 and 1 are
     * compared as literals. Z is replaced only when axis equals positionAxisZ() for the position
     * and rotationAxisZ() for the rotation, so an axis matching none of the tests yields a copy
     * equal to this one. Scale is always kept.
     */
    public Transform2 withAxis(int axis, double position, double rotation) {
        return new Transform2(
                axis == 0 ? position : positionX,
                axis == 1 ? position : positionY,
                axis == positionAxisZ() ? position : positionZ,
                axis == 0 ? rotation : rotationX,
                axis == 1 ? rotation : rotationY,
                axis == rotationAxisZ() ? rotation : rotationZ,
                scale
        );
    }

    // Each constant is produced once by the bootstrap method and cached in its cell.
    private static int positionZIndex() {
        // Cell 0 of this class's own table; each resolver below uses a different cell and passes
        // its own name and two numeric arguments to the bootstrap.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -3939382181521478622L,
                        85548938), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Shared by every resolver: cell 1 caches the handle of the static method a on
     * ConstantBootstrap, looked up with the type from bootstrapType().
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted by failure and cached, so every later resolver
                // call rethrows it as well.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int rotationXIndex() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 8893683920854343496L,
                        1476514529), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int rotationYIndex() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -6778708988538000621L,
                        -134339063), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int rotationZIndex() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -5198673212201685421L,
                        -1103724195), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int scaleIndex() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 6603487260022848364L,
                        -420401023), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cells 10 and 11 hold the axis numbers that withAxis compares against; the table has 12 cells
     * so that index 11 is in range.
     */
    private static int positionAxisZ() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -5666712968432911014L,
                        1260429129), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int rotationAxisZ() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -7833347111612959568L,
                        -1780181754), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // When threads race, only the first entry offered for a cell is kept; rereading the
            // cell makes every caller return that same entry.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown on every call, so a resolution that failed once keeps
         * failing.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle of arguments[2], int.class here, converts the bootstrap
                // result to that type; a result that is null or not an Integer fails and is
                // wrapped as BootstrapMethodError below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise NoSuchMethodException becomes
         * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, IllegalAccessException
         * becomes IllegalAccessError, and any other kind becomes IncompatibleClassChangeError.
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
            // The new error keeps the exception's message and takes the underlying cause when
            // there is one, else the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
    }
}
