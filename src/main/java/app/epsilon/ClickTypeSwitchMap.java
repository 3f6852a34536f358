/*
 * Builds a table, indexed by ClickType ordinal, that gives each of seven click types a case number
 * for a switch. PICKUP is fixed at 1, and the other six values are read through the linkedInt
 * helpers. Each helper resolves its int once, by invoking the static method "a" of Bootstraps
 * through a method handle. It then caches either the value or the LinkageError in a slot of
 * LinkCell.cells, so later calls return the same value or rethrow the same error. The bootstrap
 * handle itself is looked up lazily and cached in slot 1.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/** Maps ClickType ordinals to the case numbers of a switch over ClickType. */
class ClickTypeSwitchMap {
  /**
   * Entries for types that get no case stay at the zero every new int array starts with.
   */
  static final int[] clickTypeOrdinals;

  static {
    clickTypeOrdinals = new int[ClickType.values().length];
    // Each assignment has its own try, so a NoSuchFieldError for one constant leaves only that
    // entry at zero and the rest are still filled. Any other error thrown while resolving a value
    // escapes the static initializer and makes class initialization fail.
    try {
      clickTypeOrdinals[ClickType.PICKUP.ordinal()] = 1;
    }
    catch (NoSuchFieldError ignored) {
    }
    try {
      clickTypeOrdinals[ClickType.QUICK_MOVE.ordinal()] = linkedInt0();
    }
    catch (NoSuchFieldError ignored) {
    }
    try {
      clickTypeOrdinals[ClickType.CLONE.ordinal()] = linkedInt1();
    }
    catch (NoSuchFieldError ignored) {
    }

    try {
      clickTypeOrdinals[ClickType.SWAP.ordinal()] = linkedInt2();
    }
    catch (NoSuchFieldError ignored) {
    }

    try {
      clickTypeOrdinals[ClickType.THROW.ordinal()] = linkedInt3();
    }
    catch (NoSuchFieldError ignored) {
    }

    try {
      clickTypeOrdinals[ClickType.PICKUP_ALL.ordinal()] = linkedInt4();
    }
    catch (NoSuchFieldError ignored) {
    }

    try {
      clickTypeOrdinals[ClickType.QUICK_CRAFT.ordinal()] = linkedInt5();
    }
    catch (NoSuchFieldError ignored) {
    }

  }

  /**
   * Holds one resolved outcome per slot: a value, or the LinkageError that resolving it threw.
   */
  private static final class LinkCell {
    /**
     * Seven slots: 0 and 2 to 6 serve linkedInt0 to linkedInt5, and slot 1 holds the bootstrap
     * handle.
     */
    static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(7);

    final Object value;

    /**
     * Non-null only when resolution failed; value is then null.
     */
    final LinkageError error;

    LinkCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores only into an empty slot, and the slot is then read back. When two
     * threads race, both get the first stored cell, so every caller sees one outcome.
     */
    static LinkCell keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new LinkCell(value, error));
      return cells.get(cell);
    }

    Object get() {
      // The same stored error instance is rethrown on every call, so a failed resolution is never
      // retried.
      if (error != null) throw error;
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * The handle must take at least two parameters with a Lookup first; otherwise it fails before
     * being invoked.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The bootstrap result is passed through an identity handle of the requested type. For
        // int.class, a result that is not an Integer fails there, and that failure is wrapped as a
        // BootstrapMethodError.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Turns a reflective exception into the matching LinkageError. A LinkageError cause is
     * returned as is. IllegalAccessException, NoSuchMethodException and NoSuchFieldException map
     * to their Error counterparts, and anything else becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
      LinkageError error;
      error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
      if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
      if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
      // The new error's cause is the exception's own cause, or the exception itself when it has
      // none.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  /**
   * Reads slot 0 and resolves it only on a miss. The name, type and two numbers are passed
   * unchanged to the bootstrap method. Only LinkageErrors are cached; other Errors propagate and
   * leave the slot empty for a retry.
   */
  private static int linkedInt0() {
    LinkCell linkedCell = LinkCell.cells.get(0);
    if (linkedCell == null) {
      try {
        linkedCell = LinkCell.keep(0, LinkCell.constant(bootstrapHandle(),
                MethodHandles.lookup(), "a", int.class, 8133596702148563896L, -1636723192), null);
      } catch (LinkageError linkageError) {
        linkedCell = LinkCell.keep(0, null, linkageError);
      }
    }
    // Unboxes the cached Integer, or rethrows the cached error.
    return (int) linkedCell.get();
  }

  /**
   * Cached in slot 1 and shared by all six helpers; the first helper to run performs the lookup. A
   * reflective failure is converted to a LinkageError so it can be cached and rethrown like any
   * other.
   */
  private static MethodHandle bootstrapHandle() {
    LinkCell linkedCell = LinkCell.cells.get(1);
    if (linkedCell == null) {
      try {
        linkedCell = LinkCell.keep(1, MethodHandles.lookup()
                .findStatic(Bootstraps.class, "a", bootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveError) {
        linkedCell = LinkCell.keep(1, null, LinkCell.failure(
            reflectiveError));
      } catch (LinkageError linkageError) {
        linkedCell = LinkCell.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) linkedCell.get();
  }

  /**
   * (Lookup, String, Class, long, int) returning Object, matching the five arguments each helper
   * passes.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class,
        new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class,
            int.class});
  }

  /**
   * Same pattern as linkedInt0, using slot 2 and the name "b".
   */
  private static int linkedInt1() {
    LinkCell linkedCell = LinkCell.cells.get(2);
    if (linkedCell == null) {
      try {
        linkedCell = LinkCell.keep(2, LinkCell.constant(bootstrapHandle(),
                MethodHandles.lookup(), "b", int.class, 6921253320900554589L, 731643989), null);
      } catch (LinkageError linkageError) {
        linkedCell = LinkCell.keep(2, null, linkageError);
      }
    }
    return (int) linkedCell.get();
  }

  private static int linkedInt2() {
    LinkCell linkedCell = LinkCell.cells.get(3);
    if (linkedCell == null) {
      try {
        linkedCell = LinkCell.keep(3, LinkCell.constant(bootstrapHandle(),
                MethodHandles.lookup(), "c", int.class,
            -1849031633719355860L, -130227764), null);
      } catch (LinkageError linkageError) {
        linkedCell = LinkCell.keep(3, null, linkageError);
      }
    }
    return (int) linkedCell.get();
  }

  private static int linkedInt3() {
    LinkCell linkedCell = LinkCell.cells.get(4);
    if (linkedCell == null) {
      try {
        linkedCell = LinkCell.keep(4, LinkCell.constant(bootstrapHandle(),
                MethodHandles.lookup(), "d", int.class, -855619200472579839L, 311819986), null);
      } catch (LinkageError linkageError) {
        linkedCell = LinkCell.keep(4, null, linkageError);
      }
    }
    return (int) linkedCell.get();
  }

  /**
   * Reuses the name "a", but its own slot and numbers keep it resolved and cached apart from
   * linkedInt0.
   */
  private static int linkedInt4() {
    LinkCell linkedCell = LinkCell.cells.get(5);
    if (linkedCell == null) {
      try {
        linkedCell = LinkCell.keep(5, LinkCell.constant(bootstrapHandle(),
                MethodHandles.lookup(), "a", int.class, 1250086798112643248L, -1187022057), null);
      } catch (LinkageError linkageError) {
        linkedCell = LinkCell.keep(5, null, linkageError);
      }
    }
    return (int) linkedCell.get();
  }

  /**
   * Reuses the name "b" with slot 6, kept separate from linkedInt1.
   */
  private static int linkedInt5() {
    LinkCell linkedCell = LinkCell.cells.get(6);
    if (linkedCell == null) {
      try {
        linkedCell = LinkCell.keep(6, LinkCell.constant(bootstrapHandle(),
                MethodHandles.lookup(), "b", int.class, -7166337595785011854L, -435892124), null);
      } catch (LinkageError linkageError) {
        linkedCell = LinkCell.keep(6, null, linkageError);
      }
    }
    return (int) linkedCell.get();
  }
}
