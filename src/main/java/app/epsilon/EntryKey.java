/*
 * Holds a pipeline together with name, desc and sig strings and a ReachState, and answers two
 * checks: whether the pipeline is non-empty and whether all three strings are null. The blank
 * check reads int constants that are made lazily by ConstantDecoder's bootstrap method and kept in
 * a private cell array shared by the static helpers. Each linkedInt helper first gets the
 * bootstrap handle from its own cell, then fills its cell once. A failure is stored in the cell
 * and thrown again on each later read.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Components are stored as passed; hasPlayers dereferences holder, so a null holder throws
 * NullPointerException there.
 */
record EntryKey(Pipeline holder, String name, String desc, String sig, ReachState extra) {
   /**
    * True when the held pipeline carries at least one player state.
    */
   boolean hasPlayers() {
      return !this.holder.isEmpty();
   }

   /**
    * Returns true only when name, desc and sig are all null, and false as soon as any of them is
    * set. The linked-constant reads around these checks do not change which value is returned, but
    * they can throw a stored LinkageError.
    */
   boolean isBlank() {
      boolean blank;
      check: {
         // Example: name and desc null with sig "x" passes this test, fails the sig test below and
         // returns false.
         if (this.name == null && this.desc == null) {
            if (linkedInt0() == 0) {
               while (true) {
                  if (linkedInt1() == 0) {
                     break;
                  }
               }
            }
            // Reached only when name and desc are both null, so sig alone decides the result here.
            if (this.sig == null) {
               if (linkedInt0() == 0) {
                  while (true) {
                     if (linkedInt2() == 0) {
                        break;
                     }
                  }
               }
               blank = true;
               break check;
            }
         }
         // Every non-null name, desc or sig ends up here with false.
         blank = false;
         if (linkedInt3() != 0) {
            return blank;
         }
      }
      while (true) {
         if (linkedInt2() == 0) {
            break;
         }
      }

      return blank;
   }

   // Each constant is computed once by ConstantDecoder's bootstrap method and cached in its own cell.
   private static int linkedInt0() {
      // These cells belong to EntryKey alone, apart from TickRecorder's, so each constant is computed
      // per class. A failure is cached as its LinkageError and rethrown on every later call.
      Callback cache = Callback.cells.get(0);
      // An empty cell means nothing is stored yet, so the bootstrap runs and its value or its
      // failure is stored.
      if (cache == null) {
         try {
            // Passes this class's lookup, the member name, int.class and two numbers, which are
            // forwarded unchanged; arguments[2] is int.class, and constant uses it to type the
            // result.
            cache = Callback.keep(
               0, Callback.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -8527898807102947923L, -2064949871), null
            );
         } catch (LinkageError error) {
            // If bootstrapHandle failed, its stored error is thrown into this catch and is stored
            // in this cell as well.
            cache = Callback.keep(0, null, error);
         }
      }

      // Unboxes the stored Integer, or throws the stored error instead.
      return (Integer)cache.get();
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the bootstrap handle that every linkedInt helper resolves before making its
      // constant.
      Callback cache = Callback.cells.get(1);
      if (cache == null) {
         try {
            // findStatic needs ConstantDecoder.a to have exactly the shape from bootstrapType;
            // otherwise a reflective exception follows.
            cache = Callback.keep(
               1,
               MethodHandles.lookup()
                  .findStatic(ConstantDecoder.class, "a", bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException exception) {
            // A reflective failure is turned into the matching LinkageError so that it can be
            // stored like any other link failure.
            cache = Callback.keep(1, null, Callback.failure(exception));
         } catch (LinkageError error) {
            cache = Callback.keep(1, null, error);
         }
      }

      return (MethodHandle)cache.get();
   }

   private static MethodType bootstrapType() {
      // Lookup, name, class, long and int, returning Object: the parameter list that constant
      // later fills in the same order.
      Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, args);
   }

   private static int linkedInt1() {
      Callback cache = Callback.cells.get(2);
      if (cache == null) {
         try {
            // Same steps as linkedInt0, but with cell 2 and a different name and number pair.
            cache = Callback.keep(
               2, Callback.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 6330957838561986112L, 905969494), null
            );
         } catch (LinkageError error) {
            cache = Callback.keep(2, null, error);
         }
      }

      return (Integer)cache.get();
   }

   private static int linkedInt2() {
      Callback cache = Callback.cells.get(3);
      if (cache == null) {
         try {
            cache = Callback.keep(
               3, Callback.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -3155749343000935656L, 1240479517), null
            );
         } catch (LinkageError error) {
            cache = Callback.keep(3, null, error);
         }
      }

      return (Integer)cache.get();
   }

   private static int linkedInt3() {
      Callback cache = Callback.cells.get(4);
      if (cache == null) {
         try {
            cache = Callback.keep(
               4, Callback.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 6745634202883400886L, 1357438859), null
            );
         } catch (LinkageError error) {
            cache = Callback.keep(4, null, error);
         }
      }

      return (Integer)cache.get();
   }

   private static final class Callback {
      /**
       * Five cells: 0 and 2 to 4 hold the int constants, and 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<Callback> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Callback(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Callback keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first result if threads race; a later result is dropped, and
         // every caller gets whatever is stored in the cell.
         cells.compareAndSet(cell, null, new Callback(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // The same stored error instance is thrown on each read.
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a bootstrap whose result must be a CallSite; Errors pass through, and any other
       * throwable is wrapped as BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            // The call site's target type must equal arguments[2], or WrongMethodTypeException is
            // thrown.
            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }

            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap is invoked only when its first parameter is a Lookup and it takes at
            // least two parameters.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object value = bootstrap.invokeWithArguments(arguments);
               // Sends the value through identity of the requested class, so a value that cannot
               // convert throws here and the catch wraps it as BootstrapMethodError.
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(value);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException exception) {
         // A LinkageError cause is returned as it is; any other case builds the error that matches
         // the exception type.
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            LinkageError linkage = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               linkage = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               linkage = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               linkage = new NoSuchFieldError(exception.getMessage());
            }

            // Chains the original cause, or the exception itself when it has none.
            linkage.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkage;
         }
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
