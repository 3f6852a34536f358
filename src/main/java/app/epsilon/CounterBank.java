/*
 * Keeps one RateCounter per string key and moves all the counters forward in time together. The
 * map is immutable and each change builds a new one, so copy() can share it while later changes to
 * either bank stay apart. getOrCreate adds a counter on first use, using starting values that are
 * resolved through ConstantBootstrap and cached in Linkage cells. advance applies the time elapsed
 * since the previous call to every counter, and advanceAndMerge then lays incoming counters over
 * the result.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import lombok.EqualsAndHashCode;

/**
 * Lombok generates equals and hashCode over counters and lastTime, so two banks are equal when
 * their maps hold equal RateCounter records and their last times match.
 */
@EqualsAndHashCode
public final class CounterBank {
  /**
   * Starts empty and is replaced, never changed in place; Map.copyOf rejects null keys and values,
   * so a null key or counter ends in NullPointerException.
   */
  private Map<String, RateCounter> counters = Map.of();
  /**
   * Time of the last advance; it starts at 0, so the first advance(t) moves every counter by all
   * of t.
   */
  private long lastTime;

  /**
   * Looking up an unknown key adds a counter built from three cached starting constants and
   * replaces the map with a copy that includes it.
   */
  public RateCounter getOrCreate(String blockKey) {
    var counter = counters.get(blockKey);
    if (counter == null) {
      if (gate0() == 0) {
        while (true) {
          if (gate1() == 0) {
            break;
          }
        }
      }
      counter = new RateCounter(initialCount(), initialFraction(), initialRate());
      var updated = new HashMap<>(counters);
      updated.put(blockKey, counter);
      counters = Map.copyOf(updated);
      if (gate1() != 0) {
        return counter;
      }
    }
    while (true) {
      if (gate5() == 0) {
        break;
      }
    }
    return counter;
  }

  public long count(String blockKey) {
    // Creates the counter if it is missing, so counting a new key also adds that key to the bank.
    return getOrCreate(blockKey).whole();
  }

  public void advance(long currentTime) {
    // A time earlier than lastTime gives a negative delta, which each counter receives unchanged.
    long delta = currentTime - lastTime;
    lastTime = currentTime;
    var updated = new HashMap<String, RateCounter>();
    // Every counter moves by the same delta; a key with no counter yet is untouched until
    // getOrCreate adds it.
    counters.forEach((k, v) -> updated.put(k, v.advance(delta)));
    counters = Map.copyOf(updated);
  }

  public void advanceAndMerge(long currentTime, Map<String, RateCounter> newCounters) {
    // Advancing comes first, so an incoming counter replaces any existing one for its key and is
    // not itself moved by this delta.
    advance(currentTime);
    var merged = new HashMap<>(counters);
    merged.putAll(newCounters);
    counters = Map.copyOf(merged);
  }

  public CounterBank copy() {
    var copy = new CounterBank();
    // Shares the same immutable map; because each change swaps in a new map, advancing one bank
    // leaves the other as it was.
    copy.counters = this.counters;
    copy.lastTime = this.lastTime;
    return copy;
  }

  // Each constant is resolved once through the bootstrap method and cached in its own cell.
  private static int gate0() {
    // Cell 0 caches this constant; keep stores only the first result, and a failed resolution is
    // cached and rethrown on every later call.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -4690505813799347897L,
                1923827881), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    return (int) linked.get();
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // Static method a of ConstantBootstrap, cached in cell 1 and used by every constant getter
        // in this class.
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

  private static int gate1() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -7052826130188029816L,
                -2136058729), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (int) linked.get();
  }

  private static long initialCount() {
    // Cell 3 holds the whole count a new counter starts with, resolved as a long.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, 3550053184752727326L,
                -454663917), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    return (long) linked.get();
  }

  private static float initialFraction() {
    // Cell 4 holds the starting fraction for new counters, resolved as a float.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, -366502373959993979L,
                -1476353323), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (float) linked.get();
  }

  private static float initialRate() {
    // Cell 5 holds the starting rate for new counters, resolved as a float.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class, -705793072664547344L,
                -664372377), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    return (float) linked.get();
  }

  private static int gate5() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 8449015940002170902L,
                546360959), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (int) linked.get();
  }

  // Holds a resolved value or the linkage error that resolving it raised.
  private static final class Linkage {
    /**
     * Indexed by the cell number each getter passes; the first entry written to a cell is the one
     * every caller sees.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // If another thread filled the cell first, its entry is returned and the new one is
      // discarded.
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

    /**
     * Errors pass through unchanged, and other throwables become BootstrapMethodError; the
     * identity handle converts the result to the type in arguments[2].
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
     * Reuses a LinkageError cause as is, and otherwise picks the Error matching the reflective
     * exception, defaulting to IncompatibleClassChangeError.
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

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
