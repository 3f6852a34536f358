package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

public final class LazyMap {
    private final Map cache;

    public LazyMap(int slots) {
        if (slots < 1) {
            throw new IllegalArgumentException(text());
        }
        cache = new BoundedLruMap(this, size() * slots, ratio(), true, slots);
    }

    public Object getOrCompute(Object key, Supplier supplier) {
        LazyValue lazy;
        synchronized (cache) {
            lazy = (LazyValue) cache.computeIfAbsent(key, k -> new LazyValue());
        }
        return lazy.get(supplier);
    }

    // Encoded constants are resolved once through the decoder's bootstrap method and cached per cell.
    private static String text() {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkCell.keep(0,
                    LinkCell.constant(stringHandle(), MethodHandles.lookup(), "", String.class, "",
                    1063654424),
                    null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(0, null, error);
            }
        }
        return (String) cell.get();
    }

    private static MethodHandle stringHandle() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1,
                    MethodHandles.lookup().findStatic(
                        ConstantDecoder.class,
                        "a",
                        stringType()),
                    null);
            } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(1, null, LinkCell.failure(e));
            } catch (LinkageError error) {
                cell = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType stringType() {
        Class[] argv = new Class[5];
        argv[0] = MethodHandles.Lookup.class;
        argv[1] = String.class;
        argv[2] = Class.class;
        argv[3] = String.class;
        argv[4] = int.class;
        return MethodType.methodType(String.class, argv);
    }

    private static int size() {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkCell.keep(2,
                    LinkCell.constant(numberHandle(), MethodHandles.lookup(), "", int.class, -3863010380088907117L,
                    1634020076),
                    null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(2, null, error);
            }
        }
        return (int) cell.get();
    }

    private static MethodHandle numberHandle() {
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkCell.keep(3,
                    MethodHandles.lookup().findStatic(
                        ConstantDecoder.class,
                        "a",
                        numberType()),
                    null);
            } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(3, null, LinkCell.failure(e));
            } catch (LinkageError error) {
                cell = LinkCell.keep(3, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType numberType() {
        Class[] argv = new Class[5];
        argv[0] = MethodHandles.Lookup.class;
        argv[1] = String.class;
        argv[2] = Class.class;
        argv[3] = long.class;
        argv[4] = int.class;
        return MethodType.methodType(Object.class, argv);
    }

    private static float ratio() {
        LinkCell cell = LinkCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkCell.keep(4,
                    LinkCell.constant(numberHandle(), MethodHandles.lookup(), "", float.class, 8045600554601398779L,
                    2064781832),
                    null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(4, null, error);
            }
        }
        return (float) cell.get();
    }

    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells;
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));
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
                    if (((CallSite)value).getTarget().type().equals(argv[2])) {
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
                    return MethodHandles.identity((Class)argv[2]).invoke(bootstrap.invokeWithArguments(argv));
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
                return (LinkageError)cause.getCause();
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

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T  {
            throw (T) t;
        }

        static {
            cells = new AtomicReferenceArray<>(5);
        }
    }
}
