/*
 * Decides whether a box or point satisfies a constraint by evaluating per-axis intervals through a
 * mapper. Box matching shifts each axis interval by a weight and passes the results to the
 * constraint. Entity matching instead requires every evaluated axis interval to be empty. The
 * array size, slot, axis and loop bound used here come from lazily resolved int constants. Each is
 * computed once through a bootstrap handle and kept, together with any failure, in a shared atomic
 * cell table.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

record WeightedScorer(Constraint constraint, Mapper evaluator, double xWeight, double yWeight, double zWeight) implements Matcher
{
    @Override
    public boolean matchesEntity(BoundingBox2 par)
    {
        // The loop bound is inclusive and maxAxis() is re-read from its cell each pass; if it
        // resolves negative, no axis is tested and the box matches.
        for(int i=0; i <= maxAxis(); i++)
        {
            // Returns false at the first axis whose evaluated position interval is non-empty, so
            // later axes are never evaluated.
            if(!evaluator.createKeyframe(i, par.min(i), par.max(i)).position().isEmpty())
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean matches(Vec3 arg)
    {
        return constraint.contains(arg);
    }

    @Override public Boolean matchesBox(BoundingBox2 par) 
    {
        final var c = constraint;
        // resultLength() must exceed both 1 and lastSlot(), or the stores below throw
        // ArrayIndexOutOfBoundsException.
        Interval3[] METHOD_RESULT = new Interval3[resultLength()];
        // Each entry is the axis's evaluated interval shifted by subtracting its weight as a
        // single-point interval.
        METHOD_RESULT[0] = evaluator.createKeyframe(0, par.min(0), par.max(0)).position().subtract(Interval3.point(xWeight));
        METHOD_RESULT[1] = evaluator.createKeyframe(1, par.min(1), par.max(1)).position().subtract(Interval3.point(yWeight));
        // The third entry's array slot and source axis are resolved constants, so it need not be
        // axis 2 in slot 2.
        int slot = lastSlot();
        int axis = lastAxis();
        METHOD_RESULT[slot] = evaluator.createKeyframe(axis, par.min(axis), par.max(axis)).position().subtract(Interval3.point(zWeight));
        Boolean METHOD_RESULT_D = c.combine(METHOD_RESULT, null);
        return METHOD_RESULT_D;
    }

    // The following constants are resolved once through the ConstantDecoder bootstrap and cached per cell.
    private static int resultLength()
    {
        // Each constant accessor follows this pattern: read its cell, resolve only if empty, store
        // through keep, then unwrap.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
        {
            try
            {
                // The arguments line up with bootstrapType(): lookup, name, target class, then a
                // long and an int.
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, 3067590575541732848L,
                        -1084842471), null);
            }
            catch (LinkageError error)
            {
                // The failure is cached, so every later call rethrows the same error instead of
                // retrying resolution.
                linked = Linkage.keep(0, null, error);
            }
        }
        // get() throws any cached error; otherwise the boxed int is unboxed here.
        return (int) linked.get();
    }

    private static MethodHandle bootstrap()
    {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error)
            {
                // Reflective lookup exceptions are converted into the matching LinkageError
                // subtype before caching.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType()
    {
        // Parameter order must match the argument order that constant() forwards to
        // invokeWithArguments.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int lastSlot()
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, 1893994693020264288L,
                        2067307500), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int lastAxis()
    {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, 8356096708669190870L,
                        979148161), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int maxAxis()
    {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, -5277581094345072067L,
                        -1579716247), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static final class Linkage
    {
        /**
         * Five cells, indexed 0 to 4, one for each lazily resolved value above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error)
        {
            // Only an empty cell is filled, so when threads race the first stored result wins.
            // Reading the cell back returns that winner rather than this caller's value.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            if (error != null)
            {
                // A stored error is rethrown on every access, so a failed resolution never yields
                // a value.
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap and accepts only a CallSite whose target type equals the third
         * argument. Errors propagate unchanged; any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                // Rejects a handle that cannot take a Lookup first, before any invocation.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity on the requested class forces a conversion
                // to that type. For int.class, a non-Integer result fails there and is wrapped
                // below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown)
        {
            // A cause that is already a LinkageError is returned as is rather than rewrapped.
            if (thrown.getCause() instanceof LinkageError)
            {
                return (LinkageError) thrown.getCause();
            }
            // Starts as IncompatibleClassChangeError; the checks below replace it for access,
            // method and field lookup failures.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
            {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException)
            {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException)
            {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // Keeps the underlying cause when there is one, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            // Because of erasure this cast is unchecked, so any throwable leaves without a throws
            // clause and the method never returns normally.
            throw (T) thrown;
        }
    }
}
