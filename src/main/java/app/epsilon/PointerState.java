package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import lombok.Generated;

public final class PointerState {
    private float x;
    private float y;
    private boolean pressed;
    private boolean dragging;

    public PointerState copy() {
        final PointerState clone = new PointerState();
        clone.x = this.x;
        clone.y = this.y;
        clone.pressed = this.pressed;
        clone.dragging = this.dragging;

        return clone;
    }

    public float getX() {
        return this.x;
    }

    public float getY() {
        return this.y;
    }

    public boolean isPressed() {
        return this.pressed;
    }

    public boolean isDragging() {
        return this.dragging;
    }

    public boolean hasMovedFrom(final float newX, final float newY) {
        final double dx = newX - this.x;
        final double dy = newY - this.y;
        boolean moved;
        decided: {
            changed: {
                if (dx == sameXDelta()) {
                    if (entryGuard() == 0) {
                        while (true) {
                            if (loopGuard() == 0) {
                                break;
                            }
                        }
                    }
                    if (dy == sameYDelta()) {
                        moved = false;
                        if (exitGuard() != 0) {
                            return moved;
                        }
                        break decided;
                    }
                    if (branchGuard() != 0) {
                        break changed;
                    }
                }
                while (true) {
                    if (branchGuard() == 0) {
                        break;
                    }
                }
            }
            moved = true;
        }
        while (true) {
            if (exitGuard() == 0) {
                break;
            }
        }
        return moved;
    }

    public boolean hasFlagsChanged(final boolean newPressed, final boolean newDragging) {
        boolean changed;
        decided: {
            different: {
                if (newPressed == this.pressed) {
                    if (newDragging == this.dragging) {
                        changed = false;
                        if (entryGuard() != 0) {
                            return changed;
                        }
                        break decided;
                    }
                    if (loopGuard() != 0) {
                        break different;
                    }
                }
                while (true) {
                    if (branchGuard() == 0) {
                        break;
                    }
                }
            }
            changed = true;
        }
        while (true) {
            if (exitGuard() == 0) {
                break;
            }
        }
        return changed;
    }

    public static MoveMode resolveState(final boolean active, final boolean pressed, final boolean moved) {
        if (active) {
            if (loopGuard() == 0) {
                while (true) {
                    if (entryGuard() == 0) {
                        break;
                    }
                }
            }
            MoveMode mode;
            if (pressed) {
                mode = MoveMode.ACTIVE_PRESSED;
            } else {
                mode = MoveMode.ACTIVE;
                if (exitGuard() != 0) {
                    return mode;
                }
            }
            while (true) {
                if (exitGuard() == 0) {
                    break;
                }
            }
            return mode;
        }

        if (pressed) {
            if (loopGuard() == 0) {
                while (true) {
                    if (branchGuard() == 0) {
                        break;
                    }
                }
            }
            return MoveMode.PRESSED;
        }

        MoveMode mode;
        if (moved) {
            if (entryGuard() == 0) {
                while (true) {
                    if (branchGuard() == 0) {
                        break;
                    }
                }
            }
            mode = MoveMode.MOVED;
        } else {
            mode = MoveMode.NONE;
            if (entryGuard() != 0) {
                return mode;
            }
        }
        while (true) {
            if (loopGuard() == 0) {
                break;
            }
        }
        return mode;
    }

    public void update(final boolean enabled, final boolean suppressed, final float newX, final float newY, final boolean pressed, final boolean dragging) {
        if (!suppressed) {
            if (branchGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        break;
                    }
                }
            }
            if (enabled) {
                if (this.hasMovedFrom(newX, newY)) {
                    if (branchGuard() == 0) {
                        while (true) {
                            if (loopGuard() == 0) {
                                break;
                            }
                        }
                    }
                    this.setPosition(newX, newY);
                    if (entryGuard() != 0) {
                        this.setFlags(pressed, dragging);
                        return;
                    }
                }
                while (true) {
                    if (exitGuard() == 0) {
                        break;
                    }
                }
                this.setFlags(pressed, dragging);
                return;
            }
            if (entryGuard() != 0) {
                return;
            }
        }
        while (true) {
            if (exitGuard() == 0) {
                break;
            }
        }
    }

    public void setPosition(final float newX, final float newY) {
        this.x = newX;
        this.y = newY;
    }

    public void setFlags(final boolean pressed, final boolean dragging) {
        this.pressed = pressed;
        this.dragging = dragging;
    }

    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) {
            if (branchGuard() == 0) {
                while (true) {
                    if (exitGuard() == 0) {
                        return true;
                    }
                }
            }
            return true;
        }
        if (!(o instanceof PointerState other)) {
            if (entryGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        return false;
                    }
                }
            }
            return false;
        }
        if (Float.compare(this.x, other.x) != 0) {
            if (entryGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        return false;
                    }
                }
            }
            return false;
        }
        if (Float.compare(this.y, other.y) != 0) {
            if (branchGuard() == 0) {
                while (true) {
                    if (exitGuard() == 0) {
                        return false;
                    }
                }
            }
            return false;
        }
        if (this.pressed != other.pressed) {
            if (exitGuard() == 0) {
                while (true) {
                    if (branchGuard() == 0) {
                        return false;
                    }
                }
            }
            return false;
        }
        if (this.dragging != other.dragging) {
            return false;
        }
        return true;
    }

    @Override
    @Generated
    public int hashCode() {
        hashSeed();
        final int withPosition = ((1 * hashMultiplier() + Float.floatToIntBits(this.x)) * hashMultiplierAfterX()
                + Float.floatToIntBits(this.y)) * hashMultiplierAfterY();
        int pressedHash;
        if (this.pressed) {
            if (loopGuard() == 0) {
                while (true) {
                    if (entryGuard() == 0) {
                        break;
                    }
                }
            }
            pressedHash = hashWhenTrue();
        } else {
            pressedHash = hashPressedFalse();
        }
        final int withPressed = (withPosition + pressedHash) * hashMultiplier();
        int draggingHash;
        if (this.dragging) {
            if (branchGuard() == 0) {
                while (true) {
                    if (entryGuard() == 0) {
                        break;
                    }
                }
            }
            draggingHash = hashWhenTrue();
        } else {
            draggingHash = hashDraggingFalse();
            if (loopGuard() != 0) {
                return withPressed + draggingHash;
            }
        }
        while (true) {
            if (exitGuard() == 0) {
                break;
            }
        }
        return withPressed + draggingHash;
    }

    // Constants resolved through the bootstrap method on first use.
    private static double sameXDelta() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 306504342358837329L,
                        82795017), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (double) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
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

    private static int entryGuard() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -2138719124614783390L,
                        1940684260), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int loopGuard() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -2239299009558823818L,
                        -819566128), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static double sameYDelta() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 8026145214586750100L,
                        882047916), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (double) linked.get();
    }

    private static int exitGuard() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 6313360711402207732L,
                        252392211), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int branchGuard() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 1218774834270390738L,
                        1172172793), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int hashSeed() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 4703164506308425231L,
                        -1516786865), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int hashMultiplier() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 248068699849554275L,
                        124395788), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int hashMultiplierAfterX() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 4966912342659823784L,
                        -2035371708), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int hashMultiplierAfterY() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -4422806763553916512L,
                        -841248297), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int hashWhenTrue() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -1012473530284796648L,
                        -1422965121), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int hashPressedFalse() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -2543092089021243086L,
                        -325346374), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int hashDraggingFalse() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -3428120134719230321L,
                        -1550314495), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    // Caches each bootstrapped value, or the error its resolution raised, per cell.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
