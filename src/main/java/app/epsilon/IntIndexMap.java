/*
 * Indexes entries by an int key from keyFunction so that all entries sharing a key can be walked
 * in insertion order. Positions are stored 1-based so that 0 means empty: table holds each
 * distinct key's first entry in a linearly probed array, tails holds its last, and next links each
 * entry to the following one with the same key. Callers start at findIndex and follow nextOf until
 * it yields 0.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.ToIntFunction;

final class IntIndexMap {
	private final ToIntFunction keyFunction;
	/**
	 * Number of entry positions indexed since the last reset; invalidate only checks positions
	 * below it.
	 */
	int size;
	private int[] keys;
	private int[] next;
	private int[] table;
	private int[] tails;
	private int count;
	final HashedItemList owner;

	IntIndexMap(HashedItemList owner, ToIntFunction keyFunction) {
		this.owner = Objects.requireNonNull(owner);
		keys = HashedItemList.EMPTY_INTS;
		next = HashedItemList.EMPTY_INTS;
		table = HashedItemList.EMPTY_INTS;
		tails = HashedItemList.EMPTY_INTS;
		this.keyFunction = keyFunction;
	}

	// Returns the 1-based index of the first entry with this key, or 0 if there is none.
	int findIndex(int key) {
		if (count == 0) {
			return 0;
		}

		int[] table = this.table;
		int hash = key;
		// The start slot comes from the key's high bits: with 16 slots, numberOfLeadingZeros(15)
		// is 28, so a key of 0x30000000 starts at slot 3. Probing stops at an empty slot or at one
		// whose entry has the same key.
		int slot = hash >>> Integer.numberOfLeadingZeros(this.table.length - 1);
		while (this.table[slot] != 0 && keys[this.table[slot] - 1] != hash) {
			slot = slot + 1 & this.table.length - 1;
		}
		return table[slot];
	}

	/**
	 * Takes a 1-based index as returned by findIndex or nextOf and gives the next entry with the
	 * same key, or 0 at the end of the chain.
	 */
	int nextOf(int index) {
		return next[index - 1];
	}

	void invalidate(int index, ActionRecord record) {
		// Positions at or beyond size are not in the table yet. A changed key at an indexed
		// position discards the whole index, and findIndex returns 0 until entries are inserted
		// again. tails is left as is because it is only read for occupied slots and is overwritten
		// when a slot fills.
		if (index < size && keyFunction.applyAsInt(record) != keys[index]) {
			size = 0;
			count = 0;
			Arrays.fill(table, 0);
		}
	}

	/**
	 * Indexes the entry at a 0-based position and returns its key. The arrays grow only when index
	 * equals their length, so positions must arrive in order with no gaps.
	 */
	int insert(int index, ActionRecord record) {
		int hash = keyFunction.applyAsInt(record);
		if (index == keys.length) {
			int max = Math.max(owner.items.size(), keysGrowthFactor() * keys.length);
			keys = Arrays.copyOf(keys, max);
			next = Arrays.copyOf(next, max);
		}

		keys[index] = hash;
		next[index] = 0;
		size = index + 1;

		if (table == HashedItemList.EMPTY_INTS) {
			table = new int[initialTableSize()];
			tails = new int[table.length];
		}

		int slot = hash >>> Integer.numberOfLeadingZeros(this.table.length - 1);
		while (this.table[slot] != 0 && keys[this.table[slot] - 1] != hash) {
			slot = slot + 1 & this.table.length - 1;
		}

		if (table[slot] != 0) {
			// Key already present: append this entry to the end of its chain.
			next[tails[slot] - 1] = index + 1;
			tails[slot] = index + 1;
			return hash;
		}

		table[slot] = index + 1;
		tails[slot] = index + 1;
		// count rises only for a new key, because chained entries take no extra slot; the table
		// grows once count times the divisor exceeds its length.
		if (loadFactorDivisor() * ++count > table.length) {
			rehash();
		}
		return hash;
	}

	/**
	 * Only heads and tails move. keys and next are indexed by entry position and stay valid, so
	 * every chain survives, but each head is probed again because its slot depends on the table
	 * length.
	 */
	private void rehash() {
		int[] oldTable = table;
		int[] oldTails = tails;
		table = new int[tableGrowthFactor() * oldTable.length];
		tails = new int[table.length];

		for (int i = 0; i < oldTable.length; i++) {
			if (oldTable[i] != 0) {
				int hash = keys[oldTable[i] - 1];
				int slot = hash >>> Integer.numberOfLeadingZeros(table.length - 1);
				while (table[slot] != 0 && keys[table[slot] - 1] != hash) {
					slot = slot + 1 & table.length - 1;
				}
				table[slot] = oldTable[i];
				tails[slot] = oldTails[i];
			}
		}
	}

	// The sizing constants below are resolved lazily through a bootstrap method and cached.
	private static int keysGrowthFactor() {
		// Each constant has a fixed cell in Linkage.cells, and the first result stored there,
		// value or error, is returned on every later call.
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5,
						Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -4473234730732175447L,
						802636943), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		return (int) linked.get();
	}

	/**
	 * Looks up ConstantBootstrap.a once, caches it in cell 1, and shares it among all four
	 * constants.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static int initialTableSize() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6,
						Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 7994269151480569787L,
						1846924090), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int tableGrowthFactor() {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7,
						Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 4860813481998348525L,
						-1607124012), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int loadFactorDivisor() {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8,
						Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 2891006423195820764L,
						1445919387), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}
		return (int) linked.get();
	}

	/**
	 * keep uses compareAndSet, so concurrent callers may all resolve a cell but every one of them
	 * ends up with the single stored result.
	 */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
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

		/**
		 * Requires a bootstrap whose first parameter is a Lookup, then casts its result to the
		 * type in arguments[2]; checked exceptions become BootstrapMethodError while Errors pass
		 * through.
		 */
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

		/**
		 * Maps a reflective failure to the matching LinkageError, preferring a LinkageError cause,
		 * and keeps the underlying cause attached.
		 */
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
	}
}
