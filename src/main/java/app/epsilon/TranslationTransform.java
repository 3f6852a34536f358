/*
 * Sets a position's translation to the record's x, y and z while keeping its rotation and scale.
 * For keyframes it sets the position interval to a single point, using one coordinate chosen by
 * channel index. flagA and flagB are int values linked through a bootstrap handle on Bootstraps.
 * They are stored with that handle in a three-slot ConstantCache, and each is linked on first use.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record TranslationTransform(double x, double y, double z) implements Adjustment {

  @Override
  public Transform2 apply(Transform2 position) {
    // Only the translation is replaced; the three rotation components and the scale are copied
    // from the input.
    return new Transform2(x, y, z, position.rotationX(), position.rotationY(), position.rotationZ(), position.scale());
  }

  @Override
  public Keyframe applyAt(int index, Keyframe frame, Transform2 position) {
    double channel;
    // Index 0 picks x and 1 picks y; any other index, including a negative one, picks z, so index
    // 5 yields z.
    if (index == 0) {
      channel=x;
    }
    else if (index == 1) {
      channel=y;
    }
    else {
      channel=z;
      // For the z channel only, a non-zero flagB() returns the point at once and skips the loop
      // below.
      if (flagB() != 0) {
        return frame.withPosition(Interval3.point(channel));
      }
    }
    // Spins until the linked flag resolves to zero.
    while (true) {
      if (flagA() == 0) {
        break;
      }
    }
    // withPosition replaces only the position interval of the frame.
    return frame.withPosition(Interval3.point(channel));
  }

  /**
   * Uses slot 0 here, unlike the flag with the same name in the other transforms; a LinkageError
   * is cached and rethrown on every later call.
   */
  private static int flagB() {
    ConstantCache linked = ConstantCache.cells.get(0);
    if (linked == null) {
      try {
        linked=ConstantCache.keep(0,ConstantCache.constant(bootstrap(),MethodHandles.lookup(),"b",int.class,-1176968250465236418L,310840263),null);
      }
      catch (LinkageError e) {
        linked=ConstantCache.keep(0,null,e);
      }
    }
    return (int) linked.get();
  }

  // Resolves the static bootstrap method that produces the dynamic constants.
  private static MethodHandle bootstrap() {
    ConstantCache linked = ConstantCache.cells.get(1);
    if (linked == null) {
      try {
        // A failed reflective lookup becomes a matching LinkageError through failure, so it is
        // cached and rethrown like other link failures.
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
    // The parameter list must match the arguments the flag getters pass: a Lookup, a name, a
    // result class, a long and an int.
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class,String.class,Class.class,long.class,int.class};
    return MethodType.methodType(Object.class,parameters);
  }

  /**
   * Uses slot 2 and links constant "a" as an int, following the same cache-or-store-failure
   * pattern as flagB.
   */
  private static int flagA() {
    ConstantCache linked = ConstantCache.cells.get(2);
    if (linked == null) {
      try {
        linked=ConstantCache.keep(2,ConstantCache.constant(bootstrap(),MethodHandles.lookup(),"a",int.class,-420028943629942893L,-473516631),null);
      }
      catch (LinkageError e) {
        linked=ConstantCache.keep(2,null,e);
      }
    }
    return (int) linked.get();
  }

  // Caches each lazily linked value once; a linkage failure is cached too and rethrown on every access.
  private static final class ConstantCache {
    /**
     * Three slots: flagB in 0, the bootstrap handle in 1 and flagA in 2.
     */
    static final AtomicReferenceArray<ConstantCache> cells = new AtomicReferenceArray<ConstantCache>(3);

    final Object value;

    final LinkageError error;

    ConstantCache(Object value, LinkageError error) {
      this.value=value;
      this.error=error;
    }

    static ConstantCache keep(int index, Object value, LinkageError error) {
      // compareAndSet keeps the first stored entry in a slot, and the re-read hands that same
      // entry to any racing caller.
      cells.compareAndSet(index,null,new ConstantCache(value,error));
      return cells.get(index);
    }

    Object get() {
      // A stored failure is thrown again on each access instead of linking again.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Requires a CallSite whose target type equals args[2]; any non-Error throwable becomes a
     * BootstrapMethodError.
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
        // The bootstrap needs a leading Lookup parameter, and its result must convert to the
        // requested class through an identity handle, or the call fails with a wrapped error.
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
      // Reuses a LinkageError cause; otherwise it maps the reflective exception type to the
      // matching error and chains the cause, or the exception itself.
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
