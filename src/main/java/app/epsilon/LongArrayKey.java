/*
 * Value key over a long array, usable in hash maps and sets because equality and hashing follow
 * the array's contents. The array is cloned on the way in and on the way out, so neither the
 * caller who built the key nor one reading values() can change it after the hash is taken. equals
 * polls guard constants, each resolved once through ConstantBootstrap and cached in this class's
 * own Linkage cells.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record LongArrayKey(long[] values) {
   public LongArrayKey(long[] values) {
      // Cloning here means a later write to the caller's array cannot change this key's hash code
      // while it sits in a map; a null array throws NullPointerException.
      this.values = values.clone();
   }

   public long[] values() {
      // Hands out a copy for the same reason; changing the returned array leaves the key
      // unchanged.
      return this.values.clone();
   }

   @Override
   public boolean equals(Object other) {
      boolean same;
      // Compares contents: keys over distinct arrays {1, 2} and {1, 2} are equal, while {1, 2} and
      // {2, 1} are not; null or another type gives false.
      if (other instanceof LongArrayKey that && Arrays.equals(this.values, that.values)) {
         // The guard calls choose only which spin loops run and whether the early return is taken;
         // the result stays as decided by the test above.
         if (entryGuard() == 0) {
            while (spinGuard() != 0) {
            }
         }
         same = true;
      } else {
         same = false;
         if (branchGuard() != 0) {
            return same;
         }
      }
      while (exitGuard() != 0) {
      }
      return same;
   }

   @Override
   public int hashCode() {
      // Content hash consistent with equals, so equal keys land in the same bucket.
      return Arrays.hashCode(this.values);
   }

   // Guard constants are resolved once through the bootstrap; the loops spin only while a guard is non-zero.
   private static int entryGuard() {
      // This class has its own cells, separate from those of other classes, so each class resolves
      // its guard values independently.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -3214328610399029030L,
                  -1709501503), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      return (int) linked.get();
   }

   private static MethodHandle bootstrapHandle() {
      // Caches the bootstrap handle that each guard below uses; a lookup failure is cached and
      // thrown to every guard.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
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

   private static int spinGuard() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 6273047590917358123L,
                  -1458774636), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      return (int) linked.get();
   }

   private static int branchGuard() {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -6102823302502695426L,
                  142629258), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      return (int) linked.get();
   }

   private static int exitGuard() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 8139671203895118747L,
                  212725649), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      return (int) linked.get();
   }

   // Caches each resolved value, or the linkage error it failed with, in its own cell.
   private static final class Linkage {
      /**
       * Cells: 0 entry guard, 1 bootstrap handle, 2 spin, 3 branch, 4 exit.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored entry, so racing threads all read the same result.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            // Failures are sticky: the cached error is thrown again on every read.
            throw error;
         }
         return value;
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // The bootstrap result is converted through an identity handle of the requested type,
            // which unboxes it to int here.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            // Non-Error throwables from the bootstrap are wrapped in BootstrapMethodError; Errors
            // pass through unchanged.
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // Keeps a LinkageError cause when one is present; otherwise builds the LinkageError
         // matching the exception type, with the exception or its cause attached as cause.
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
   }
}
