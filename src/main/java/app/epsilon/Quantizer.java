/*
 * Computes a tolerance for an epsilon by adding bias, epsilon, the absolute scale and a lazily
 * resolved constant, narrowing that sum to float, and taking the float ULP just above it. That
 * step is then multiplied by a second constant and added to origin. Both constants come from a
 * static bootstrap method that is looked up through a cached handle and invoked with a name, a
 * type and two numeric arguments. Each result, or the LinkageError that stopped it, is stored in
 * its own slot of a shared atomic array, so later calls reuse it and a failure is rethrown on
 * every read.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Adds a scaled single-float ULP of the summed bias, epsilon and scale to the origin.
 */
public record Quantizer(double scale, double origin, double bias)
	implements Boundary
{
	@Override
	public double tolerance(double epsilon)
	{
		// Narrowing rounds the double sum to the nearest float. A sum beyond float range becomes
		// infinite, and a NaN sum stays NaN; either one carries through to the result.
		float floored = (float)(bias + epsilon + Math.abs(scale) + doubleB());
		// Example: if the sum narrows to 1.0f, nextUp gives the next float above it, whose ULP is
		// 2^-23, about 1.19e-7, so q grows with the magnitude of the sum.
		float q = Math.ulp(Math.nextUp(floored));
		return origin + doubleA() * q;
	}

	/**
	 * Reads cell 0 and, on first use, resolves constant a as a double through the bootstrap
	 * handle. A LinkageError is cached instead, including one rethrown from a cached
	 * bootstrapHandle() failure, so every later call throws it again.
	 */
	private static double doubleA()
	{
		ConstantCache cache = ConstantCache.cells.get(0);
		if(cache == null)
			try
			{
				cache = ConstantCache.keep(0, ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 2464638532221225670L, 1900078087), null);
			}
			catch(LinkageError error)
			{
				cache = ConstantCache.keep(0, null, error);
			}
		return (double)cache.get();
	}

	/**
	 * Finds the static method a on Bootstraps with bootstrapType() and caches the handle in cell
	 * 1. A reflective failure is first turned into a LinkageError by failure().
	 */
	private static MethodHandle bootstrapHandle()
	{
		ConstantCache cache = ConstantCache.cells.get(1);
		if(cache == null)
			try
			{
				cache = ConstantCache.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
			}
			catch(ReflectiveOperationException error)
			{
				cache = ConstantCache.keep(1, null, ConstantCache.failure(error));
			}
			catch(LinkageError error)
			{
				cache = ConstantCache.keep(1, null, error);
			}
		return (MethodHandle)cache.get();
	}

	/**
	 * The lookup comes first and the result is Object; constant() checks for the leading Lookup
	 * parameter.
	 */
	private static MethodType bootstrapType()
	{
		return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class});
	}

	/**
	 * Works like doubleA but uses cell 2 and name b; tolerance() adds this value into the sum
	 * before narrowing.
	 */
	private static double doubleB()
	{
		ConstantCache cache = ConstantCache.cells.get(2);
		if(cache == null)
			try
			{
				cache = ConstantCache.keep(2, ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -2422290727926925850L, -1504534900), null);
			}
			catch(LinkageError error)
			{
				cache = ConstantCache.keep(2, null, error);
			}
		return (double)cache.get();
	}

	/** Keeps each resolved constant, or its linkage error, in its own cell. */
	private static final class ConstantCache
	{
		/**
		 * Cells 0 and 2 hold the constants and cell 1 holds the bootstrap handle; a null cell
		 * means it has not been resolved yet.
		 */
		static final AtomicReferenceArray<ConstantCache> cells = new AtomicReferenceArray<>(3);

		final Object value;

		final LinkageError error;

		ConstantCache(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static ConstantCache keep(int cell, Object value, LinkageError error)
		{
			// compareAndSet never replaces a stored entry, so threads that resolve at the same
			// time all read back whichever entry landed first.
			cells.compareAndSet(cell, null, new ConstantCache(value, error));
			return cells.get(cell);
		}

		Object get()
		{
			// The same cached error instance is thrown on each call.
			if(error != null)
				throw error;
			return value;
		}

		/**
		 * Requires the bootstrap to return a CallSite whose target type equals arguments[2]; any
		 * Throwable that is not an Error is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object ... arguments)
		{
			try
			{
				Object result = bootstrap.invokeWithArguments(arguments);
				if(!(result instanceof CallSite))
					throw new ClassCastException();
				if(!((CallSite)result).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return result;
			}
			catch(Error error)
			{
				throw error;
			}
			catch(Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object ... arguments)
		{
			try
			{
				if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				// identity for the requested type adapts the Object result, unboxing it for a
				// primitive such as double, so a mismatched type fails here as a
				// BootstrapMethodError.
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch(Error error)
			{
				throw error;
			}
			catch(Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned as it is; otherwise the matching Error subclass is
		 * picked, with IncompatibleClassChangeError as the default, and the underlying cause is
		 * chained.
		 */
		static LinkageError failure(ReflectiveOperationException thrown)
		{
			if(thrown.getCause() instanceof LinkageError)
				return (LinkageError)thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if(thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if(thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if(thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * The unchecked cast lets any throwable leave without being declared; the return type lets
		 * callers write throw pass(...).
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
		{
			throw (T)thrown;
		}
	}
}
