/*
 * Builds a lookup table from HiddenTurn ordinals to the case numbers a switch over that enum uses.
 * NONE gets case 1 directly, while AROUND, BACK, RIGHT and LEFT get int values produced during
 * class initialization by a bootstrap method handle. Each produced value is stored once in a
 * ConstantLinkage cell, or the LinkageError raised while producing it is stored instead. Later
 * reads therefore return the same value or rethrow the same error. Cell 1 holds the bootstrap
 * handle, which the four value cells share and resolve on first need.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

// Maps HiddenTurn constants to the case numbers of a switch over them.
class HiddenTurnSwitch {
  /**
   * Sized from values() at initialization, so every constant has a slot; a slot that no assignment
   * below reaches keeps the default 0.
   */
  static final int[] HIDDEN_TURN_CASES = new int[HiddenTurn.values().length];

  static {
    // Each assignment has its own try, so a NoSuchFieldError for one constant leaves only that
    // slot at 0 and the rest still get filled.
    try {
      HIDDEN_TURN_CASES[HiddenTurn.NONE.ordinal()] = 1;
    } catch (NoSuchFieldError missing) {
    }

    try {
      // A linking error that is not a NoSuchFieldError is not caught here and escapes the static
      // initializer, which the JVM reports as ExceptionInInitializerError.
      HIDDEN_TURN_CASES[HiddenTurn.AROUND.ordinal()] = linkedInt0();
    } catch (NoSuchFieldError missing) {
    }

    try {
      HIDDEN_TURN_CASES[HiddenTurn.BACK.ordinal()] = linkedInt1();
    } catch (NoSuchFieldError missing) {
    }

    try {
      HIDDEN_TURN_CASES[HiddenTurn.RIGHT.ordinal()] = linkedInt2();
    } catch (NoSuchFieldError missing) {
    }

    try {
      HIDDEN_TURN_CASES[HiddenTurn.LEFT.ordinal()] = linkedInt3();
    } catch (NoSuchFieldError missing) {
    }
  }

  /**
   * Reads cell 0 and links it on first use by invoking the shared bootstrap handle through
   * constant(), with this class's lookup, a name, int.class and two numeric arguments. The result
   * is cast to Integer before unboxing.
   */
  private static int linkedInt0() {
    ConstantLinkage linked = ConstantLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(
          0,
          ConstantLinkage.constant(
            linkedMethodHandle(),
            MethodHandles.lookup(),
            "a",
            int.class,
            -2598541742352153380L,
            -1445128051
          ),
          null
        );
      } catch (LinkageError error) {
        // A failure is cached as well, so the bootstrap is not retried and every later call
        // rethrows this same error.
        linked = ConstantLinkage.keep(0, null, error);
      }
    }

    return ((Integer)linked.get()).intValue();
  }

  /**
   * Resolves the static method a on Bootstraps with type (Lookup, String, Class, long, int)
   * returning Object, and caches that handle in cell 1.
   */
  private static MethodHandle linkedMethodHandle() {
    ConstantLinkage linked = ConstantLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(
          1,
          MethodHandles.lookup()
            .findStatic(
              Bootstraps.class,
              "a",
              MethodType.methodType(
                Object.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE}
              )
            ),
          null
        );
      } catch (ReflectiveOperationException failure) {
        linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(failure));
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(1, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static int linkedInt1() {
    ConstantLinkage linked = ConstantLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(
          2,
          ConstantLinkage.constant(linkedMethodHandle(), MethodHandles.lookup(), "b", int.class, 3310427649257318122L, -1927038485),
          null
        );
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(2, null, error);
      }
    }

    return ((Integer)linked.get()).intValue();
  }

  private static int linkedInt2() {
    ConstantLinkage linked = ConstantLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(
          3,
          ConstantLinkage.constant(linkedMethodHandle(), MethodHandles.lookup(), "c", int.class, 4532212838776994612L, 2145208667),
          null
        );
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(3, null, error);
      }
    }

    return ((Integer)linked.get()).intValue();
  }

  private static int linkedInt3() {
    ConstantLinkage linked = ConstantLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(
          4,
          ConstantLinkage.constant(linkedMethodHandle(), MethodHandles.lookup(), "d", int.class, 9019499088140267625L, 800889120),
          null
        );
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(4, null, error);
      }
    }

    return ((Integer)linked.get()).intValue();
  }

  // Caches each dynamically linked value, or the error raised while linking it, per cell.
  private static final class ConstantLinkage {
    /**
     * Five slots: 0, 2, 3 and 4 hold the linked ints and 1 holds the bootstrap handle; a null slot
     * means not yet linked.
     */
    static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    ConstantLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet installs an entry only into an empty slot, so if two threads race, the loser's
     * entry is dropped and both return whatever is stored.
     */
    static ConstantLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * The ClassCastException and WrongMethodTypeException thrown for a non-CallSite result, or for
     * a target type unequal to arguments[2], are not Errors, so the last catch wraps them in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          // The identity handle for the requested type, called through generic invoke, converts or
          // rejects the bootstrap's result; for int.class a returned Integer passes and comes back
          // boxed.
          return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise the exception's class picks
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError
     * covering the rest. For example, a NoSuchMethodException without a cause becomes a
     * NoSuchMethodError whose cause is that exception.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
      } else {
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

        error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
        return error;
      }
    }

    /**
     * Lets any Throwable be thrown without a throws clause at the call site, since the cast to T
     * is erased; the RuntimeException return value is never produced.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
