/*
 * Fills a lookup table indexed by ProtocolSite ordinal, once, when the class initializes. PRIMARY
 * maps to 1, and SECONDARY and TERTIARY map to ints linked at run time through ConstantDecoder.a,
 * while slots for other constants stay 0. Each linked int is fetched once and cached in a
 * three-cell table, where cell 1 holds the bootstrap handle both lookups share. A link failure is
 * cached and rethrown on each later read.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class SiteSwitchMap {
	/**
	 * Sized from values() so any ordinal can index it; unassigned slots read 0.
	 */
	static final int[] $SwitchMap$ac$epsilon$session$Protocol$Site = new int[ProtocolSite.values().length];

	static {
		// Each assignment has its own catch, so a missing enum constant, which raises
		// NoSuchFieldError, leaves only its own slot at 0 and lets the rest be filled.
		try {
			$SwitchMap$ac$epsilon$session$Protocol$Site[ProtocolSite.PRIMARY.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$ac$epsilon$session$Protocol$Site[ProtocolSite.SECONDARY.ordinal()] = firstLinked();
		} catch (NoSuchFieldError ignored) {
		}
		try {
			// A LinkageError other than NoSuchFieldError from secondLinked is not caught here and
			// fails class initialization.
			$SwitchMap$ac$epsilon$session$Protocol$Site[ProtocolSite.TERTIARY.ordinal()] = secondLinked();
		} catch (NoSuchFieldError ignored) {
		}
	}

	private static int firstLinked() {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null)
			try {
				linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
						4_949_828_569_975_798_940L, 680_092_705), null);
			} catch (LinkageError failure) {
				linked = Linkage.keep(0, null, failure);
			}
		return (int) linked.get();
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null)
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()),
						null);
			} catch (ReflectiveOperationException failure) {
				linked = Linkage.keep(1, null, Linkage.failure(failure));
			} catch (LinkageError failure) {
				linked = Linkage.keep(1, null, failure);
			}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static int secondLinked() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null)
			try {
				linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class,
						-1_839_907_704_760_704_598L, 1_598_143_026), null);
			} catch (LinkageError failure) {
				linked = Linkage.keep(2, null, failure);
			}
		return (int) linked.get();
	}

	private static final class Linkage {
		/**
		 * Cells: 0 for firstLinked, 1 for the bootstrap handle, 2 for secondLinked.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// Each cell is written at most once; a thread that loses the race reads back the
			// stored entry.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A cached failure is rethrown as the same error object on every call.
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
			// Rejects a handle whose first parameter is not a Lookup before invoking it.
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();

				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error failure) {
				throw failure;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}

		/**
		 * If the cause is already a LinkageError it is returned as is. Otherwise the exception
		 * type picks the error class, and the original cause, or the exception itself, becomes
		 * that error's cause.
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
