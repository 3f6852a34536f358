/*
 * Checks the block cells covered by the bounds of a pair of entries, and lazily resolves the
 * numeric values it needs through a cached bootstrap method. findOverlaps builds a per-axis box
 * from the solver's lower and upper bounds for each entry of pair.weights() and pair.bones(). It
 * widens the box by a margin scaled to the coordinates' magnitude and turns it into integer cell
 * ranges. It returns null to reject the sweep and an empty list once every cell passes. Each
 * numeric value comes from a private accessor that fills one slot of ConstantCell.cells on first
 * use and reuses it afterwards, including a cached failure.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class CollisionSweep {
   /**
    * These three fields are resolved during class initialization, so a LinkageError from any of
    * their accessors propagates out of initialization and the class cannot be used.
    */
   private static final double MIN_SCALE = minScale();
   private static final double MAX_SCALE = maxScale();
   private static final double EPSILON = epsilon();

   private CollisionSweep() {
   }

   /**
    * Returns either null or an empty list, nothing else. The arrays from pair.weights() and
    * pair.bones(), and mins, maxs, lows and highs, must all hold at least lastAxis() + 1 entries,
    * or the loops throw ArrayIndexOutOfBoundsException.
    */
   static List findOverlaps(ConstraintSolver solver, ArrayPair pair) {
      double[] mins = new double[dimensions()];
      double[] maxs = new double[axisCount()];
      double maxAbs = initialMax();

      int axis;
      // For each axis the box spans the smaller lower bound and the larger upper bound of the two
      // entries, so it encloses both. maxAbs tracks the largest magnitude on any axis to size the
      // margin below.
      for(axis = 0; axis <= lastAxis(); ++axis) {
         mins[axis] = Math.min(solver.lowerOf(pair.weights()[axis]), solver.lowerOf(pair.bones()[axis]));
         maxs[axis] = Math.max(solver.upperOf(pair.weights()[axis]), solver.upperOf(pair.bones()[axis]));
         maxAbs = Math.max(maxAbs, Math.max(Math.abs(mins[axis]), Math.abs(maxs[axis])));
      }

      // Math.ulp grows with magnitude, so the margin widens for coordinates far from zero. For
      // example, Math.ulp(1.0) is 2^-52 but Math.ulp(1024.0) is 2^-42, so the same epsilon() adds
      // about a thousand times more near 1024.
      double margin = marginBase() + epsilon() * Math.ulp(maxAbs);
      int[] lows = new int[axisCount()];
      int[] highs = new int[highCount()];
      long volume = initialVolume();

      // Each real bound is widened by the margin on both sides before conversion, so a coordinate
      // sitting exactly on a cell edge still pulls in the neighbouring cell.
      for(int bound = 0; bound <= lastAxis(); ++bound) {
         lows[bound] = MathHelper.floorToInt(mins[bound] - margin);
         highs[bound] = MathHelper.floorToInt(maxs[bound] + margin);
         // The subtraction is done in long after the cast, so a wide int range cannot overflow
         // before it is multiplied into the running cell count. For bounds -1 and 2 the factor is
         // 3 plus sizeOffset().
         volume *= (long)highs[bound] - lows[bound] + sizeOffset();
      }

      // Give up when the swept box covers too many cells.
      if (volume > volumeLimit()) {
         if (spinGate() == 0) {
            while (true) {
               if (spinCheck() == 0) {
                  return null;
               }
            }
         }
         return null;
      }

      // The collider and its block-state lookup are fetched only after the volume check, so
      // oversized boxes never touch them.
      Collider mover = solver.getTracker();
      BlockStateLookup states = mover.getBlockStates();

      // Axes 0 and 1 are indexed directly while the third uses zAxis(); the scan stops at the
      // first cell that fails, so its cost depends on where the blocking cell lies.
      for(int x = lows[0]; x <= highs[0]; ++x) {
         for(int y = lows[1]; y <= highs[1]; ++y) {
            for(int z = lows[zAxis()]; z <= highs[zAxis()]; ++z) {
               int index = mover.getBlockIndex(x, y, z);
               // A cell rejects the sweep if it carries the flag() bit or if its cost is strictly
               // greater than costLimit(); a cost equal to the limit passes.
               if (states.hasFlag(index, flag()) || states.costOf(index) > costLimit()) {
                  return null;
               }
            }
         }
      }

      // Reached only when every cell in the box passed both checks.
      return List.of();
   }


   // Caches each lazily bootstrapped constant, or the linkage error raised while resolving it.
   private static final class ConstantCell {
      /**
       * Holds one slot for each accessor index from 0 to 17; a null slot means that value has not
       * been resolved yet.
       */
      static final AtomicReferenceArray<ConstantCell> cells = new AtomicReferenceArray<>(18);
      final Object value;
      final LinkageError error;

      ConstantCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps only the first cell stored in a slot, and the method returns whatever
       * the slot holds. Threads racing to resolve the same value therefore all end up with one
       * shared result, and a later success cannot replace an earlier cached error.
       */
      static ConstantCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new ConstantCell(value, error));
         return cells.get(cell);
      }

      /**
       * A cached error is rethrown on every call, so a failed resolution is never retried.
       */
      Object get() {
         if (error != null) {
            throw error;
         } else {
            return value;
         }
      }

      /**
       * Invokes the bootstrap and accepts only a CallSite whose target type equals arguments[2].
       * Errors pass through unchanged, and any other throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object result = bootstrap.invokeWithArguments(arguments);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            }
            CallSite site = (CallSite) result;
            if (!site.getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only a bootstrap with at least two parameters whose first is MethodHandles.Lookup;
       * any other shape fails with BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               // arguments[2] is the requested type, for example Double.TYPE. Passing the raw
               // result through the identity handle of that type with invoke converts it, so a
               // result of the wrong type fails here rather than in the caller.
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as is. Otherwise the default IncompatibleClassChangeError
       * is replaced by the error matching IllegalAccessException, NoSuchMethodException or
       * NoSuchFieldException.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError result = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               result = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               result = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               result = new NoSuchFieldError(thrown.getMessage());
            }

            // The new error's cause is the original cause when one exists, and otherwise the
            // reflective exception itself.
            result.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return result;
         }
      }

      /**
       * The unchecked cast to T lets a checked throwable escape without a throws clause; the
       * method never returns normally.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }

   /**
    * Every accessor from here on repeats one pattern: read its slot, resolve and cache on a miss,
    * and cache a LinkageError instead of the value if resolution fails. Slot 0 belongs to this
    * accessor.
    */
   private static double minScale() {
      ConstantCell cell = ConstantCell.cells.get(0);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(0, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", Double.TYPE, -5936481404778550217L, -1521374455), (LinkageError)null);
         } catch (LinkageError e) {
            cell = ConstantCell.keep(0, (Object)null, e);
         }
      }

      return (double) cell.get();
   }

   /**
    * Slot 1 caches the shared bootstrap handle used by every other accessor. A reflective failure
    * is first converted by failure() so the cached error is always a LinkageError.
    */
   private static MethodHandle bootstrapHandle() {
      ConstantCell cell = ConstantCell.cells.get(1);
      if (cell == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType());
            cell = ConstantCell.keep(1, handle, (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            cell = ConstantCell.keep(1, (Object)null, ConstantCell.failure(e));
         } catch (LinkageError e) {
            cell = ConstantCell.keep(1, (Object)null, e);
         }
      }

      return (MethodHandle)cell.get();
   }

   /**
    * The bootstrap must be a static method taking a Lookup, a String name, a Class for the result
    * type, a long and an int, and returning Object.
    */
   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE);
   }

   private static double maxScale() {
      ConstantCell cell = ConstantCell.cells.get(2);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(2, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", Double.TYPE, 6200500829450258673L, 1920750136), (LinkageError)null);
         } catch (LinkageError e) {
            cell = ConstantCell.keep(2, (Object)null, e);
         }
      }

      return (double) cell.get();
   }

   private static double epsilon() {
      ConstantCell cell = ConstantCell.cells.get(3);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(3, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", Double.TYPE, 1657998364252871144L, -1117049126), (LinkageError)null);
         } catch (LinkageError e) {
            cell = ConstantCell.keep(3, (Object)null, e);
         }
      }

      return (double) cell.get();
   }

   /**
    * The result sizes mins, so it must be at least lastAxis() + 1.
    */
   private static int dimensions() {
      ConstantCell cell = ConstantCell.cells.get(4);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(4, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, -6804617051758061828L, -1223531121), (LinkageError)null);
         } catch (LinkageError e) {
            cell = ConstantCell.keep(4, (Object)null, e);
         }
      }

      return (int) cell.get();
   }

   private static int axisCount() {
      ConstantCell cell = ConstantCell.cells.get(5);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(5, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, 1433704572620532480L, -1545083736), (LinkageError)null);
         } catch (LinkageError e) {
            cell = ConstantCell.keep(5, (Object)null, e);
         }
      }

      return (int) cell.get();
   }

   private static double initialMax() {
      ConstantCell cell = ConstantCell.cells.get(6);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(6, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", Double.TYPE, 3881513220272246773L, 1534434149), (LinkageError)null);
         } catch (LinkageError e) {
            cell = ConstantCell.keep(6, (Object)null, e);
         }
      }

      return (double) cell.get();
   }

   /**
    * findOverlaps loops up to and including this index, so it is the last axis index, not an axis
    * count.
    */
   private static int lastAxis() {
      ConstantCell cell = ConstantCell.cells.get(7);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(7, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, -5187897552552391541L, -696737037), (LinkageError)null);
         } catch (LinkageError e) {
            cell = ConstantCell.keep(7, (Object)null, e);
         }
      }

      return (int) cell.get();
   }

   private static double marginBase() {
      ConstantCell cell = ConstantCell.cells.get(8);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(8, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", Double.TYPE, -1278659949862687064L, 106467627), (LinkageError)null);
         } catch (LinkageError e) {
            cell = ConstantCell.keep(8, (Object)null, e);
         }
      }

      return (double) cell.get();
   }

   /**
    * The result sizes highs, which must hold at least lastAxis() + 1 entries.
    */
   private static int highCount() {
      ConstantCell cell = ConstantCell.cells.get(9);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(9, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, -2989394440701248475L, -860982961), (LinkageError)null);
         } catch (LinkageError e) {
            cell = ConstantCell.keep(9, (Object)null, e);
         }
      }

      return (int) cell.get();
   }

   private static long initialVolume() {
      ConstantCell cell = ConstantCell.cells.get(10);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(10, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", Long.TYPE, -935953076075522935L, -100107094), (LinkageError)null);
         } catch (LinkageError e) {
            cell = ConstantCell.keep(10, (Object)null, e);
         }
      }

      return (long) cell.get();
   }

   private static long sizeOffset() {
      ConstantCell cell = ConstantCell.cells.get(11);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(11, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", Long.TYPE, 7929081686328670736L, -308483724), (LinkageError)null);
         } catch (LinkageError e) {
            cell = ConstantCell.keep(11, (Object)null, e);
         }
      }

      return (long) cell.get();
   }

   /**
    * The cell count is compared with this limit using strict greater-than, so a box of exactly
    * this many cells is still scanned.
    */
   private static long volumeLimit() {
      ConstantCell cell = ConstantCell.cells.get(12);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(12, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", Long.TYPE, 8706248211087007155L, -1751079438), (LinkageError)null);
         } catch (LinkageError e) {
            cell = ConstantCell.keep(12, (Object)null, e);
         }
      }

      return (long) cell.get();
   }

   private static int spinGate() {
      ConstantCell cell = ConstantCell.cells.get(13);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(13, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, -4739887647586086837L, -625093798), (LinkageError)null);
         } catch (LinkageError e) {
            cell = ConstantCell.keep(13, (Object)null, e);
         }
      }

      return (int) cell.get();
   }

   private static int spinCheck() {
      ConstantCell cell = ConstantCell.cells.get(14);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(14, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, 3256668070387449654L, 1740024806), (LinkageError)null);
         } catch (LinkageError e) {
            cell = ConstantCell.keep(14, (Object)null, e);
         }
      }

      return (int) cell.get();
   }

   /**
    * The result indexes lows and highs for the third loop, so it must be within their bounds.
    */
   private static int zAxis() {
      ConstantCell cell = ConstantCell.cells.get(15);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(15, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, 7189420421723628029L, 365536036), (LinkageError)null);
         } catch (LinkageError e) {
            cell = ConstantCell.keep(15, (Object)null, e);
         }
      }

      return (int) cell.get();
   }

   /**
    * Passed to BlockStateLookup.hasFlag for every scanned cell.
    */
   private static int flag() {
      ConstantCell cell = ConstantCell.cells.get(16);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(16, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, -2728636142027188870L, 1497218506), (LinkageError)null);
         } catch (LinkageError e) {
            cell = ConstantCell.keep(16, (Object)null, e);
         }
      }

      return (int) cell.get();
   }

   /**
    * The cast unboxes the cached Object as a Double, so a value of another boxed type would fail
    * here with ClassCastException.
    */
   private static double costLimit() {
      ConstantCell cell = ConstantCell.cells.get(17);
      if (cell == null) {
         try {
            cell = ConstantCell.keep(17, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", Double.TYPE, 2871874298304989308L, -855697520), (LinkageError)null);
         } catch (LinkageError e) {
            cell = ConstantCell.keep(17, (Object)null, e);
         }
      }

      return (double) cell.get();
   }

}
