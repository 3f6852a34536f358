/*
 * Immutable singly linked association list, where a null reference stands for the empty list, so
 * the static get, put and mapValues methods take the list as an argument. Each node holds a key, a
 * value, the next node and the number of nodes from itself to the end. get walks from the head and
 * matches keys by identity, so a newer entry for a key shadows older ones. put prepends after
 * cutting the old list down to maxDepth() nodes. The int limits come from private getters that
 * resolve each constant through ConstantBootstrap and cache the first result in a Linkage cell.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiFunction;

public final class AssocList {

  /**
   * Set through defaultSize() while the class initialises, so cell 0 is filled before any other
   * use.
   */
  public static final int DEFAULT_SIZE = defaultSize();
  private final Object key;
  private final Object value;
  private final AssocList next;
  /**
   * Number of nodes from this one to the end of the list, always at least 1; it is stored so
   * size() and truncate need no walk.
   */
  private final int size;

  private AssocList(Object key, Object value, AssocList next) {
    this.key = key;
    this.value = value;
    this.next = next;
    // A node with no successor counts 1; otherwise it is one more than its successor, e.g.
    // prepending to a 3-node list gives 4.
    this.size = next == null ? 1 : next.size + 1;
  }

  /**
   * Compares with ==, not equals, so two equal but distinct key objects do not match. The first
   * match from the head wins; a missing key and a null list both give null.
   */
  public static Object get(AssocList target, Object key) {
    for (var current = target; current != null; current = current.next) {
      if (current.key == key) return current.value;
    }
    return null;
  }

  public static AssocList put(AssocList target, Object key, Object value) {
    // The old list is cut to at most maxDepth() nodes before the new head goes on, so the result
    // has at most maxDepth() + 1 nodes and the oldest entries drop off. A key whose only entry is
    // dropped then reads as null, and a null target yields a one-node list.
    return new AssocList(key, value, truncate(target, maxDepth()));
  }

  /**
   * Rebuilds the list bottom-up: it recurses to the end before applying function, so function runs
   * on the last node first and the head last. Kept nodes stay in their order, and the recursion
   * depth equals the list length.
   */
  public static AssocList mapValues(AssocList target, BiFunction function) {
    if (target == null) {
      if (hashSeed() == 0) {
        while (true) {
          if (hashShift() == 0) {
            return null;
          }
        }
      }
      return null;
    }
    AssocList tail = mapValues(target.next, function);
    Object mapped = function.apply(target.key, target.value);
    AssocList result;
    // A null mapped value drops the entry instead of storing null, so get then falls through to
    // any older entry for the same key that survived mapping.
    if (mapped == null) {
      result = tail;
    } else {
      result = new AssocList(target.key, mapped, tail);
      if (hashMultiplier() != 0) {
        return result;
      }
    }
    while (true) {
      if (nullHash() == 0) {
        break;
      }
    }
    return result;
  }

  /**
   * Returns target itself when its size already fits maxSize, and otherwise copies its first
   * maxSize nodes. With 5 nodes and a limit of 3, sizes 5, 4 and 3 exceed limits 3, 2 and 1, so
   * three nodes are copied; at the fourth node the limit is 0 and the chain ends with null.
   */
  private static AssocList truncate(AssocList target, int maxSize) {
    if (target != null) {
      if (hashSeed() == 0) {
        while (true) {
          if (nullHash() == 0) {
            break;
          }
        }
      }
      if (maxSize != 0) {
        if (target.size <= maxSize) {
          if (hashShift() == 0) {
            while (true) {
              if (hashMultiplier() == 0) {
                return target;
              }
            }
          }
          return target;
        }
        // Size and limit both fall by one per step, so once a list is too long every kept node is
        // copied and none is shared.
        return new AssocList(target.key, target.value, truncate(target.next, maxSize - 1));
      }
    }
    return null;
  }

  public int size() {
    return size;
  }

  // Each constant is resolved once through the bootstrap method and cached in its own cell.
  private static int defaultSize() {
    // Cell 0 caches this constant; a null cell means it has not been resolved yet.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Passes a lookup, a name, the result type and two numbers to the bootstrap. keep stores
        // the result only if the cell is still empty, so threads racing here all return the first
        // stored value.
        linked = Linkage.keep(0,
            Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 667934669607612386L,
                1947223850), null);
      } catch (LinkageError error) {
        // The error is cached too, so every later call rethrows the same LinkageError without
        // trying again.
        linked = Linkage.keep(0, null, error);
      }
    }
    return (int) linked.get();
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // Looks up static method a of ConstantBootstrap with type (Lookup, String, Class, long,
        // int) returning Object, caches it in cell 1, and shares it with every constant getter
        // here.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // A reflective failure is turned into the matching LinkageError so it can be cached and
        // rethrown like any other linkage failure.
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

  private static int maxDepth() {
    // Same pattern as defaultSize but with cell 2; this value is the node limit that put passes to
    // truncate.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 92484814873569163L,
                1863363536), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int hashSeed() {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 2811997313481550864L,
                1943305817), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int hashShift() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -5109344895643312636L,
                469228293), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int hashMultiplier() {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 3323701420069560207L,
                1283919578), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int nullHash() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -641924123139771352L,
                -1346284466), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (int) linked.get();
  }

  // Holds a resolved value or the linkage error that resolving it raised.
  private static final class Linkage {
    /**
     * One slot per constant, indexed by the cell number each getter passes; AtomicReferenceArray
     * lets threads publish entries without locks.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Publishes the new entry only if the cell is empty and then rereads the cell, so a losing
     * thread gets the winner's value or error instead of its own.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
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
     * Rejects a bootstrap that takes fewer than two parameters or whose first parameter is not a
     * Lookup. The result goes through an identity handle of the requested type in arguments[2],
     * which converts it, for example unboxing to int, and a mismatched result fails there. Errors
     * pass through unchanged, and any other throwable is wrapped in BootstrapMethodError.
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
     * Returns the cause directly when it is already a LinkageError. Otherwise it maps
     * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their Error
     * counterparts and anything else to IncompatibleClassChangeError, keeping the message and
     * attaching the original cause, or the exception itself when there is no cause.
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
