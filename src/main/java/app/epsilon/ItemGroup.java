/*
 * Holds a fixed list of actors together with a level and an optional Fraction hint. remap builds a
 * new group in which each actor is copied through an IdentityCache. Before copying, and only for a
 * non-null copier, remap reads two int values and then calls notifyChange with the item count.
 * Those values are resolved once by invoking the static method "a" of Bootstraps through a method
 * handle, then cached in LinkCell slots 0 and 2; the handle itself is cached in slot 1.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.lang3.math.Fraction;

/**
 * Immutable group of item stacks. Remap never changes level or hint.
 */
record ItemGroup(List<Actor> items, int level, Optional<Fraction> hint) {
  ItemGroup(List<Actor> items, int level, Optional<Fraction> hint) {
    // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list never
    // reach the group. It throws NullPointerException for a null list or a null element.
    this.items = List.copyOf(items);
    this.level = level;
    this.hint = hint;
  }

  /**
   * Returns a new group holding a copy of every item and leaves this group unchanged. A null
   * copier skips the change notice and is still passed to each item's copy.
   */
  ItemGroup remap(IdentityCache copier) {
    // A null copier skips both value reads and the notice; copying still proceeds.
    if (copier != null) {
      // Loops until the linked constant reads zero
      if (linkedInt0() == 0) {
        while (true) {
          // linkedInt1 is resolved on the first pass and answered from its cache on every later
          // pass.
          if (linkedInt1() == 0) {
            break;
          }
        }
      }
      // Called before any item is copied, with the original count; an empty group still reports
      // zero.
      copier.notifyChange(items.size());
    }
    // Presized to the item count, since exactly one copy is added per item, in the original order.
    List<Actor> remapped = new ArrayList<>(items.size());
    for (Actor item : items) {
      remapped.add(item.copy(copier));
    }
    // The constructor copies the list again into an unmodifiable one; level and hint are carried
    // over unchanged.
    return new ItemGroup(remapped, level, hint);
  }

  /**
   * Slot 0, resolved on first use; a cached LinkageError is rethrown on every later call.
   */
  private static int linkedInt0() {
    LinkCell linkedCell = LinkCell.cells.get(0);
    if (linkedCell == null) {
      try {
        linkedCell = LinkCell.keep(0, LinkCell.constant(bootstrapHandle(),
                MethodHandles.lookup(), "a", int.class, 6102862451027443241L, -171989711), null);
      } catch (LinkageError linkageError) {
        linkedCell = LinkCell.keep(0, null, linkageError);
      }
    }
    return (int) linkedCell.get();
  }

  /**
   * Slot 1; shared by both value helpers, with lookup failures converted and cached.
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

  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class,
        new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class,
            int.class});
  }

  /**
   * Slot 2, resolved through the same bootstrap handle as linkedInt0.
   */
  private static int linkedInt1() {
    LinkCell linkedCell = LinkCell.cells.get(2);
    if (linkedCell == null) {
      try {
        linkedCell = LinkCell.keep(2, LinkCell.constant(bootstrapHandle(),
                MethodHandles.lookup(), "b", int.class, 7588888579010956568L, -2140380258), null);
      } catch (LinkageError linkageError) {
        linkedCell = LinkCell.keep(2, null, linkageError);
      }
    }
    return (int) linkedCell.get();
  }

  private static final class LinkCell {
    /**
     * Three slots: 0 and 2 for the two values, and 1 for the bootstrap handle.
     */
    static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(3);

    final Object value;

    final LinkageError error;

    LinkCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first outcome stored in a slot is kept; racing callers all get that one.
     */
    static LinkCell keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new LinkCell(value, error));
      return cells.get(cell);
    }

    Object get() {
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
     * Checks that the handle takes a leading Lookup, then coerces its result to the requested
     * class. Non-Error failures are wrapped as BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
     * A LinkageError cause is reused; otherwise the exception type picks IllegalAccessError,
     * NoSuchMethodError, NoSuchFieldError or IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
      LinkageError error;
      error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
      if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
      if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
