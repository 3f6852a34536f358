/*
 * Replaces a position's translation and scale with run-time linked double values while keeping its
 * rotation. For keyframes it sets the position and scale intervals to single points. The four
 * getters, first through fourth, each resolve a constant on first use through a bootstrap handle
 * on Bootstraps. Each value, and the handle itself, is stored in one slot of ConstantCache.cells,
 * and a failed link is stored and rethrown on every later read.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record RotationTransform() implements Adjustment {
  @Override
  public Transform2 apply(Transform2 position) {
    // first, second and third become position x, y and z, and fourth becomes the scale; all three
    // rotation components come from the input unchanged.
    return new Transform2(first(), second(), third(), position.rotationX(), position.rotationY(), position.rotationZ(),
        fourth());
  }

  @Override
  public Keyframe applyAt(int index, Keyframe frame, Transform2 position) {
    // The index and rotation interval pass through unchanged; the position becomes a point at
    // first() and the scale a point at second(), so third() and fourth() play no part here.
    return new Keyframe(index, Interval3.point(first()), frame.rotation(), Interval3.point(second()));
  }

  /**
   * Uses slot 0 and links constant "a" as a double; a LinkageError is cached in the slot and
   * rethrown on each later call.
   */
  private static double first() {
    ConstantCache linked = ConstantCache.cells.get(0);
    if (linked == null) {
      try {
        linked=ConstantCache.keep(0,ConstantCache.constant(bootstrap(),MethodHandles.lookup(),"a",double.class,6884303358138148292L,510351460),null);
      }
      catch (LinkageError e) {
        linked=ConstantCache.keep(0,null,e);
      }
    }
    return (double) linked.get();
  }

  // Resolves the static bootstrap method that produces the dynamic constants.
  private static MethodHandle bootstrap() {
    ConstantCache linked = ConstantCache.cells.get(1);
    if (linked == null) {
      try {
        // A failed reflective lookup is converted by failure into the matching LinkageError, so it
        // is cached the same way as other link errors.
        linked=ConstantCache.keep(1,MethodHandles.lookup().findStatic(Bootstraps.class,"a",bootstrapType()),null);
      }
      catch (ReflectiveOperationException e) {
        linked=ConstantCache.keep(1,null,ConstantCache.failure(e));
      }
      catch (LinkageError e) {
        linked=ConstantCache.keep(1,null,e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Matches the five arguments each getter passes to constant: a Lookup, a name, a result class,
    // a long and an int.
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class,String.class,Class.class,long.class,int.class};
    return MethodType.methodType(Object.class,parameters);
  }

  /**
   * second, third and fourth repeat the pattern of first, using slots 2, 3 and 4 with names "b",
   * "c" and "d".
   */
  private static double second() {
    ConstantCache linked = ConstantCache.cells.get(2);
    if (linked == null) {
      try {
        linked=ConstantCache.keep(2,ConstantCache.constant(bootstrap(),MethodHandles.lookup(),"b",double.class,-2689397908531071056L,-1850498179),null);
      }
      catch (LinkageError e) {
        linked=ConstantCache.keep(2,null,e);
      }
    }
    return (double) linked.get();
  }

  private static double third() {
    ConstantCache linked = ConstantCache.cells.get(3);
    if (linked == null) {
      try {
        linked=ConstantCache.keep(3,ConstantCache.constant(bootstrap(),MethodHandles.lookup(),"c",double.class,2348764205642978267L,1052633276),null);
      }
      catch (LinkageError e) {
        linked=ConstantCache.keep(3,null,e);
      }
    }
    return (double) linked.get();
  }

  private static double fourth() {
    ConstantCache linked = ConstantCache.cells.get(4);
    if (linked == null) {
      try {
        linked=ConstantCache.keep(4,ConstantCache.constant(bootstrap(),MethodHandles.lookup(),"d",double.class,-3233819090639373242L,2084332424),null);
      }
      catch (LinkageError e) {
        linked=ConstantCache.keep(4,null,e);
      }
    }
    return (double) linked.get();
  }

  // Caches each lazily linked value once; a linkage failure is cached too and rethrown on every access.
  private static final class ConstantCache {
    /**
     * Slot 1 holds the bootstrap handle and slots 0, 2, 3 and 4 hold the four doubles.
     */
    static final AtomicReferenceArray<ConstantCache> cells = new AtomicReferenceArray<ConstantCache>(5);

    final Object value;

    final LinkageError error;

    ConstantCache(Object value, LinkageError error) {
      this.value=value;
      this.error=error;
    }

    static ConstantCache keep(int index, Object value, LinkageError error) {
      // Only the first entry stored in a slot survives; a racing caller gets that winning entry
      // back from the re-read.
      cells.compareAndSet(index,null,new ConstantCache(value,error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Accepts only a CallSite whose target type equals args[2]; any non-Error throwable is wrapped
     * in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object linked = bootstrap.invokeWithArguments(args);
        if (!(linked instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) linked).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return linked;
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // Rejects a bootstrap without a leading Lookup parameter, then converts its result through
        // an identity handle of the requested class, so a mismatched value fails and is wrapped.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
      throw (T) throwable;
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // An existing LinkageError cause is reused; otherwise the reflective exception type selects
      // the matching error, with the cause chained.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError linkage = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        linkage=new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        linkage=new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        linkage=new NoSuchFieldError(e.getMessage());
      }
      linkage.initCause(e.getCause()==null ? e : e.getCause());
      return linkage;
    }
  }
}
