/*
 * Maps a position's rotation vector through a Transform and keeps the result only when every part
 * of it is finite. Otherwise it leaves the input rotation in place, or for keyframes sets an empty
 * rotation interval. Both apply methods branch on the int values flagA through flagD. Each is
 * linked once through a bootstrap handle found on Bootstraps and kept in its own slot of
 * ConstantCache.cells. Slot 1 holds that handle, so every flag getter resolves bootstrap() before
 * it fills its own slot.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record ClampTransform(Transform mapper) implements Adjustment {

  @Override
  public Transform2 apply(Transform2 position) {
    // The mapper sees only the rotation vector, and the input's position and scale are copied
    // through unchanged on the accepting path.
    Vec3 vector = mapper.apply(position.rotationVector());
    // Example: if the mapper yields (0.5, NaN, 1), y fails this test, control skips to the flagB
    // loop and the input is returned unchanged.
    if (Double.isFinite(vector.x()) && Double.isFinite(vector.y())) {
      if (!Double.isFinite(vector.z())) {
        // With finite x and y but a non-finite z, a non-zero flagA() returns the input at once;
        // otherwise the flagB loop runs first and then the same input is returned.
        if (flagA() != 0) {
          return position;
        }
      }
      else {
        // Reached only when all three components are finite; only the rotation is replaced, in the
        // constructor order position x, y, z, then rotation x, y, z, then scale.
        return new Transform2(position.positionX(), position.positionY(), position.positionZ(), vector.x(), vector.y(), vector.z(), position.scale());
      }
    }
    // Exits only once flagB() reads zero; the flag is cached after its first link, so every pass
    // reads the same value.
    while (true) {
      if (flagB() == 0) {
        break;
      }
    }
    return position;
  }

  @Override
  public Keyframe applyAt(int index, Keyframe frame, Transform2 position) {
    // Builds the mapped interval for this channel index from the frame's rotation interval; the
    // point mapping on the next line decides whether it is used.
    Interval3 mapped = mapper.applyAt(index, frame.rotation(), position.rotationVector());
    Vec3 vector = mapper.apply(position.rotationVector());
    // The mapped value is only used when every component is finite.
    int accepted;
    if (Double.isFinite(vector.x())) {
      if (flagC() == 0) {
        while (true) {
          if (flagD() == 0) {
            break;
          }
        }
      }
      if (Double.isFinite(vector.y())) {
        if (flagA() == 0) {
          while (true) {
            if (flagC() == 0) {
              break;
            }
          }
        }
        if (Double.isFinite(vector.z())) {
          if (flagD() == 0) {
            while (true) {
              if (flagB() == 0) {
                break;
              }
            }
          }
          if (Double.isFinite(mapped.upperBound())) {
            if (flagC() == 0) {
              while (true) {
                if (flagA() == 0) {
                  break;
                }
              }
            }
            if (Double.isFinite(mapped.lowerBound())) {
              accepted=1;
            }
            else {
              accepted=0;
              if (flagD() != 0) {
                // On every rejecting branch, a non-zero flagD() returns the empty-rotation frame
                // at once; otherwise the same frame is built after the final flagB loop.
                return new Keyframe(index, frame.position(), Interval3.empty(), frame.scale());
              }
            }
          }
          else {
            accepted=0;
            if (flagD() != 0) {
              return new Keyframe(index, frame.position(), Interval3.empty(), frame.scale());
            }
          }
        }
        else {
          accepted=0;
          if (flagD() != 0) {
            return new Keyframe(index, frame.position(), Interval3.empty(), frame.scale());
          }
        }
      }
      else {
        accepted=0;
        if (flagD() != 0) {
          return new Keyframe(index, frame.position(), Interval3.empty(), frame.scale());
        }
      }
    }
    else {
      accepted=0;
      if (flagD() != 0) {
        return new Keyframe(index, frame.position(), Interval3.empty(), frame.scale());
      }
    }
    while (true) {
      if (flagB() == 0) {
        break;
      }
    }
    // Frame position and scale are carried over; only the rotation interval depends on acceptance.
    return new Keyframe(index, frame.position(), accepted == 0 ? Interval3.empty() : mapped, frame.scale());
  }

  /**
   * Uses slot 0 and links constant "a" as an int; a LinkageError is stored in the slot, so later
   * calls rethrow it without linking again.
   */
  private static int flagA() {
    ConstantCache linked = ConstantCache.cells.get(0);
    if (linked == null) {
      try {
        linked=ConstantCache.keep(0,ConstantCache.constant(bootstrap(),MethodHandles.lookup(),"a",int.class,5910945918703847851L,-1227591207),null);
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
        // Reflective lookup failures are turned into matching LinkageErrors by failure, so they
        // can be cached and rethrown like any other link error.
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
    // Must match the arguments the flag getters pass to constant: a Lookup, a name, a result
    // class, a long and an int.
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class,String.class,Class.class,long.class,int.class};
    return MethodType.methodType(Object.class,parameters);
  }

  /**
   * flagB, flagC and flagD follow the same pattern as flagA, using slots 2, 3 and 4 with names
   * "b", "c" and "d".
   */
  private static int flagB() {
    ConstantCache linked = ConstantCache.cells.get(2);
    if (linked == null) {
      try {
        linked=ConstantCache.keep(2,ConstantCache.constant(bootstrap(),MethodHandles.lookup(),"b",int.class,8156488438889821324L,-207501087),null);
      }
      catch (LinkageError e) {
        linked=ConstantCache.keep(2,null,e);
      }
    }
    return (int) linked.get();
  }

  private static int flagC() {
    ConstantCache linked = ConstantCache.cells.get(3);
    if (linked == null) {
      try {
        linked=ConstantCache.keep(3,ConstantCache.constant(bootstrap(),MethodHandles.lookup(),"c",int.class,6905520343882690793L,-1532047302),null);
      }
      catch (LinkageError e) {
        linked=ConstantCache.keep(3,null,e);
      }
    }
    return (int) linked.get();
  }

  private static int flagD() {
    ConstantCache linked = ConstantCache.cells.get(4);
    if (linked == null) {
      try {
        linked=ConstantCache.keep(4,ConstantCache.constant(bootstrap(),MethodHandles.lookup(),"d",int.class,8817628512371105004L,1843183068),null);
      }
      catch (LinkageError e) {
        linked=ConstantCache.keep(4,null,e);
      }
    }
    return (int) linked.get();
  }

  // Caches each lazily linked value once; a linkage failure is cached too and rethrown on every access.
  private static final class ConstantCache {
    /**
     * Indexes are fixed by the getters: slot 1 holds the bootstrap handle and slots 0, 2, 3 and 4
     * hold the flags.
     */
    static final AtomicReferenceArray<ConstantCache> cells = new AtomicReferenceArray<ConstantCache>(5);

    final Object value;

    final LinkageError error;

    ConstantCache(Object value, LinkageError error) {
      this.value=value;
      this.error=error;
    }

    static ConstantCache keep(int index, Object value, LinkageError error) {
      // compareAndSet installs an entry only into an empty slot; if two threads link at once, the
      // first stored entry wins, and the re-read returns it to both.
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
     * Requires the bootstrap to return a CallSite whose target type equals args[2]; any non-Error
     * throwable is wrapped in BootstrapMethodError.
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
        // The bootstrap must take at least two parameters with a Lookup first; its result is then
        // passed through an identity handle of the requested class, so a value that does not
        // convert to that class fails and is wrapped.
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
      // A cause that is already a LinkageError is returned as is; otherwise the exception type
      // picks IllegalAccessError, NoSuchMethodError, NoSuchFieldError or
      // IncompatibleClassChangeError, with the original cause, or the exception itself, attached.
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
