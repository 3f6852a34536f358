package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import lombok.Generated;

final class StateSet {

	static final int kindNone;

	static final int kindLeft;

	static final int kindTop;

	static final int kindRight;

	static final int kindBottom;

	static final int kindSpan;

	static final int kindGate;

	static final int kindWall;

	static final int kindFloor;

	private static final List<List<Integer>> neighbourTable;

	private Set<Slot3> plainStates = Set.of(new Slot3(0, 0, 0, 0, 0, false));

	private Set<Slot3> strictStates = this.plainStates;

	private StateSet(final StateSet other) {
		this.plainStates = other.plainStates;
		this.strictStates = other.strictStates;
	}

	StateSet() {}

	StateSet copy() {
		return new StateSet(this);
	}

	void moveTo(final Map<Integer, Integer> displacement) {
		final int row = displacement.getOrDefault(1, 0);
		final int col = displacement.getOrDefault(StateSet.columnKeyValue(), 0);
		final int span = displacement.getOrDefault(0, 0);

		this.plainStates = StateSet.expandClosure(
				this.plainStates.stream()
						.map(seed -> new Slot3(
								row,
								col,
								seed.span(),
								seed.fromSide(),
								seed.toSide(),
								seed.expandable()))
						.collect(Collectors.toSet()),
				span,
				false);
		this.strictStates = StateSet.expandClosure(
				this.strictStates.stream()
						.map(seed -> new Slot3(
								row,
								col,
								seed.span(),
								seed.fromSide(),
								seed.toSide(),
								seed.expandable()))
						.collect(Collectors.toSet()),
				span,
				true);
	}

	void reseed(final Map<Integer, Integer> displacement) {
		final int span = displacement.getOrDefault(0, 0);

		this.plainStates = StateSet.expandClosure(
				this.plainStates.stream()
						.map(seed -> new Slot3(seed.row(), seed.col(), span, seed.row(), seed.col(), true))
						.collect(Collectors.toSet()),
				span,
				false);
		this.strictStates = StateSet.expandClosure(
				this.strictStates.stream()
						.map(seed -> new Slot3(seed.row(), seed.col(), span, seed.row(), seed.col(), true))
						.collect(Collectors.toSet()),
				span,
				true);
	}

	boolean hasState(final int row, final int col, final boolean strict) {
		final Set<Slot3> pool;
		// the guard loops end only once their bootstrap constant reads zero
		if (strict) {
			if (StateSet.firstGuard() == 0) {
				while (StateSet.secondGuard() != 0) { }
			}
			pool = this.strictStates;
			while (StateSet.kindGateValue() != 0) { }
		} else {
			pool = this.plainStates;
			if (StateSet.thirdGuard() == 0) {
				while (StateSet.kindGateValue() != 0) { }
			}
		}

		return pool.stream().anyMatch(candidate -> candidate.row() == row && candidate.col() == col);
	}

	private static Set<Slot3> expandClosure(final Set<Slot3> seeds, final int spanLimit, final boolean columnOnly) {
		final Set<Slot3> result = new HashSet<>(seeds);
		final Deque<Slot3> queue = new ArrayDeque<>(seeds);

		while (!queue.isEmpty()) {
			final Slot3 head = queue.poll();

			if (!head.expandable()) continue;

			for (int kind = 0; kind < StateSet.neighbourTable.size(); kind++) {
				if (kind >= head.span()) break;

				for (final int toSide : StateSet.neighbourTable.get(kind)) {
					if (toSide == head.fromSide()) continue;

					final Slot3 child = new Slot3(
							toSide, columnOnly && head.col() != toSide ? 0 : head.col(), spanLimit, toSide, columnOnly && head.col() != toSide ? 0 : head.col(), true);

					if (result.add(child)) queue.add(child);
				}
			}

			if (StateSet.kindLeft < head.span()) {
				if (head.toSide() != StateSet.kindBottom) {
					final int resetCol = StateSet.resetColumnValue();
					final Slot3 down = new Slot3(
							head.row(), resetCol, spanLimit, head.row(), resetCol, true);
					if (result.add(down))
						queue.add(down);
				}

				if (head.fromSide() != 0 && head.fromSide() != head.toSide()) {
					final Slot3 back = new Slot3(
							head.row(), head.fromSide(), spanLimit, head.row(), head.fromSide(), true);
					if (result.add(back))
						queue.add(back);
				}
			}
		}

		return Set.copyOf(result);
	}

