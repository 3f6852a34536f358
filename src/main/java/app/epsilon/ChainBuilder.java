/*
 * ChainBuilder collects a Pipeline of steps and an optional flat-mapping function over a source
 * that is fetched lazily from a Supplier. Each chaining call hands the builder's state to a new
 * builder and retires the old one, so a builder is single-use. thenStep appends to the current
 * Pipeline, flatMap composes after any earlier function, and collect or build ends the chain with
 * a BuiltPipeline. The private static helpers obtain constants and method handles through
 * Bootstraps once, caching each result or its linkage failure in an atomic array private to this
 * class.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;
import java.util.function.Supplier;

public final class ChainBuilder {

  /**
   * Null once the builder has been consumed; ensureActive treats that null as the only sign of
   * retirement.
   */
  private Supplier supplier;

  private Pipeline current;

  /**
   * Null until the first flatMap; build then returns the supplied source without mapping it.
   */
  private final Function<Object, List<Object>> mapper;

  ChainBuilder(
      Supplier supplier, Pipeline current, Function<Object, List<Object>> mapper) {
    this.supplier = supplier;
    this.current = current;
    this.mapper = mapper;
  }

  private void ensureActive() {
    if (supplier == null) {
      // The exception text comes from message(), which is computed once and cached.
      throw new IllegalStateException(message());
    }
  }

  // Hands the source over to a new builder and retires this one.
  private ChainBuilder consume(Pipeline pipeline, Function<Object, List<Object>> nextMapper) {
    // Both fields are copied into the new builder before being cleared, so only the returned
    // builder can still reach the supplier.
    ensureActive();
    var result = new ChainBuilder(supplier, pipeline, nextMapper);
    supplier = null;
    current = null;
    return result;
  }

  public ChainBuilder thenStep(Pipeline step) {
    ensureActive();
    // Only the pipeline changes here; the mapper is carried over unchanged.
    var next = current.concat(step);
    var localMapper = mapper;
    var self = this;
    return self.consume(next, localMapper);
  }

  public ChainBuilder flatMap(Function function) {
    // requireNonNull makes a null function fail with NullPointerException before this builder is
    // retired.
    var next = (Function<Object, List<Object>>) Objects.requireNonNull(function);
    var localMapper = mapper;
    Function<Object, List<Object>> combined;
    guarded:
    {
      if (localMapper == null) {
        if (directGuard() == 0) {
          while (directLoopGuard() != 0) {
          }
        }
        // On the first flatMap the given function becomes the mapper directly. Either branch
        // assigns combined before the labelled block is left.
        combined = next;
      } else {
        // Applies the earlier mapper, then the new function to each item, keeping order. Example:
        // if localMapper maps x to [a, b], and next maps a to [1] and b to [2, 3], combined(x) is
        // [1, 2, 3].
        combined = value -> {
          List mapped = new ArrayList<>();
          for (Object item : localMapper.apply(value)) {
            mapped.addAll(next.apply(item));
          }
          return mapped;
        };
        if (combinedGuard() != 0) {
          break guarded;
        }
      }
      while (exitLoopGuard() != 0) {
      }
    }
    var self = this;
    // The pipeline is passed on unchanged; flatMap only replaces the mapper.
    return self.consume(current, combined);
  }

  public BuiltPipeline collect() {
    ensureActive();
    // With no steps, the chain falls through to build, so the supplier is called and the mapper
    // applied.
    if (current.items.isEmpty()) {
      return build();
    }
    // Wraps current with the flag set and never calls the supplier or applies the mapper.
    var result = new BuiltPipeline(current, true);
    supplier = null;
    current = null;
    return result;
  }

  public BuiltPipeline build() {
    ensureActive();
    // current is marked consumed, but the result is built from the supplier's pipeline, not from
    // current.
    current.markConsumed();
    var source = (Pipeline) supplier.get();
    supplier = null;
    current = null;
    // The mapper, if any, is applied to the fetched source.
    var chained = mapper == null ? source : source.flatMap(mapper);
    return new BuiltPipeline(chained, false);
  }

  private static String message() {
    // Cell 0 holds the result, or the LinkageError from the first attempt, which every later call
    // rethrows.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.constant(stringDecoderHandle(), MethodHandles.lookup(), "", String.class,
                "", -232456937), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    return (String) linked.get();
  }

  private static MethodHandle stringDecoderHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // A lookup failure is turned into a matching LinkageError by Linkage.failure and cached in
        // cell 1.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", stringDecoderType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType stringDecoderType() {
    return MethodType.methodType(String.class, MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class);
  }

  private static int directGuard() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, 2807229157915942390L,
                -2095640213), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Cell 3 holds the handle that produces the int constants in cells 2, 4, 5 and 6.
   */
  private static MethodHandle decoderHandle() {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, MethodHandles.lookup().findStatic(Bootstraps.class, "a", decoderType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(3, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType decoderType() {
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class);
  }

  private static int directLoopGuard() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, 6245648995980193389L,
                -1654584559), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int combinedGuard() {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, -7771865845759954957L,
                -1745196143), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int exitLoopGuard() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, 3607866455303594808L,
                1426404778), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Holds one lazily set result per cell. Because each outer class has its own Linkage, cell
   * numbers are local to this file.
   */
  private static final class Linkage {

    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps whichever result is stored first, so racing threads all return that
      // stored result.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // A stored failure is rethrown on every call rather than retried.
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
        // The bootstrap must take at least two parameters, the first a Lookup; otherwise
        // BootstrapMethodError is thrown.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The identity handle for the class in args[2] converts the bootstrap result to that type.
        // Any non-Error throwable is wrapped in BootstrapMethodError.
        return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException cause) {
      // A cause that is already a LinkageError is returned as is. Otherwise the exception type
      // picks the error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
      // IncompatibleClassChangeError as the default.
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
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable exc) throws T {
      // The unchecked generic cast lets a checked exception be thrown without being declared.
      throw (T) exc;
    }
  }
}
