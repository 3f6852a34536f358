/*
 * Checks a record of four longs against three floor values and the rule high >= low. A failed
 * check throws IllegalArgumentException with a message that is looked up, not written as a
 * literal. Each floor and the message come from a static accessor. The accessor resolves its value
 * once through a method handle found on Bootstraps and stores the outcome in a slot of
 * BoundsConstantCell.cells. A failed resolution is stored too, so its LinkageError is rethrown on
 * every later call and never retried.
 */
package app.epsilon;

public record Bounds(long first, long low, long high, long step) {
	public Bounds(long first, long low, long high, long step) {
		// The && chain stops at the first false test, so lowFloor() and stepFloor() are resolved
		// only when the earlier tests pass, and message() only on failure. A high equal to low
		// passes. A LinkageError raised while resolving a floor or the message escapes the
		// constructor in place of IllegalArgumentException.
		if (!(first > firstFloor() && low > lowFloor() && high >= low && step >= stepFloor())) throw new IllegalArgumentException(message());
		this.first = first;
		this.low = low;
		this.high = high;
		this.step = step;
	}

	private static final class BoundsConstantCell {
		/**
		 * Slots are 0 firstFloor, 1 object bootstrap, 2 lowFloor, 3 stepFloor, 4 message and 5
		 * string bootstrap, and each is filled at most once.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<BoundsConstantCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(6);
		final Object value;
		final LinkageError error;
		BoundsConstantCell(Object value, LinkageError error) { this.value = value; this.error = error; }
		static BoundsConstantCell keep(int cell, Object value, LinkageError error) {
			// compareAndSet fills only an empty slot. When threads race on the same constant, the
			// first store wins, every caller gets that one cell back, and any later result is
			// dropped.
			cells.compareAndSet(cell, null, new BoundsConstantCell(value, error));
			return cells.get(cell);
		}
		Object get() {
			if (error != null) throw error;
			return value;
		}
		/**
		 * Accepts the bootstrap result only if it is a CallSite whose target type equals
		 * arguments[2]. Any failure that is not an Error becomes a BootstrapMethodError.
		 */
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
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
				// The result passes through an identity handle of the class in arguments[2], which
				// converts it to that type. A result of another type (for a primitive, anything
				// but its wrapper) raises ClassCastException, and the catch below wraps that in
				// BootstrapMethodError.
				return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		/**
		 * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
		 * Otherwise the exception class picks the error, with IncompatibleClassChangeError as the
		 * fallback, and the original cause is attached, or the exception itself when there is no
		 * cause.
		 */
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
	private static java.lang.invoke.MethodType stringBootstrapType() {
		Class<?>[] parameters = new Class<?>[5];
		parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
		parameters[1] = String.class;
		parameters[2] = Class.class;
		parameters[3] = String.class;
		parameters[4] = int.class;
		return java.lang.invoke.MethodType.methodType(String.class, parameters);
	}
	private static String message() {
		BoundsConstantCell linked = BoundsConstantCell.cells.get(4);
		// The slot is read without a lock, so two threads can run the bootstrap at once. keep
		// makes both end up with the single stored cell.
		if (linked == null) try {
			linked = BoundsConstantCell.keep(4, BoundsConstantCell.constant(stringBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", String.class, "", -1251209293), null);
		} catch (LinkageError error) {
			linked = BoundsConstantCell.keep(4, null, error);
		}
		return (String) linked.get();
	}
	private static java.lang.invoke.MethodHandle stringBootstrap() {
		BoundsConstantCell linked = BoundsConstantCell.cells.get(5);
		if (linked == null) try {
			linked = BoundsConstantCell.keep(5, java.lang.invoke.MethodHandles.lookup().findStatic(Bootstraps.class, "a", (stringBootstrapType())), null);
		} catch (ReflectiveOperationException error) {
			linked = BoundsConstantCell.keep(5, null, BoundsConstantCell.failure(error));
		} catch (LinkageError error) {
			linked = BoundsConstantCell.keep(5, null, error);
		}
		return (java.lang.invoke.MethodHandle) linked.get();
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
		BoundsConstantCell linked = BoundsConstantCell.cells.get(1);
		if (linked == null) try {
			linked = BoundsConstantCell.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(Bootstraps.class, "a", (objectBootstrapType())), null);
		} catch (ReflectiveOperationException error) {
			linked = BoundsConstantCell.keep(1, null, BoundsConstantCell.failure(error));
		} catch (LinkageError error) {
			linked = BoundsConstantCell.keep(1, null, error);
		}
		return (java.lang.invoke.MethodHandle) linked.get();
	}
	private static long firstFloor() {
		BoundsConstantCell linked = BoundsConstantCell.cells.get(0);
		if (linked == null) try {
			linked = BoundsConstantCell.keep(0, BoundsConstantCell.constant(objectBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", long.class, 721840914461011124L, 1972490264), null);
		} catch (LinkageError error) {
			linked = BoundsConstantCell.keep(0, null, error);
		}
		return (long) linked.get();
	}
	private static long lowFloor() {
		BoundsConstantCell linked = BoundsConstantCell.cells.get(2);
		if (linked == null) try {
			linked = BoundsConstantCell.keep(2, BoundsConstantCell.constant(objectBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", long.class, -6597585126699841119L, -1995453305), null);
		} catch (LinkageError error) {
			linked = BoundsConstantCell.keep(2, null, error);
		}
		return (long) linked.get();
	}
	private static long stepFloor() {
		BoundsConstantCell linked = BoundsConstantCell.cells.get(3);
		if (linked == null) try {
			linked = BoundsConstantCell.keep(3, BoundsConstantCell.constant(objectBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", long.class, 4261067886410063599L, -399695746), null);
		} catch (LinkageError error) {
			linked = BoundsConstantCell.keep(3, null, error);
		}
		return (long) linked.get();
	}
}
