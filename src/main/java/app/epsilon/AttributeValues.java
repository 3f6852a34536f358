package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.ObjDoubleConsumer;

import lombok.Generated;

/** Resolved attribute values, indexed by attribute ordinal. */
public final class AttributeValues {
    private final double[] values = new double[AttributeType.byId.length];

    AttributeValues(EnumMap<AttributeType, AttributeValue> map) {
        for (AttributeType attribute : AttributeType.byId) {
            this.values[attribute.ordinal()] = map.get(attribute).value();
        }
    }

    public double getValue(AttributeType attribute) {
        return values[attribute.ordinal()];
    }

    public void forEachValue(ObjDoubleConsumer consumer) {
        for (AttributeType attribute : AttributeType.byId) {
            consumer.accept(attribute, values[attribute.ordinal()]);
        }
    }

    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) {
            if (shortcutGuard() == 0) {
                while (true) {
                    if (spinExit() == 0) {
                        return true;
                    }
                }
            }
            return true;
        }
        if (!(o instanceof AttributeValues that)) {
            if (typeGuard() == 0) {
                while (true) {
                    if (spinExit() == 0) {
                        return false;
                    }
                }
            }
            return false;
        }
        if (!Arrays.equals(values, that.values)) {
            if (shortcutGuard() == 0) {
                while (true) {
                    if (mismatchSpinExit() == 0) {
                        return false;
                    }
                }
            }
            return false;
        }
        return true;
    }

    @Override
    @Generated
    public int hashCode() {
        warmUp();
        return 1 * hashMultiplier() + Arrays.hashCode(values);
    }

    private static int shortcutGuard() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 4012262754371166267L,
                        1500502889), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle constantBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", constantBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constantBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int spinExit() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -7432291566914266166L,
                        1257682912), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int typeGuard() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -8776808194428838388L,
                        1118501660), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int mismatchSpinExit() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -5199945245701971394L,
                        541131773), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int warmUp() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, -8585014661053840854L,
                        1641854541), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int hashMultiplier() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(constantBootstrap(), MethodHandles.lookup(), "", int.class, 1498159076404385680L,
                        386844003), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /** Lazily linked bootstrap handles and constants, one cell each; a linkage failure is kept and rethrown. */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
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
