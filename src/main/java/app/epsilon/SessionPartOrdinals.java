/*
 * Builds, once when the class initialises, a table indexed by Part ordinal that gives four Part
 * constants their case numbers. OTHER is set to 1 directly. The other three numbers come from
 * accessors that resolve them through a handle on Bootstraps and cache the result or the failure
 * in SwitchConstantCell.cells. Parts that are never assigned keep the default 0.
 */
package app.epsilon;

// Case indices for switches over Part.
class SessionPartOrdinals {
	/**
	 * The size is taken from Part.values() at initialisation, so the table covers every Part
	 * ordinal present at run time.
	 */
	static final int[] $SwitchMap$ac$epsilon$session$Part = new int[Part.values().length];

	static {
		// Each assignment has its own try, so a Part constant missing at run time only leaves its
		// slot at 0. Only NoSuchFieldError is caught. Another LinkageError from an accessor, such
		// as a BootstrapMethodError, escapes the static block and makes initialisation of this
		// class fail.
		try { $SwitchMap$ac$epsilon$session$Part[Part.OTHER.ordinal()] = 1; } catch (NoSuchFieldError e) {}
		try { $SwitchMap$ac$epsilon$session$Part[Part.SPECIAL.ordinal()] = firstOrdinal(); } catch (NoSuchFieldError e) {}
		try { $SwitchMap$ac$epsilon$session$Part[Part.MOVEMENT.ordinal()] = secondOrdinal(); } catch (NoSuchFieldError e) {}
		try { $SwitchMap$ac$epsilon$session$Part[Part.INTERACTION.ordinal()] = thirdOrdinal(); } catch (NoSuchFieldError e) {}
	}

	private static final class SwitchConstantCell {
		/**
		 * Slots are 0 firstOrdinal, 1 object bootstrap, 2 secondOrdinal and 3 thirdOrdinal.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<SwitchConstantCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;
		SwitchConstantCell(Object value, LinkageError error) { this.value = value; this.error = error; }
		static SwitchConstantCell keep(int cell, Object value, LinkageError error) {
			// Only an empty slot is filled, so racing callers all return the first cell stored.
			cells.compareAndSet(cell, null, new SwitchConstantCell(value, error));
			return cells.get(cell);
		}
		Object get() {
			if (error != null) throw error;
			return value;
		}
		static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
				if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
			try {
				// The bootstrap must take a Lookup first. Its result is converted to the class in
				// arguments[2], and anything that fails and is not an Error is wrapped in
				// BootstrapMethodError.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
	}
	private static java.lang.invoke.MethodType objectBootstrapType() {
		Class<?>[] parameters = new Class<?>[5];
		parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
		parameters[1] = String.class;
		parameters[2] = Class.class;
		parameters[3] = long.class;
		parameters[4] = int.class;
		return java.lang.invoke.MethodType.methodType(Object.class, parameters);
	}
	private static java.lang.invoke.MethodHandle objectBootstrap() {
		SwitchConstantCell linked = SwitchConstantCell.cells.get(1);
		// All three ordinal accessors share this handle, so it is looked up once. If the lookup
		// fails, the error is cached here, and each ordinal accessor that calls this method
		// catches it and caches it again in its own slot.
		if (linked == null) try {
			linked = SwitchConstantCell.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(Bootstraps.class, "a", (objectBootstrapType())), null);
		} catch (ReflectiveOperationException error) {
			linked = SwitchConstantCell.keep(1, null, SwitchConstantCell.failure(error));
		} catch (LinkageError error) {
			linked = SwitchConstantCell.keep(1, null, error);
		}
		return (java.lang.invoke.MethodHandle) linked.get();
	}
	private static int firstOrdinal() {
		SwitchConstantCell linked = SwitchConstantCell.cells.get(0);
		if (linked == null) try {
			// int.class means only an Integer result is accepted, and the cast on return unboxes
			// it.
			linked = SwitchConstantCell.keep(0, SwitchConstantCell.constant(objectBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", int.class, -6643976840454990564L, -1507646624), null);
		} catch (LinkageError error) {
			linked = SwitchConstantCell.keep(0, null, error);
		}
		return (int) linked.get();
	}
	private static int secondOrdinal() {
		SwitchConstantCell linked = SwitchConstantCell.cells.get(2);
		if (linked == null) try {
			linked = SwitchConstantCell.keep(2, SwitchConstantCell.constant(objectBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", int.class, -5618973077327509991L, -1578107379), null);
		} catch (LinkageError error) {
			linked = SwitchConstantCell.keep(2, null, error);
		}
		return (int) linked.get();
	}
	private static int thirdOrdinal() {
		SwitchConstantCell linked = SwitchConstantCell.cells.get(3);
		if (linked == null) try {
			linked = SwitchConstantCell.keep(3, SwitchConstantCell.constant(objectBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", int.class, 3617151790657342858L, -2001971990), null);
		} catch (LinkageError error) {
			linked = SwitchConstantCell.keep(3, null, error);
		}
		return (int) linked.get();
	}

}
