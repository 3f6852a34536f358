package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

class BoundedLruMap extends LinkedHashMap {
    final int capacity;
    final LazyMap owner;

    BoundedLruMap(LazyMap owner, int initialCapacity, float loadFactor, boolean accessOrder, int capacity) {
        super(initialCapacity, loadFactor, accessOrder);
        this.capacity = capacity;
        Objects.requireNonNull(owner);
        this.owner = owner;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry entry) {
        boolean evict;
        if (size() > capacity) {
            evict = true;
        } else {
            evict = false;
            if (probeA() != 0) {
                return evict;
            }
        }
        // Spins until the decoded probe constant reads zero.
        while (true) {
            if (probeB() == 0) {
                break;
            }
        }
        return evict;
    }

    private static int probeA() {
        ConstantLinkage cell = ConstantLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(0, ConstantLinkage.constant(probeHandle(), MethodHandles.lookup(), "",
                        int.class, 3309240867378760501L, -116559519),
                        null);
            } catch (LinkageError error) {
                cell = ConstantLinkage.keep(0, null, error);
            }
        }
        return (int) cell.get();
    }

    private static MethodHandle probeHandle() {
        ConstantLinkage cell = ConstantLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(1,
                        MethodHandles.lookup().findStatic(
                                ConstantDecoder.class,
                                "a",
                                probeType()), null);
            } catch (ReflectiveOperationException e) {
                cell = ConstantLinkage.keep(1, null, ConstantLinkage.failure(e));
            } catch (LinkageError error) {
                cell = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType probeType() {
        Class[] argv = new Class[5];
        argv[0] = MethodHandles.Lookup.class;
        argv[1] = String.class;
        argv[2] = Class.class;
        argv[3] = long.class;
        argv[4] = int.class;
        return MethodType.methodType(Object.class, argv);
    }

    private static int probeB() {
        ConstantLinkage cell = ConstantLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(2, ConstantLinkage.constant(probeHandle(), MethodHandles.lookup(), "",
                        int.class, 8720756200802579996L, 1421034706),
                        null);
            } catch (LinkageError error) {
                cell = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) cell.get();
    }

    private static final class ConstantLinkage {
        static final AtomicReferenceArray<ConstantLinkage> cells;
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bs, Object... argv) {
            try {
                Object value = bs.invokeWithArguments(argv);
                if (value instanceof CallSite) {
                    if (((CallSite) value).getTarget().type().equals(argv[2])) {
                        return value;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bs, Object... argv) {
            try {
                MethodHandle bootstrap = bs;
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) argv[2]).invoke(bootstrap.invokeWithArguments(argv));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        static {
            cells = new AtomicReferenceArray<>(3);
        }
    }
}
