/*
 * Maps integer record ids to packed cell positions held in an insertion-ordered map, and answers
 * cell and region queries through a PositionTree that is built on first use. Snapshots and
 * instances found equal share one map and one ListHolder, which holds a key list and a tree. The
 * copyOnWrite flag makes the next insert or remove copy the map and drop the shared holder, while
 * unshared instances update their tree in place. Coordinates become cells by flooring and
 * right-shifting, and cells are packed into a long with masks and shifts. Every such number is
 * fetched once through a bootstrap method and cached per slot in Linkage.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Queries, keyList and even equals write fields (lazy holders, storage adoption), so no public
 * method here is free of side effects on this instance or the other one.
 */
public final class LongPositionMap {
  /**
   * Record id to packed position, in insertion order except that insert moves a re-put id to the
   * end; may be the very object held by other instances while copyOnWrite is set.
   */
  private LinkedHashMap entries;
  /**
   * True when entries and cache may be shared with another instance; the first insert or remove
   * then copies entries, clears this flag and drops cache, so the sharer's data is left untouched.
   */
  private boolean copyOnWrite;
  /**
   * Holder of the cached key list (items) and tree (owner), shared along with entries; null until
   * first needed and again after a copying mutation.
   */
  private ListHolder cache;

  public LongPositionMap() {
    // Starts unshared with an empty map; cache stays null until a query or keyList needs it.
    this(new LinkedHashMap());
  }

  /**
   * Keeps the given map without copying it, so callers passing a shared map must also set
   * copyOnWrite.
   */
  private LongPositionMap(LinkedHashMap entries) {
    this.entries = entries;
  }

  public LongPositionMap snapshot() {
    // The holder is created before sharing so both instances point at one holder, and a tree or
    // key list built later by either is reused by the other. Example: after b = a.snapshot(),
    // b.putAt copies the map and drops b.cache; a keeps the shared data but still copies on its
    // own next mutation, since its flag stays set.
    LongPositionMap snapshot = new LongPositionMap(entries);
    if (cache == null) {
      cache = new ListHolder();
    }
    snapshot.cache = cache;
    snapshot.copyOnWrite = true;
    copyOnWrite = true;
    return snapshot;
  }

  public List keyList() {
    if (cache == null) {
      cache = new ListHolder();
    }
    if (cache.items == null) {
      // Immutable copy in iteration order; inserting ids 1, 2 and then re-inserting 1 gives [2, 1]
      // because insert removes before it puts. Unshared mutations reset it to null.
      cache.items = List.copyOf(entries.keySet());
    }
    return cache.items;
  }

  public boolean containsKey(int recordId) {
    // recordId is boxed to Integer, the key type insert stores.
    return entries.containsKey(recordId);
  }

  public Long getValue(int recordId) {
    return (Long) entries.get(recordId);
  }

  /**
   * Returns the tree's list for one key combined from a min and a max chunk X; the tree is built
   * on first use, and that build is charged through addU, whereas prepareNode charges addT.
   */
  public List<Integer> query(int minChunkX, int maxChunkX, StepCounter counter) {
    if (cache == null) {
      cache = new ListHolder();
    }
    // The counter is charged only when a build is about to happen, with the number of entries the
    // tree will index.
    boolean build = cache.owner != null;
    if (!build) {
      notifyGrow(counter, entries.size());
    }
    // Each bound is masked and then shifted into its own field, and the two fields are OR-ed into
    // one long key.
    long key = (minChunkX & minKeyMask()) << minKeyShift() | (maxChunkX & maxKeyMask()) << maxKeyShift();
    if (cache.owner == null) {
      // The tree is built from the current entries and kept in the shared holder, so snapshots
      // reuse it.
      cache.owner = new PositionTree(entries);
    }
    return cache.owner.listAt(key, counter);
  }