	@Override
	@Generated
	public boolean equals(final Object o) {
		if (o == this) {
			if (StateSet.thirdGuard() == 0) {
				while (StateSet.secondGuard() != 0) { }
			}
			return true;
		}
		if (!(o instanceof StateSet)) {
			if (StateSet.kindGateValue() == 0) {
				while (StateSet.secondGuard() != 0) { }
			}
			return false;
		}
		final StateSet other = (StateSet)o;
		final Object this$plainStates = this.plainStates;
		final Object other$plainStates = other.plainStates;
		if (this$plainStates == null) {
			if (other$plainStates != null) {
				if (StateSet.thirdGuard() == 0) {
					while (StateSet.thirdGuard() != 0) { }
				}
				while (StateSet.firstGuard() != 0) { }
				return false;
			}
		} else if (!this$plainStates.equals(other$plainStates)) {
			if (StateSet.firstGuard() != 0) return false;
			while (StateSet.firstGuard() != 0) { }
			return false;
		}
		final Object this$strictStates = this.strictStates;
		final Object other$strictStates = other.strictStates;
		if (this$strictStates == null) {
			if (StateSet.firstGuard() == 0) {
				while (StateSet.secondGuard() != 0) { }
			}
			if (other$strictStates == null) return true;
			if (StateSet.kindGateValue() == 0) {
				while (StateSet.kindGateValue() != 0) { }
			}
			return false;
		}
		return this$strictStates.equals(other$strictStates);
	}

	@Override
	@Generated
	public int hashCode() {
		// resolved for its side effect only; the value is not used
		StateSet.hashSeedValue();
		int result = 1;
		final Object $plainStates = this.plainStates;
		result = result * StateSet.plainHashMultiplier();
		if ($plainStates == null) {
			if (StateSet.secondGuard() == 0) {
				while (StateSet.firstGuard() != 0) { }
			}
			result += StateSet.plainNullHash();
		} else {
			result += $plainStates.hashCode();
		}
		final Object $strictStates = this.strictStates;
		result = result * StateSet.strictHashMultiplier();
		if ($strictStates == null) {
			if (StateSet.thirdGuard() == 0) {
				while (StateSet.kindGateValue() != 0) { }
			}
			return result + StateSet.strictNullHash();
		}
		return result + $strictStates.hashCode();
	}

	private static int kindNoneValue() {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.constant(decoderHandle(), MethodHandles.lookup(), "b", int.class, 4663793318762294077L,
						1070186054), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		return (int) linked.get();
	}

