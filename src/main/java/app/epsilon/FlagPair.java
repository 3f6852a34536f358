/*
 * Provides one shared instance for each of the four combinations of two boolean flags, built once
 * in the static initializer and handed out by of() rather than constructed per call. The array
 * length, two of the array indices and the control values read in hasAny are int constants
 * produced by a bootstrap method and linked lazily. Each linkedInt method and bootstrapHandle
 * stores its outcome, either a value or a LinkageError, in its own slot of Linkage.cells. The
 * first stored outcome for a slot wins, and every later read returns or rethrows it.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class FlagPair {
   /**
    * Indexed by (first ? 1 : 0) | (second ? linkedInt1() : 0) and filled only by the static
    * initializer, so of() just reads it.
    */
   private static final FlagPair[] VALUES;
   private final boolean first;
   private final boolean second;

   private FlagPair(boolean first, boolean second) {
      this.first = first;
      this.second = second;
   }

   public static FlagPair of(boolean first, boolean second) {
      // With both flags true the index is 1 | linkedInt1(), so the initializer must have stored
      // the (true, true) pair at that same slot, which it fills through linkedInt2(). The length
      // from linkedInt0() must exceed every index formed here, or this throws
      // ArrayIndexOutOfBoundsException.
      return VALUES[(first ? 1 : 0) | (second ? linkedInt1() : 0)];
   }

   public boolean getFirst() {
      return this.first;
   }

   public boolean getSecond() {
      return this.second;
   }

   public boolean hasAny() {
      boolean any;
      // When neither flag is set, a nonzero value linked in slot 4 returns false at once;
      // otherwise control falls through to the loop below with the result already fixed.
      if (!this.first && !this.second) {
         any = false;
         if (linkedInt3() != 0) {
            return any;
         }
      } else {
         any = true;
      }

      // Spins while the slot-5 constant reads nonzero; the value is cached after its first link,
      // so it reads the same on every pass.
      while (linkedInt4() != 0) {
      }

      return any;
   }

   /**
    * Slot 0, used as the VALUES length. The first caller runs the bootstrap, and a LinkageError is
    * stored as well, so later callers get that same error instead of retrying.
    */
   private static int linkedInt0() {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 7677547478946048648L, 1575251154), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      return (int)linked.get();
   }

   /**
    * Finds static method a on Bootstraps with the type from bootstrapType and caches the handle in
    * slot 1. A reflective failure is first turned into a matching LinkageError by Linkage.failure,
    * and every linkedInt method that needs the handle then fails with that cached error.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * (Lookup, String, Class, long, int) returning Object, which matches the five arguments each
    * linkedInt method passes to Linkage.constant.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Slot 2. This value is both the index of the (false, true) pair and the bit that of() ORs in
    * for the second flag.
    */
   private static int linkedInt1() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -5183778770688898399L, 1773506328), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (int)linked.get();
   }

   /**
    * Slot 3, the index where the initializer stores the (true, true) pair.
    */
   private static int linkedInt2() {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -3867680175030721545L, 350056968), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int linkedInt3() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 7926228418422555929L, 490398564), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int linkedInt4() {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 8507323274491011886L, -1643962491), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      return (int)linked.get();
   }

   // Caches each bootstrap result per slot, including a linkage failure.
   private static final class Linkage {
      /**
       * Slot 1 holds the bootstrap handle, and slots 0 and 2 to 5 hold the int constants, so the
       * length of 6 covers the highest slot used.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet writes only into an empty slot. When threads race, the first entry stored
       * wins, and each caller returns that stored entry rather than its own.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A cached failure is rethrown as the same error object on every call.
       */
      Object get() {
         if (this.error == null) {
            return this.value;
         } else {
            throw this.error;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite callSite)) {
               throw new ClassCastException();
            } else if (!callSite.getTarget().type().equals(arguments[2])) {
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

      /**
       * Invokes the bootstrap with (lookup, name, type, long, int) and passes the result through
       * MethodHandles.identity of the requested type, which unboxes or casts it and fails on a
       * mismatch. Errors pass through unchanged, and any other throwable is wrapped in
       * BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // A handle with fewer than two parameters, or without Lookup as its first parameter,
            // is refused before being invoked.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               Class type = (Class)arguments[2];
               MethodHandle identity = MethodHandles.identity(type);
               return identity.invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Prefers a LinkageError already present as the cause. Otherwise it maps
       * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their Error
       * counterparts, uses IncompatibleClassChangeError for any other type, and attaches the
       * original as the cause when it has none of its own.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError cause) {
            return cause;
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }

   static {
      // Runs once during class initialization; this first linked read also initializes Linkage and
      // creates its cells.
      FlagPair[] flagPairs = new FlagPair[linkedInt0()];
      // Slots 0 and 1 are fixed because the first flag always contributes bit 1 to the index.
      flagPairs[0] = new FlagPair(false, false);
      flagPairs[1] = new FlagPair(true, false);
      flagPairs[linkedInt1()] = new FlagPair(false, true);
      flagPairs[linkedInt2()] = new FlagPair(true, true);
      // Assigned only after all four entries are set.
      VALUES = flagPairs;
   }
}
