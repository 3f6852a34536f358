/*
 * Holds two long components and adds them component-wise into new points. ORIGIN's components are
 * not written as literals: each is fetched once by calling a static method named "a" on Bootstraps
 * through a method handle, and the result is kept in a per-class atomic cell array. Both fetches
 * share one cached handle, so resolving the first component also resolves the handle the second
 * one reuses. A linking failure is cached like a value, so every later read rethrows the same
 * error instead of retrying.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A pair of long components.
 * @param first First component.
 * @param second Second component.
 */
public record Point(long first, long second) {
	/**
	 * Both components are resolved during class initialization, so any LinkageError from the
	 * lookup escapes the class initializer and the record cannot load.
	 */
	public static final Point ORIGIN = new Point(Point.constant0(), Point.constant1());

	/**
	 * Adds the components of this point and another into a new point.
	 * @param operand Point to add
	 * @return New point holding the component-wise sum
	 */
	public Point plus(final Point operand) {
		// Long addition wraps without a check, so Long.MAX_VALUE plus 1 gives Long.MIN_VALUE.
		return new Point(this.first + operand.first, this.second + operand.second);
	}

	/**
	 * Uses cell 0. On the first call it resolves the shared handle, invokes it with this class's
	 * lookup, the name "d", the type long and two extra arguments, then stores the boxed result. A
	 * LinkageError is stored in place of a value.
	 */
	private static long constant0() {
		ConstantCache linked = ConstantCache.cells.get(0);
		if (linked == null) {
			try {
				linked = ConstantCache.keep(0, ConstantCache.constant(Point.handle0(),
						MethodHandles.lookup(), "d", long.class, -576247892389063339L, 1450425091), null);
			} catch (LinkageError error) {
				linked = ConstantCache.keep(0, null, error);
			}
		}
		// The cell holds a boxed Long, which this cast unboxes; a stored error is thrown by get
		// before the cast is reached.
		return (long) linked.get();
	}

	/**
	 * Uses cell 1, which both constant methods share. Reflective lookup failures are turned into
	 * the matching LinkageError before they are cached.
	 */
	private static MethodHandle handle0() {
		ConstantCache linked = ConstantCache.cells.get(1);
		if (linked == null) {
			try {
				linked = ConstantCache.keep(1,
						MethodHandles.lookup().findStatic(Bootstraps.class, "a", Point.type0()), null);
			} catch (ReflectiveOperationException error) {
				linked = ConstantCache.keep(1, null, ConstantCache.failure(error));
			} catch (LinkageError error) {
				linked = ConstantCache.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * This must match the bootstrap's declared signature exactly, or findStatic fails with
	 * NoSuchMethodException, which becomes a cached NoSuchMethodError.
	 */
	private static MethodType type0() {
		return MethodType.methodType(Object.class,
				new Class<?>[] { MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class });
	}

	/**
	 * Same steps as constant0, but it uses cell 2 and passes the name "a" and different extra
	 * arguments.
	 */
	private static long constant1() {
		ConstantCache linked = ConstantCache.cells.get(2);
		if (linked == null) {
			try {
				linked = ConstantCache.keep(2, ConstantCache.constant(Point.handle0(),
						MethodHandles.lookup(), "a", long.class, 6839017465467085561L, 1496016289), null);
			} catch (LinkageError error) {
				linked = ConstantCache.keep(2, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * Holds a lazily linked value, or the error raised while linking it.
	 */
	private static final class ConstantCache {
		final Object value;
		final LinkageError error;
		/**
		 * Cell 0 holds the first component, cell 1 the bootstrap handle and cell 2 the second
		 * component, so the length must be at least 3.
		 */
		static final AtomicReferenceArray<ConstantCache> cells = new AtomicReferenceArray<ConstantCache>(3);

		ConstantCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet installs an entry only into an empty cell, so when threads race, each
		 * caller reads back whichever entry won, which may not be its own.
		 */
		static ConstantCache keep(int cell, Object value, LinkageError error) {
			ConstantCache.cells.compareAndSet(cell, null, new ConstantCache(value, error));
			return ConstantCache.cells.get(cell);
		}

		Object get() {
			if (this.error != null)
				throw this.error;
			return this.value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) result).getTarget().type()
						.equals(arguments[2]))
					throw new WrongMethodTypeException();
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * The bootstrap must take at least two parameters and a Lookup first. Passing its result
		 * through identity of arguments[2] (long here) checks that the result unboxes to that
		 * type; otherwise the ClassCastException is wrapped in BootstrapMethodError.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type()
								.parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2])
						.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A cause that is already a LinkageError is returned unchanged. Otherwise
		 * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
		 * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError and any other to
		 * IncompatibleClassChangeError, each keeping the message.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError result = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				result = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				result = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				result = new NoSuchFieldError(e.getMessage());
			result.initCause(e.getCause() == null ? e : e.getCause());
			return result;
		}

		/**
		 * Erasure makes the cast unchecked, so any Throwable leaves without being declared; the
		 * return type lets callers write throw pass(t).
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
