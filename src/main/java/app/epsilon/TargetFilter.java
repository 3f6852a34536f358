/*
 * A condition that records when a player's box becomes valid, and passes once for each cached box
 * whose key matches the stored AimSample. On a match, test clears that box, so a second test on
 * the same box fails. The integer constants that test uses are resolved lazily through a bootstrap
 * method handle. Each result, or its linkage failure, is cached in a shared three-slot array.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class TargetFilter implements Condition {

   private final AimSample observe;
   /**
    * Only onUpdate sets this, so it stays true once any update has seen a valid box.
    */
   boolean claim;

   TargetFilter(final AimSample observe) {
      this.observe = observe;
   }

   @Override
   public void onUpdate(final PredictionPlayer player) {
      if (player.isBoxValid()) {
         claim = true;
      }
   }

   @Override
   public boolean test(final PredictionPlayer player) {
      // With no cached box there is nothing to compare, so the test fails.
      if (player.cachedBox != null) {
         if (firstConstant() == 0) {
            while (secondConstant() != 0) {}
         }
         final Object o = player.cachedBox.key();
         // equals is called on the AimSample, so a null key is simply no match.
         if (observe.equals(o)) {
            // Clearing the cache makes a match single-use: the next test fails until a new box is
            // cached.
            player.cachedBox = null;
            return true;
         }
      }
      return false;
   }

   // Resolves the constant through the bootstrap method once and caches the value or the linkage failure.
   private static int firstConstant() {
      ConstantLinkage linked = ConstantLinkage.cells.get(0);
      if (linked == null) {
         try {
            // Slot 0 holds this constant. If two threads race, both return whichever entry was
            // stored first.
            linked = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 3281663038881714697L, 1628389673), null);
         } catch (LinkageError error) {
            // A linkage failure is cached as well, so later calls rethrow the same error instead
            // of retrying.
            linked = ConstantLinkage.keep(0, null, error);
         }
      }
      return (int) linked.get();
   }

   private static MethodHandle bootstrapHandle() {
      // Slot 1 caches the handle to ConstantDecoder's static method a, which both constants
      // resolve through.
      ConstantLinkage linked = ConstantLinkage.cells.get(1);
      if (linked == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType());
            linked = ConstantLinkage.keep(1, handle, null);
         } catch (ReflectiveOperationException error) {
            // Reflective lookup exceptions are converted to LinkageError, so one cached type
            // covers every failure.
            linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
         } catch (LinkageError error) {
            linked = ConstantLinkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // The bootstrap takes a lookup, a name, a type, a long and an int, and returns Object.
      Class[] classArray = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, classArray);
   }

   private static int secondConstant() {
      ConstantLinkage linked = ConstantLinkage.cells.get(2);
      if (linked == null) {
         try {
            // Same path as firstConstant, but with slot 2, the name b and its own long and int
            // arguments.
            linked = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -7954226874670629674L, -272270758), null);
         } catch (LinkageError error) {
            linked = ConstantLinkage.keep(2, null, error);
         }
      }
      return (int) linked.get();
   }

   private static final class ConstantLinkage {
      /**
       * Indexes 0 and 2 hold the constants and index 1 holds the bootstrap handle. Each entry is
       * written once and never replaced.
       */
      static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(3);
      final LinkageError error;
      final Object value;

      ConstantLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static ConstantLinkage keep(int index, Object value, LinkageError error) {
         // Only the first writer wins, so a later result for the same index is dropped.
         cells.compareAndSet(index, null, new ConstantLinkage(value, error));
         return cells.get(index);
      }

      /**
       * The cached error is rethrown on every call, so a failed resolution fails the same way each
       * time.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle method, Object... args) {
         try {
            Object result = method.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      static Object constant(MethodHandle method, Object... args) {
         try {
            // The bootstrap handle must take at least two parameters, with Lookup first. Otherwise
            // resolution fails at once.
            if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // The identity handle for args[2] converts the bootstrap result to the requested type.
            // For int.class an Integer result is unboxed, while a result of another type throws
            // ClassCastException, which ends up wrapped.
            return MethodHandles.identity((Class<?>) args[2]).invoke(method.invokeWithArguments(args));
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      static LinkageError failure(ReflectiveOperationException e) {
         LinkageError le;
         // A LinkageError cause is reused as is. Otherwise the exception maps to a matching error,
         // for example NoSuchMethodException to NoSuchMethodError, with
         // IncompatibleClassChangeError as the default.
         if (e.getCause() instanceof LinkageError) {
            le = (LinkageError) e.getCause();
         } else {
            le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
               le = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
               le = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
               le = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            le.initCause(e.getCause() == null ? e : e.getCause());
         }
         return le;
      }

      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
         throw (T) e;
      }
   }
}
