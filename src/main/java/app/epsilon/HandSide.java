package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Immutable renewal state; advance returns a new value or EMPTY and never changes this one.
 */
public record HandSide(long since, int attempts, boolean pinned) {

	public static final HandSide EMPTY;
	/**
	 * Initialised before the static block below, so both keys are linked before EMPTY is built; a
	 * LinkageError here fails class initialisation.
	 */
	static final int INT_KEY = intKey();
	private static final long LONG_KEY = longKey();

	static {
		EMPTY = new HandSide(emptySince(), 0, false);
	}

	/**
	 * True only when since is at least minSince(), attempts is below maxAttempts() and budget lies
	 * within renewWindow() of since.
	 */
	public boolean canRenew(Tick tick) {
		boolean renewable;
		decided: {
			if (since >= minSince()) {
				// Each guard loop repeats until its guard yields zero and never changes the result
				// being computed.
				if (guardBranch() == 0) {
					while (true) {
						if (guardLoop() == 0) {
							break;
						}
					}
				}
				if (attempts < maxAttempts()) {
					if (guardExit() == 0) {
						while (true) {
							if (guardLoop() == 0) {
								break;
							}
						}
					}
					// Long subtraction, which wraps around if budget and since are far apart.
					if (tick.budget() - since <= renewWindow()) {
						if (guardExit() == 0) {
							while (true) {
								if (guardStall() == 0) {
									break;
								}
							}
						}
						renewable = true;
						break decided;
					}
				}
			}
			renewable = false;
			// Both exits return the same value; the guard only decides whether the loop below
			// runs.
			if (guardExit() != 0) {
				return renewable;
			}
		}
		while (true) {
			if (guardStall() == 0) {
				break;
			}
		}
		return renewable;
	}

	/**
	 * Live needs both pinned and canRenew(tick), so an unpinned state is never live.
	 */
	public boolean isLive(Tick tick) {
		boolean live;
		decided: {
			if (pinned) {
				if (guardStall() == 0) {
					while (true) {
						if (guardStall() == 0) {
							break;
						}
					}
				}
				if (canRenew(tick)) {
					if (guardLoop() == 0) {
						while (true) {
							if (guardLoop() == 0) {
								break;
							}
						}
					}
					live = true;
					break decided;
				}
			}
			live = false;
			if (guardExit() != 0) {
				return live;
			}
		}
		while (true) {
			if (guardBranch() == 0) {
				break;
			}
		}
		return live;
	}

	/**
	 * RESET never reads tick, so it accepts a null tick; any other transition, null included, goes
	 * through START handling or canRenew.
	 */
	public HandSide advance(Transition t, Tick tick) {
		if (t == Transition.RESET) {
			if (guardBranch() == 0) {
				while (true) {
					if (guardLoop() == 0) {
						break;
					}
				}
			}
			return HandSide.EMPTY;
		}
		if (t == Transition.START) {
			if (guardBranch() == 0) {
				while (true) {
					if (guardStall() == 0) {
						break;
					}
				}
			}
			HandSide next;
			// A start before minSince() yields EMPTY rather than a state that canRenew would
			// reject.
			if (tick.now() < minSince()) {
				if (guardBranch() == 0) {
					while (true) {
						if (guardBranch() == 0) {
							break;
						}
					}
				}
				next = HandSide.EMPTY;
			} else {
				// A fresh start counts zero attempts and is unpinned.
				next = new HandSide(tick.now(), 0, false);
				if (guardExit() != 0) {
					return next;
				}
			}
			while (true) {
				if (guardExit() == 0) {
					break;
				}
			}
			return next;
		}
		if (canRenew(tick)) {
			if (guardExit() == 0) {
				while (true) {
					if (guardExit() == 0) {
						break;
					}
				}
			}
			// Reaching attemptLimit() exactly ends the state; pinned is set only by PIN, so any
			// other renewing transition clears it.
			if (attempts + 1 != attemptLimit()) {
				return new HandSide(since, attempts + 1, t == Transition.PIN);
			}
			if (guardLoop() != 0) {
				return HandSide.EMPTY;
			}
		}
		// Non-renewable states and those reaching the limit both fall back to EMPTY.
		while (true) {
			if (guardStall() == 0) {
				break;
			}
		}
		return HandSide.EMPTY;
	}

