/*
 * Builds two tables, indexed by enum ordinal, that map packetevents digging actions and entity
 * animation types to small case numbers for switch statements. The first entry set in each table
 * is the literal 1. The other entries come from the linkedInt methods, which obtain an int from a
 * bootstrap method handle once and cache it in ConstantLinker's shared cell array. Both tables use
 * the same linkedInt0 to linkedInt4, so entries set in the same position in the two tables get
 * equal numbers. Bootstrap failures are cached as LinkageErrors and rethrown on every later read.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityAnimation;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class SwitchMapHolder2 {
  /**
   * Blank final, assigned in the static block after the digging table has been filled; it is sized
   * by values(), so every ordinal has a slot, and a slot that is never assigned stays 0.
   */
  static final int[] $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerEntityAnimation$EntityAnimationType;
  /**
   * Allocated before the static block runs, because static initializers execute in textual order.
   */
  static final int[] $SwitchMap$com$github$retrooper$packetevents$protocol$player$DiggingAction = new int[DiggingAction.values().length];

  // Ordinal tables for switches over packetevents enums; most case numbers are resolved through the constant bootstrap.
  static {
    // Each entry has its own try. A constant missing from the enum at run time raises
    // NoSuchFieldError for that entry only, leaves its slot at 0, and the remaining entries are
    // still filled.
    try {
      $SwitchMap$com$github$retrooper$packetevents$protocol$player$DiggingAction[DiggingAction.START_DIGGING.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      // The index is evaluated before linkedInt0(), so a missing FINISHED_DIGGING skips the link
      // call. A NoSuchFieldError raised while linking is also swallowed here, but any other
      // LinkageError escapes and fails initialization of this class.
      $SwitchMap$com$github$retrooper$packetevents$protocol$player$DiggingAction[DiggingAction.FINISHED_DIGGING.ordinal()] = linkedInt0();
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$github$retrooper$packetevents$protocol$player$DiggingAction[DiggingAction.CANCELLED_DIGGING.ordinal()] = linkedInt1();
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$github$retrooper$packetevents$protocol$player$DiggingAction[DiggingAction.CHANGE_DESTROY_DIRECTION.ordinal()] = linkedInt2();
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$github$retrooper$packetevents$protocol$player$DiggingAction[DiggingAction.RELEASE_USE_ITEM.ordinal()] = linkedInt3();
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$github$retrooper$packetevents$protocol$player$DiggingAction[DiggingAction.STAB.ordinal()] = linkedInt4();
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$github$retrooper$packetevents$protocol$player$DiggingAction[DiggingAction.DROP_ITEM.ordinal()] = linkedInt5();
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$github$retrooper$packetevents$protocol$player$DiggingAction[DiggingAction.DROP_ITEM_STACK.ordinal()] = linkedInt6();
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$github$retrooper$packetevents$protocol$player$DiggingAction[DiggingAction.SWAP_ITEM_WITH_OFFHAND.ordinal()] = linkedInt7();
    } catch (NoSuchFieldError e) {}
    // Same scheme as the digging table with linkedInt0 to linkedInt4, so SWING_OFF_HAND gets the
    // same number as FINISHED_DIGGING, HURT the same as CANCELLED_DIGGING, and so on.
    $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerEntityAnimation$EntityAnimationType = new int[WrapperPlayServerEntityAnimation.EntityAnimationType.values().length];
    try {
      $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerEntityAnimation$EntityAnimationType[WrapperPlayServerEntityAnimation.EntityAnimationType.SWING_MAIN_ARM.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerEntityAnimation$EntityAnimationType[WrapperPlayServerEntityAnimation.EntityAnimationType.SWING_OFF_HAND.ordinal()] = linkedInt0();
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerEntityAnimation$EntityAnimationType[WrapperPlayServerEntityAnimation.EntityAnimationType.HURT.ordinal()] = linkedInt1();
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerEntityAnimation$EntityAnimationType[WrapperPlayServerEntityAnimation.EntityAnimationType.WAKE_UP.ordinal()] = linkedInt2();
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerEntityAnimation$EntityAnimationType[WrapperPlayServerEntityAnimation.EntityAnimationType.CRITICAL_HIT.ordinal()] = linkedInt3();
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$github$retrooper$packetevents$wrapper$play$server$WrapperPlayServerEntityAnimation$EntityAnimationType[WrapperPlayServerEntityAnimation.EntityAnimationType.MAGIC_CRITICAL_HIT.ordinal()] = linkedInt4();
    } catch (NoSuchFieldError e) {}
  }

  /**
   * Returns the int cached in cell 0 and links it on the first call: only when the cell is empty
   * is the bootstrap invoked with the lookup, a name, int.class and two numeric arguments. A
   * LinkageError, including a cached failure of bootstrapHandle(), is stored in the cell as well,
   * so later calls rethrow it instead of retrying.
   */
  private static int linkedInt0() {
    ConstantLinker linked = ConstantLinker.cells.get(0);
    if (linked == null) {
      try {
        linked = ConstantLinker.keep(0, ConstantLinker.constant(SwitchMapHolder2.bootstrapHandle(),
            MethodHandles.lookup(), "a", int.class, 3433084826005655664L, 2066230680), null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(0, null, error);
      }
    }
    // Unboxes the Integer produced by constant(), or rethrows the stored error.
    return (int) linked.get();
  }
  /**
   * Resolves static method a on ConstantDecoder with the type from bootstrapType() and caches the
   * handle in cell 1, which is why the int cells skip index 1.
   */
  private static MethodHandle bootstrapHandle() {
    ConstantLinker linked = ConstantLinker.cells.get(1);
    if (linked == null) {
      try {
        linked = ConstantLinker.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Turns the reflective exception into the matching LinkageError, so it can be cached and
        // rethrown through get() like any other link failure.
        linked = ConstantLinker.keep(1, null, ConstantLinker.failure(error));
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  /**
   * Builds (Lookup, String, Class, long, int)Object, matching the arguments each linkedInt passes:
   * lookup, name, result type and two numbers.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class,};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Same pattern as linkedInt0, using cell 2; each linkedIntN from 1 to 7 uses cell N+1, so
   * linkedInt3 uses cell 4.
   */
  private static int linkedInt1() {
    ConstantLinker linked = ConstantLinker.cells.get(2);
    if (linked == null) {
      try {
        linked = ConstantLinker.keep(2, ConstantLinker.constant(SwitchMapHolder2.bootstrapHandle(),
            MethodHandles.lookup(), "b", int.class, 2918943527498308251L, -1420294045), null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(2, null, error);
      }
    }
    return (int) linked.get();
  }
  private static int linkedInt2() {
    ConstantLinker linked = ConstantLinker.cells.get(3);
    if (linked == null) {
      try {
        linked = ConstantLinker.keep(3, ConstantLinker.constant(SwitchMapHolder2.bootstrapHandle(),
            MethodHandles.lookup(), "c", int.class, 1174186238212872392L, 423926346), null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(3, null, error);
      }
    }
    return (int) linked.get();
  }
  private static int linkedInt3() {
    ConstantLinker linked = ConstantLinker.cells.get(4);
    if (linked == null) {
      try {
        linked = ConstantLinker.keep(4, ConstantLinker.constant(SwitchMapHolder2.bootstrapHandle(),
            MethodHandles.lookup(), "d", int.class, -9155612084577484253L, 1338370309), null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(4, null, error);
      }
    }
    return (int) linked.get();
  }
  private static int linkedInt4() {
    ConstantLinker linked = ConstantLinker.cells.get(5);
    if (linked == null) {
      try {
        linked = ConstantLinker.keep(5, ConstantLinker.constant(SwitchMapHolder2.bootstrapHandle(),
            MethodHandles.lookup(), "a", int.class, 9219086584288750487L, -1858510482), null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(5, null, error);
      }
    }
    return (int) linked.get();
  }
  private static int linkedInt5() {
    ConstantLinker linked = ConstantLinker.cells.get(6);
    if (linked == null) {
      try {
        linked = ConstantLinker.keep(6, ConstantLinker.constant(SwitchMapHolder2.bootstrapHandle(),
            MethodHandles.lookup(), "b", int.class, 7387164234383096432L, 1760322880), null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(6, null, error);
      }
    }
    return (int) linked.get();
  }
  private static int linkedInt6() {
    ConstantLinker linked = ConstantLinker.cells.get(7);
    if (linked == null) {
      try {
        linked = ConstantLinker.keep(7, ConstantLinker.constant(SwitchMapHolder2.bootstrapHandle(),
            MethodHandles.lookup(), "c", int.class, -888591014850030604L, -215561234), null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(7, null, error);
      }
    }
    return (int) linked.get();
  }
  /**
   * Uses cell 8, the last of the nine cells; another linked value would need a larger array in
   * ConstantLinker.
   */
  private static int linkedInt7() {
    ConstantLinker linked = ConstantLinker.cells.get(8);
    if (linked == null) {
      try {
        linked = ConstantLinker.keep(8, ConstantLinker.constant(SwitchMapHolder2.bootstrapHandle(),
            MethodHandles.lookup(), "d", int.class, 5570309318700920511L, 1272542055), null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(8, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Holds one link outcome, either a value or the LinkageError that prevented it, plus helpers
   * that invoke bootstrap handles.
   */
  private static final class ConstantLinker {
    /**
     * Index 1 holds the bootstrap handle, and 0 and 2 to 8 hold the ints; a null slot means not
     * yet linked.
     */
    static final AtomicReferenceArray<SwitchMapHolder2.ConstantLinker> cells = new AtomicReferenceArray<SwitchMapHolder2.ConstantLinker>(9);
    final Object value;
    final LinkageError error;

    ConstantLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static SwitchMapHolder2.ConstantLinker keep(int i, Object value, LinkageError error) {
      // compareAndSet keeps only the first outcome stored in a slot. When two threads link at
      // once, the losing thread drops its own object and returns the winner's, so every caller
      // sees one outcome.
      cells.compareAndSet(i, null, new SwitchMapHolder2.ConstantLinker(value, error));
      return cells.get(i);
    }
    /**
     * Throws the stored error on every call, so a failed link fails the same way on each read.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * Expects the bootstrap to return a CallSite whose target type equals args[2]. A non-CallSite
     * or a type mismatch throws an exception that the Throwable catch wraps in
     * BootstrapMethodError, while Errors pass through unchanged.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object linked = bootstrap.invokeWithArguments(args);
        if (!(linked instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)linked).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return linked;
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // Rejects, before invoking it, a bootstrap that takes fewer than two parameters or whose
        // first parameter is not Lookup.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // args[2] is the requested type. Passing the bootstrap result through identity(int.class)
        // converts it to int, so a result that cannot be converted, such as null, fails here as a
        // BootstrapMethodError. The int comes back boxed as an Integer.
        return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise the exception type picks the error,
     * IncompatibleClassChangeError by default, and the cause is attached. For example, a
     * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
     * exception.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError)exception.getCause();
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
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    /**
     * Throws t without checking: the cast to T is erased, so a checked exception passes without a
     * throws clause. The RuntimeException return type lets a caller write throw pass(t); nothing
     * is ever returned.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
