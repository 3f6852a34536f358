package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/// A clip point with an optional lower limit.
record ClipBounds(double x, double y, double z, double limit, boolean bounded) {
	/**
	 * An absolute context gives an unbounded point at the context position. Otherwise the point is
	 * the handle's step position, with the lower limit applied.
	 */
	static ClipBounds fromEntity(StepCollision handle) {
		TeleportBatch context = handle.context();
		if (context.isAbsolute()) {
			return ClipBounds.unbounded(context.x(), context.y(), context.z());
		} else {
			return ClipBounds.bounded(handle.stepX(), handle.stepY(), handle.stepZ());
		}
	}

	static ClipBounds unbounded(double x, double y, double z) {
		// The limit is stored here but never used, because clampOutside and floorAt check bounded
		// first.
		return new ClipBounds(x, y, z, constant$0(), false);
	}

	static ClipBounds bounded(double x, double y, double z) {
		return new ClipBounds(x, y, z, constant$1(), true);
	}

	/**
	 * Any axis other than 0 or 1 yields z, including negative values.
	 */
	double component(int axis) {
		return switch (axis) {
		case 0 -> x;
		case 1 -> y;
		default -> z;
		};
	}

	double distanceTo(double x, double y, double z) {
		// Passes the offset from this point to MathHelper.lengthSquared; no square root is taken
		// here.
		return MathHelper.lengthSquared(x - this.x, y - this.y, z - this.z);
	}

	/// Replaces values at or below the limit when bounded
	double clampOutside(double value) {
		// The replacement value comes from slot 7, not from limit. A NaN value fails the
		// comparison and is returned unchanged.
		return bounded && value <= limit ? constant$6() : value;
	}

	/// Raises the value to the limit when bounded
	double floorAt(double value) {
		// With a limit of 2.0, an input of 1.5 becomes 2.0 and 3.0 stays 3.0. A NaN value stays
		// NaN.
		return bounded ? Math.max(limit, value) : value;
	}

	private static double constant$0() {
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage$.keep(0,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", double.class, 2741882109216339883L,
								-945418374),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(0, null, error);
			}
		}
		return (double) linked.get();
	}

	private static MethodHandle handle$0() {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", type$0()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType type$0() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static double constant$1() {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage$.keep(2,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", double.class, 868241226594389064L,
								454859504),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(2, null, error);
			}
		}
		return (double) linked.get();
	}

	private static double constant$6() {
		Linkage$ linked = Linkage$.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage$.keep(7,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", double.class, -1860512794122781833L,
								-394973518),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(7, null, error);
			}
		}
		return (double) linked.get();
	}

	/// Lazily resolved constants, cached per slot.
	private static final class Linkage$ {
		/**
		 * These slots are separate from the ones in CollisionResolver. Slots 3 to 6 stay unused
		 * here.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(8);
		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage$ keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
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

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
