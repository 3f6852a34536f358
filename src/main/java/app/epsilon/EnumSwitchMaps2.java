package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

// Maps enum ordinals to the case numbers of switch statements over those enums.
class EnumSwitchMaps2 {
    /**
     * Arrays are indexed by ordinal. Entry 0 means no case, the first constant of each enum maps
     * to case 1, and the others map to resolved numbers.
     */
    static final int[] $SwitchMap$ac$epsilon$sim$Lanes$Kind;
    static final int[] $SwitchMap$ac$epsilon$sim$Span$Cut;
    /**
     * Sized from values() at run time, so any ordinal present then has a slot. Constants left
     * unset stay 0.
     */
    static final int[] $SwitchMap$ac$epsilon$player$Coupling$Kind = new int[CouplingKind.values().length];

    static {
        // Each entry has its own catch, so a constant missing at run time leaves only that entry 0
        // while the rest still fill. A NoSuchFieldError raised while resolving a case number is
        // caught the same way.
        try {
            $SwitchMap$ac$epsilon$player$Coupling$Kind[CouplingKind.FREE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$player$Coupling$Kind[CouplingKind.DAMPED.ordinal()] = readInt0();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$player$Coupling$Kind[CouplingKind.LOOSE.ordinal()] = readInt1();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$player$Coupling$Kind[CouplingKind.RIGID.ordinal()] = readInt2();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$player$Coupling$Kind[CouplingKind.LOCKED.ordinal()] = readInt3();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$player$Coupling$Kind[CouplingKind.ELASTIC.ordinal()] = readInt4();
        } catch (NoSuchFieldError e) {}
        // The Span and Lanes arrays are created here, just before they are filled. The Coupling
        // array is created at its declaration.
        $SwitchMap$ac$epsilon$sim$Span$Cut = new int[SpanCut.values().length];
        try {
            $SwitchMap$ac$epsilon$sim$Span$Cut[SpanCut.BOTH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$sim$Span$Cut[SpanCut.START.ordinal()] = readInt5();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$sim$Span$Cut[SpanCut.END.ordinal()] = readInt6();
        } catch (NoSuchFieldError e) {}
        $SwitchMap$ac$epsilon$sim$Lanes$Kind = new int[LaneKind.values().length];
        try {
            $SwitchMap$ac$epsilon$sim$Lanes$Kind[LaneKind.MAIN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$sim$Lanes$Kind[LaneKind.RIGHT.ordinal()] = readInt7();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$sim$Lanes$Kind[LaneKind.LEFT.ordinal()] = readInt8();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$sim$Lanes$Kind[LaneKind.EXIT.ordinal()] = readInt9();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$sim$Lanes$Kind[LaneKind.SPLIT.ordinal()] = readInt10();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$sim$Lanes$Kind[LaneKind.SHARED.ordinal()] = readInt11();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$sim$Lanes$Kind[LaneKind.MERGE.ordinal()] = readInt12();
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ac$epsilon$sim$Lanes$Kind[LaneKind.ENTRY.ordinal()] = readInt13();
        } catch (NoSuchFieldError e) {}
    }

    // Each reader resolves one constant through ConstantBootstrap.a on first use and caches it in its cell.
    private static int readInt0() {
        // Cell 1 is reserved for the bootstrap handle. So readInt0 uses cell 0 and readIntN uses
        // cell N+1 for N from 1 to 13, e.g. readInt13 uses cell 14.
        ConstantCell linked = ConstantCell.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(0,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 2286455213109563265L,
                        -1731481386), null);
            } catch (LinkageError error) {
                // The failure is cached, so every later read of this constant rethrows it.
                linked = ConstantCell.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Looked up once and shared by all fourteen readers. Its type must match ConstantBootstrap.a
     * exactly, or the lookup fails.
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

    private static int readInt1() {
        ConstantCell linked = ConstantCell.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(2,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -5735103376193969625L,
                        888940211), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int readInt2() {
        ConstantCell linked = ConstantCell.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(3,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 1571769812847048094L,
                        1744315412), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int readInt3() {
        ConstantCell linked = ConstantCell.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(4,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -2430386715686858699L,
                        312825434), null);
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
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -314729395943978372L,
                        -1212188216), null);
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
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 8944845753882644364L,
                        787830445), null);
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
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 1420178632724595981L,
                        -1363549051), null);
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
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -7210854916180430800L,
                        1274881329), null);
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
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 4168839030644343001L,
                        -489315998), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int readInt9() {
        ConstantCell linked = ConstantCell.cells.get(10);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(10,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 1262798786186526587L,
                        324165176), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int readInt10() {
        ConstantCell linked = ConstantCell.cells.get(11);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(11,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 8001045575790092552L,
                        1403390111), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int readInt11() {
        ConstantCell linked = ConstantCell.cells.get(12);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(12,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 6065947245605735916L,
                        1744685560), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int readInt12() {
        ConstantCell linked = ConstantCell.cells.get(13);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(13,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -8081934522175561597L,
                        -272691251), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int readInt13() {
        ConstantCell linked = ConstantCell.cells.get(14);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(14,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 1980503071549409951L,
                        -2125810579), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(14, null, error);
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
            // Compare-and-set from null means the first writer wins across threads. A later
            // writer's cell is dropped and the stored one is returned.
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
         * Needs a bootstrap whose first parameter is a Lookup. The identity handle makes a result
         * of the wrong type fail here rather than at the reader's cast.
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
         * A LinkageError cause is reused as is. Otherwise the exception maps to the matching
         * IncompatibleClassChangeError subclass, keeping the original cause.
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

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static {
            // Fifteen cells: 0 and 2 to 14 hold the fourteen constants, and 1 holds the bootstrap
            // handle.
            cells = new AtomicReferenceArray(15);
        }
    }
}
