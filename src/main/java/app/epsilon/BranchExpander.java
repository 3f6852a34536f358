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
 * Combines every x branch of a sprite's sweep with every z branch, building one new sprite state
 * per pair.
 */
final class BranchExpander {
    private static final double baseScale = readDouble0();
    /**
     * Resolved during class initialisation. A failed resolution throws from here and the class
     * cannot be used afterwards.
     */
    static final DoubleRange defaults = new DoubleRange(readDouble1(), true, readDouble2(), false);

    private BranchExpander() {}

    static List expandBranches(SpriteState sprite, SweptBox sweep) {
        // With no end point there is nothing to branch over. The sprite keeps its body and is
        // pinned at the start point as the single result.
        if (sweep.end() == null) {
            Vec3 position = sweep.start();
            return List.of(sprite.withBody(new ClampTransform(new VectorOffset(position.x(), position.y(), position.z()))));
        }
        // Axis 0 is passed literally. The z axis index comes from a resolved constant.
        List xBranches = generateFor(sprite, 0);
        List zBranches = generateFor(sprite, readInt3());
        // Exact capacity for the cross product, e.g. 2 x branches and 3 z branches give 6 states.
        List expanded = new ArrayList(xBranches.size() * zBranches.size());
        for (AxisInterval xSpan : (List<AxisInterval>) xBranches) {
            for (AxisInterval zSpan : (List<AxisInterval>) zBranches) {
                Vec3 position;
                sprite.applyStep(1);
                // Only a pair whose spans both include their end is placed at the sweep end. Every
                // other pair stays at the start.
                if (xSpan.endInclusive() && zSpan.endInclusive()) {
                    position = sweep.end();
                } else {
                    position = sweep.start();
                }
                // The new state takes both axis ranges and the merged bounds, but keeps the
                // original body reference, owner and pivot. The clamp then fixes it at the chosen
                // position.
                expanded.add(new SpriteState(sprite.shape().withAxis(0, xSpan.start(), xSpan.end()).withAxis(readInt4(), zSpan.start(), zSpan.end()), mergeBranchArgs(sprite, xSpan, zSpan), sprite.bodyRef(), sprite.owner()).withPivot(sprite.pivot()).withBody(new ClampTransform(new VectorOffset(position.x(), position.y(), position.z()))));
            }
        }
        return expanded;
    }

    // The loops below only end once the resolved constant is zero.
    private static List mergeBranchArgs(SpriteState sprite, AxisInterval xSpan, AxisInterval zSpan) {
        // With no bounds on either span, the sprite's own sensor list is returned as is. Otherwise
        // a new list holds the sensors, then the x bounds, then the z bounds, e.g. 3 sensors plus
        // both bounds give 5 entries.
        if (xSpan.bounds() == null && zSpan.bounds() == null) {
            if (readInt5() == 0) {
                while (true) {
                    if (readInt5() == 0) {
                        break;
                    }
                }
            }
            return sprite.sensors();
        }
        sprite.applyStep(sprite.sensors().size());
        List merged = new ArrayList(sprite.sensors().size() + readInt3());
        merged.addAll(sprite.sensors());
        xBounds: {
            if (xSpan.bounds() != null) {
                if (readInt5() == 0) {
                    while (true) {
                        if (readInt6() == 0) {
                            break;
                        }
                    }
                }
                // The x bounds always come before the z bounds in the result.
                merged.add(xSpan.bounds());
                if (readInt7() != 0) {
                    break xBounds;
                }
            }
            while (true) {
                if (readInt6() == 0) {
                    break;
                }
            }
        }
        if (zSpan.bounds() != null) {
            if (readInt7() == 0) {
                while (true) {
                    if (readInt7() == 0) {
                        break;
                    }
                }
            }
            merged.add(zSpan.bounds());
            if (readInt8() != 0) {
                return merged;
            }
        }
        while (true) {
            if (readInt6() == 0) {
                break;
            }
        }
        return merged;
    }

    /**
     * Every axis is solved with the DEFAULT mode and the shared defaults range.
     */
    static List generateFor(SpriteState sprite, int axis) {
        return IntervalSolver.solve(sprite, axis, Mode2.DEFAULT, defaults);
    }

    // Each reader resolves one constant through ConstantBootstrap.a on first use and caches it in its cell.
    private static double readDouble0() {
        // Each reader owns a fixed cell index. Cell 1 holds the bootstrap handle, so the constant
        // cells are 0 and 2 to 9.
        ConstantCell linked = ConstantCell.cells.get(0);
        if (linked == null) {
            try {
                // If two threads race, the first stored cell wins and both threads return that
                // one.
                linked = ConstantCell.keep(0,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -572559363364665634L,
                        1084879674), null);
            } catch (LinkageError error) {
                // Failures are cached too, so every later read rethrows the same error instead of
                // retrying.
                linked = ConstantCell.keep(0, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Looked up once and shared by all readers. Its type must match ConstantBootstrap.a exactly,
     * or the lookup fails.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantCell linked = ConstantCell.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure becomes the matching LinkageError, so it can be cached like
                // any other failure.
                linked = ConstantCell.keep(1, null, ConstantCell.failure(error));
            } catch (LinkageError error) {
                linked = ConstantCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static double readDouble1() {
        ConstantCell linked = ConstantCell.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(2,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 6991856605263646427L,
                        -879066006), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(2, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double readDouble2() {
        ConstantCell linked = ConstantCell.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(3,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 4571049470740944402L,
                        -721906750), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(3, null, error);
            }
        }
        return (double) linked.get();
    }

    private static int readInt3() {
        ConstantCell linked = ConstantCell.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(4,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 5453876695953654328L,
                        391514482), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int readInt4() {
        ConstantCell linked = ConstantCell.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(5,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 4635007829309067310L,
                        147099985), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int readInt5() {
        ConstantCell linked = ConstantCell.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(6,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 5173631268190088286L,
                        -623807863), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int readInt6() {
        ConstantCell linked = ConstantCell.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(7,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -6578545734210721930L,
                        -1753352088), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int readInt7() {
        ConstantCell linked = ConstantCell.cells.get(8);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(8,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 6083301050014256965L,
                        48468866), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int readInt8() {
        ConstantCell linked = ConstantCell.cells.get(9);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(9,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 6821246232894548958L,
                        -1488747296), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Holds either a resolved value or the error from resolving it. A cell is written once and
     * never replaced.
     */
    private static final class ConstantCell {
        static final AtomicReferenceArray<ConstantCell> cells;
        final Object value;
        final LinkageError error;

        ConstantCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantCell keep(int index, Object value, LinkageError error) {
            // Compare-and-set from null means a later writer's cell is dropped and the stored one
            // is returned.
            cells.compareAndSet(index, null, new ConstantCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Accepts only a CallSite whose target type equals args[2]. Errors pass through unchanged;
         * anything else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * The result goes through an identity handle of the requested type, so a value of the
         * wrong type fails here as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is reused as is. Otherwise the exception maps to
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or else
         * IncompatibleClassChangeError, keeping the original cause.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            IncompatibleClassChangeError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            linkageError.initCause(error.getCause() == null ? (Throwable)error : error.getCause());
            return linkageError;
        }

        /**
         * Throws any throwable without declaring it. The return type only lets a caller write
         * "throw pass(t)".
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static {
            cells = new AtomicReferenceArray(10);
        }
    }
}
