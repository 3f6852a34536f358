package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Accumulates peak, dirty and spilled over propagated branches; merge combines two states without
 * changing either.
 */
final class ReachState {
	/**
	 * Starts at noneValue(), so an untouched state keeps that peak until propagate raises it.
	 */
	private int peak = noneValue();
	private boolean dirty;
	private boolean spilled;

	List propagate(PredictionPlayer aim, List branches) {
		// Read once before the loop, so resetting branch data below, even aim's own, does not
		// change v or touch.
		int v = aim.entityData.containerId;
		boolean touch = aim.entityData.flagB;
		// Unchecked: every element must be a BranchStep whose payload is an PredictionPlayer, else
		// ClassCastException.
		for (BranchStep s : (List<BranchStep>) branches) {
			PlayerData d = ((PredictionPlayer) s.payload()).entityData;
			// Every branch is reset whether accepted or not; only accepted ones feed peak or
			// spilled, and only when v is set.
			d.containerId = noneValue();
			d.flagB = false;
			if (v != unsetId() && s.accepted()) {
				// A touched source marks spilled instead of raising peak.
				if (touch) {
					spilled = true;
				} else {
					peak = Math.max(peak, v);
				}
			}
		}
		// dirty only ever turns on; with an unset id it stays as it was, and an empty list still
		// updates it.
		if (v != unsetId()) {
			if (guardLoop() == 0) {
				while (true) {
					if (guardLoop() == 0) {
						break;
					}
				}
			}
			dirty = dirty | touch;
			if (guardExit() != 0) {
				return branches;
			}
		}
		while (true) {
			if (guardExit() == 0) {
				break;
			}
		}
		// Returns the same list it was given, its entries' entity data now reset.
		return branches;
	}

	/**
	 * dirty and spilled are ORed and peak takes the larger; the early return yields the same
	 * fields.
	 */
	ReachState merge(ReachState other) {
		ReachState r = new ReachState();
		boolean anyDirty;
		dirtyDone: {
			dirtyTrue: {
				if (!dirty) {
					if (!other.dirty) {
						anyDirty = false;
						break dirtyDone;
					}
					if (guardBranch() != 0) {
						break dirtyTrue;
					}
				}
				while (true) {
					if (guardLoop() == 0) {
						break;
					}
				}
			}
			anyDirty = true;
		}
		r.dirty = anyDirty;
		boolean anySpilled;
		spilledDone: {
			spilledTrue: {
				if (!spilled) {
					if (!other.spilled) {
						anySpilled = false;
						if (guardStall() != 0) {
							r.spilled = anySpilled;
							r.peak = Math.max(peak, other.peak);
							return r;
						}
						break spilledDone;
					}
					if (guardBranch() != 0) {
						break spilledTrue;
					}
				}
				while (true) {
					if (guardStall() == 0) {
						break;
					}
				}
			}
			anySpilled = true;
		}
		while (true) {
			if (guardExit() == 0) {
				break;
			}
		}
		r.spilled = anySpilled;
		r.peak = Math.max(peak, other.peak);
		return r;
	}

	int depth() {
		int result;
		// peak counts only for a dirty, unspilled state; otherwise fallbackDepth() is used.
		if (dirty && !spilled) {
			if (guardLoop() == 0) {
				while (true) {
					if (guardStall() == 0) {
						break;
					}
				}
			}
			result = this.peak;
		} else {
			result = fallbackDepth();
			if (guardBranch() != 0) {
				return result;
			}
		}
		while (true) {
			if (guardLoop() == 0) {
				break;
			}
		}
		return result;
	}

	// Lazily links each constant through the bootstrap method and caches the value or the failure per cell.
	private static final class LinkCell {
		/**
		 * Slots 0 through 7 match the accessor ids in this class.
		 */
		static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(
				8);
		final Object value;
		final LinkageError error;

		LinkCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkCell keep(int id, Object value, LinkageError error) {
			cells.compareAndSet(id, null, new LinkCell(value, error));
			return cells.get(id);
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... operands) {
			try {
				Object result = bootstrap.invokeWithArguments(operands);
				if (!(result instanceof CallSite callSite))
					throw new ClassCastException();
				if (!callSite.getTarget().type().equals(operands[2]))
					throw new WrongMethodTypeException();
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... operands) {
			try {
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

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	private static int guardLoop() {
		LinkCell call = LinkCell.cells.get(3);
		if (call == null) {
			try {
				call = LinkCell.keep(3,
						LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(),
								"c", int.class, 8251724080535709510L,
								952775192), null);
			} catch (LinkageError e) {
				call = LinkCell.keep(3, null, e);
			}
		}
		return ((int) call.get());
	}

	private static int unsetId() {
		LinkCell call = LinkCell.cells.get(2);
		if (call == null) {
			try {
				call = LinkCell.keep(2,
						LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(),
								"b", int.class, -6538788763526664734L,
								-1676063449), null);
			} catch (LinkageError e) {
				call = LinkCell.keep(2, null, e);
			}
		}
		return ((int) call.get());
	}

	private static int fallbackDepth() {
		LinkCell call = LinkCell.cells.get(7);
		if (call == null) {
			try {
				call = LinkCell.keep(7,
						LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(),
								"d", int.class, 6231346827651338422L,
								-1794125870), null);
			} catch (LinkageError e) {
				call = LinkCell.keep(7, null, e);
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

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class,
				MethodHandles.Lookup.class,
				String.class,
				Class.class,
				long.class,
				int.class);
	}

	private static int guardExit() {
		LinkCell call = LinkCell.cells.get(4);
		if (call == null) {
			try {
				call = LinkCell.keep(4,
						LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(),
								"d", int.class, -918687310783671207L,
								1568988596), null);
			} catch (LinkageError e) {
				call = LinkCell.keep(4, null, e);
			}
		}
		return ((int) call.get());
	}

	private static int guardStall() {
		LinkCell call = LinkCell.cells.get(6);
		if (call == null) {
			try {
				call = LinkCell.keep(6,
						LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(),
								"b", int.class, 4839386751283747169L,
								-1853681893), null);
			} catch (LinkageError e) {
				call = LinkCell.keep(6, null, e);
			}
		}
		return ((int) call.get());
	}

	private static int noneValue() {
		LinkCell call = LinkCell.cells.get(0);
		if (call == null) {
			try {
				call = LinkCell.keep(0,
						LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(),
								"a", int.class, 9188685686286373032L,
								2139074047), null);
			} catch (LinkageError e) {
				call = LinkCell.keep(0, null, e);
			}
		}
		return ((int) call.get());
	}

	private static int guardBranch() {
		LinkCell call = LinkCell.cells.get(5);
		if (call == null) {
			try {
				call = LinkCell.keep(5,
						LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(),
								"a", int.class, -8853071551372750727L,
								-1464576492), null);
			} catch (LinkageError e) {
				call = LinkCell.keep(5, null, e);
			}
		}
		return ((int) call.get());
	}
}