	private static MethodHandle decoderHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", decoderType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType decoderType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static int kindLeftValue() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						Linkage.constant(decoderHandle(), MethodHandles.lookup(), "c", int.class, -5461834961205831230L,
						-1421512281), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int kindTopValue() {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3,
						Linkage.constant(decoderHandle(), MethodHandles.lookup(), "d", int.class, -798528667265687017L,
						1182109664), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int kindRightValue() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4,
						Linkage.constant(decoderHandle(), MethodHandles.lookup(), "a", int.class, -8823847807114232264L,
						-1015148926), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int kindBottomValue() {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5,
						Linkage.constant(decoderHandle(), MethodHandles.lookup(), "b", int.class, -8841428848148281477L,
						-1022920369), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int kindSpanValue() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6,
						Linkage.constant(decoderHandle(), MethodHandles.lookup(), "c", int.class, 6841919293023300667L,
						-1636723192), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int kindGateValue() {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7,
						Linkage.constant(decoderHandle(), MethodHandles.lookup(), "d", int.class, 4367777305217239173L,
						2079939724), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int kindWallValue() {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8,
						Linkage.constant(decoderHandle(), MethodHandles.lookup(), "a", int.class, 5878030069004085608L,
						1156612661), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int kindFloorValue() {
		Linkage linked = Linkage.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage.keep(9,
						Linkage.constant(decoderHandle(), MethodHandles.lookup(), "b", int.class, 5495908395564581814L,
						-790885008), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(9, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int middleNeighbourValue() {
		Linkage linked = Linkage.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage.keep(10,
						Linkage.constant(decoderHandle(), MethodHandles.lookup(), "d", int.class, 3815389881206340778L,
						-1075387546), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(10, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int lastNeighbourValue() {
		Linkage linked = Linkage.cells.get(11);
		if (linked == null) {
			try {
				linked = Linkage.keep(11,
						Linkage.constant(decoderHandle(), MethodHandles.lookup(), "b", int.class, 3878180581014372533L,
						-887739849), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(11, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int columnKeyValue() {
		Linkage linked = Linkage.cells.get(12);
		if (linked == null) {
			try {
				linked = Linkage.keep(12,
						Linkage.constant(decoderHandle(), MethodHandles.lookup(), "a", int.class, 7157272287160690815L,
						-200042210), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(12, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int firstGuard() {
		Linkage linked = Linkage.cells.get(13);
		if (linked == null) {
			try {
				linked = Linkage.keep(13,
						Linkage.constant(decoderHandle(), MethodHandles.lookup(), "b", int.class, 5205919140568539286L,
						-363311732), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(13, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int secondGuard() {
		Linkage linked = Linkage.cells.get(14);
		if (linked == null) {
			try {
				linked = Linkage.keep(14,
						Linkage.constant(decoderHandle(), MethodHandles.lookup(), "c", int.class, -3946540679055642547L,
						81486092), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(14, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int thirdGuard() {
		Linkage linked = Linkage.cells.get(15);
		if (linked == null) {
			try {
				linked = Linkage.keep(15,
						Linkage.constant(decoderHandle(), MethodHandles.lookup(), "a", int.class, 8324994810095952629L,
						1568112386), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(15, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int resetColumnValue() {
		Linkage linked = Linkage.cells.get(16);
		if (linked == null) {
			try {
				linked = Linkage.keep(16,
						Linkage.constant(decoderHandle(), MethodHandles.lookup(), "d", int.class, 5690529754673077883L,
						-1868882653), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(16, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int hashSeedValue() {
		Linkage linked = Linkage.cells.get(17);
		if (linked == null) {
			try {
				linked = Linkage.keep(17,
						Linkage.constant(decoderHandle(), MethodHandles.lookup(), "a", int.class, 2703446388390031712L,
						186778982), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(17, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int plainHashMultiplier() {
		Linkage linked = Linkage.cells.get(18);
		if (linked == null) {
			try {
				linked = Linkage.keep(18,
						Linkage.constant(decoderHandle(), MethodHandles.lookup(), "b", int.class, 4407974498202546751L,
						-544503501), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(18, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int plainNullHash() {
		Linkage linked = Linkage.cells.get(19);
		if (linked == null) {
			try {
				linked = Linkage.keep(19,
						Linkage.constant(decoderHandle(), MethodHandles.lookup(), "c", int.class, 2495918580395150789L,
						1382685605), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(19, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int strictHashMultiplier() {
		Linkage linked = Linkage.cells.get(20);
		if (linked == null) {
			try {
				linked = Linkage.keep(20,
						Linkage.constant(decoderHandle(), MethodHandles.lookup(), "d", int.class, 6973533828418828835L,
						222059084), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(20, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int strictNullHash() {
		Linkage linked = Linkage.cells.get(21);
		if (linked == null) {
			try {
				linked = Linkage.keep(21,
						Linkage.constant(decoderHandle(), MethodHandles.lookup(), "a", int.class, -1663424784811698275L,
						-1590028254), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(21, null, error);
			}
		}
		return (int) linked.get();
	}

	/** Caches each resolved bootstrap constant, or the error met while resolving it, in its own cell. */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(22);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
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

	static {
		kindNone = kindNoneValue();
		kindLeft = kindLeftValue();
		kindTop = kindTopValue();
		kindRight = kindRightValue();
		kindBottom = kindBottomValue();
		kindSpan = kindSpanValue();
		kindGate = kindGateValue();
		kindWall = kindWallValue();
		kindFloor = kindFloorValue();
		neighbourTable = List.of(List.of(
				1, kindLeft), List.of(middleNeighbourValue(), kindRight), List.of(lastNeighbourValue()));
	}

}
