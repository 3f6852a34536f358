/*
 * Sums three-axis samples and counts them, and gives each instance two weights resolved during
 * construction through a bootstrap method handle. addSample only adds and counts; it does no
 * averaging. Each weight goes through doubleA or doubleB, which take the handle to Bootstraps.a
 * from bootstrap() and pass it to DoubleLinkageCells.constant with a name, the double type and two
 * numeric arguments. Values and LinkageErrors alike are stored once per cell index, so later
 * instances reuse the first outcome, and a cached failure is thrown again by every constructor.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class AxisAccumulator {
	/**
	 * Running totals with no bounds or NaN checks, so one NaN sample leaves that total NaN from
	 * then on.
	 */
	double sumX, sumY, sumZ;
	int sampleCount;
	boolean enabled;
	/**
	 * weightX and weightY come from cells 0 and 2 on each construction; if either resolution
	 * failed, creating an AxisAccumulator throws that cached LinkageError.
	 */
	double scaleX, lastValue, weightX = doubleA(), weightY = doubleB();

	void addSample(double dx, double dy, double dz) {
		sumX += dx;
		sumY += dy;
		sumZ += dz;
		++sampleCount;
	}

	/**
	 * Resolves cell 0 on first call and stores the boxed result; a LinkageError, including one
	 * thrown again by bootstrap(), is stored instead. The cast unboxes the stored Double.
	 */
	private static double doubleA() {
		app.epsilon.AxisAccumulator.DoubleLinkageCells linkage = DoubleLinkageCells.cells.get(0);
		if (null == linkage) {
			try {
				linkage = app.epsilon.AxisAccumulator.DoubleLinkageCells.keep(0,
						app.epsilon.AxisAccumulator.DoubleLinkageCells.constant(bootstrap(), MethodHandles.lookup(),
						"a", Double.TYPE, 3654259489686968821L, (int) -140725792), null);
			} catch (LinkageError error) {
				linkage = app.epsilon.AxisAccumulator.DoubleLinkageCells.keep(0, null, error);
			}
		}
		return (double) linkage.get();
	}

	/**
	 * Looks up the static method a on Bootstraps and caches the handle in cell 1; reflective
	 * failures become LinkageErrors through failure() so the cell can hold them.
	 */
	private static MethodHandle bootstrap() {
		app.epsilon.AxisAccumulator.DoubleLinkageCells linkage = DoubleLinkageCells.cells.get(1);
		if (null == linkage) {
			try {
				linkage = app.epsilon.AxisAccumulator.DoubleLinkageCells.keep(1,
						MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
			} catch (ReflectiveOperationException exception) {
				linkage = app.epsilon.AxisAccumulator.DoubleLinkageCells.keep(1, null, app.epsilon.AxisAccumulator.DoubleLinkageCells.failure(exception));
			} catch (LinkageError error) {
				linkage = app.epsilon.AxisAccumulator.DoubleLinkageCells.keep(1, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	/**
	 * Lookup, name, type, then a long and an int, returning Object: the same order as the
	 * arguments doubleA and doubleB pass to constant.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Same as doubleA but for cell 2 with name "b"; both share the handle in cell 1.
	 */
	private static double doubleB() {
		app.epsilon.AxisAccumulator.DoubleLinkageCells linkage = DoubleLinkageCells.cells.get(2);
		if (null == linkage) {
			try {
				linkage = app.epsilon.AxisAccumulator.DoubleLinkageCells.keep(2,
						app.epsilon.AxisAccumulator.DoubleLinkageCells.constant(bootstrap(), MethodHandles.lookup(),
						"b", Double.TYPE, -4940826049725030552L, (int) 606623841), null);
			} catch (LinkageError error) {
				linkage = app.epsilon.AxisAccumulator.DoubleLinkageCells.keep(2, null, error);
			}
		}
		return (double) linkage.get();
	}

	// Caches each lazily resolved constant, or the linkage failure it produced, by cell index.
	private final static class DoubleLinkageCells {
		/**
		 * Slots 0 and 2 hold the weights and slot 1 the bootstrap handle; null means not yet
		 * resolved.
		 */
		static final AtomicReferenceArray<DoubleLinkageCells> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;
		DoubleLinkageCells(Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}
		/**
		 * compareAndSet fills only an empty slot, and rereading it makes a thread that lost a race
		 * return the winner's value or error, not its own.
		 */
		static DoubleLinkageCells keep(int index, final Object value, final LinkageError error) {
			cells.compareAndSet(index, null, new DoubleLinkageCells(value, error));
			return cells.get(index);
		}
		/**
		 * A stored error is thrown on each call, so a failed resolution is never retried.
		 */
		Object get() {
			final LinkageError error = this.error;
			if (null != error) {
				throw error;
			}
			return this.value;
		}
		/**
		 * Accepts the bootstrap result only if it is a CallSite whose target type equals
		 * arguments[2]; Errors pass through, any other Throwable becomes a BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (final Error error) {
				throw error;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				final int parameterCount = bootstrap.type().parameterCount();
				// Math.min(2, 3) is 2, so the handle needs at least two parameters with a Lookup
				// first; the five-parameter handle from bootstrap() passes.
				if (parameterCount < Math.min(2, 3)
				|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Object result = bootstrap.invokeWithArguments(arguments);
				// identity for arguments[2] converts the result to that class and invoke boxes it
				// back; a result of an incompatible type throws here and ends up as
				// BootstrapMethodError.
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(result);
			} catch (final Error error) {
				throw error;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		/**
		 * An existing LinkageError cause is returned as is; otherwise the exception type picks the
		 * matching Error, with IncompatibleClassChangeError as default. A NoSuchMethodException
		 * without cause becomes a NoSuchMethodError caused by that exception.
		 */
		static LinkageError failure(final ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError) {
				return (LinkageError) exception.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException) {
				error = new IllegalAccessError(exception.getMessage());
			}
			if (exception instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(exception.getMessage());
			}
			if (exception instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(exception.getMessage());
			}
			error.initCause(null == exception.getCause() ? exception : exception.getCause());
			return error;
		}
		/**
		 * The unchecked cast lets any Throwable, checked ones included, escape without wrapping or
		 * a throws clause; it never returns.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T)t;
		}
	}

}
