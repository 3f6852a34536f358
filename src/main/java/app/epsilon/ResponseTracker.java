/*
 * Keeps a queue of int values with long timestamps in a growable ring buffer and turns elapsed
 * times into a window length. push appends at the tail. remove finds the first matching value from
 * the oldest end, drops it with every older entry, counts the older ones and records the elapsed
 * time in the expired history, while addExpiry feeds the pending history. remainingWindow reads
 * those histories once enough time has passed since lastTime, isExpired compares the oldest
 * entry's age with that window, and drainTotal returns and resets the accumulated counts. Most
 * numbers the code compares against come from lazily bootstrapped constants cached per cell in
 * ConstantLinkage, so a failed resolution is rethrown on each later use.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class ResponseTracker {

  /**
   * Static constants are resolved in textual order during class initialization, so this first call
   * also resolves the bootstrap handle in cell 1. A linkage failure at this point is thrown from
   * get() and aborts initialization of the class.
   */
  static final long baseC =
      linkedLong0();

  static final long baseD =
      linkedLong1();

  /**
   * Resolves cell 2 once: the bootstrap is called with this class's lookup, a name, the wanted
   * type and two numeric arguments, and the converted result is cached. Every linked method below
   * follows this same pattern with its own cell index.
   */
  private static long linkedLong1() {
    ConstantLinkage linked = ConstantLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(2,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                "b", long.class, -3632460231219026539L, 1245594216),
                null);
      } catch (LinkageError error) {
        // A failed bootstrap is cached too, including the BootstrapMethodError that constant()
        // wraps failures in, so later calls rethrow the same error instead of bootstrapping again.
        linked = ConstantLinkage.keep(2, null, error);
      }
    }
    return (long) linked.get();
  }

  static final long baseB =
      linkedLong2();

  private static long linkedLong2() {
    ConstantLinkage linked = ConstantLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(3,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                "c", long.class, -4763577819441144463L, 229907605),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(3, null, error);
      }
    }
    return (long) linked.get();
  }

  static final long baseA =
      linkedLong3();

  private static long linkedLong3() {
    ConstantLinkage linked = ConstantLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(4,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                "d", long.class, 6385999395509300820L, -1758042219),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(4, null, error);
      }
    }
    return (long) linked.get();
  }

  // Lazily resolved bootstrap constants; each cell caches either the value or the linkage failure.
  private static final class ConstantLinkage {
    /**
     * One slot per resolved item, indexes 0 through 20: slot 1 holds the bootstrap MethodHandle
     * and the others hold constants. A null slot means the item is not yet resolved.
     */
    static final AtomicReferenceArray<ConstantLinkage> cells =
        new AtomicReferenceArray<>(21);
    final Object value;
    final LinkageError error;
    ConstantLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * Publishes the result only if the slot is still empty, then returns whatever the slot holds.
     * When two threads resolve the same cell at once, both may run the bootstrap, but every caller
     * ends up with the first stored result.
     */
    static ConstantLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
      return cells.get(cell);
    }
    /**
     * Turns a cached failure back into a thrown error; a cell holding an error never yields a
     * value.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) made).getTarget().type()
              .equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    /**
     * Calls the bootstrap with the given arguments, where arguments[2] is the requested Class, and
     * converts the returned Object to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Rejects a bootstrap that does not take a Lookup first and at least one more parameter,
        // before it is ever invoked.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // Passing the result through identity of the requested type applies method handle
        // conversion to that type, so a null or incompatible result throws here and the catch
        // below wraps it.
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    /**
     * Maps a reflective lookup failure onto a LinkageError: IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException get their matching error, and anything else
     * becomes IncompatibleClassChangeError. A cause that is already a LinkageError is returned as
     * it is.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error =
          new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // Keeps the underlying cause when there is one, otherwise the reflective exception itself,
      // so the stack trace still shows where the lookup failed.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  /**
   * Ring buffer of queued values. Indexes are reduced with length - 1, which only reaches every
   * slot when the length is a power of two.
   */
  private int[] values = new int[linkedInt5()];

  private static int linkedInt5() {
    ConstantLinkage linked = ConstantLinkage.cells.get(5);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(5,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                "a", int.class, -4254733423836236655L, 1157274906),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(5, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Timestamps parallel to values at the same slot. push and remove mask both arrays with
   * values.length - 1, so the two must start at the same length.
   */
  private long[] times =
      new long[linkedInt6()];

  private static int linkedInt6() {
    ConstantLinkage linked = ConstantLinkage.cells.get(6);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(6,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                "b", int.class, -5504710153217785901L, -45628952),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(6, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Slot of the oldest entry.
   */
  private int head;

  /**
   * Number of live entries, counted from head and wrapping past the array end.
   */
  private int size;

  /**
   * Elapsed-time samples recorded by remove when a matching entry is taken out; addExpiry records
   * into pending instead.
   */
  private final SampleWindow expired = new SampleWindow();

  private final SampleWindow pending = new SampleWindow();

  /**
   * Starts at a linked constant. remove and addExpiry overwrite it only while it equals their own
   * linked constant, and remainingWindow treats the linkedLong10 value as having no reference
   * time.
   */
  private long lastTime =
      linkedLong6();

  private static long linkedLong6() {
    ConstantLinkage linked = ConstantLinkage.cells.get(7);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(7,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                "c", long.class, -6261796695235496982L, -874560208),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(7, null, error);
      }
    }
    return (long) linked.get();
  }

  /**
   * Count of entries dropped without being the matched entry, accumulated until drainTotal returns
   * it.
   */
  private long removedCount;

  /**
   * Appends at the tail. When the buffer is full, the live entries are copied in queue order to
   * the start of larger arrays and head resets to 0, so masking keeps working as long as the
   * growth factor keeps the length a power of two.
   */
  void push(int value, long time) {
    if (size == values.length) {
      // Spins until the linked flag reads zero.
      if (linkedInt7() == 0) {
        while (true) {
          if (linkedInt8() == 0) {
            break;
          }
        }
      }
      int[] grown = new int[values.length * linkedInt9()];
      long[] grownTimes =
          new long[grown.length];

      // The mask is taken from the old length because the copy still reads the old arrays.
      int mask = values.length - 1;
      for (int index = 0; index < size; index++) {
        grown[index] = values[(head + index) & mask];
        grownTimes[index] = times[(head + index) & mask];
      }
      values = grown;
      times = grownTimes;
      head = 0;
    }
    // The tail slot is head plus the old size, wrapped. With length 8, head 6 and size 3, the
    // value goes to (6 + 3) & 7 = 1 and size becomes 4.
    int slot = (head + (size ++)) & (values.length - 1);
    values[slot] = value;
    times[slot] = time;
  }

  private static int linkedInt7() {
    ConstantLinkage linked = ConstantLinkage.cells.get(8);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(8,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                "d", int.class, 4591379704743527647L, 578746531),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(8, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int linkedInt8() {
    ConstantLinkage linked = ConstantLinkage.cells.get(9);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(9,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                "a", int.class, -5404820044517472395L, 508505700),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(9, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int linkedInt9() {
    ConstantLinkage linked = ConstantLinkage.cells.get(10);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(10,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                "b", int.class, 1604586947113093653L, -521517457),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(10, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int linkedInt13() {
    ConstantLinkage linked = ConstantLinkage.cells.get(14);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(14,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                "c", int.class, 8577874289000978557L, -527759787),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(14, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int linkedInt14() {
    ConstantLinkage linked = ConstantLinkage.cells.get(15);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(15,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                "b", int.class, -519590782880299284L, -2027236568),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(15, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Scans from the oldest entry for the first slot equal to value. Every older entry is discarded
   * along with the match and counted in removedCount, while the match itself is not counted.
   * Returns the match's timestamp.
   */
  long remove(int value, long now) {
    int mask = values.length - 1;
    for (int index = 0; index < size; index++) {
      if (values[(head + index) & mask] != value) {
        continue;
      }
      // Example with mask 7, head 2 and size 5: a match at index 2 adds 2 to removedCount, moves
      // head to (2 + 2 + 1) & 7 = 5 and leaves size 2.
      removedCount += index;
      long time = times[(head + index) & mask];
      head = (head + index + 1) & mask;
      size -= index + 1;
      // The reference time is taken from a successful removal only while lastTime still holds the
      // linkedLong10 value.
      if (lastTime == linkedLong10()) {
        lastTime = now;
      }
      // Records the elapsed time now - time in expired at position now, with now minus the
      // linkedLong11 span as the third argument.
      expired.insert(now, now - time, now - linkedLong11());
      return time;
    }
    // With no match, the whole current size is added to removedCount while head and size stay as
    // they are, and the linkedLong6 constant is returned in place of a timestamp.
    removedCount += size;
    return linkedLong6();
  }

  private static long linkedLong10() {
    ConstantLinkage linked = ConstantLinkage.cells.get(11);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(11,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                "d", long.class, 1316384168242976311L, -808029105),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(11, null, error);
      }
    }
    return (long) linked.get();
  }

  private static long linkedLong11() {
    ConstantLinkage linked = ConstantLinkage.cells.get(12);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(12,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                "a", long.class, -1071044700138316564L, -1380532362),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(12, null, error);
      }
    }
    return (long) linked.get();
  }

  /**
   * Records a sample into pending, with age in the position that remove gives now and time in the
   * position of the elapsed value. While lastTime still holds the linkedLong12 value, age also
   * becomes the reference time.
   */
  void addExpiry(long time, long age) {
    if (lastTime == linkedLong12()) {
      if (linkedInt13() == 0) {
        while (true) {
          if (linkedInt14() == 0) {
            break;
          }
        }
      }
      lastTime = age;
      if (linkedInt13() != 0) {
        pending.insert(age, time, age - linkedLong11());
        return;
      }
    }
    while (true) {
      if (linkedInt7() == 0) {
        break;
      }
    }
    // Same insert as in the early-return branch above, so either path leaves exactly one new
    // sample in pending.
    pending.insert(age, time, age - linkedLong11());
  }

  private static long linkedLong12() {
    ConstantLinkage linked = ConstantLinkage.cells.get(13);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(13,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                "b", long.class, -7728584692396680090L, 351321385),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(13, null, error);
      }
    }
    return (long) linked.get();
  }

  /**
   * Returns a window length: either the linkedLong16 default or a value measured from the recorded
   * samples. Measuring happens only when a reference time exists and at least the linkedLong15
   * span has passed since it.
   */
  long remainingWindow(long now) {
    if (lastTime != linkedLong10()) {
      if (linkedInt8() == 0) {
        while (true) {
          if (linkedInt13() == 0) {
            break;
          }
        }
      }
      if (now - lastTime >= linkedLong15()) {
        // The histories are read at the point one span before now. For example, with now at 10000
        // and a span of 3000, the cutoff is 7000.
        long cutoff = now - linkedLong15();
        long measured = pending.valueAt(cutoff);
        // Falls back to the expired samples when the pending ones have no value.
        if (measured == linkedLong0()) {
          if (linkedInt14() == 0) {
            while (true) {
              if (linkedInt14() == 0) {
                break;
              }
            }
          }
          measured = expired.valueAt(cutoff);
        }
        // Whichever history produced measured, a result equal to the linkedLong6 value falls back
        // to the default window.
        if (measured == linkedLong6()) {
          if (linkedInt7() == 0) {
            while (true) {
              if (linkedInt14() == 0) {
                return linkedLong16();
              }
            }
          }
          return linkedLong16();
        }
        // Adds the linkedLong17 margin and caps the result at linkedLong18. With a margin of 50
        // and a cap of 500, a measured 200 gives 250 and a measured 480 gives 500.
        return Math.min(measured + linkedLong17(), linkedLong18());
      }
      if (linkedInt8() != 0) {
        return linkedLong16();
      }
    }
    while (true) {
      if (linkedInt14() == 0) {
        break;
      }
    }
    // Every path that does not measure returns the default, including the cases of no reference
    // time yet and too little time since it.
    return linkedLong16();
  }

  private static long linkedLong15() {
    ConstantLinkage linked = ConstantLinkage.cells.get(16);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(16,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                "d", long.class, -2636872127659734748L, 1388308660),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(16, null, error);
      }
    }
    return (long) linked.get();
  }

  private static long linkedLong16() {
    ConstantLinkage linked = ConstantLinkage.cells.get(17);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(17,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                "c", long.class, -4036179465007145178L, 135168510),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(17, null, error);
      }
    }
    return (long) linked.get();
  }

  private static long linkedLong17() {
    ConstantLinkage linked = ConstantLinkage.cells.get(18);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(18,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                "d", long.class, 4885679617881036137L, 1204127776),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(18, null, error);
      }
    }
    return (long) linked.get();
  }

  private static long linkedLong18() {
    ConstantLinkage linked = ConstantLinkage.cells.get(19);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(19,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                "a", long.class, -3817619597162210262L, -1597575937),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(19, null, error);
      }
    }
    return (long) linked.get();
  }

  /**
   * Timestamp of the oldest entry, or the linkedLong0 value when the buffer is empty; nothing is
   * removed.
   */
  long peekTime() {
    long result;
    if (size == 0) {
      result = linkedLong0();
    } else {
      result = times[head];
      if (linkedInt13() != 0) {
        return result;
      }
    }
    while (true) {
      if (linkedInt14() == 0) {
        break;
      }
    }
    return result;
  }

  private static long linkedLong0() {
    ConstantLinkage linked = ConstantLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(0,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                "a", long.class, -8819498743613219462L, -1679856851),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(0, null, error);
      }
    }
    return (long) linked.get();
  }

  /**
   * True only when an entry exists and the oldest one's age, now - times[head], is strictly
   * greater than remainingWindow(now). An empty buffer is never expired and skips the window
   * computation.
   */
  boolean isExpired(long now) {
    if (size != 0) {
      if (linkedInt7() == 0) {
        while (true) {
          if (linkedInt14() == 0) {
            break;
          }
        }
      }
      if (now - times[head] > remainingWindow(now)) {
        if (linkedInt13() == 0) {
          while (true) {
            if (linkedInt8() == 0) {
              return true;
            }
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Adds removedCount to the totals taken from both sample histories, then resets removedCount to
   * the linkedLong19 value. The sum is read before the reset, so the count returned includes
   * everything recorded so far.
   */
  long drainTotal() {
    long total = removedCount
        + expired.takeTotal() + pending.takeTotal();
    removedCount = linkedLong19();
    return total;
  }

  private static long linkedLong19() {
    ConstantLinkage linked = ConstantLinkage.cells.get(20);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(20,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                "d", long.class, 6252394295578274098L, -1555094058),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(20, null, error);
      }
    }
    return (long) linked.get();
  }

  /**
   * Looks up the static method a on Bootstraps once and caches it in cell 1. Every linked constant
   * calls this first, so a failed lookup is rethrown by each of them.
   */
  private static MethodHandle bootstrapHandle() {
    ConstantLinkage linked = ConstantLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(1,
            MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        // Reflective lookup failures are converted to LinkageErrors so they are cached like any
        // other failure.
        linked = ConstantLinkage.keep(1, null,
            ConstantLinkage.failure(error));
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Matches the arguments that constant() passes: a Lookup, a name, the requested Class, a long
   * and an int, returning Object.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[] {
      MethodHandles.Lookup.class,
        String.class,
        Class.class,
        long.class,
        int.class
    };
    return MethodType.methodType(Object.class, parameters);
  }
}