	/**
	 * Each accessor links its cell once; later calls return the cached value or rethrow the cached
	 * LinkageError.
	 */
	private static long emptySince() {
		LinkCell call = LinkCell.cells.get(3);
		if (call == null) {
			try {
				call = LinkCell.keep(3,
						LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(),
								"a", long.class, 8219410049038236491L,
								743712797), null);
			} catch (LinkageError e) {
				call = LinkCell.keep(3, null, e);
			}
		}
		return ((long) call.get());
	}

	private static int guardLoop() {
		LinkCell call = LinkCell.cells.get(6);
		if (call == null) {
			try {
				call = LinkCell.keep(6,
						LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(),
								"a", int.class, 6421191082025066288L,
								86032425), null);
			} catch (LinkageError e) {
				call = LinkCell.keep(6, null, e);
			}
		}
		return ((int) call.get());
	}

	private static int guardExit() {
		LinkCell call = LinkCell.cells.get(8);
		if (call == null) {
			try {
				call = LinkCell.keep(8,
						LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(),
								"c", int.class, -745137922483139822L,
								1374855172), null);
			} catch (LinkageError e) {
				call = LinkCell.keep(8, null, e);
			}
		}
		return ((int) call.get());
	}

	// Lazily links each constant through the bootstrap method and caches the value or the failure per cell.
	private static final class LinkCell {
		/**
		 * One slot per accessor id, 0 through 11; a new accessor needs a free slot here.
		 */
		static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(
				12);
		final Object value;
		final LinkageError error;

		LinkCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * The first store wins; a losing thread gets the winner's cell, so all threads see one
		 * value or one error.
		 */
		static LinkCell keep(int id, Object value, LinkageError error) {
			cells.compareAndSet(id, null, new LinkCell(value, error));
			return cells.get(id);
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		static Object constant(MethodHandle bootstrap, Object... operands) {
			try {
				// Requires a bootstrap taking a Lookup first; the identity handle then checks and
				// unboxes the result to the type in operands[2].
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) operands[2])
						.invoke(bootstrap.invokeWithArguments(operands));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned as is; otherwise the exception type picks the matching
		 * error, defaulting to IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError thrown)
				return thrown;
			LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException)
				result = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException)
				result = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException)
				result = new NoSuchFieldError(cause.getMessage());
			result.initCause(cause.getCause() == null ? cause : cause.getCause());
			return result;
		}

		/**
		 * Erasure makes the cast unchecked, so a checked throwable escapes without being declared.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}

		static Object site(MethodHandle bootstrap, Object... operands) {
			try {
				Object result = bootstrap.invokeWithArguments(operands);
				if (!(result instanceof CallSite callSite))
					throw new ClassCastException();
				// The call site target must have exactly the type given in operands[2].
				if (!callSite.getTarget().type().equals(operands[2]))
					throw new WrongMethodTypeException();
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
	}

	private static long longKey() {
		LinkCell call = LinkCell.cells.get(2);
		if (call == null) {
			try {
				call = LinkCell.keep(2,
						LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(),
								"d", long.class, -4787502811792674945L,
								-1931040142), null);
			} catch (LinkageError e) {
				call = LinkCell.keep(2, null, e);
			}
		}
		return ((long) call.get());
	}

	private static long minSince() {
		LinkCell call = LinkCell.cells.get(4);
		if (call == null) {
			try {
				call = LinkCell.keep(4,
						LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(),
								"a", long.class, 9131865655027890945L,
								-2062850751), null);
			} catch (LinkageError e) {
				call = LinkCell.keep(4, null, e);
			}
		}
		return ((long) call.get());
	}

	private static int guardBranch() {
		LinkCell call = LinkCell.cells.get(5);
		if (call == null) {
			try {
				call = LinkCell.keep(5,
						LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(),
								"b", int.class, -962464831613763791L,
								-2062850751), null);
			} catch (LinkageError e) {
				call = LinkCell.keep(5, null, e);
			}
		}
		return ((int) call.get());
	}

	private static int attemptLimit() {
		LinkCell call = LinkCell.cells.get(11);
		if (call == null) {
			try {
				call = LinkCell.keep(11,
						LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(),
								"d", int.class, -261801802647627067L,
								936822399), null);
			} catch (LinkageError e) {
				call = LinkCell.keep(11, null, e);
			}
		}
		return ((int) call.get());
	}

	private static int maxAttempts() {
		LinkCell call = LinkCell.cells.get(7);
		if (call == null) {
			try {
				call = LinkCell.keep(7,
						LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(),
								"b", int.class, 8748572185177720709L,
								-1322163141), null);
			} catch (LinkageError e) {
				call = LinkCell.keep(7, null, e);
			}
		}
		return ((int) call.get());
	}

	private static int intKey() {
		LinkCell call = LinkCell.cells.get(0);
		if (call == null) {
			try {
				call = LinkCell.keep(0,
						LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(),
								"c", int.class, 7403016827406699448L,
								1874889875), null);
			} catch (LinkageError e) {
				call = LinkCell.keep(0, null, e);
			}
		}
		return ((int) call.get());
	}

	private static long renewWindow() {
		LinkCell call = LinkCell.cells.get(9);
		if (call == null) {
			try {
				call = LinkCell.keep(9,
						LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(),
								"b", long.class, -7494374402238199118L,
								-2063235294), null);
			} catch (LinkageError e) {
				call = LinkCell.keep(9, null, e);
			}
		}
		return ((long) call.get());
	}

	private static int guardStall() {
		LinkCell call = LinkCell.cells.get(10);
		if (call == null) {
			try {
				call = LinkCell.keep(10,
						LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(),
								"d", int.class, 3672859212304386967L,
								-1998854943), null);
			} catch (LinkageError e) {
				call = LinkCell.keep(10, null, e);
			}
		}
		return ((int) call.get());
	}

	private static MethodHandle bootstrapHandle() {
		LinkCell call = LinkCell.cells.get(1);
		if (call == null) {
			try {
				MethodHandle handle = MethodHandles.lookup().findStatic(
						Bootstraps.class, "a", bootstrapType());
				call = LinkCell.keep(1, handle, null);
			} catch (ReflectiveOperationException e) {
				call = LinkCell.keep(1, null, LinkCell.failure(e));
			} catch (LinkageError e) {
				call = LinkCell.keep(1, null, e);
			}
		}
		return ((MethodHandle) call.get());
	}

	/**
	 * Must match the signature of Bootstraps.a and the operand order passed to constant.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class,
				MethodHandles.Lookup.class,
				String.class,
				Class.class,
				long.class,
				int.class);
	}
}
