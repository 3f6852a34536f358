/*
 * Tracks which bit offsets have been marked on a mask built from a StepState's two bit words,
 * optionally capped by a limit. A negative limit makes the mask unbounded: setBit records nothing
 * and copy returns the same instance. With a limit, setBit records each newly seen bit in setBits
 * and counts it; the first limit new bits go to lowerSetBits and the next becomes lastBit, and
 * toMaskedRange hands both to a StepState through withBits. The default limits and the masks and
 * comparison values in the bit tests all come from constants resolved once through a bootstrap
 * method handle and cached in IntLongLinkageCells.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class BitMask {
	/**
	 * Set in the static block near the end with a limit from intC(); static initializers run top
	 * to bottom, so PRELOADED_CONSTANT resolves first, and a LinkageError from either stops
	 * BitMask from initializing.
	 */
	public static final BitMask DEFAULT;
	private static final int PRELOADED_CONSTANT = intB();
	/**
	 * Copied from the StepState at construction and only read by testBit and testHighBit.
	 */
	private final long lowBits, highBits;
	/**
	 * The one bit whose sequence number equals limit; it stays at the default 0 until that many
	 * distinct bits have been set.
	 */
	private long lastBit;
	private final int limit;
	/**
	 * Number of distinct bits set; it keeps growing past limit, so size() can exceed limit.
	 */
	private int count;
	/**
	 * The first limit distinct bits marked, those with a sequence number below limit.
	 */
	private long lowerSetBits;

	/**
	 * range must be non-null; the tracking fields start at 0 by field default.
	 */
	private BitMask(final StepState range, int limit) {
		this.lowBits = range.lowBits();
		this.highBits = range.highBits();
		this.limit = limit;
	}

	/**
	 * Copies the mutable tracking state too, so copy and original change independently afterwards.
	 */
	private BitMask(final BitMask other) {
		this.lowBits = other.lowBits;
		this.highBits = other.highBits;
		this.limit = other.limit;
		this.setBits = other.setBits;
		this.count = other.count;
		this.lowerSetBits = other.lowerSetBits;
		this.lastBit = other.lastBit;
	}

	/**
	 * The limit comes from cell 3, resolved on first call and reused after.
	 */
	public static BitMask ofRange(final StepState range) {
		return new BitMask(range, intA());
	}

	/**
	 * A negative limit gives an unbounded mask; zero makes the very first new bit the last bit.
	 */
	public static BitMask ofRangeLimit(final StepState range, int limit) {
		return new BitMask(range, limit);
	}

	// Unbounded masks hold no state that changes, so they are shared instead of copied.
	public BitMask copy() {
		if (limit < 0) {
			return this;
		}
		return new BitMask(this);
	}

	/**
	 * An unsigned shift brings the bit at offset to position 0, then it is masked with longB() and
	 * compared with longC(). Java uses only the low six bits of a long shift distance, so offset
	 * 64 acts like 0 and 65 like 1.
	 */
	public boolean testBit(final int offset) {
		return ((lowBits >>> offset) & longB()) != longC();
	}

	/**
	 * Same test against highBits, with the constants from cells 10 and 11.
	 */
	public boolean testHighBit(final int offset) {
		return ((highBits >>> offset) & longD()) != longA();
	}

	public boolean isBounded() {
		return limit >= 0;
	}

	// Marks the bit as seen; true when it is the bit that reached the limit.
	public boolean setBit(final int offset) {
		if (limit < 0) {
			return false;
		}

		// The cell 12 constant shifted by offset, again taken modulo 64.
		final long bitAtOffset = longC2() << offset;
		// Equality with the cell 13 constant counts as a bit not yet seen; a repeated bit skips
		// counting and goes to the lastBit check below.
		if ((setBits & bitAtOffset) == longD2()) {
			setBits |= bitAtOffset;
			// Post-increment makes the sequence number the count before this bit. With limit 2,
			// new bits 0 and 1 go to lowerSetBits, the third gets 2, becomes lastBit and returns
			// true, and a fourth gets 3, stays only in setBits and returns false.
			final int sequenceNumber = count++;

			if (sequenceNumber < limit) {
				lowerSetBits |= bitAtOffset;
			} else if (sequenceNumber == limit) {
				lastBit = bitAtOffset;
			}

			return sequenceNumber == limit;
		}
		// For a repeated bit the answer comes from lastBit masked by this bit, so it depends on
		// whether this bit was recorded as lastBit.
		return (lastBit & bitAtOffset) != longD2();
	}

	public int size() {
		return count;
	}

	/**
	 * lastBit changes only in setBit, when a new bit's sequence number equals limit.
	 */
	public boolean hasLastBit() {
		return lastBit != longA();
	}

	/**
	 * This mask's own state is not changed.
	 */
	public StepState toMaskedRange(final StepState sourceRange) {
		return sourceRange.withBits(lowerSetBits, lastBit);
	}

	/**
	 * Every distinct bit passed to setBit on a bounded mask, including those past the limit; as an
	 * instance field it is 0 before any constructor body runs, wherever it is declared.
	 */
	private long setBits;

	static {
		DEFAULT = new BitMask(StepState.DEFAULT, intC());
	}

	/**
	 * Runs during class initialization because PRELOADED_CONSTANT calls it.
	 */
	private static int intB() {
		IntLongLinkageCells linkage = IntLongLinkageCells.cells.get(0);
		if (null == linkage) {
			try {
				linkage = BitMask.IntLongLinkageCells.keep(0,
						BitMask.IntLongLinkageCells.constant(bootstrap(), MethodHandles.lookup(),
						"b", Integer.TYPE, -7194919149411355510L, (int) -498152165), null);
			} catch (LinkageError error) {
				linkage = BitMask.IntLongLinkageCells.keep(0, null, error);
			}
		}
		return (int) linkage.get();
	}

	/**
	 * Cell 1 holds the bootstrap handle shared by every constant in this class; failure() turns
	 * reflective lookup errors into LinkageErrors so they are cached and thrown again like the
	 * others.
	 */
	private static MethodHandle bootstrap() {
		BitMask.IntLongLinkageCells linkage = IntLongLinkageCells.cells.get(1);
		if (null == linkage) {
			try {
				linkage = BitMask.IntLongLinkageCells.keep(1,
						MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
			} catch (ReflectiveOperationException exception) {
				linkage = BitMask.IntLongLinkageCells.keep(1, null, BitMask.IntLongLinkageCells.failure(exception));
			} catch (LinkageError error) {
				linkage = BitMask.IntLongLinkageCells.keep(1, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	/**
	 * Must match the argument lists passed to constant: lookup, name, requested type, a long and
	 * an int.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static int intC() {
		IntLongLinkageCells linkage = IntLongLinkageCells.cells.get(2);
		if (null == linkage) {
			try {
				linkage = BitMask.IntLongLinkageCells.keep(2,
						BitMask.IntLongLinkageCells.constant(bootstrap(), MethodHandles.lookup(),
						"c", Integer.TYPE, 5680013182868078695L, (int) 417527341), null);
			} catch (LinkageError error) {
				linkage = BitMask.IntLongLinkageCells.keep(2, null, error);
			}
		}
		return (int) linkage.get();
	}

	private static int intA() {
		IntLongLinkageCells linkage = IntLongLinkageCells.cells.get(3);
		if (null == linkage) {
			try {
				linkage = BitMask.IntLongLinkageCells.keep(3,
						BitMask.IntLongLinkageCells.constant(bootstrap(), MethodHandles.lookup(),
						"a", Integer.TYPE, 1057245039649646905L, (int) 1523752048), null);
			} catch (LinkageError error) {
				linkage = BitMask.IntLongLinkageCells.keep(3, null, error);
			}
		}
		return (int) linkage.get();
	}

	/**
	 * Each accessor from here on repeats the pattern with its own cell index from 4 to 13; an
	 * index must stay unique and below 14, or two constants share a slot or AtomicReferenceArray
	 * throws IndexOutOfBoundsException.
	 */
	private static int intB2() {
		BitMask.IntLongLinkageCells linkage = IntLongLinkageCells.cells.get(4);
		if (null == linkage) {
			try {
				linkage = BitMask.IntLongLinkageCells.keep(4,
						BitMask.IntLongLinkageCells.constant(bootstrap(), MethodHandles.lookup(),
						"b", Integer.TYPE, 1991174916684287711L, (int) 1149443596), null);
			} catch (LinkageError error) {
				linkage = BitMask.IntLongLinkageCells.keep(4, null, error);
			}
		}
		return (int) linkage.get();
	}

	private static int intD() {
		BitMask.IntLongLinkageCells linkage = IntLongLinkageCells.cells.get(5);
		if (null == linkage) {
			try {
				linkage = BitMask.IntLongLinkageCells.keep(5,
						BitMask.IntLongLinkageCells.constant(bootstrap(), MethodHandles.lookup(),
						"d", Integer.TYPE, -8818064470933887013L, (int) -1165348681), null);
			} catch (LinkageError error) {
				linkage = BitMask.IntLongLinkageCells.keep(5, null, error);
			}
		}
		return (int) linkage.get();
	}

	private static int intA2() {
		BitMask.IntLongLinkageCells linkage = IntLongLinkageCells.cells.get(6);
		if (null == linkage) {
			try {
				linkage = BitMask.IntLongLinkageCells.keep(6,
						BitMask.IntLongLinkageCells.constant(bootstrap(), MethodHandles.lookup(),
						"a", Integer.TYPE, -1817613132097920936L, (int) 1255320317), null);
			} catch (LinkageError error) {
				linkage = BitMask.IntLongLinkageCells.keep(6, null, error);
			}
		}
		return (int) linkage.get();
	}

	private static int intC2() {
		BitMask.IntLongLinkageCells linkage = IntLongLinkageCells.cells.get(7);
		if (null == linkage) {
			try {
				linkage = BitMask.IntLongLinkageCells.keep(7,
						BitMask.IntLongLinkageCells.constant(bootstrap(), MethodHandles.lookup(),
						"c", Integer.TYPE, 7056725626121294622L, (int) -473239431), null);
			} catch (LinkageError error) {
				linkage = BitMask.IntLongLinkageCells.keep(7, null, error);
			}
		}
		return (int) linkage.get();
	}

	/**
	 * The long casts in these accessors unbox a stored Long.
	 */
	private static long longB() {
		BitMask.IntLongLinkageCells linkage = IntLongLinkageCells.cells.get(8);
		if (null == linkage) {
			try {
				linkage = BitMask.IntLongLinkageCells.keep(8,
						BitMask.IntLongLinkageCells.constant(bootstrap(), MethodHandles.lookup(),
						"b", Long.TYPE, -4896609896270046784L, (int) 1631539646), null);
			} catch (LinkageError error) {
				linkage = BitMask.IntLongLinkageCells.keep(8, null, error);
			}
		}
		return (long) linkage.get();
	}

	private static long longC() {
		BitMask.IntLongLinkageCells linkage = IntLongLinkageCells.cells.get(9);
		if (null == linkage) {
			try {
				linkage = BitMask.IntLongLinkageCells.keep(9,
						BitMask.IntLongLinkageCells.constant(bootstrap(), MethodHandles.lookup(),
						"c", Long.TYPE, -4216838627779982910L, (int) -1165348681), null);
			} catch (LinkageError error) {
				linkage = BitMask.IntLongLinkageCells.keep(9, null, error);
			}
		}
		return (long) linkage.get();
	}

	private static long longD() {
		BitMask.IntLongLinkageCells linkage = IntLongLinkageCells.cells.get(10);
		if (null == linkage) {
			try {
				linkage = BitMask.IntLongLinkageCells.keep(10,
						BitMask.IntLongLinkageCells.constant(bootstrap(), MethodHandles.lookup(),
						"d", Long.TYPE, -6425352593352414290L, (int) -511370249), null);
			} catch (LinkageError error) {
				linkage = BitMask.IntLongLinkageCells.keep(10, null, error);
			}
		}
		return (long) linkage.get();
	}

	private static long longA() {
		BitMask.IntLongLinkageCells linkage = IntLongLinkageCells.cells.get(11);
		if (null == linkage) {
			try {
				linkage = BitMask.IntLongLinkageCells.keep(11,
						BitMask.IntLongLinkageCells.constant(bootstrap(), MethodHandles.lookup(),
						"a", Long.TYPE, 1886447432864254407L, (int) 1149443596), null);
			} catch (LinkageError error) {
				linkage = BitMask.IntLongLinkageCells.keep(11, null, error);
			}
		}
		return (long) linkage.get();
	}

	private static long longC2() {
		BitMask.IntLongLinkageCells linkage = IntLongLinkageCells.cells.get(12);
		if (null == linkage) {
			try {
				linkage = BitMask.IntLongLinkageCells.keep(12,
						BitMask.IntLongLinkageCells.constant(bootstrap(), MethodHandles.lookup(),
						"c", Long.TYPE, -5510786202534437685L, (int) 367312616), null);
			} catch (LinkageError error) {
				linkage = BitMask.IntLongLinkageCells.keep(12, null, error);
			}
		}
		return (long) linkage.get();
	}

	private static long longD2() {
		BitMask.IntLongLinkageCells linkage = IntLongLinkageCells.cells.get(13);
		if (null == linkage) {
			try {
				linkage = BitMask.IntLongLinkageCells.keep(13,
						BitMask.IntLongLinkageCells.constant(bootstrap(), MethodHandles.lookup(),
						"d", Long.TYPE, 8021672412105319075L, (int) 69301194), null);
			} catch (LinkageError error) {
				linkage = BitMask.IntLongLinkageCells.keep(13, null, error);
			}
		}
		return (long) linkage.get();
	}

	// Caches each lazily resolved constant, or the linkage failure it produced, by cell index.
	private final static class IntLongLinkageCells {
		/**
		 * One slot per accessor, indexes 0 to 13; null means not yet stored.
		 */
		static final AtomicReferenceArray<IntLongLinkageCells> cells = new AtomicReferenceArray<>(14);
		final Object value;
		final LinkageError error;
		IntLongLinkageCells(Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}
		/**
		 * compareAndSet fills only an empty slot; rereading it makes every racing caller see the
		 * same stored value or error.
		 */
		static IntLongLinkageCells keep(int index, final Object value, final LinkageError error) {
			cells.compareAndSet(index, null, new IntLongLinkageCells(value, error));
			return cells.get(index);
		}
		/**
		 * A cached error is thrown on each call, so failed constants are never retried.
		 */
		Object get() {
			final LinkageError error = this.error;
			if (null != error) {
				throw error;
			}
			return this.value;
		}
		/**
		 * Accepts the result only when it is a CallSite whose target type equals arguments[2];
		 * Errors pass through, other Throwables become BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (final Error error) {
				throw error;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				final int parameterCount = bootstrap.type().parameterCount();
				// Math.min(2, 3) is 2, so at least two parameters with a Lookup first are
				// required; the five-parameter handle passes.
				if (parameterCount < Math.min(2, 3)
				|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Object result = bootstrap.invokeWithArguments(arguments);
				// identity for the requested class converts the result, for instance to int for
				// Integer.TYPE, and invoke boxes it back; an incompatible result throws and ends
				// up as BootstrapMethodError.
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(result);
			} catch (final Error error) {
				throw error;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		/**
		 * An existing LinkageError cause is returned as is; otherwise the exception type picks the
		 * matching Error, defaulting to IncompatibleClassChangeError. A NoSuchFieldException
		 * without cause becomes a NoSuchFieldError caused by that exception.
		 */
		static LinkageError failure(final ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError) {
				return (LinkageError) exception.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException) {
				error = new IllegalAccessError(exception.getMessage());
			}
			if (exception instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(exception.getMessage());
			}
			if (exception instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(exception.getMessage());
			}
			error.initCause(null == exception.getCause() ? exception : exception.getCause());
			return error;
		}
		/**
		 * The unchecked cast lets any Throwable escape without wrapping or a throws clause; it
		 * never returns.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T)t;
		}
	}

}
