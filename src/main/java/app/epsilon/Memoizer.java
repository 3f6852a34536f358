package app.epsilon;

import java.util.function.DoubleUnaryOperator;

/**
 * A stage evaluation exposed as a DoubleUnaryOperator, with the last two distinct inputs memoized.
 */
final class Memoizer implements DoubleUnaryOperator {
    private final EvalContext config;
    private final Mapper mapper;
    private final Vector transform;
    private final int stage;
    private long lastInputBits;
    private double lastResult;
    private long prevInputBits;
    private double prevResult;
    private boolean hasLast;
    private boolean hasPrev;

    Memoizer(EvalContext config, Mapper mapper, Vector transform, int stage) {
        this.config = config;
        this.mapper = mapper;
        this.transform = transform;
        this.stage = stage;
    }

    @Override
    public double applyAsDouble(double x) {
        // Two-entry cache keyed on the raw bits of the input
        long bits = Double.doubleToRawLongBits(x);
        if (hasLast && lastInputBits == bits) {
            return lastResult;
        }
        if (hasPrev && prevInputBits == bits) {
            return prevResult;
        }

        // On a miss the previous last entry shifts to prev, evicting the older one. Example:
        // inputs 1, 2, 1 hit on the third call without reordering. A following 3 then evicts 1,
        // even though it was used last.
        double result = transform.evaluate(config, mapper.evaluate(stage, x));
        prevInputBits = lastInputBits;
        prevResult = lastResult;
        // Copying hasLast leaves prev unset after the first miss, so bits still at zero are never
        // matched.
        hasPrev = hasLast;
        lastInputBits = bits;
        lastResult = result;
        hasLast = true;
        return result;
    }

    /**
     * Same per-accessor cache as elsewhere: the first value or error stored in a cell wins and is
     * returned or rethrown from then on.
     */
    private static final class Linkage {
        private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static Linkage keep(int site, Object value, LinkageError error) {
            cells.compareAndSet(site, null, new Linkage(value, error));
            return cells.get(site);
        }

        private Object get() {
            if (error != null) throw error;
            return value;
        }

        private static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) result;
                if (!site.getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class) args[2])
                    .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) result = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) result = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) result = new NoSuchFieldError(error.getMessage());
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage link = Linkage.cells.get(1);
        if (link == null) {
            try {
                link = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException error) {
                link = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                link = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) link.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameters = new Class[5];
        parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = Class.class;
        parameters[3] = long.class;
        parameters[4] = int.class;
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }

    private static int probeA() {
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                link = Linkage.keep(0, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "a", int.class, -5925873457364735277L, -2110417189), null);
            } catch (LinkageError error) {
                link = Linkage.keep(0, null, error);
            }
        }
        return (int) link.get();
    }

    private static int probeB() {
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                link = Linkage.keep(2, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "b", int.class, -7278707807525213674L, 1362810466), null);
            } catch (LinkageError error) {
                link = Linkage.keep(2, null, error);
            }
        }
        return (int) link.get();
    }

    private static int probeC() {
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                link = Linkage.keep(3, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "d", int.class, -4754656548668425258L, 713289745), null);
            } catch (LinkageError error) {
                link = Linkage.keep(3, null, error);
            }
        }
        return (int) link.get();
    }

    private static int probeD() {
        Linkage link = Linkage.cells.get(4);
        if (link == null) {
            try {
                link = Linkage.keep(4, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "c", int.class, -2207431621977814692L, -788994675), null);
            } catch (LinkageError error) {
                link = Linkage.keep(4, null, error);
            }
        }
        return (int) link.get();
    }
}
