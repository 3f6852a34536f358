/*
 * Turns a list of packetevents entity metadata entries into a record of three optional fields,
 * reading entries at indices 9, 16 and 18 and skipping all others. The threshold and guard numbers
 * it uses come from private accessors. On first use, each accessor gets its value from a bootstrap
 * method on ConstantDecoder and caches the outcome, value or error, in a fixed slot of the shared
 * Linkage.cells array. Slot 1 holds the bootstrap handle itself, and slots 0 and 2 to 5 hold the
 * constants.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Each component stays null when its entry is absent from the input or carries a value of an
 * unexpected type.
 */
public record EntityFlags(Boolean lowHealth, Boolean swimming, Byte level) {
  /**
   * The list must be non-null, since the for-each would throw on null. When an index repeats, the
   * later entry overwrites the earlier one.
   */
  public static EntityFlags fromEntityData(final List<EntityData> data) {
    Boolean lowHealth = null;
    Boolean swimming = null;
    Byte level = null;

    for (final EntityData d : data) {
      final Object value = d.getValue();

      // A value whose type does not match its case leaves the field as it was, so a mistyped entry
      // acts like a missing one.
      switch (d.getIndex()) {
        case 9 -> {
          if (value instanceof Float x) {
            // Strictly below the threshold; equal values give false.
            lowHealth = x < linkedConstant0();
          }
        }
        case 16 -> {
          if (value instanceof Boolean x) {
            swimming = x;
          }
        }
        case 18 -> {
          if (value instanceof Byte x) {
            level = x;
          }
        }
      }
    }

    // Null when none of the tracked entries was present.
    EntityFlags result;
    // The result is null only when all three fields are null. A single present field, for example
    // swimming alone, yields a record holding that field and two nulls.
    build:
    {
      if (lowHealth == null) {
        if (linkedConstant1() == 0) {
          // Each guard loop here exits only once the constant it checks reads zero, and none of
          // them change the fields or the result.
          while (true) {
            if (linkedConstant2() == 0) {
              break;
            }
          }
        }
        if (swimming == null) {
          if (linkedConstant3() == 0) {
            while (true) {
              if (linkedConstant2() == 0) {
                break;
              }
            }
          }
          if (level == null) {
            if (linkedConstant3() == 0) {
              while (true) {
                if (linkedConstant1() == 0) {
                  break;
                }
              }
            }
            result = null;
            break build;
          }
        }
      }
      result = new EntityFlags(lowHealth, swimming, level);
      // A non-zero constant returns at once; otherwise control falls through to the loop below
      // before the same result is returned.
      if (linkedConstant4() != 0) return result;
    }
    while (true) {
      if (linkedConstant4() == 0) {
        break;
      }
    }
    return result;
  }

  /**
   * The first call passes the name "a", float.class and two numeric keys to the bootstrap handle.
   * A LinkageError is cached too, so later calls rethrow it instead of retrying.
   */
  private static float linkedConstant0() {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                0,
                Linkage.constant(
                    handle(), MethodHandles.lookup(), "a", float.class, -7846811797644637519L, 970002916),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    return (float) linked.get();
  }

  // Bootstrap method that decodes the constants, resolved once and cached.
  private static MethodHandle handle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // A ReflectiveOperationException from the lookup is mapped through Linkage.failure, so
        // every caller sees a LinkageError.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "\u0061", type()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Builds the signature (Lookup, String, Class, long, int) returning Object, matching the order
   * in which the accessors pass their arguments.
   */
  private static MethodType type() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Int accessors differ from one another only in slot, name and key pair.
   */
  private static int linkedConstant1() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                Linkage.constant(
                    handle(), MethodHandles.lookup(), "a", int.class, 326380956425382299L, 853011048),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int linkedConstant2() {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.constant(
                    handle(), MethodHandles.lookup(), "b", int.class, -1073566327607185355L, -1824763667),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int linkedConstant3() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                Linkage.constant(
                    handle(), MethodHandles.lookup(), "c", int.class, 711894506405022240L, -173848919),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int linkedConstant4() {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                5,
                Linkage.constant(
                    handle(), MethodHandles.lookup(), "d", int.class, 939280678672276342L, 496085131),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Holds either a resolved value or the error raised while resolving it.
   */
  private static final class Linkage {
    /**
     * Six slots, each owned by exactly one accessor in this class.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);

    final Object value;
    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(final int cell, final Object value, final LinkageError error) {
      // The first writer wins a race; a losing thread discards its own result and returns the
      // stored one, so all callers share one outcome.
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
     * Requires the bootstrap to return a CallSite whose target type equals arguments[2]. Errors
     * pass through unchanged, and other throwables are wrapped in BootstrapMethodError.
     */
    static Object site(final MethodHandle bootstrap, final Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (final Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Checks that the bootstrap takes at least two parameters, the first a Lookup. It then passes
     * the result through an identity handle for the class in arguments[2], so a value of the wrong
     * type fails as BootstrapMethodError.
     */
    static Object constant(final MethodHandle bootstrap, final Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (final Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned as it is. Otherwise the exception is mapped by kind,
     * defaulting to IncompatibleClassChangeError, with the original cause, or the exception
     * itself, attached.
     */
    static LinkageError failure(final ReflectiveOperationException thrown) {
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

    /**
     * Rethrows any throwable without a checked declaration; the declared return value is never
     * produced.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
      throw (T) t;
    }
  }
}