  public boolean containsRegion(
      double minX,
      double minY,
      double minZ,
      double maxX,
      double maxY,
      double maxZ,
      StepCounter counter,
      LongIntIterVisitor visitor) {
    // Each double bound is widened by a margin (subtracted for the minimum, added for the
    // maximum), floored and shifted right into cell units; the visitor decides what is collected,
    // and the result is whatever visitRegion returns.
    int minChunkX = MathHelper.floorToInt(minX - lowMargin()) >> cellShift();
    int minChunkZ = MathHelper.floorToInt(minY - lowMarginY()) >> altCellShift();
    int minChunkY = MathHelper.floorToInt(minZ - lowMargin()) >> cellShift();
    int maxChunkX = MathHelper.floorToInt(maxX + highMargin()) >> altCellShift();
    int maxChunkZ = MathHelper.floorToInt(maxY + highMarginY()) >> cellShift();
    int maxChunkY = MathHelper.floorToInt(maxZ + highMargin()) >> altCellShift();
    return prepareNode(counter)
        .visitRegion(minChunkX, minChunkZ, minChunkY, maxChunkX, maxChunkZ, maxChunkY, counter, visitor);
  }

  public void forEachInRange(
      long[] encodedBounds, int boundsSize, StepCounter counter, LongIntVisitor visitor) {
    // encodedBounds supplies boundsSize packed values to the tree; the counter matters only if the
    // tree still has to be built.
    prepareNode(counter).forEachIn(encodedBounds, boundsSize, visitor);
  }

  /**
   * Returns the shared tree and builds it from entries on first use; the build is charged through
   * addT with the entry count, and a null counter skips the charge.
   */
  private PositionTree prepareNode(StepCounter counter) {
    if (cache == null) {
      cache = new ListHolder();
    }
    boolean reuse = cache.owner != null;
    if (!reuse) {
      notifyShrink(counter, entries.size());
    }
    if (cache.owner == null) {
      cache.owner = new PositionTree(entries);
    }
    return cache.owner;
  }

  public void putAt(int recordId, double x, double y, double z, StepCounter counter) {
    // Coordinates are floored and shifted into cells and packed with the same masks and shifts as
    // packCell, so stored values and the values built for the tree's walk share one layout; insert
    // adds new ids and replaces existing ones.
    int chunkX = MathHelper.floorToInt(x) >> xCellShift();
    int chunkZ = MathHelper.floorToInt(y) >> cellShift();
    int chunkY = MathHelper.floorToInt(z) >> zCellShift();
    insert(
        recordId,
        (chunkX & packedXMask()) << packedXShift()
            | (chunkY & packedZMask()) << packedZShift()
            | chunkZ & packedYMask(),
        counter);
  }

  /** Packs one cell with the layout of putAt, for the tree's region walk. */
  static long packCell(int chunkX, int chunkZ, int chunkY) {
    // The second argument fills the low field through packedYMask and the third is placed by
    // packedZShift, matching putAt's chunkZ and chunkY.
    return (chunkX & packedXMask()) << packedXShift()
        | (chunkY & packedZMask()) << packedZShift()
        | chunkZ & packedYMask();
  }

  /**
   * Packs like putAt but goes through updateValue, so an id that is not present stays absent
   * instead of being added.
   */
  public void updateAt(int recordId, double x, double y, double z, StepCounter counter) {
    int chunkX = MathHelper.floorToInt(x) >> xCellShift();
    int chunkZ = MathHelper.floorToInt(y) >> cellShift();
    int chunkY = MathHelper.floorToInt(z) >> zCellShift();
    updateValue(
        recordId,
        (chunkX & packedXMask()) << packedXShift()
            | (chunkY & packedZMask()) << packedZShift()
            | chunkZ & packedYMask(),
        counter);
  }

  public void updateValue(int recordId, long value, StepCounter counter) {
    Long previous = (Long) entries.get(recordId);
    // An absent id or an unchanged value does nothing at all: no map copy, no cache reset and no
    // counter charge.
    if (previous != null && previous.longValue() != value) {
      insert(recordId, value, counter);
    }
  }

