/*
 * Holds one frame's seven movement key states as an immutable record and turns them into a
 * bitmask, yes/no queries and a normalized axis component. Every number the methods use comes from
 * a private constantN accessor, including flag bits, axis values and thresholds. Each accessor
 * links its value once through a bootstrap method handle found on ConstantDecoder and caches it in
 * a shared ConstantCell slot. The FLAG fields link during class initialization, so a linking
 * failure surfaces when the class first initializes; the other accessors link on first call. Tests
 * on linked constants decide only which guard loops run; whenever a method returns, its value
 * depends on the seven flags and the linked values alone.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

// Each empty guard loop below spins until its linked constant reads zero.
public record DirectionInput(boolean up, boolean down, boolean right, boolean left, boolean sneak, boolean jump, boolean sprint) {
	/**
	 * All seven flags are false, so toBitmask on it yields 0 and links only the guard cells along
	 * the way.
	 */
	public static final DirectionInput EMPTY = new DirectionInput(false, false, false, false, false, false, false);
	/**
	 * The FLAG fields read cells 0 and 2 through 7 in declaration order (cell 1 holds the
	 * bootstrap handle); only FLAG_SNEAK shares a cell with a bit that toBitmask sets.
	 */
	public static final int FLAG_NONE = constant0();
	public static final int FLAG_UP = constant1();
	public static final int FLAG_DOWN = constant2();
	public static final int FLAG_RIGHT = constant3();
	public static final int FLAG_SNEAK = constant4();
	public static final int FLAG_JUMP = constant5();
	public static final int FLAG_SPRINT = constant6();

	/**
	 * ORs one value per held key: up adds the literal 1, down constant10, right constant12, left
	 * constant13, sneak constant4, jump constant14 and sprint constant15. Example: up and sprint
	 * held gives 1 | constant15(), and nothing held gives 0.
	 */
	public int toBitmask() {
		int upFlag;
		upCheck: {
			if (up) {
				if (constant7() == 0) {
					while (constant8() != 0) {
					}
				}
				// Up's bit is a literal rather than a linked constant.
				upFlag = 1;
			} else {
				upFlag = 0;
				if (constant8() != 0) {
					break upCheck;
				}
			}
			while (constant8() != 0) {
			}
		}
		int downFlag;
		downCheck: {
			if (down) {
				if (constant9() == 0) {
					while (constant7() != 0) {
					}
				}
				// Down's bit comes from cell 11, while FLAG_DOWN was linked from cell 3.
				downFlag = constant10();
			} else {
				downFlag = 0;
				if (constant11() != 0) {
					break downCheck;
				}
			}
			while (constant9() != 0) {
			}
		}
		// Holding both right and left sets both bits; opposing keys do not cancel here, unlike in
		// normalizedX.
		int flags = upFlag | downFlag | (right ? constant12() : 0) | (left ? constant13() : 0);
		int sneakFlag;
		if (sneak) {
			if (constant7() == 0) {
				while (constant9() != 0) {
				}
			}
			// Same cell as FLAG_SNEAK, so this bit equals the public constant.
			sneakFlag = constant4();
		} else {
			sneakFlag = 0;
		}
		flags |= sneakFlag;
		int jumpFlag;
		if (jump) {
			if (constant11() == 0) {
				while (constant7() != 0) {
				}
			}
			jumpFlag = constant14();
		} else {
			jumpFlag = 0;
		}
		return flags | jumpFlag | (sprint ? constant15() : 0);
	}

	/**
	 * Returns true exactly when up is held and down is not; right, left, sneak, jump and sprint
	 * are ignored, so up plus right still counts.
	 */
	public boolean isForwardOnly() {
		boolean result;
		check: {
			if (up) {
				if (constant9() == 0) {
					while (constant8() != 0) {
					}
				}
				if (!down) {
					if (constant9() == 0) {
						while (constant11() != 0) {
						}
					}
					result = true;
					break check;
				}
			}
			// Reached when up is released or when both up and down are held; constant7 only
			// chooses between an early return and the trailing guard loop.
			result = false;
			if (constant7() != 0) {
				return result;
			}
		}
		// Shared exit for the true path and for the false path when constant7 reads zero.
		while (constant11() != 0) {
		}
		return result;
	}

	/**
	 * Returns false only when both axes cancel, that is up equals down and right equals left; any
	 * net input on either axis gives true. Example: up, down and right held gives true, while all
	 * four held gives false.
	 */
	public boolean hasVerticalInput() {
		boolean result;
		decided: {
			moving: {
				// Up and down both held or both released leave no vertical net input, so the
				// horizontal pair decides.
				if (up == down) {
					if (constant7() == 0) {
						while (constant11() != 0) {
						}
					}
					if (right == left) {
						result = false;
						if (constant8() != 0) {
							return result;
						}
						break decided;
					}
					if (constant7() != 0) {
						break moving;
					}
				}
				while (constant9() != 0) {
				}
			}
			// Reached for any net input, either through the moving break or by falling past the
			// guard loop.
			result = true;
		}
		while (constant8() != 0) {
		}
		return result;
	}

	// True when any of the four direction keys is held.
	public boolean isIdle() {
		boolean result;
		decided: {
			pressed: {
				// The nested tests descend only while each key is released; the first held key
				// leaves for the end of the pressed block, which sets true.
				if (!right) {
					if (constant9() == 0) {
						while (constant7() != 0) {
						}
					}
					if (!left) {
						if (constant8() == 0) {
							while (constant11() != 0) {
							}
						}
						if (!up) {
							if (constant7() == 0) {
								while (constant9() != 0) {
								}
							}
							if (!down) {
								// Only reached with all four direction keys released; sneak, jump
								// and sprint are not considered.
								result = false;
								if (constant11() != 0) {
									return result;
								}
								break decided;
							}
							if (constant11() != 0) {
								break pressed;
							}
						}
					}
				}
				while (constant9() != 0) {
				}
			}
			// Either break from a held key or the fall-through after the guard loop lands here.
			result = true;
		}
		while (constant8() != 0) {
		}
		return result;
	}

	/**
	 * Builds an x component from right/left (constant16 for right alone, constant17 for left
	 * alone, constant18 when they cancel) and a y component from up/down (constant19, constant17,
	 * constant18). It then returns x divided by the vector's length, or constant21 when that
	 * length is below the constant20 threshold.
	 */
	public float normalizedX() {
		float x;
		xAxis: {
			// Exactly one horizontal key held; holding both cancels the same as holding neither.
			if (right != left) {
				if (right) {
					x = constant16();
				} else {
					x = constant17();
					if (constant7() != 0) {
						break xAxis;
					}
				}
				while (constant11() != 0) {
				}
			} else {
				if (constant7() == 0) {
					while (constant8() != 0) {
					}
				}
				x = constant18();
			}
		}
		float y;
		// Opposing vertical keys cancel in the same way as the horizontal pair.
		if (up == down) {
			if (constant9() == 0) {
				while (constant8() != 0) {
				}
			}
			y = constant18();
		} else {
			y = up ? constant19() : constant17();
		}
		// Fixed to true, so the x branch below is always taken and y only enters through the
		// length.
		boolean horizontal = true;
		// Computed in double and narrowed to float; with components of 1 and 1 the length is about
		// 1.4142 and the returned x is about 0.7071.
		float length = (float) Math.sqrt(x * x + y * y);
		float result;
		// Negated comparison: lengths at or above constant20, and a NaN length, go on to the
		// division.
		if (!(length < constant20())) {
			if (horizontal) {
				if (constant11() == 0) {
					while (constant7() != 0) {
					}
				}
				result = x / length;
			} else {
				result = y / length;
				if (constant9() != 0) {
					return result;
				}
			}
			while (constant8() != 0) {
			}
			return result;
		}
		if (constant8() == 0) {
			while (constant9() != 0) {
			}
		}
		// Short vector: no division happens and the linked fallback is returned.
		result = constant21();
		return result;
	}

	/**
	 * Same shape as normalizedX but with its own cells: x from constant22, constant17 or
	 * constant23, y from constant24, constant25 or constant23, threshold constant26 and fallback
	 * constant21.
	 */
	public float normalizedY() {
		float x;
		xAxis: {
			if (right != left) {
				if (right) {
					x = constant22();
				} else {
					x = constant17();
					if (constant7() != 0) {
						break xAxis;
					}
				}
				while (constant9() != 0) {
				}
			} else {
				if (constant7() == 0) {
					while (constant7() != 0) {
					}
				}
				x = constant23();
			}
		}
		float y;
		yAxis: {
			if (up != down) {
				if (up) {
					y = constant24();
				} else {
					y = constant25();
					if (constant9() != 0) {
						break yAxis;
					}
				}
				while (constant7() != 0) {
				}
			} else {
				if (constant11() == 0) {
					while (constant7() != 0) {
					}
				}
				y = constant23();
			}
		}
		// Fixed to false, so the y branch is taken and x only affects the length.
		boolean horizontal = false;
		float length = (float) Math.sqrt(x * x + y * y);
		float result;
		// The test is not negated here, but the outcome matches normalizedX: only a length
		// strictly below constant26 takes the fallback, and NaN reaches the division.
		if (length < constant26()) {
			if (constant9() == 0) {
				while (constant9() != 0) {
				}
			}
			result = constant21();
		} else if (horizontal) {
			if (constant11() == 0) {
				while (constant8() != 0) {
				}
			}
			result = x / length;
		} else {
			result = y / length;
		}
		return result;
	}

	/**
	 * Lazy accessor pattern shared by every constantN: read the cell, link on first use, store the
	 * result with keep, and rethrow a stored error on every later call. Two racing threads may
	 * both link, but keep returns whichever cell was stored first, so all callers see one outcome.
	 */
	private static int constant0() {
		ConstantCell linked = ConstantCell.cells.get(0);
		if (linked == null) {
			try {
				// Arguments follow bootstrapType: this class's lookup, a one-letter name, the
				// requested type, and a long and int pair that this class does not read. A failure
				// to link the bootstrap handle itself surfaces here as a LinkageError.
				linked = ConstantCell.keep(0, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 513842111524935500L, 112682036), null);
			} catch (LinkageError error) {
				// The failure is cached, so later calls throw the same error object instead of
				// retrying.
				linked = ConstantCell.keep(0, null, error);
			}
		}
		// The cell holds a boxed value, which this cast unboxes.
		return (int) linked.get();
	}

	/**
	 * Resolves the static method a on ConstantDecoder with the bootstrapType signature and caches
	 * the handle in cell 1, which every constantN reads before linking.
	 */
	private static MethodHandle bootstrapHandle() {
		ConstantCell linked = ConstantCell.cells.get(1);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				// Reflective failures are converted so that the cell only ever stores a
				// LinkageError.
				linked = ConstantCell.keep(1, null, ConstantCell.failure(error));
			} catch (LinkageError error) {
				linked = ConstantCell.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Builds (Lookup, String, Class, long, int) returning Object; a new MethodType is made on each
	 * call, but only calls that find cell 1 empty use it.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE });
	}

	private static int constant1() {
		ConstantCell linked = ConstantCell.cells.get(2);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(2, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 4284291187987714770L, -344921276), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(2, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int constant2() {
		ConstantCell linked = ConstantCell.cells.get(3);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(3, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 6935183702089387118L, 1013560961), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(3, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int constant3() {
		ConstantCell linked = ConstantCell.cells.get(4);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(4, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 1320550502832738053L, -393099805), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(4, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int constant4() {
		ConstantCell linked = ConstantCell.cells.get(5);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(5, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -3457268684990226197L, -433769370), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(5, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int constant5() {
		ConstantCell linked = ConstantCell.cells.get(6);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(6, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -1516545718729518995L, -2045597450), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(6, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int constant6() {
		ConstantCell linked = ConstantCell.cells.get(7);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(7, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 621846312844606213L, -13700821), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(7, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int constant7() {
		ConstantCell linked = ConstantCell.cells.get(8);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(8, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 6826327506506228876L, -494985295), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(8, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int constant8() {
		ConstantCell linked = ConstantCell.cells.get(9);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(9, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -1769372024687617375L, -2058130933), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(9, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int constant9() {
		ConstantCell linked = ConstantCell.cells.get(10);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(10, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -6988114320347666733L, 930303210), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(10, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int constant10() {
		ConstantCell linked = ConstantCell.cells.get(11);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(11, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -5892706568669862024L, 987391490), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(11, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int constant11() {
		ConstantCell linked = ConstantCell.cells.get(12);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(12, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -7882185589615586484L, 1614822151), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(12, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int constant12() {
		ConstantCell linked = ConstantCell.cells.get(13);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(13, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 5836475750803958583L, -1644235234), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(13, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int constant13() {
		ConstantCell linked = ConstantCell.cells.get(14);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(14, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 3276693195870779270L, -240178113), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(14, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int constant14() {
		ConstantCell linked = ConstantCell.cells.get(15);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(15, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 6335137767470318644L, -1233765320), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(15, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int constant15() {
		ConstantCell linked = ConstantCell.cells.get(16);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(16, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 6543273784764524968L, 728187177), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(16, null, error);
			}
		}
		return (int) linked.get();
	}

	private static float constant16() {
		ConstantCell linked = ConstantCell.cells.get(17);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(17, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, -3524636628430193244L, 1720733278), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(17, null, error);
			}
		}
		return (float) linked.get();
	}

	private static float constant17() {
		ConstantCell linked = ConstantCell.cells.get(18);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(18, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", float.class, 3287235103658769192L, -2041411177), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(18, null, error);
			}
		}
		return (float) linked.get();
	}

	private static float constant18() {
		ConstantCell linked = ConstantCell.cells.get(19);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(19, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", float.class, -8444215382718814948L, -1853755699), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(19, null, error);
			}
		}
		return (float) linked.get();
	}

	private static float constant19() {
		ConstantCell linked = ConstantCell.cells.get(20);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(20, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class, 6276164214949736946L, -974824351), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(20, null, error);
			}
		}
		return (float) linked.get();
	}

	private static float constant20() {
		ConstantCell linked = ConstantCell.cells.get(21);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(21, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, -5206603130659151311L, -453574148), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(21, null, error);
			}
		}
		return (float) linked.get();
	}

	private static float constant21() {
		ConstantCell linked = ConstantCell.cells.get(22);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(22, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", float.class, -2253030795832001582L, -494985295), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(22, null, error);
			}
		}
		return (float) linked.get();
	}

	private static float constant22() {
		ConstantCell linked = ConstantCell.cells.get(23);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(23, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", float.class, -286291538337589773L, 296132739), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(23, null, error);
			}
		}
		return (float) linked.get();
	}

	private static float constant23() {
		ConstantCell linked = ConstantCell.cells.get(24);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(24, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class, -4164732244051163509L, -1808472700), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(24, null, error);
			}
		}
		return (float) linked.get();
	}

	private static float constant24() {
		ConstantCell linked = ConstantCell.cells.get(25);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(25, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", float.class, 3343635830888878256L, 601251282), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(25, null, error);
			}
		}
		return (float) linked.get();
	}

	private static float constant25() {
		ConstantCell linked = ConstantCell.cells.get(26);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(26, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class, -6066088846486830368L, -764386747), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(26, null, error);
			}
		}
		return (float) linked.get();
	}

	private static float constant26() {
		ConstantCell linked = ConstantCell.cells.get(27);
		if (linked == null) {
			try {
				linked = ConstantCell.keep(27, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class, -2933359342378191377L, 215894700), null);
			} catch (LinkageError error) {
				linked = ConstantCell.keep(27, null, error);
			}
		}
		return (float) linked.get();
	}

	/**
	 * Write-once holder for one linked outcome: either a value or the LinkageError that linking
	 * raised.
	 */
	private static final class ConstantCell {
		/**
		 * Slot 1 is the bootstrap handle; slots 0 and 2 to 27 back the constantN accessors in
		 * order.
		 */
		static final AtomicReferenceArray<ConstantCell> cells = new AtomicReferenceArray<>(28);
		final Object value;
		final LinkageError error;

		ConstantCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static ConstantCell keep(int index, Object value, LinkageError error) {
			ConstantCell next = new ConstantCell(value, error);
			// Succeeds only on an empty slot, so the first stored cell wins and any later value or
			// error is dropped.
			cells.compareAndSet(index, null, next);
			// Re-reading returns the winner, which may be another thread's cell rather than next.
			return cells.get(index);
		}

		/**
		 * Each keep call supplies either a value or an error, so a cell that holds a value never
		 * throws here.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Invokes the bootstrap and accepts the result only if it is a CallSite whose target type
		 * equals arguments[2], so that argument must be a MethodType.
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
			} catch (Error thrown) {
				throw thrown;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// Rejects a handle that cannot take a Lookup as its first argument before invoking
				// it.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Object value = bootstrap.invokeWithArguments(arguments);
				// Passing the result through identity of the requested class converts it to that
				// type. A null or non-numeric result for a primitive raises an exception, which
				// the catch wraps, and the converted value comes back boxed.
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
			} catch (Error thrown) {
				// Errors pass through unwrapped, so a LinkageError from the bootstrap keeps its
				// type when a constantN caches it.
				throw thrown;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
		 * NoSuchMethodException and NoSuchFieldException map to the matching Error, and any other
		 * type, for example ClassNotFoundException, to IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError linkage = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				linkage = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				linkage = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				linkage = new NoSuchFieldError(thrown.getMessage());
			}
			// The new error's cause is the exception's own cause if present, otherwise the
			// exception itself.
			linkage.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return linkage;
		}

		/**
		 * Throws any Throwable without declaring it, since the cast to T is erased; the
		 * RuntimeException return type only lets callers write throw pass(e), as the method never
		 * returns normally.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
