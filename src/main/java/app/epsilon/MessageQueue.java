/*
 * MessageQueue buffers requests from any thread in a concurrent queue; takeNext drains them one at
 * a time until one produces an AlertMessage, and it consumes the entries that produce none.
 * Binding3 entries alert once per setting key per player context, tracked in seenKeys. Probe
 * entries record category bits per slot in slotBits and alert only for bits not yet seen.
 * TrackedKey entries clear chosen slots and drop a context once all its slots are zero. Integer
 * limits and one text piece are obtained once through Bootstraps handles and cached in an atomic
 * array private to this class.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;

final class MessageQueue {

  /**
   * Computed once, when the class is initialised, from cell 0.
   */
  private static final int seed = seedValue();

  /**
   * For each context, an int array of kindCount() entries. Each entry is a bitmask with one bit
   * per category ordinal. Weak keys let an entry go away once its context is no longer referenced
   * elsewhere.
   */
  private final Map slotBits = new WeakHashMap<>();

  /**
   * For each context, the setting keys that have already produced a Binding3 alert.
   */
  private final Map seenKeys = new WeakHashMap<>();

  private final Queue pending = new ConcurrentLinkedQueue<>();

  boolean enqueueAll(final PlayerContext ref, final List settings, final boolean excludeShop) {
    // An empty list queues nothing and returns false. Otherwise one Probe is queued per setting,
    // in list order.
    if (settings.isEmpty()) {
      return false;
    }
    for (final Setting setting : (List<Setting>) settings) {
      pending.add(new Probe(ref, setting, excludeShop));
    }
    return true;
  }

  void enqueue(final PlayerContext ref, final Setting setting) {
    pending.add(new Binding3(ref, setting));
  }

  void enqueueRelease(final PlayerContext ref, final int stages) {
    // A zero mask would clear nothing, so it is not queued.
    if (stages != 0) {
      pending.add(new TrackedKey(ref, stages));
    }
  }

  AlertMessage takeNext(final BiConsumer sink) {
    Handler handler;
    // Returns null once the queue is empty. For Binding3 and Probe entries the sink is called
    // before the duplicate checks, so it also sees entries that produce no alert.
    while ((handler = (Handler) pending.poll()) != null) {
      switch (handler) {
        case TrackedKey(PlayerContext ref, int stages) -> {
          // For each slot i below slotCount() whose bit is set in stages, that slot is zeroed, and
          // remaining ORs every slot after clearing. Example: stages 0b101 clears slots 0 and 2. A
          // context with no array is ignored.
          final var tracked = (int[]) slotBits.get(ref);
          if (tracked != null) {
            var remaining = 0;
            for (var i = 0; i < slotCount(); i++) {
              if ((stages & (1 << i)) != 0) {
                tracked[i] = 0;
              }
              remaining |= tracked[i];
            }
            if (remaining == 0) {
              slotBits.remove(ref);
            }
          }
        }
        case Binding3(PlayerContext ref, Setting setting) -> {
          if (sink != null) {
            sink.accept(ref, setting);
          }
          final var key = setting.key();
          final var seen = (Set) seenKeys.computeIfAbsent(ref, __ -> new HashSet<>());
          // add returns false for a key already seen, so a repeated key for the same context is
          // consumed silently and the loop continues.
          if (seen.add(key)) {
            return new AlertMessage(ref, key, setting.category(), false);
          }
        }
        case Probe(PlayerContext ref, Setting setting, boolean excludeShop) -> {
          if (sink != null) {
            sink.accept(ref, setting);
          }
          final var key = setting.key();
          // The slot is the index of the lowest set bit; a value of 0 gives 32. A slot not below
          // kindCount() is skipped without an alert.
          final int slot = Integer.numberOfTrailingZeros(ProtocolStage.fromName(key));
          if (slot >= kindCount()) {
            continue;
          }
          final var slots = (int[]) slotBits.computeIfAbsent(ref, __ -> new int[kindCount()]);
          // A null category uses bit 1, the same bit as ordinal 0. Example: ordinal 3 gives bit 8.
          final int bit = setting.category() == null ? 1 : 1 << setting.category().ordinal();
          final int seen = slots[0] | slots[1] | slots[thirdCheckedSlot()] | slots[fourthCheckedSlot()];
          // An alert needs the bit to be absent from all four checked slots and the slot's current
          // mask to be numerically below the bit. Example: slots[slot] = 4 and bit = 8 passes and
          // the mask becomes 12. With bit = 2, 4 is not below 2, so no alert.
          if ((seen & bit) == 0 && slots[slot] < bit) {
            slots[slot] |= bit;
            return new AlertMessage(ref, key, setting.category(), excludeShop);
          }
        }
      }
    }
    return null;
  }

  int size() {
    return pending.size();
  }

  static Component buildComponent(
      String key, String fallback, Tag tag, boolean shopCondition) {
    if (tag != null) {
      // tagGuard returns a cached value, so the inner condition is the negation of the outer one.
      // The loop body never runs, and this branch always reaches the return.
      if (tagGuard() == 0) {
        while (tagGuard() != 0) {
        }
      }
      return Messages.text(tag.format(key, shopCondition));
    }
    // Positions 0, 1 and likeIndex() are filled; any other position in a longer array stays null
    // when passed to join.
    ComponentLike[] likes = new ComponentLike[likesCount()];
    likes[0] = Messages.accent(key);
    likes[1] = Messages.muted(blankText());
    likes[likeIndex()] = Messages.text(fallback);
    return Messages.join(likes);
  }

  private static int seedValue() {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, -6391842774237677424L,
                767916701), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Cell 1 holds the handle that produces every int constant in this file.
   */
  private static MethodHandle decoderHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", decoderType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType decoderType() {
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class);
  }

  /**
   * Sets how many low bits of a release mask are applied in takeNext.
   */
  private static int slotCount() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, -2540194813230323738L,
                -216300699), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Sets the length of each per-context array and the limit on a probe's slot.
   */
  private static int kindCount() {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, -4446481572236268262L,
                -1515160429), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Together with the next method, names the two slots checked alongside slots 0 and 1 for seen
   * bits.
   */
  private static int thirdCheckedSlot() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, 5170346313601291134L,
                -1005933217), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int fourthCheckedSlot() {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, 7162372294645402707L,
                -1265267755), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int tagGuard() {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9,
            Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, -3753136739610538474L,
                1648869095), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Sets the length of the component array in buildComponent.
   */
  private static int likesCount() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10,
            Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, 6512265877219215669L,
                1521193226), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * The muted middle piece of a fallback component, cached in cell 11.
   */
  private static String blankText() {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11,
            Linkage.constant(stringDecoderHandle(), MethodHandles.lookup(), "", String.class, "",
                865534180), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    return (String) linked.get();
  }

  private static MethodHandle stringDecoderHandle() {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        // A lookup failure is converted by Linkage.failure and cached, so later calls rethrow it.
        linked = Linkage.keep(12, MethodHandles.lookup().findStatic(Bootstraps.class, "a", stringDecoderType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(12, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType stringDecoderType() {
    return MethodType.methodType(String.class, MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class);
  }

  private static int likeIndex() {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13,
            Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, -2162777569674516771L,
                -721566226), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(13, null, error);
      }
    }
    return (int) linked.get();
  }

  private static final class Linkage {

    /**
     * Fourteen cells, indexed by the helper methods above. Each is set at most once.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // The first stored result wins under a race, and every caller returns that stored result.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        // The call site's target type must equal the MethodType passed as args[2].
        if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The identity handle for the class in args[2] converts the bootstrap result. Any
        // non-Error throwable is wrapped in BootstrapMethodError.
        return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      // The new error's cause is the original cause when one exists, else the reflective exception
      // itself.
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable exc) throws T {
      // The unchecked generic cast lets a checked exception be thrown without being declared.
      throw (T) exc;
    }
  }
}