  public boolean matchesAt(int recordId, double x, double y, double z) {
    Long value = (Long) entries.get(recordId);
    // An id with no entry counts as a match.
    if (value == null) {
      return true;
    }
    // Rebuilds a packed value from the coordinates with its own set of shifts and masks and
    // compares it with the stored long for exact equality.
    int chunkX = MathHelper.floorToInt(x) >> altCellShift();
    int chunkZ = MathHelper.floorToInt(y) >> xCellShift();
    int chunkY = MathHelper.floorToInt(z) >> cellShift();
    long expected =
        (chunkX & maxKeyMask()) << expectedXShift()
            | (chunkY & minKeyMask()) << expectedZShift()
            | chunkZ & expectedYMask();
    return value.longValue() == expected;
  }

  public void remove(int recordId, StepCounter counter) {
    Long previous = (Long) entries.get(recordId);
    // Unknown ids return before any copy, so removing one leaves a shared map shared.
    if (previous == null) {
      return;
    }
    // The tree is captured before the branch; when the map is shared no tree is used, because the
    // copy drops cache and a later query rebuilds from the copied map.
    PositionTree existing = copyOnWrite ? null : cache == null ? null : cache.owner;
    if (copyOnWrite) {
      // The copy is charged through addU with the size before the removal.
      notifyGrow(counter, entries.size());
      entries = new LinkedHashMap(entries);
      copyOnWrite = false;
      cache = null;
    } else if (cache != null) {
      // Unshared case: only the key list is dropped; the tree stays and is updated below.
      cache.items = null;
    }
    entries.remove(recordId);
    if (existing != null) {
      // previous is the value under which the tree indexed this id, so the tree removes exactly
      // that pair.
      existing.remove(recordId, previous.longValue());
    }
  }

  private void insert(int recordId, long value, StepCounter counter) {
    Long previous = (Long) entries.get(recordId);
    // Same copy-or-invalidate step as remove, charged with the size before the put.
    PositionTree existing = copyOnWrite ? null : cache == null ? null : cache.owner;
    if (copyOnWrite) {
      notifyGrow(counter, entries.size());
      entries = new LinkedHashMap(entries);
      copyOnWrite = false;
      cache = null;
    } else if (cache != null) {
      cache.items = null;
    }
    // Removing first moves a re-put id to the end of iteration order, which keyList, equals and
    // hashCode all observe.
    entries.remove(recordId);
    entries.put(recordId, value);
    if (existing != null) {
      // A changed id leaves the tree under its old value before it is added under the new one, so
      // the tree holds one pair per id.
      if (previous != null) {
        existing.remove(recordId, previous.longValue());
        existing.add(recordId, value);
      } else {
        existing.add(recordId, value);
      }
    }
  }

  /**
   * Package-visible and accepts a null counter; charges size through addU.
   */
  static void notifyGrow(StepCounter counter, int size) {
    if (counter != null) {
      counter.addU(size);
    }
  }

  private static void notifyShrink(StepCounter counter, int size) {
    if (counter != null) {
      counter.addT(size);
    }
  }

  /**
   * Returns 0 only when both instances share one map and one holder whose key list is already
   * built; otherwise it returns the smaller entry count, so sizes 3 and 5 give 3, even when the
   * maps match but the holders differ.
   */
  int commonSize(LongPositionMap other) {
    return entries == other.entries
            && cache != null
            && cache == other.cache
            && cache.items != null
        ? 0
        : Math.min(entries.size(), other.entries.size());
  }

