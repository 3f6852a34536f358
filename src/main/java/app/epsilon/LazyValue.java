package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

final class LazyValue {
    private Object value;

    synchronized Object get(Supplier supplier) {
        if (value == null) {
            value = Objects.requireNonNull(supplier.get(), text());
        }
        return value;
    }

    private static String text() {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkCell.keep(0,
                    LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class, "",
                    1792739272),
                    null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(0, null, error);
            }
        }
        return (String) cell.get();
    }

    private static MethodHandle decoderHandle() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1,
                    MethodHandles.lookup().findStatic(
                        ConstantDecoder.class,
                        "a",
                        decoderType()),
                    null);
            } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(1, null, LinkCell.failure(e));
            } catch (LinkageError error) {
                cell = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType decoderType() {
        Class[] argv = new Class[5];
        argv[0] = MethodHandles.Lookup.class;
        argv[1] = String.class;
        argv[2] = Class.class;
        argv[3] = String.class;
        argv[4] = int.class;
        return MethodType.methodType(String.class, argv);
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
            cells = new AtomicReferenceArray<>(2);
        }
    }
}
