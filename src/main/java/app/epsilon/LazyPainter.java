/*
 * Builds a BinnedSampleIndex from a BoxTransforms on first use and hands back that same instance
 * on later calls. Four int values linked at run time steer the control flow of resolve. Each value
 * comes from calling ConstantDecoder.a through a method handle, once per slot, and is cached in a
 * shared five-cell table. Cell 1 holds the bootstrap handle that every value lookup shares, and a
 * failed link is cached too and rethrown on each later read.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class LazyPainter {
	private final BoxTransforms palette;
	private BinnedSampleIndex painter;
	private boolean resolved;

	LazyPainter(BoxTransforms palette) {
		this.palette = palette;
	}

	/**
	 * Only the first call uses counters, because create consumes it; later calls ignore it and
	 * return the cached painter. When thirdFlag yields a nonzero value, the first call returns
	 * right after building and skips the fourthFlag wait.
	 */
	BinnedSampleIndex resolve(StepCounter counters) {
		if (!resolved) {
			if (firstFlag() == 0) {
				while (secondFlag() != 0) {
				}
			}

			painter = BinnedSampleIndex.create(palette, counters);
			resolved = true;
			if (thirdFlag() != 0) {
				return painter;
			}
		}

		while (fourthFlag() != 0) {
		}

		return painter;
	}

	private static int firstFlag() {
		ConstantLinkage linked = ConstantLinkage.cells.get(0);
		if (linked == null)
			try {
				linked = ConstantLinkage.keep(0,
						ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
								-1_057_195_258_607_015_619L, -286_292_570),
						null);
			} catch (LinkageError failure) {
				// Caching the error makes every later call rethrow it through get instead of
				// retrying the bootstrap.
				linked = ConstantLinkage.keep(0, null, failure);
			}
		return (int) linked.get();
	}

	/**
	 * Looks up ConstantDecoder.a with the signature from bootstrapType. A
	 * ReflectiveOperationException is turned into a LinkageError by failure, so it can be cached
	 * like the other slots.
	 */
	private static MethodHandle bootstrapHandle() {
		ConstantLinkage linked = ConstantLinkage.cells.get(1);
		if (linked == null)
			try {
				linked = ConstantLinkage.keep(1,
						MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
			} catch (ReflectiveOperationException failure) {
				linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(failure));
			} catch (LinkageError failure) {
				linked = ConstantLinkage.keep(1, null, failure);
			}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static int secondFlag() {
		ConstantLinkage linked = ConstantLinkage.cells.get(2);
		if (linked == null)
			try {
				linked = ConstantLinkage.keep(2,
						ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class,
								3_650_695_812_055_097_258L, 909_044_246),
						null);
			} catch (LinkageError failure) {
				linked = ConstantLinkage.keep(2, null, failure);
			}
		return (int) linked.get();
	}

	private static int thirdFlag() {
		ConstantLinkage linked = ConstantLinkage.cells.get(3);
		if (linked == null)
			try {
				linked = ConstantLinkage.keep(3,
						ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class,
								4_101_751_321_849_075_377L, -856_071_172),
						null);
			} catch (LinkageError failure) {
				linked = ConstantLinkage.keep(3, null, failure);
			}
		return (int) linked.get();
	}

	private static int fourthFlag() {
		ConstantLinkage linked = ConstantLinkage.cells.get(4);
		if (linked == null)
			try {
				linked = ConstantLinkage.keep(4,
						ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class,
								3_738_199_593_293_761_390L, 1_741_566_764),
						null);
			} catch (LinkageError failure) {
				linked = ConstantLinkage.keep(4, null, failure);
			}
		return (int) linked.get();
	}

	private static final class ConstantLinkage {
		/**
		 * One slot per linked value, indexed 0 to 4 as used above; each entry is written at most
		 * once.
		 */
		static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(5);
		final Object value;
		final LinkageError error;

		ConstantLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static ConstantLinkage keep(int cell, Object value, LinkageError error) {
			// Only the first writer wins the compare-and-set. A thread that loses the race gets
			// the entry already stored, so all callers share one outcome.
			cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null)
				throw error;

			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
					throw new ClassCastException();

				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();

				return made;
			} catch (Error failure) {
				throw failure;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// The handle must take a Lookup first, as a bootstrap method does; otherwise
				// linking fails with BootstrapMethodError.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();

				// The result passes through identity on the requested class, which checks and
				// adapts it (for example unboxing to int when int.class is passed) before it is
				// boxed again as Object.
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error failure) {
				throw failure;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}

		/**
		 * Maps a reflective failure to a LinkageError: its cause if that already is one, otherwise
		 * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by type, falling back to
		 * IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException failure) {
			if (failure.getCause() instanceof LinkageError)
				return (LinkageError) failure.getCause();

			LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
			if (failure instanceof IllegalAccessException)
				error = new IllegalAccessError(failure.getMessage());

			if (failure instanceof NoSuchMethodException)
				error = new NoSuchMethodError(failure.getMessage());

			if (failure instanceof NoSuchFieldException)
				error = new NoSuchFieldError(failure.getMessage());

			error.initCause(failure.getCause() == null ? failure : failure.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
			throw (T) failure;
		}
	}
}
