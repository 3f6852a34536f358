/*
 * Loads plugin classes from the given URLs over the platform loader, but sends names that match a
 * set of looked-up strings to the loader that loaded Host. loadClass tests each name against three
 * prefixes and one infix, and polls four int flags along the way. Every string and flag comes from
 * a private accessor that resolves it once through a handle on Bootstraps. The accessor caches the
 * value, or the LinkageError, in LoaderConstantCell.cells. The first class load triggers these
 * lookups, and a failed lookup is rethrown on every later load that reaches it.
 */
package app.epsilon;

import java.net.URL;
import java.net.URLClassLoader;

final class PluginClassLoader extends URLClassLoader {
	/**
	 * With the platform loader as parent, super.loadClass sees only platform classes and these
	 * URLs, not the application class path.
	 */
	PluginClassLoader(URL[] urls) { super(urls, ClassLoader.getPlatformClassLoader()); }
	// Names matching the configured patterns go to the host's loader; the rest load here, over the platform loader.
	@Override protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// Traced through the labels, a name that starts with prefixA() but lacks infixB() goes to
		// the Host loader. A name that starts with prefixC() or prefixD() also ends at the Host
		// loader, whichever way the flag tests go. Every other name, including a prefixA() name
		// that contains infixB(), goes to super.loadClass with resolve.
		delegate: {
			scan: {
				if (name.startsWith(prefixA())) {
					if (flagOne() == 0) for (;;) if (flagTwo() == 0) break;
					// break delegate skips the prefix checks below and lands on the Host-loader
					// return at the end of the method.
					if (!name.contains(infixB())) break delegate;
					// Both paths meet at the prefixC() check. break scan jumps there directly,
					// while the other path runs the loop below first.
					if (flagThree() != 0) break scan;
				}
				// Each for(;;) in this method exits only when the flag it polls reads zero, and
				// each flag value stays fixed once first resolved.
				for (;;) if (flagOne() == 0) break;
			}
			if (!name.startsWith(prefixC())) {
				if (flagFour() == 0) for (;;) if (flagThree() == 0) break;
				// This is the only branch where loading stays in this loader, parent-first through
				// the platform loader and then these URLs.
				if (!name.startsWith(prefixD())) return super.loadClass(name, resolve);
				// Either value of flagTwo() gives the same loader, because a zero falls out of the
				// delegate block to the return at the end.
				if (flagTwo() != 0) return Host.class.getClassLoader().loadClass(name);
			}
		}
		for (;;) if (flagFour() == 0) break;
		// Host-loaded names are requested without the resolve flag. A ClassNotFoundException from
		// that loader passes straight to the caller.
		return Host.class.getClassLoader().loadClass(name);
	}

	private static final class LoaderConstantCell {
		/**
		 * Slots are 0 prefixA, 1 string bootstrap, 2 flagOne, 3 object bootstrap, 4 flagTwo, 5
		 * infixB, 6 flagThree, 7 prefixC, 8 flagFour and 9 prefixD.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<LoaderConstantCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(10);
		final Object value;
		final LinkageError error;
		LoaderConstantCell(Object value, LinkageError error) { this.value = value; this.error = error; }
		static LoaderConstantCell keep(int cell, Object value, LinkageError error) {
			// The first store wins. A thread that loses the race discards its own result and
			// returns the stored cell.
			cells.compareAndSet(cell, null, new LoaderConstantCell(value, error));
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
				// The bootstrap must take at least two parameters with a Lookup first. Its result
				// is then converted to the class in arguments[2], and a mismatch ends as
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
			// A LinkageError cause is reused directly. Otherwise the reflective exception's class
			// chooses the error, falling back to IncompatibleClassChangeError.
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
	private static String prefixA() {
		LoaderConstantCell linked = LoaderConstantCell.cells.get(0);
		if (linked == null) try {
			linked = LoaderConstantCell.keep(0, LoaderConstantCell.constant(stringBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", String.class, "", 432350760), null);
		} catch (LinkageError error) {
			linked = LoaderConstantCell.keep(0, null, error);
		}
		return (String) linked.get();
	}
	private static java.lang.invoke.MethodHandle stringBootstrap() {
		LoaderConstantCell linked = LoaderConstantCell.cells.get(1);
		if (linked == null) try {
			linked = LoaderConstantCell.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(Bootstraps.class, "a", (stringBootstrapType())), null);
		} catch (ReflectiveOperationException error) {
			linked = LoaderConstantCell.keep(1, null, LoaderConstantCell.failure(error));
		} catch (LinkageError error) {
			linked = LoaderConstantCell.keep(1, null, error);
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
		LoaderConstantCell linked = LoaderConstantCell.cells.get(3);
		if (linked == null) try {
			linked = LoaderConstantCell.keep(3, java.lang.invoke.MethodHandles.lookup().findStatic(Bootstraps.class, "a", (objectBootstrapType())), null);
		} catch (ReflectiveOperationException error) {
			linked = LoaderConstantCell.keep(3, null, LoaderConstantCell.failure(error));
		} catch (LinkageError error) {
			linked = LoaderConstantCell.keep(3, null, error);
		}
		return (java.lang.invoke.MethodHandle) linked.get();
	}
	private static int flagOne() {
		LoaderConstantCell linked = LoaderConstantCell.cells.get(2);
		if (linked == null) try {
			// int.class sends the result through an int identity handle, so only an Integer is
			// accepted, and the cast on return unboxes it.
			linked = LoaderConstantCell.keep(2, LoaderConstantCell.constant(objectBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", int.class, -7146815782850127083L, -409566661), null);
		} catch (LinkageError error) {
			linked = LoaderConstantCell.keep(2, null, error);
		}
		return (int) linked.get();
	}
	private static int flagTwo() {
		LoaderConstantCell linked = LoaderConstantCell.cells.get(4);
		if (linked == null) try {
			linked = LoaderConstantCell.keep(4, LoaderConstantCell.constant(objectBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", int.class, -5527996091949224595L, 941865720), null);
		} catch (LinkageError error) {
			linked = LoaderConstantCell.keep(4, null, error);
		}
		return (int) linked.get();
	}
	private static String infixB() {
		LoaderConstantCell linked = LoaderConstantCell.cells.get(5);
		if (linked == null) try {
			linked = LoaderConstantCell.keep(5, LoaderConstantCell.constant(stringBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", String.class, "", -1860796821), null);
		} catch (LinkageError error) {
			linked = LoaderConstantCell.keep(5, null, error);
		}
		return (String) linked.get();
	}
	private static int flagThree() {
		LoaderConstantCell linked = LoaderConstantCell.cells.get(6);
		if (linked == null) try {
			linked = LoaderConstantCell.keep(6, LoaderConstantCell.constant(objectBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", int.class, -52971652596157697L, 1968789606), null);
		} catch (LinkageError error) {
			linked = LoaderConstantCell.keep(6, null, error);
		}
		return (int) linked.get();
	}
	private static String prefixC() {
		LoaderConstantCell linked = LoaderConstantCell.cells.get(7);
		if (linked == null) try {
			linked = LoaderConstantCell.keep(7, LoaderConstantCell.constant(stringBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", String.class, "", 1446251308), null);
		} catch (LinkageError error) {
			linked = LoaderConstantCell.keep(7, null, error);
		}
		return (String) linked.get();
	}
	private static int flagFour() {
		LoaderConstantCell linked = LoaderConstantCell.cells.get(8);
		if (linked == null) try {
			linked = LoaderConstantCell.keep(8, LoaderConstantCell.constant(objectBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", int.class, -1723011280139578258L, -1787230181), null);
		} catch (LinkageError error) {
			linked = LoaderConstantCell.keep(8, null, error);
		}
		return (int) linked.get();
	}
	private static String prefixD() {
		LoaderConstantCell linked = LoaderConstantCell.cells.get(9);
		if (linked == null) try {
			linked = LoaderConstantCell.keep(9, LoaderConstantCell.constant(stringBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", String.class, "", 2086263916), null);
		} catch (LinkageError error) {
			linked = LoaderConstantCell.keep(9, null, error);
		}
		return (String) linked.get();
	}
}
