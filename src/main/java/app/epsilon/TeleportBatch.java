package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds one movement update as an immutable record: position, rotation, status flags, the teleport
 * it answers and the teleport targets it may match. The constructor copies targets with
 * List.copyOf, so later changes to the caller's list do not reach the batch. The accessors give
 * components under the names the readers use; isFlying and isSprinting both return teleporting.
 * The three target queries can add the list size to a StepCounter, then scan targets, comparing by
 * reference or by id against constants resolved lazily through ConstantLinkage.
 */
public record TeleportBatch(
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        boolean onGround,
        boolean hasPosition,
        boolean hasRotation,

        boolean horizontalCollision,
        boolean teleporting,
        TeleportTarget teleport,

        List<TeleportTarget> targets
) {
    /**
     * The copy is made before any field is set, so a null list, or a list holding null, throws
     * NullPointerException and no batch is built. teleport itself may be null.
     */
    public TeleportBatch(double x, double y, double z, float yaw, float pitch, boolean onGround, boolean hasPosition,
            boolean hasRotation, boolean horizontalCollision, boolean teleporting, TeleportTarget teleport,
            List<TeleportTarget> targets) {
        List<TeleportTarget> copy = List.copyOf(targets);
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
        this.hasPosition = hasPosition;
        this.hasRotation = hasRotation;
        this.horizontalCollision = horizontalCollision;
        this.teleporting = teleporting;
        this.teleport = teleport;
        this.targets = copy;
    }

    // The components under the names that the batch's readers use.
    public boolean isOnGround() {
        return onGround;
    }

    public boolean isHorizontalCollision() {
        return horizontalCollision;
    }

    public boolean hasFacing() {
        return hasRotation;
    }

    // The flag that no other reader names: the batch came with a movement packet, which carries
    // the status flags even without a position or a rotation.
    public boolean isFlying() {
        return teleporting;
    }

    /**
     * May be null; isPending tests exactly that.
     */
    public TeleportTarget target() {
        return teleport;
    }

    /**
     * Returns the batch's own x; nothing is read from teleport.
     */
    public double targetX() {
        return x;
    }

    public double targetY() {
        return y;
    }

    public double targetZ() {
        return z;
    }

    // A batch that carries its own position gives an absolute point.
    public boolean isAbsolute() {
        return hasPosition;
    }

    // The batch answers a teleport: its state is still to be reached by the simulation.
    public boolean isPending() {
        return teleport != null;
    }

    // The readers (StepCollision, MoveResolver) take the fifth flag of the batch as its sprint flag.
    public boolean isSprinting() {
        return teleporting;
    }

    /**
     * Matches by reference (==), so an equal TeleportTarget built separately is not found. The
     * copied list holds no null, so a null target gives false. If stats is null nothing is
     * counted. Example: with two targets and stats given, stats.addCount(2) runs before the scan.
     */
    public boolean containsTarget(TeleportTarget target, StepCounter stats) {
        counted: {
            if (stats != null) {
                if (intValue0() == 0) {
                    while (true) {
                        if (intValue1() == 0) break;
                    }
                }
                // The whole list size is added, whatever the scan below finds.
                stats.addCount(this.targets.size());
                if (intValue2() != 0) break counted;
            }
            while (true) {
                if (intValue3() == 0) break;
            }
        }
        // anyMatch stops at the first identical entry; an empty list gives false.
        return this.targets.stream().anyMatch(it -> it == target);
    }

    /**
     * True as soon as an entry's id equals intValue4. Only the first call resolves the constant
     * into slot 5; later calls read the cached value. Empty targets give false.
     */
    public boolean hasAbsoluteTarget(StepCounter stats) {
        counted: {
            if (stats != null) {
                // The count is added before the scan, whether or not a match is found.
                stats.addCount(this.targets.size());
                if (intValue0() != 0) break counted;
            }
            while (true) {
                if (intValue3() == 0) break;
            }
        }
        for (TeleportTarget entry : this.targets) {
            if (entry.id() == intValue4()) return true;
        }
        return false;
    }

    /**
     * True as soon as an entry's id differs from intValue5, the slot 6 constant. An empty list, or
     * a list in which every id equals the constant, gives false.
     */
    public boolean hasRelativeTarget(StepCounter stats) {
        counted: {
            if (stats != null) {
                if (intValue2() == 0) {
                    while (true) {
                        if (intValue3() == 0) break;
                    }
                }
                // The list size is counted here too, so a caller that runs two queries with the
                // same stats counts the size twice.
                stats.addCount(this.targets.size());
                if (intValue1() != 0) break counted;
            }
            while (true) {
                if (intValue0() == 0) break;
            }
        }
        for (TeleportTarget entry : this.targets) {
            if (entry.id() != intValue5()) return true;
        }
        return false;
    }

    /**
     * Slot 0; resolved through the Object-returning bootstrap in slot 1 and unboxed to int.
     */
    private static int intValue0() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle0(),MethodHandles.lookup(),"",int.class,5673037135748070645L,179227271), null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(0, null, error);
            }
        }
        return (int) linkage.get();
    }
/**
 * Caches in slot 1 the ConstantDecoder handle shared by all six int accessors; a lookup failure is
 * cached as a LinkageError.
 */
private static MethodHandle bootstrapHandle0() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic( ConstantDecoder.class, "a", bootstrapType0() ), null);
            } catch (ReflectiveOperationException error) {
                linkage = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }private static MethodType bootstrapType0() {
        {
            final Class<?>[] ptypes$ = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
            return MethodType.methodType(Object.class, ptypes$);
        }
    }

        /**
         * Slot 2; resolved like intValue0.
         */
        private static int intValue1() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle0(),MethodHandles.lookup(),"",int.class,438881997508384484L,-177045573), null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Slot 3; resolved like intValue0.
     */
    private static int intValue2() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(3, ConstantLinkage.constant(bootstrapHandle0(),MethodHandles.lookup(),"",int.class,-6203806430052915082L,541428250), null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(3, null, error);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Slot 4; resolved like intValue0.
     */
    private static int intValue3() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(4, ConstantLinkage.constant(bootstrapHandle0(),MethodHandles.lookup(),"",int.class,2600770349328535486L,-274648432), null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Slot 5; the id that hasAbsoluteTarget compares against.
     */
    private static int intValue4() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(5, ConstantLinkage.constant(bootstrapHandle0(),MethodHandles.lookup(),"",int.class,-7816481615769861776L,-1788692585), null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(5, null, error);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Slot 6; the id that hasRelativeTarget compares against.
     */
    private static int intValue5() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(6, ConstantLinkage.constant(bootstrapHandle0(),MethodHandles.lookup(),"",int.class,-5586525635379647527L,1521334469), null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(6, null, error);
            }
        }
        return (int) linkage.get();
    }



    // Lazily resolves each encoded constant once and caches the value or the linkage failure.
    private static final class ConstantLinkage {
        /**
         * Seven cells: 0 and 2 to 6 for the ints and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int slot, Object value, LinkageError error) {
            // An entry stored by another thread wins over this one, so each slot keeps a single
            // outcome.
            cells.compareAndSet(slot, null, new ConstantLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * A cached failure is rethrown to every later caller.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object raw = bootstrap.invokeWithArguments(arguments);
                if (!(raw instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) raw).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return raw;
            } catch (Error escaped) {
                throw escaped;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * The bootstrap result is unboxed to int through identity(int.class); any other result
         * type ends as a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object raw = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(raw);
            } catch (Error escaped) {
                throw escaped;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * An IllegalAccessException becomes IllegalAccessError with the same message, for example,
         * and its cause is attached when present.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