  @Override
  public boolean equals(Object other) {
    // Needs the same ids in the same order, checked first through keyList, and then equal
    // id-to-value pairs; LinkedHashMap.equals ignores order, which is why the key lists are
    // compared.
    if (!(other instanceof LongPositionMap)) {
      return false;
    }
    LongPositionMap o = (LongPositionMap) other;
    if (!keyList().equals(o.keyList())) {
      return false;
    }
    if (entries == o.entries) {
      return true;
    }
    if (!entries.equals(o.entries)) {
      return false;
    }
    // On equality the two instances merge storage: if this one is shared or the other is not, the
    // other adopts this map and holder, and otherwise this one adopts the other's (for example,
    // this unshared and o shared). A tree missing from the kept holder is taken from the dropped
    // one, and both flags end set, so the next mutation on either copies.
    if (copyOnWrite || !o.copyOnWrite) {
      if (cache == null) {
        cache = new ListHolder();
      }
      if (cache.owner == null && o.cache != null) {
        cache.owner = o.cache.owner;
      }
      o.entries = entries;
      o.cache = cache;
      o.copyOnWrite = true;
      copyOnWrite = true;
    } else {
      if (o.cache == null) {
        o.cache = new ListHolder();
      }
      if (o.cache.owner == null && cache != null) {
        o.cache.owner = cache.owner;
      }
      entries = o.entries;
      cache = o.cache;
      o.copyOnWrite = true;
      copyOnWrite = true;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Combines the ordered key list's hash with the map's hash; instances that equals accepts have
    // equal lists and maps and so equal hashes. keyList may create the holder and the list here.
    return hashMultiplier() * keyList().hashCode() + entries.hashCode();
  }

  private static long packPosition(int chunkX, int chunkZ, int chunkY) {
    // Same layout as packCell and putAt.
    return (chunkX & packedXMask()) << packedXShift()
        | (chunkY & packedZMask()) << packedZShift()
        | chunkZ & packedYMask();
  }

  // The numeric constants below are resolved once through the bootstrap method and cached.
  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the handle for ConstantBootstrap's static method a; a reflective failure is
    // turned into a LinkageError by failure and cached too, so every later call throws that same
    // error without retrying the lookup.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Bootstrap signature: lookup, name, requested type and two numeric arguments, returning
    // Object.
    Class<?>[] parameters = {
      MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class
    };
    return MethodType.methodType(Object.class, parameters);
  }

