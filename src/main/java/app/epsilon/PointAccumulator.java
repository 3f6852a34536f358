/*
 * Keeps two mutable long totals, both starting at zero. advanceFirst and advanceSecond add fixed
 * steps that are fetched at first use by calling a static method named "a" on Bootstraps through a
 * method handle, while addFirst adds any amount the caller gives. Both steps reuse one cached
 * handle, kept with the steps in a three-cell atomic array. Successful values and linkage errors
 * are each stored once and replayed on every later call. snapshot copies the current totals into a
 * Point.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Accumulates two running totals that can be turned into a {@link Point}.
 */
public final class PointAccumulator {
	/**
	 * Changed only by advanceFirst and addFirst; no member sets the totals back to zero.
	 */
	private long first;
	private long second;

	/**
	 * The first call may link the step; if linking throws, the error propagates and first keeps
	 * its old value.
	 */
	public void advanceFirst() {
		this.first += PointAccumulator.constant0();
	}

	/**
	 * Overflow wraps silently: with first at Long.MAX_VALUE, adding 1 leaves Long.MIN_VALUE.
	 */
	public void addFirst(final long amount) {
		this.first += amount;
	}

	/**
	 * Only fixed steps can change second; unlike first, it has no method that takes a
	 * caller-supplied amount.
	 */
	public void advanceSecond() {
		this.second += PointAccumulator.constant1();
	}

	/**
	 * Creates a {@link Point} out of the current totals of this accumulator.
	 * @return A new {@link Point}
	 */
	public Point snapshot() {
		// Copies the totals by value, so later advances do not change a Point already returned.
		return new Point(this.first, this.second);
	}

	/**
	 * Cell 0 stores the first step. It resolves the shared handle from cell 1, invokes it with
	 * this lookup, the name "a", type long and two extra arguments, and caches either the boxed
	 * result or a LinkageError.
	 */
	private static long constant0() {
		ConstantCache linked = ConstantCache.cells.get(0);
		if (linked == null) {
			try {
				linked = ConstantCache.keep(0, ConstantCache.constant(PointAccumulator.handle0(),
						MethodHandles.lookup(), "a", long.class, -4437271679460751935L, 1638280136), null);
			} catch (LinkageError error) {
				linked = ConstantCache.keep(0, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * Cell 1 is filled by whichever constant method runs first and reused by the other.
	 * ReflectiveOperationException is mapped through failure so that only LinkageErrors are
	 * cached.
	 */
	private static MethodHandle handle0() {
		ConstantCache linked = ConstantCache.cells.get(1);
		if (linked == null) {
			try {
				linked = ConstantCache.keep(1,
						MethodHandles.lookup().findStatic(Bootstraps.class, "a", PointAccumulator.type0()), null);
			} catch (ReflectiveOperationException error) {
				linked = ConstantCache.keep(1, null, ConstantCache.failure(error));
			} catch (LinkageError error) {
				linked = ConstantCache.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * These parameters line up with the argument list constant passes: lookup, name, type, a long
	 * and an int.
	 */
	private static MethodType type0() {
		return MethodType.methodType(Object.class,
				new Class<?>[] { MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class });
	}

	/**
	 * Works like constant0 with cell 2 and the name "b".
	 */
	private static long constant1() {
		ConstantCache linked = ConstantCache.cells.get(2);
		if (linked == null) {
			try {
				linked = ConstantCache.keep(2, ConstantCache.constant(PointAccumulator.handle0(),
						MethodHandles.lookup(), "b", long.class, -7089231609407401047L, -1622168867), null);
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
		 * Indexes 0 to 2 are used, so shrinking the array would make cells.get throw
		 * IndexOutOfBoundsException.
		 */
		static final AtomicReferenceArray<ConstantCache> cells = new AtomicReferenceArray<ConstantCache>(3);

		ConstantCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first entry stored in a cell is kept; the read afterward returns that winning
		 * entry, so concurrent first calls agree on one value or error.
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
		 * Rejects handles that cannot take a Lookup first. Error subclasses pass through
		 * unchanged, and any other Throwable, such as a failed unboxing, is wrapped in
		 * BootstrapMethodError.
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
		 * initCause uses the exception's own cause when it has one and the exception itself
		 * otherwise, so a NoSuchFieldException with no cause becomes a NoSuchFieldError caused by
		 * it.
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

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
