/*
 * Keeps an immutable cursor over a list of Reply values and shows them as pages of slots, with
 * some slots set aside for previous, next and last navigation. A new cursor holds no items;
 * resolve or resolveAt loads a ListPair through the supplier, filters and sorts it, and returns a
 * fresh cursor. Later resolve calls act on the selected slot: they report an owner UUID for a
 * value, step into a nested list, or move the page offset. slice turns a range into TimedToken
 * steps built from these resolutions. Numeric limits come from a bootstrap method and are cached
 * once per cell in a shared atomic array.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class PageCursor {
	/**
	 * Null means the items are not loaded yet; hasItems, getItems and every resolve path branch on
	 * this.
	 */
	final List<Reply> items;

	final OwnerKind owner;
	/**
	 * The selected slot; resolveIndex acts on a slot only once it is already selected here.
	 */
	final int index;

	/**
	 * Page number; replyAt multiplies it by pageStride() to find the first item on the page.
	 */
	private final int offset;

	/**
	 * Nothing is checked or copied here, so callers must pass items that are already immutable or
	 * null.
	 */
	PageCursor(OwnerKind owner, List<Reply> items, int index, int offset) {
		this.owner = Objects.requireNonNull(owner);
		this.items = items;
		this.index = index;
		this.offset = offset;
	}

	public static PageCursor of(OwnerKind owner) {
		// Unloaded cursor at the default index and offset 0; the first resolve will load its
		// items.
		return new PageCursor(owner, null, defaultIndex(), 0);
	}

	public static PageCursor of(OwnerKind owner, List<Reply> items, int index, int offset) {
		// Rejects an index outside minIndex()..maxIndex() or a negative offset; List.copyOf then
		// detaches the cursor from the caller's list and throws NullPointerException for null
		// items.
		if (index < minIndex() || index > maxIndex() || offset < 0) {
			throw new IllegalArgumentException();
		} else {
			return new PageCursor(owner, List.copyOf(items), index, offset);
		}
	}

	public boolean hasItems() {
		return items != null;
	}

	public int getIndex() {
		return index;
	}

	public int getOffset() {
		return offset;
	}

	public List<Reply> getItems() {
		// An unloaded cursor and a loaded empty one both give an empty list here; only hasItems
		// tells them apart.
		return items == null ? List.of() : items;
	}

	@Override
	public boolean equals(Object value) {
		// The owner is an enum, so identity is enough; items are compared by content.
		return value instanceof PageCursor other
			&& owner == other.owner
			&& index == other.index
			&& offset == other.offset
			&& Objects.equals(items, other.items);
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares, so equal cursors get equal hashes;
		// hashFieldCount() sets the array size and indexField() and offsetField() place index and
		// offset in it.
		Object[] fields = new Object[hashFieldCount()];
		fields[0] = owner.ordinal();
		fields[1] = items;
		fields[indexField()] = index;
		fields[offsetField()] = offset;
		return Objects.hash(fields);
	}

	private PageCursor withOffsetDelta(int delta) {
		// Keeps items and index and changes only the page, which is how the previous and next
		// slots move.
		return new PageCursor(owner, items, index, offset + delta);
	}

	// Maps a slot to the reply shown there; some slots are reserved for navigation.
	private Reply replyAt(int i) {
		// k is the item shown in slot i. If the stride were 5, slot 3 at offset 2 would read item
		// 13. The checks run in order: slot 0 becomes PREVIOUS only past the first page, NEXT is
		// enabled only while k is still inside items, and an index outside items gives a disabled
		// EMPTY reply.
		var k = (i + offset * pageStride());
		return offset > 0 && i == 0
			? new PayloadReply(PayloadReply.Kind.PREVIOUS, true)
			: i == nextSlot()
			? new PayloadReply(PayloadReply.Kind.NEXT, k < items.size())
			: i == lastSlot()
			? new PayloadReply(PayloadReply.Kind.LAST_SLOT, true)
			: k >= 0 && k < items.size()
			? items.get(k)
			: new PayloadReply(PayloadReply.Kind.EMPTY, false);
	}

	/**
	 * A slot counts as selectable when the filter does not match its value (or the owner is
	 * UNFILTERED), when its nested list is not empty, for any ItemsReply, and for an enabled
	 * payload.
	 */
	private boolean test(Reply reply, Predicate<String> filter) {
		return switch (reply) {
			case ValueReply value -> owner == OwnerKind.UNFILTERED || !filter.test(value.value());
			case ListReply list -> !list.replies().isEmpty();
			case ItemsReply values -> true;
			case PayloadReply payload -> payload.enabled();
		};
	}

	/**
	 * Folds owner, item count (defaultIndex() when unloaded), index and offset into one int;
	 * offset is added in two separate rounds.
	 */
	int hashCodeValue() {
		int hash = ownerFactor() * owner.ordinal();
		hash = ownerFactor() * (hash + (items == null ? defaultIndex() : items.size())) + index;
		hash = indexFactor() * hash + offset;
		return offsetFactor() * hash + offset;
	}

	/**
	 * Charges one step per input value, drops every value the filter matches, and sorts the rest
	 * by owner UUID before wrapping each in a ValueReply.
	 */
	private static List<Reply> filterItems(List<String> items, Predicate<String> filter, Function<String, UUID> owners, StepCounter counters) {
		ConstraintSet.reportProgress(counters, items.size());
		return items.stream()
			.filter(value -> !filter.test(value))
			.sorted(Comparator.comparing(owners))
			.<Reply>map(ValueReply::new)
			.toList();
	}

	/**
	 * Same kind of mix as hashCodeValue with other factors, ending with the caller's extra value;
	 * minIndex() stands in for the size of an unloaded list.
	 */
	private static int hashOf(OwnerKind owner, List<Reply> items, int index, int offset, int extra) {
		var hash = mixFactor() * owner.ordinal();
		hash = offsetFactor() * (hash + (items == null ? minIndex() : items.size())) + index;
		hash = mixFactor() * hash + offset;
		return ownerFactor() * hash + extra;
	}

	/**
	 * Rebuilds the tree with every string renamed, recursing into nested lists. Each level is
	 * charged mapCost() per reply, and each ItemsReply is charged one more step per value.
	 * Payloads are copied as they are.
	 */
	private static List<Reply> mapItems(List<Reply> pages, Function<String, String> names, StepCounter counters) {
		ConstraintSet.reportProgress(counters, mapCost() * pages.size());
		var out = new ArrayList<Reply>();
		for (var reply : pages) {
			reply = switch (reply) {
				case ValueReply value -> new ValueReply(names.apply(value.value()));
				case ListReply list -> new ListReply(mapItems(list.replies(), names, counters));
				case ItemsReply values -> {
					ConstraintSet.reportProgress(counters, values.values().size());
					yield new ItemsReply(values.values().stream().map(names).toList());
				}
				case PayloadReply payload -> new PayloadReply(payload.kind(), payload.enabled());
			};
			out.add(reply);
		}
		return List.copyOf(out);
	}

	/**
	 * Flattens every string in tree order into out; an unloaded cursor adds nothing.
	 */
	void collectItems(List<? super String> out, StepCounter counters) {
		if (hasItems()) {
			collectInto(items, out, counters);
		}
	}

	/**
	 * Payload replies hold no strings and are skipped; nested lists are walked depth first, so
	 * order is kept.
	 */
	private static void collectInto(List<Reply> pages, List<? super String> out, StepCounter counters) {
		ConstraintSet.reportProgress(counters, pages.size());
		for (var reply : pages) {
			switch (reply) {
				case ValueReply value -> {
					out.add(value.value());
				}
				case ListReply list -> {
					collectInto(list.replies(), out, counters);
				}
				case ItemsReply values -> {
					ConstraintSet.reportProgress(counters, values.values().size());
					out.addAll(values.values());
				}
				case PayloadReply payload -> {
				}
			}
		}
	}

	public PageCursor transform(Function<String, String> names, StepCounter counters) {
		// An unloaded cursor comes back as a fresh of(owner), so its index and offset are not
		// kept.
		if (!hasItems()) {
			return of(owner);
		} else {
			return new PageCursor(owner, mapItems(items, names, counters), index, offset);
		}
	}

	/**
	 * Builds a two-entry list. The first entry is the filtered, owner-sorted values. The second
	 * holds one ItemsReply for each page that still has values after filtering, so empty pages
	 * drop out. Each page costs filterCost() steps per entry.
	 */
	private static List<Reply> splitFilter(ListPair loaded, Predicate<String> filter, Function<String, UUID> owners, StepCounter counters) {
		ConstraintSet.reportProgress(counters, loaded.values().size() + loaded.pages().size());
		var result = new ArrayList<Reply>();
		for (var page : loaded.pages()) {
			ConstraintSet.reportProgress(counters, filterCost() * page.size());
			var filtered = page.stream().filter(value -> !filter.test(value)).toList();
			if (!filtered.isEmpty()) {
				result.add(new ItemsReply(filtered));
			}
		}
		return List.of(
			new ListReply(filterItems(loaded.values(), filter, owners, counters)),
			new ListReply(result)
		);
	}

	public IdentifiedEntry resolveAt(int index, Supplier<ListPair> load, Predicate<String> filter, Function<String, UUID> owners, StepCounter counters) {
		// The slot must lie within 0..lastSlot() even when the cursor is unloaded.
		if (index < 0 || index > lastSlot()) {
			throw new IllegalArgumentException();
		} else if (hasItems()) {
			return resolveIndex(index, filter, owners, counters);
		} else {
			// Loading ignores the requested slot; the new cursor starts at the default index with
			// no owner.
			var cursor = new PageCursor(owner, splitFilter(load.get(), filter, owners, counters), defaultIndex(), 0);
			return new IdentifiedEntry(cursor, null);
		}
	}

	public IdentifiedEntry resolve(Supplier<ListPair> load, Predicate<String> filter, Function<String, UUID> owners, StepCounter counters) {
		if (!hasItems()) {
			var cursor = new PageCursor(owner, splitFilter(load.get(), filter, owners, counters), defaultIndex(), 0);
			return new IdentifiedEntry(cursor, null);
		} else if (index == unsetIndex()) {
			return new IdentifiedEntry(this, null);
		} else {
			return resolveIndex(index, filter, owners, counters);
		}
	}

	public List<TimedToken> slice(
		LongRange range,
		Supplier<ListPair> load,
		Predicate<String> filter,
		Function<String, UUID> owners,
		StepCounter counters
	) {
		var out = new ArrayList<TimedToken>();
		var flatOffset = range.start();
		// A token for the current cursor is emitted only when the range starts exactly at
		// rangeOrigin().
		if (flatOffset == rangeOrigin()) {
			out.add(new TimedToken(new Source(this, offset, offset), null, null));
		}
		if (range.end() == rangeFloor()) {
			return List.copyOf(out);
		}

		// position is clamped below by positionFloor(); target is used as given.
		var position = Math.max(positionFloor(), range.start());
		var target = range.end();

		if (hasItems() && index != unsetIndex()) {
			// The reset index restarts from a fresh unloaded cursor; it is loaded only if the
			// range reaches resetTarget().
			if (index == resetIndex()) {
				var cursor = of(owner);
				if (position == resetPosition()) {
					out.add(new TimedToken(new Source(cursor, cursor.offset, cursor.offset), null, null));
				}
				if (target >= resetTarget()) {
					cursor = cursor.resolve(load, filter, owners, counters).entryType;
					out.add(new TimedToken(new Source(cursor, cursor.offset, cursor.offset), null, null));
				}
			} else if (index == clipIndex()) {
				var token = new Source(this, offset, offset).clip(new LongRange(position, target));
				out.add(new TimedToken(token, null, null));
			} else if (index == 0 && offset > 0) {
				if (position <= offset) {
					// Example: offset 5, position 2, target 8 gives a head from offset - target =
					// -3 (before rangeFloor() is applied) to 5 - 2 = 3.
					var head = new Source(this, (int) Math.max(rangeFloor(), offset - target), (int) (offset - position));
					out.add(new TimedToken(head, null, null));
				}
				if (target > offset) {
					// At offset 0, slot 0 shows an item instead of PREVIOUS, so this resolves the
					// real first entry; a relative range is attached only when an owner was found,
					// shifted back by offset.
					var resolved = new PageCursor(owner, items, index, 0).resolve(load, filter, owners, counters);
					var relative = resolved.owner == null ? null : new LongRange(Math.max(relativeFloor(), position - offset), target - offset);
					var cursor = resolved.entryType;
					out.add(new TimedToken(new Source(cursor, cursor.offset, cursor.offset), resolved.owner, relative));
				}
			} else {
				var resolved = resolve(load, filter, owners, counters);
				var relative = resolved.owner == null ? null : new LongRange(position, target);
				var cursor = resolved.entryType;
				out.add(new TimedToken(new Source(cursor, cursor.offset, cursor.offset), resolved.owner, relative));
			}
		} else {
			// An unloaded cursor or one with an unset index is only loaded or returned as it is;
			// no owner or range is attached.
			var cursor = resolve(load, filter, owners, counters).entryType;
			out.add(new TimedToken(new Source(cursor, cursor.offset, cursor.offset), null, null));
		}
		return List.copyOf(out);
	}

	public List<PageCursor> candidates(Predicate<String> test) {
		if (!hasItems()) {
			return List.of();
		}
		var result = new ArrayList<PageCursor>();
		var added = false;
		for (var i = 0; i < slotCount(); ++i) {
			// Each other slot that passes test gives a sibling cursor with the same items and
			// page, selected at that slot.
			if (i != index && test(replyAt(i), test)) {
				result.add(new PageCursor(owner, items, i, offset));
				added = true;
			}
		}
		// The current cursor is appended last, and only when at least one sibling was found and
		// its own slot also passes.
		if (added && index >= 0 && test(replyAt(index), test)) {
			result.add(this);
		}
		return List.copyOf(result);
	}

	private IdentifiedEntry resolveIndex(int index, Predicate<String> filter, Function<String, UUID> owners, StepCounter counters) {
		var reply = replyAt(index);

		// An EMPTY slot cannot be selected, so the cursor is returned unchanged.
		if (reply instanceof PayloadReply payload && payload.kind() == PayloadReply.Kind.EMPTY) {
			return new IdentifiedEntry(this, null);
		}

		// Two steps are needed: a first call on an unselected slot only selects it, and a second
		// call on the selected slot acts on its reply.
		if (this.index == index && test(reply, filter)) {
			return switch (reply) {
				case ValueReply value -> new IdentifiedEntry(this, owners.apply(value.value()));
				case ListReply next -> new IdentifiedEntry(new PageCursor(owner, next.replies(), childIndex(), 0), null);
				case ItemsReply next -> new IdentifiedEntry(new PageCursor(owner, filterItems(next.values(), filter, owners, counters), childIndex(), 0), null);
				// Payloads are matched by kind ordinal: 0 throws, 1 shifts the offset by
				// unsetIndex(), 2 advances it by one page, 3 starts over unloaded.
				case PayloadReply payload -> switch (payload.kind().ordinal()) {
					case 0 -> throw new AssertionError();
					case 1 -> new IdentifiedEntry(withOffsetDelta(unsetIndex()), null);
					case 2 -> new IdentifiedEntry(withOffsetDelta(1), null);
					case 3 -> new IdentifiedEntry(of(owner), null);
					default -> throw new MatchException(null, null);
				};
			};
		} else if (this.index == index) {
			return new IdentifiedEntry(this, null);
		} else {
			// Selects the slot, keeping items and page.
			return new IdentifiedEntry(new PageCursor(owner, items, index, offset), null);
		}
	}

	// Constants are resolved lazily through the bootstrap and cached per cell.
	private static Object linked(int cell, String name, Class<?> type, long key, int seed) {
		// The first call for a cell computes the constant through the bootstrap; any later call
		// gets the stored value or rethrows the stored error.
		Linkage linked = Linkage.cells.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell,
					Linkage.constant(bootstrap(), MethodHandles.lookup(), name, type, key, seed), null);
			} catch (LinkageError error) {
				// A failed link is stored too, so the same LinkageError is thrown on every later
				// read of this cell.
				linked = Linkage.keep(cell, null, error);
			}
		}
		return linked.get();
	}

	private static MethodHandle bootstrap() {
		// The bootstrap handle shares the cell array and uses cell 1, which no constant accessor
		// uses.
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
		// Matches the arguments that linked passes on: lookup, name, requested type, key and seed.
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static int defaultIndex() {
		// Each accessor owns one fixed cell, so its value is computed at most once and reused by
		// every call.
		return (int) linked(0, "a", int.class, -7308912805055540260L, -377486914);
	}

	private static int minIndex() {
		return (int) linked(2, "b", int.class, 1852214974985190666L, 1584386544);
	}

	private static int maxIndex() {
		return (int) linked(5, "b", int.class, -3178352758991043806L, 493950487);
	}

	private static int mapCost() {
		return (int) linked(8, "d", int.class, 1058245282414564535L, 1859094804);
	}

	private static int filterCost() {
		return (int) linked(9, "a", int.class, 8799788865899867669L, -854481603);
	}

	private static int lastSlot() {
		return (int) linked(10, "a", int.class, 1961754150307553598L, 1163326503);
	}

	private static int unsetIndex() {
		return (int) linked(11, "d", int.class, 5537611560149360593L, 205478751);
	}

	private static long rangeOrigin() {
		return (long) linked(12, "b", long.class, 5052297079790074492L, -2015529447);
	}

	private static long rangeFloor() {
		return (long) linked(13, "c", long.class, 1295650429106655523L, -1405439982);
	}

	private static long positionFloor() {
		return (long) linked(14, "d", long.class, 873775882075962327L, 180639067);
	}

	private static int resetIndex() {
		return (int) linked(15, "d", int.class, 5026980549081554176L, -1721056570);
	}

	private static long resetPosition() {
		return (long) linked(16, "b", long.class, 1646500025199569704L, 968042195);
	}

	private static long resetTarget() {
		return (long) linked(17, "b", long.class, 26187572257187712L, -738908563);
	}

	private static int clipIndex() {
		return (int) linked(18, "a", int.class, -7183661158077517430L, -1264973489);
	}

	private static long relativeFloor() {
		return (long) linked(19, "c", long.class, 1304571938176843642L, 875833432);
	}

	private static int slotCount() {
		return (int) linked(20, "c", int.class, 8221839620038653129L, 1431319176);
	}

	private static int pageStride() {
		return (int) linked(21, "c", int.class, 5065254518236759663L, 1327994744);
	}

	private static int nextSlot() {
		return (int) linked(22, "c", int.class, -3183314053478962122L, -1394208217);
	}

	private static int childIndex() {
		return (int) linked(23, "c", int.class, -8623703301401899935L, 886363618);
	}

	private static int hashFieldCount() {
		return (int) linked(24, "a", int.class, 1112214562651308449L, -1187528539);
	}

	private static int indexField() {
		return (int) linked(25, "b", int.class, 1380893488476715271L, -297361890);
	}

	private static int offsetField() {
		return (int) linked(26, "c", int.class, -2379874471514141605L, 670010368);
	}

	private static int ownerFactor() {
		return (int) linked(27, "d", int.class, -8708584515703851117L, -1603247714);
	}

	private static int indexFactor() {
		return (int) linked(28, "a", int.class, 9028077999026415744L, 1060442863);
	}

	private static int offsetFactor() {
		return (int) linked(29, "b", int.class, 4846152720354709315L, -281303241);
	}

	private static int mixFactor() {
		return (int) linked(30, "c", int.class, 2207471429914886845L, -1140168571);
	}

	private static final class Linkage {
		/**
		 * Sized for the highest cell used, 30.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(31);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// The first stored result wins; a thread that loses the race returns the winner's
			// value, so every caller sees the same result.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// A handle with fewer than two parameters, or without a Lookup first, is rejected
				// before it is called.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				// The raw result goes through an identity handle of the requested type,
				// arguments[2], so a result of the wrong type fails here.
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError already given as the cause is returned as it is; otherwise the
			// exception type picks the matching LinkageError subclass, with
			// IncompatibleClassChangeError as the default.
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