  private static long minKeyMask() {
    // Each constant getter reads its slot; when the slot is empty it asks the bootstrap for a
    // value of the given type using a name and two numeric arguments, stores the value with keep
    // and returns it unboxed. A LinkageError raised while resolving is stored in the slot, so the
    // getter fails the same way on every call.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                5,
                Linkage.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "c",
                    long.class,
                    1023006332489350492L,
                    -1727426773),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    return (long) linked.get();
  }

  private static int minKeyShift() {
    // Slot 6, same pattern; places the minimum field of query's key.
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                6,
                Linkage.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "d",
                    int.class,
                    -6111576652795468587L,
                    1575184245),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (int) linked.get();
  }

  private static long maxKeyMask() {
    // Slot 7; masks the maximum field in query and the X cell in matchesAt.
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                7,
                Linkage.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "a",
                    long.class,
                    8598546340256826681L,
                    461012862),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    return (long) linked.get();
  }

  private static int maxKeyShift() {
    // Slot 8; places the maximum field of query's key.
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                8,
                Linkage.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "b",
                    int.class,
                    3126475477169088786L,
                    -651234081),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (int) linked.get();
  }

  private static double lowMargin() {
    // Slot 9; subtracted from minX and minZ in containsRegion.
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                9,
                Linkage.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "c",
                    double.class,
                    5717711459496460027L,
                    1828817061),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    return (double) linked.get();
  }

  private static int cellShift() {
    // Slot 10; shared by containsRegion, putAt, updateAt and matchesAt.
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                10,
                Linkage.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "d",
                    int.class,
                    3553961532314969940L,
                    180811848),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    return (int) linked.get();
  }

  private static double lowMarginY() {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                11,
                Linkage.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "a",
                    double.class,
                    -2853812397169707373L,
                    760049284),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    return (double) linked.get();
  }

  private static int altCellShift() {
    // Slot 12; used for some containsRegion bounds and for matchesAt's X cell.
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                12,
                Linkage.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "b",
                    int.class,
                    8628216012121831621L,
                    -2140456282),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    return (int) linked.get();
  }

  private static double highMargin() {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                13,
                Linkage.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "a",
                    double.class,
                    -4885802989565956226L,
                    236924945),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(13, null, error);
      }
    }
    return (double) linked.get();
  }

  private static double highMarginY() {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                14,
                Linkage.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "c",
                    double.class,
                    -6965196066340128412L,
                    830169383),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(14, null, error);
      }
    }
    return (double) linked.get();
  }

  private static int xCellShift() {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                15,
                Linkage.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "c",
                    int.class,
                    1152611584208021902L,
                    -2026121777),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(15, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int zCellShift() {
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                16,
                Linkage.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "a",
                    int.class,
                    -6523487691182358139L,
                    9453584),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(16, null, error);
      }
    }
    return (int) linked.get();
  }

  private static long packedXMask() {
    // Slot 17; the masks and shifts from here to slot 21 set the layout that putAt, updateAt,
    // packCell and packPosition share.
    Linkage linked = Linkage.cells.get(17);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                17,
                Linkage.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "b",
                    long.class,
                    -4240600150766459211L,
                    -2076981486),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(17, null, error);
      }
    }
    return (long) linked.get();
  }

  private static int packedXShift() {
    Linkage linked = Linkage.cells.get(18);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                18,
                Linkage.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "c",
                    int.class,
                    -5165023943778988484L,
                    950547427),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(18, null, error);
      }
    }
    return (int) linked.get();
  }

  private static long packedZMask() {
    Linkage linked = Linkage.cells.get(19);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                19,
                Linkage.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "d",
                    long.class,
                    -8736182547757497168L,
                    1348677006),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(19, null, error);
      }
    }
    return (long) linked.get();
  }

  private static int packedZShift() {
    Linkage linked = Linkage.cells.get(20);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                20,
                Linkage.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "a",
                    int.class,
                    1008766105358230927L,
                    131247611),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(20, null, error);
      }
    }
    return (int) linked.get();
  }

  private static long packedYMask() {
    Linkage linked = Linkage.cells.get(21);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                21,
                Linkage.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "b",
                    long.class,
                    -1674230080865483871L,
                    188325393),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(21, null, error);
      }
    }
    return (long) linked.get();
  }

  private static int expectedXShift() {
    // Slots 22 to 24 serve only matchesAt's expected value.
    Linkage linked = Linkage.cells.get(22);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                22,
                Linkage.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "b",
                    int.class,
                    -1547720389856140062L,
                    -39333000),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(22, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int expectedZShift() {
    Linkage linked = Linkage.cells.get(23);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                23,
                Linkage.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "d",
                    int.class,
                    -5036837108565735938L,
                    -467349370),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(23, null, error);
      }
    }
    return (int) linked.get();
  }

  private static long expectedYMask() {
    Linkage linked = Linkage.cells.get(24);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                24,
                Linkage.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "a",
                    long.class,
                    2151367345711569318L,
                    1116264138),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(24, null, error);
      }
    }
    return (long) linked.get();
  }

  private static int hashMultiplier() {
    // Slot 25; weights the key list hash in hashCode.
    Linkage linked = Linkage.cells.get(25);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                25,
                Linkage.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "a",
                    int.class,
                    -7977239740794668883L,
                    714751588),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(25, null, error);
      }
    }
    return (int) linked.get();
  }

  // Holds a resolved value, or the error raised while resolving it, per cell.
  private static final class Linkage {
    /**
     * Slots indexed by number; slot 1 holds the bootstrap handle and slots 5 to 25 hold the
     * constants.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(26);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps the first Linkage stored in a slot; a thread that loses the race gets
      // the winner's value or error back, so all callers see one outcome.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached failure is thrown again on every call.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // Requires a CallSite whose target type equals arguments[2]; Errors pass through unchanged
        // and any other throwable becomes a BootstrapMethodError.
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
        // Rejects a bootstrap with fewer than two parameters or one that does not take a Lookup
        // first.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The bootstrap result goes through an identity handle of the requested type, so a value
        // that cannot convert to that type fails here, and the failure is wrapped as
        // BootstrapMethodError.
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned unchanged; otherwise the exception kind picks
      // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
      // IncompatibleClassChangeError, with the original cause, or the exception itself, attached.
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

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T is erased, so this throws any Throwable, checked or not, without declaring
      // it; the RuntimeException return type only lets callers write throw pass(t).
      throw (T) thrown;
    }
  }
}
