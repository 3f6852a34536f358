/*
 * Picks how to obtain a channel's round-trip time. A class-name probe runs once, during class
 * initialization, and decides whether to call EpollRtt or return a long constant. The class name
 * and the constant each come from a bootstrap handle on ConstantDecoder, one handle for longs and
 * one for strings. Both are cached per slot in the nested LinkCell array, so each is built at most
 * once.
 */
package app.epsilon;

import io.netty.channel.Channel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class RttSelector {
	/**
	 * Computed once during static initialization and never updated afterwards.
	 */
	private static final boolean epollAvailable = isEpollPresent();

	private RttSelector() {
	}

	/**
	 * When the probe fails, EpollRtt is never referenced, so its Netty epoll types are never
	 * loaded.
	 */
	static long getRtt(Channel channel) {
		return epollAvailable ? EpollRtt.readRtt(channel) : longValue();
	}

	/**
	 * forName with initialize=false only loads the class without running its static initializers.
	 * A ClassNotFoundException or any LinkageError means absent, including a LinkageError thrown
	 * while building the class name itself.
	 */
	private static boolean isEpollPresent() {
		try {
			Class.forName(stringValue(), false, RttSelector.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

	/**
	 * Cell 0 caches the fallback long returned when epoll is unavailable. It is built once through
	 * the long bootstrap in cell 1.
	 */
	private static long longValue() {
		LinkCell linked = LinkCell.cells.get(0);
		if (linked == null) {
			try {
				linked = LinkCell.keep(0, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class,
						4848964739466666455L, -6787339), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(0, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * Cell 1 caches the long-returning variant of ConstantDecoder's "a"; reflective failures are
	 * stored as LinkageErrors via failure().
	 */
	private static MethodHandle bootstrapHandle() {
		LinkCell linked = LinkCell.cells.get(1);
		if (linked == null) {
			try {
				linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a",
						bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = LinkCell.keep(1, null, LinkCell.failure(error));
			} catch (LinkageError error) {
				linked = LinkCell.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Cell 2 caches the name passed to the probe. It uses the string bootstrap from cell 3, not
	 * the long one, because the fourth argument here is a String.
	 */
	private static String stringValue() {
		LinkCell linked = LinkCell.cells.get(2);
		if (linked == null) {
			try {
				linked = LinkCell.keep(2, LinkCell.constant(stringBootstrapHandle(), MethodHandles.lookup(), "",
						String.class, "", 1766381452), null);
			} catch (LinkageError error) {
				linked = LinkCell.keep(2, null, error);
			}
		}
		return (String) linked.get();
	}

	/**
	 * Same method name "a", but a different signature from bootstrapHandle, so it is resolved and
	 * cached separately in cell 3.
	 */
	private static MethodHandle stringBootstrapHandle() {
		LinkCell linked = LinkCell.cells.get(3);
		if (linked == null) {
			try {
				linked = LinkCell.keep(3, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a",
						stringBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = LinkCell.keep(3, null, LinkCell.failure(error));
			} catch (LinkageError error) {
				linked = LinkCell.keep(3, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * The fourth parameter is String rather than long and the return type is String, which matches
	 * the arguments stringValue passes.
	 */
	private static MethodType stringBootstrapType() {
		Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, String.class, Integer.TYPE};
		return MethodType.methodType(String.class, parameters);
	}

	// Lazily links constants through the bootstrap and keeps each value or linkage error in its cell.
	private static final class LinkCell {
		/**
		 * Cell 0 holds the long, 1 the long bootstrap, 2 the class name, and 3 the string
		 * bootstrap.
		 */
		static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray(4);
		final Object value;
		final LinkageError error;

		LinkCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Publish once: compareAndSet keeps the first cell, and the re-read hands every caller
		 * that same cell.
		 */
		static LinkCell keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new LinkCell(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * Validates that the bootstrap produced a CallSite whose target type equals arguments[2];
		 * any non-Error throwable becomes a BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				} else {
					return made;
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * The requested class in arguments[2] drives the final conversion through identity, for
		 * example String.class for the class name or long.class for the fallback.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps each reflective exception to its LinkageError counterpart so it can sit in a cell
		 * and be rethrown by get().
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			} else {
				LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
				if (thrown instanceof IllegalAccessException) {
					error = new IllegalAccessError(thrown.getMessage());
				}

				if (thrown instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(thrown.getMessage());
				}

				if (thrown instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(thrown.getMessage());
				}

				error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
				return error;
			}
		}

		/**
		 * Rethrows any throwable unchecked; the unchecked cast to T is what removes the
		 * compile-time check.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
