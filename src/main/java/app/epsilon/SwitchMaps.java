/*
 * SwitchMaps builds two int tables indexed by enum ordinal, one for LinkState and one for
 * UpdateOutcome, mapping each constant's ordinal to an int code. The static initializer fills both
 * tables once, when the class initializes. The first entry of each table is the literal 1, and the
 * others come from linkedIntN, which resolve ints through the handle for ConstantBootstrap.a and
 * cache each value or error in SwitchLinkCell.cells. Ordinals that receive no assignment keep the
 * default 0.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class SwitchMaps {
	/**
	 * Final and assigned exactly once, inside the static block, after the LinkState table is
	 * filled.
	 */
	static final int[] $SwitchMap$ac$epsilon$distribution$Updater$Outcome;
	/**
	 * Sized by LinkState.values().length, so every ordinal has a slot. This initializer runs
	 * before the static block because it appears first.
	 */
	static final int[] $SwitchMap$ac$epsilon$cloud$Link$State = new int[LinkState.values().length];

	static {
		// Each assignment has its own try, so a NoSuchFieldError for one constant leaves only that
		// slot at 0 and the rest still filled.
		try {
			// CONNECTED maps to the literal 1; each other LinkState constant takes its code from
			// its own linkedIntN.
			$SwitchMap$ac$epsilon$cloud$Link$State[LinkState.CONNECTED.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {}
		try {
			// Only NoSuchFieldError is caught. Any other LinkageError from linkedInt0, such as a
			// cached BootstrapMethodError, escapes the static block and SwitchMaps fails to
			// initialize, with later uses throwing NoClassDefFoundError.
			$SwitchMap$ac$epsilon$cloud$Link$State[LinkState.CONNECTING.ordinal()] = linkedInt0();
		} catch (NoSuchFieldError ignored) {}
		try {
			$SwitchMap$ac$epsilon$cloud$Link$State[LinkState.RECONNECTING.ordinal()] = linkedInt1();
		} catch (NoSuchFieldError ignored) {}
		try {
			$SwitchMap$ac$epsilon$cloud$Link$State[LinkState.DISCONNECTED.ordinal()] = linkedInt2();
		} catch (NoSuchFieldError ignored) {}
		// Allocated only after the LinkState table is complete; its length follows
		// UpdateOutcome.values(), one slot per constant.
		$SwitchMap$ac$epsilon$distribution$Updater$Outcome = new int[UpdateOutcome.values().length];
		try {
			// UPDATED takes the literal 1, like CONNECTED; the other five outcomes use linkedInt3
			// to linkedInt7.
			$SwitchMap$ac$epsilon$distribution$Updater$Outcome[UpdateOutcome.UPDATED.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {}
		try {
			$SwitchMap$ac$epsilon$distribution$Updater$Outcome[UpdateOutcome.UP_TO_DATE.ordinal()] = linkedInt3();
		} catch (NoSuchFieldError ignored) {}
		try {
			$SwitchMap$ac$epsilon$distribution$Updater$Outcome[UpdateOutcome.DOWNLOAD_FAILED.ordinal()] = linkedInt4();
		} catch (NoSuchFieldError ignored) {}
		try {
			$SwitchMap$ac$epsilon$distribution$Updater$Outcome[UpdateOutcome.VERIFY_FAILED.ordinal()] = linkedInt5();
		} catch (NoSuchFieldError ignored) {}
		try {
			$SwitchMap$ac$epsilon$distribution$Updater$Outcome[UpdateOutcome.CHECK_FAILED.ordinal()] = linkedInt6();
		} catch (NoSuchFieldError ignored) {}
		try {
			$SwitchMap$ac$epsilon$distribution$Updater$Outcome[UpdateOutcome.DISABLED.ordinal()] = linkedInt7();
		} catch (NoSuchFieldError ignored) {}
	}

	/**
	 * Cell 0 caches this constant. On the first call it is resolved through bootstrapHandle and
	 * constant, and a LinkageError is stored in its place so get() rethrows it every time.
	 */
	private static int linkedInt0() {
		SwitchMaps.SwitchLinkCell resolved = SwitchMaps.SwitchLinkCell.cells.get(0);
		if (resolved == null) {
			try {
				resolved = SwitchMaps.SwitchLinkCell.keep(0, SwitchMaps.SwitchLinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -3354913779904605954L, 1690026508), null);
			} catch (LinkageError error) {
				resolved = SwitchMaps.SwitchLinkCell.keep(0, null, error);
			}
		}
		return (int) resolved.get();
	}

	/**
	 * Cell 1 holds the shared handle, so linkedInt1 to linkedInt7 are stored one cell higher, in
	 * cells 2 to 8. The handle is looked up with this class's Lookup, and a failed findStatic
	 * becomes a LinkageError through failure.
	 */
	private static MethodHandle bootstrapHandle() {
		SwitchMaps.SwitchLinkCell resolved = SwitchMaps.SwitchLinkCell.cells.get(1);
		if (resolved == null) {
			try {
				resolved = SwitchMaps.SwitchLinkCell.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				resolved = SwitchMaps.SwitchLinkCell.keep(1, null, SwitchMaps.SwitchLinkCell.failure(error));
			} catch (LinkageError error) {
				resolved = SwitchMaps.SwitchLinkCell.keep(1, null, error);
			}
		}
		return (MethodHandle) resolved.get();
	}

	private static MethodType bootstrapType() {
		// Lookup, name, result class, long and int: the same order in which constant passes its
		// arguments.
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static int linkedInt1() {
		SwitchMaps.SwitchLinkCell resolved = SwitchMaps.SwitchLinkCell.cells.get(2);
		if (resolved == null) {
			try {
				resolved = SwitchMaps.SwitchLinkCell.keep(2, SwitchMaps.SwitchLinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -538738754258462479L, -393860746), null);
			} catch (LinkageError error) {
				resolved = SwitchMaps.SwitchLinkCell.keep(2, null, error);
			}
		}
		return (int) resolved.get();
	}

	private static int linkedInt2() {
		SwitchMaps.SwitchLinkCell resolved = SwitchMaps.SwitchLinkCell.cells.get(3);
		if (resolved == null) {
			try {
				resolved = SwitchMaps.SwitchLinkCell.keep(3, SwitchMaps.SwitchLinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -1295027951765578990L, 1493746592), null);
			} catch (LinkageError error) {
				resolved = SwitchMaps.SwitchLinkCell.keep(3, null, error);
			}
		}
		return (int) resolved.get();
	}

	private static int linkedInt3() {
		SwitchMaps.SwitchLinkCell resolved = SwitchMaps.SwitchLinkCell.cells.get(4);
		if (resolved == null) {
			try {
				resolved = SwitchMaps.SwitchLinkCell.keep(4, SwitchMaps.SwitchLinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -5969776605616032541L, 631136673), null);
			} catch (LinkageError error) {
				resolved = SwitchMaps.SwitchLinkCell.keep(4, null, error);
			}
		}
		return (int) resolved.get();
	}

	private static int linkedInt4() {
		SwitchMaps.SwitchLinkCell resolved = SwitchMaps.SwitchLinkCell.cells.get(5);
		if (resolved == null) {
			try {
				resolved = SwitchMaps.SwitchLinkCell.keep(5, SwitchMaps.SwitchLinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -8178058519069822428L, 1178901461), null);
			} catch (LinkageError error) {
				resolved = SwitchMaps.SwitchLinkCell.keep(5, null, error);
			}
		}
		return (int) resolved.get();
	}

	private static int linkedInt5() {
		SwitchMaps.SwitchLinkCell resolved = SwitchMaps.SwitchLinkCell.cells.get(6);
		if (resolved == null) {
			try {
				resolved = SwitchMaps.SwitchLinkCell.keep(6, SwitchMaps.SwitchLinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -4523941211825993434L, 592119938), null);
			} catch (LinkageError error) {
				resolved = SwitchMaps.SwitchLinkCell.keep(6, null, error);
			}
		}
		return (int) resolved.get();
	}

	private static int linkedInt6() {
		SwitchMaps.SwitchLinkCell resolved = SwitchMaps.SwitchLinkCell.cells.get(7);
		if (resolved == null) {
			try {
				resolved = SwitchMaps.SwitchLinkCell.keep(7, SwitchMaps.SwitchLinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -5033781173139364779L, 634055427), null);
			} catch (LinkageError error) {
				resolved = SwitchMaps.SwitchLinkCell.keep(7, null, error);
			}
		}
		return (int) resolved.get();
	}

	private static int linkedInt7() {
		SwitchMaps.SwitchLinkCell resolved = SwitchMaps.SwitchLinkCell.cells.get(8);
		if (resolved == null) {
			try {
				resolved = SwitchMaps.SwitchLinkCell.keep(8, SwitchMaps.SwitchLinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -326650911094936568L, -438074653), null);
			} catch (LinkageError error) {
				resolved = SwitchMaps.SwitchLinkCell.keep(8, null, error);
			}
		}
		return (int) resolved.get();
	}

	/** Caches each lazily resolved constant, or the linkage error it failed with. */
	private static final class SwitchLinkCell {
		final Object value;
		final LinkageError error;
		/**
		 * Nine slots in all, one for each linkedIntN plus the handle; AtomicReferenceArray gives
		 * each slot an atomic compareAndSet.
		 */
		static final AtomicReferenceArray<SwitchMaps.SwitchLinkCell> cells = new AtomicReferenceArray<>(9);

		SwitchLinkCell(Object value,  LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		 static SwitchMaps.SwitchLinkCell keep(int index,  Object value,  LinkageError error)
		{
			// The compareAndSet succeeds only on an empty slot, so the earliest stored cell is
			// kept and a late caller gets that cell back instead of its own.
			SwitchMaps.SwitchLinkCell.cells.compareAndSet(index, null, new SwitchMaps.SwitchLinkCell(value, error));
			return SwitchMaps.SwitchLinkCell.cells.get(index);
		}

		Object get()
		{
			// A stored error is thrown again as the same object; the constant is never re-resolved
			// after a failure.
			if(this.error != null)throw this.error;
			return this.value;
		}

		 static Object site(MethodHandle handle, Object... arguments)
		{
			java.lang.Object result = null;
			try
			{
				result = handle.invokeWithArguments(arguments);
				if(!(result instanceof java.lang.invoke.CallSite))
					throw (java.lang.Throwable)new java.lang.ClassCastException();
				// Accepts only a CallSite whose target has exactly the type in arguments[2]; other
				// results raise an exception that the catch wraps in BootstrapMethodError.
				if(!java.lang.invoke.CallSite.class.cast(result).getTarget().type().equals(arguments[2]))
					throw (java.lang.Throwable)new WrongMethodTypeException();
			}
			catch(java.lang.Error error) { throw error; }
			catch(final java.lang.Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
			return result;
		}

		 static Object constant(MethodHandle handle, Object... arguments)
		{
			java.lang.Object result = null;
			try
			{
				// A handle that cannot take a Lookup as the first of at least two parameters is
				// rejected before it runs.
				if(handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
					throw (java.lang.Throwable)new BootstrapMethodError();
				// identity(arguments[2]) invoked with invoke converts the Object result to int and
				// boxes it again, so a null or non-Integer result throws. That is not an Error, so
				// the catch wraps it in BootstrapMethodError, which linkedIntN can cache.
				result = MethodHandles.identity((Class<?>)arguments[2]).invoke(handle.invokeWithArguments(arguments));
			}
			catch(java.lang.Error error) { throw error; }
			catch(final java.lang.Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
			return result;
		}

		 static LinkageError failure(ReflectiveOperationException failure)
		{
			// A LinkageError cause is handed back directly. Otherwise a fresh error matching the
			// reflective exception is built, with the original cause, or the exception itself,
			// chained.
			if(failure.getCause() instanceof java.lang.LinkageError)
				return (LinkageError)failure.getCause();
			java.lang.LinkageError linkageError;
			linkageError = new IncompatibleClassChangeError(failure.getMessage());
			if(failure instanceof java.lang.IllegalAccessException)
				linkageError = new IllegalAccessError(failure.getMessage());
			if(failure instanceof java.lang.NoSuchMethodException)
				linkageError = new NoSuchMethodError(failure.getMessage());
			if(failure instanceof java.lang.NoSuchFieldException)
				linkageError = new NoSuchFieldError(failure.getMessage());
			linkageError.initCause(failure.getCause() != null ? failure.getCause() : failure);
			return linkageError;
		}

		 static <T extends java.lang.Throwable> RuntimeException pass(Throwable throwable)throws T
		{
			// T is erased, so this rethrows any Throwable without a throws clause for checked
			// types.
			throw (T)throwable;
		}
	}

}
