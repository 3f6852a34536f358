/*
 * Answers a yes/no query about the straight segment from start to end through block cells.
 * isVisible builds one instance per query and passes it to RayTraversal.traverse as the per-cell
 * IntTriPredicate. test checks each cell's flag, height and type id against the BitMask rules, and
 * uses withinReach to test the cell's box against the segment. When traverse returns false, the
 * type ids that test recorded get a second chance through rules.setBit. Every tuning number comes
 * from a constant that is linked on first use and cached per slot in ConstantLinker.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds one query's state; each instance is built and used for a single call of isVisible, and its
 * hit list grows during traversal.
 */
final class RayVisibility implements IntTriPredicate {
   /**
    * Supplies the block index for a cell and the block-state table read into blocks.
    */
   private final Collider world;
   private final BlockStateLookup blocks;
   private final Vec3 start;
   private final Vec3 end;
   /**
    * Type-id bit set consulted for each cell, and changed through setBit once a traversal has
    * returned false.
    */
   private final BitMask rules;
   /**
    * True only when the caller did not ask to skip hits and rules.isBounded() holds; without it
    * test never records anything.
    */
   private final boolean recordHits;
   /**
    * Fixed at construction; when set, every test call returns false before any block is read.
    */
   private final boolean startBlocked;
   /**
    * Point equal to start plus the start-to-end delta scaled separately on each axis; withinReach
    * measures cell coordinates against it.
    */
   private final Vec3 bounds;
   /**
    * Starts as the shared empty array and is replaced by a larger copy before the first write;
    * only the first hitCount entries are valid, and they hold no duplicates.
    */
   private int[] hitIds = EMPTY_HITS;
   private int hitCount;

   private static final int[] EMPTY_HITS = new int[0];

   private RayVisibility(Collider world, Vec3 start, Vec3 end, BitMask rules, boolean recordHits) {
      super();
      this.world = world;
      this.blocks = world.getBlockStates();
      this.start = start;
      this.end = end;
      this.rules = rules;
      this.recordHits = recordHits;
      Vec3 delta = end.subtract(start);
      // Compares the squared length, so no square root is taken; when start equals end the squared
      // length is zero, which is below any positive threshold.
      this.startBlocked = delta.lengthSquared() < doubleConst0();
      this.bounds = start.offset(delta.x() * doubleConst1(), delta.y() * doubleConst2(), delta.z() * doubleConst3());
   }

   /**
    * Returns true when traversal with this instance returns true; otherwise returns true only if
    * rules.setBit accepts one of the type ids recorded during traversal.
    */
   static boolean isVisible(Collider world, Vec3 start, Vec3 end, BitMask rules, boolean skipHits) {
      // Recording is switched on here and nowhere else, so a caller passing skipHits as true
      // always gets the plain traversal result.
      RayVisibility visibility = new RayVisibility(world, start, end, rules, !skipHits && rules.isBounded());
      if (RayTraversal.traverse(start, end, visibility)) {
         if (intConst0() == 0) {
            while (true) {
               if (intConst1() == 0) {
                  return true;
               }
            }
         }

         return true;
      }

      // Ids are tried in the order test first met them, and the loop stops at the first one setBit
      // accepts, so any later ids are never passed to setBit.
      for (int i = 0; i < visibility.hitCount; i++) {
         if (rules.setBit(visibility.hitIds[i])) {
            return true;
         }
      }

      return false;
   }

   /**
    * Per-cell callback with a fixed order of checks: the start-blocked flag, then flagged blocks,
    * then the height cutoff, then rule-listed types, then the block's own height box, and finally
    * hit recording. A true result comes only from a withinReach check.
    */
   @Override
   public boolean test(int x, int y, int z) {
      if (this.startBlocked) {
         if (intConst2() == 0) {
            while (true) {
               if (intConst3() == 0) {
                  return false;
               }
            }
         }

         return false;
      }

      // One index serves the flag, height and type lookups below, so all three describe the same
      // block.
      int index = this.world.getBlockIndex(x, y, z);
      // A block carrying this flag is tested against a box of the full constant height instead of
      // its own, so a flagged low block can still yield true.
      if (this.blocks.hasFlag(index, intConst4()) && this.withinReach(x, y, z, doubleConst4())) {
         if (intConst1() == 0) {
            while (true) {
               if (intConst2() == 0) {
                  return true;
               }
            }
         }

         return true;
      }

      double height = this.blocks.getHeight(index);
      // Blocks at or below this height return false before their type is read, so they are never
      // recorded as hits.
      if (height <= doubleConst5()) {
         return false;
      }

      int typeId = this.blocks.getTypeId(index);
      // A type listed in rules settles the cell by itself: the reach is the full constant when its
      // high bit is set and the block's height otherwise. The withinReach result is returned
      // either way, so these types are never recorded.
      if (this.rules.testBit(typeId)) {
         double reach;
         if (this.rules.testHighBit(typeId)) {
            if (intConst0() == 0) {
               while (true) {
                  if (intConst3() == 0) {
                     break;
                  }
               }
            }

            reach = doubleConst4();
         } else {
            reach = height;
            if (intConst3() != 0) {
               return this.withinReach(x, y, z, reach);
            }
         }

         while (true) {
            if (intConst2() == 0) {
               break;
            }
         }

         return this.withinReach(x, y, z, reach);
      }

      // Types not listed in rules are tested against their own height.
      if (this.withinReach(x, y, z, height)) {
         if (intConst1() == 0) {
            while (true) {
               if (intConst0() == 0) {
                  return true;
               }
            }
         }

         return true;
      }

      // Records a type only when the segment crosses the full-height box of the cell but missed
      // its real-height box just above. For example, a block of partial height whose top the
      // segment passes over is recorded, and test still returns false.
      if (this.recordHits && this.withinReach(x, y, z, doubleConst4())) {
         // Linear scan keeps each type id at most once, however many cells of that type the
         // segment crosses.
         for (int i = 0; i < this.hitCount; i++) {
            if (this.hitIds[i] == typeId) {
               return false;
            }
         }

         if (this.hitCount == this.hitIds.length) {
            if (intConst1() == 0) {
               while (true) {
                  if (intConst1() == 0) {
                     break;
                  }
               }
            }

            // Grows to the larger of a fixed minimum and a multiple of the current count. On the
            // first growth hitCount is zero, so the fixed minimum sets the new length.
            this.hitIds = Arrays.copyOf(this.hitIds, Math.max(intConst5(), this.hitCount * intConst6()));
         }

         this.hitIds[this.hitCount++] = typeId;
         return false;
      }

      return false;
   }

   // True when the ray's reference point lies in the block cell, otherwise when the ray crosses the cell's box.
   private boolean withinReach(int x, int y, int z, double height) {
      // Set when bounds falls inside the cell on all three axes: each axis has its own lower and
      // upper limit, and the upper limit on y is the height passed in.
      boolean inside;
      if (this.bounds.x() - x >= doubleConst6() && this.bounds.x() - x < doubleConst7()) {
         if (intConst3() == 0) {
            while (true) {
               if (intConst0() == 0) {
                  break;
               }
            }
         }

         if (this.bounds.y() - y >= doubleConst6()) {
            if (intConst2() == 0) {
               while (true) {
                  if (intConst1() == 0) {
                     break;
                  }
               }
            }

            if (this.bounds.y() - y < height) {
               if (intConst2() == 0) {
                  while (true) {
                     if (intConst3() == 0) {
                        break;
                     }
                  }
               }

               if (this.bounds.z() - z >= doubleConst8()) {
                  if (intConst1() == 0) {
                     while (true) {
                        if (intConst2() == 0) {
                           break;
                        }
                     }
                  }

                  inside = this.bounds.z() - z < doubleConst9();
               } else {
                  inside = false;
               }
            } else {
               inside = false;
            }
         } else {
            inside = false;
         }
      } else {
         inside = false;
      }

      boolean hit;
      decided: {
         accepted: {
            if (!inside) {
               // The box runs from the cell corner to x plus a constant, y plus height, and z plus
               // a constant. A null offset from calculateOffset means the segment misses the box,
               // and the result is false.
               if (new BoundingBox(x, y, z, doubleConst4() + x, height + y, doubleConst10() + z).calculateOffset(this.start, this.end) == null) {
                  hit = false;
                  if (intConst0() != 0) {
                     return hit;
                  }

                  break decided;
               }

               if (intConst2() != 0) {
                  break accepted;
               }
            }

            while (true) {
               if (intConst3() == 0) {
                  break;
               }
            }
         }

         hit = true;
      }

      while (true) {
         if (intConst3() == 0) {
            break;
         }
      }

      return hit;
   }

   /**
    * Each constant getter follows this pattern: read its cell, and on the first call link the
    * value through the bootstrap handle with a name, a result type and two numeric arguments, then
    * cache it. The linked value is boxed, and the cast unboxes it to the declared type.
    */
   private static double doubleConst0() {
      ConstantLinker linked = ConstantLinker.cells.get(0);
      if (linked == null) {
         try {
            // If two threads link at once, keep stores only the first result, and both threads
            // read that same stored result back.
            linked = ConstantLinker.keep(0,
                  ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 705345087768161656L,
                  -1435809264), null);
         } catch (LinkageError error) {
            // A failed link is cached as well, so every later call rethrows the same error from
            // get without linking again. BootstrapMethodError is a LinkageError and is caught
            // here, but any other Error escapes uncached.
            linked = ConstantLinker.keep(0, null, error);
         }
      }

      return (double) linked.get();
   }

   /**
    * Looks up ConstantDecoder's static method a once and caches the handle in cell 1, which every
    * constant getter shares.
    */
   private static MethodHandle bootstrapHandle() {
      ConstantLinker linked = ConstantLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = ConstantLinker.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective lookup failures are turned into the matching LinkageError, so the cache
            // only ever holds that error type.
            linked = ConstantLinker.keep(1, null, ConstantLinker.failure(error));
         } catch (LinkageError error) {
            linked = ConstantLinker.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // The bootstrap signature takes the lookup, a name, the result class, a long and an int, and
      // returns Object, matching the argument lists the getters pass.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static double doubleConst1() {
      ConstantLinker linked = ConstantLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = ConstantLinker.keep(2,
                  ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -1377874680808468997L,
                  -1656135650), null);
         } catch (LinkageError error) {
            linked = ConstantLinker.keep(2, null, error);
         }
      }

      return (double) linked.get();
   }

   private static double doubleConst2() {
      ConstantLinker linked = ConstantLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = ConstantLinker.keep(3,
                  ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -6186802771123132370L,
                  -1696181395), null);
         } catch (LinkageError error) {
            linked = ConstantLinker.keep(3, null, error);
         }
      }

      return (double) linked.get();
   }

   private static double doubleConst3() {
      ConstantLinker linked = ConstantLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = ConstantLinker.keep(4,
                  ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 5182655038753851001L,
                  672775575), null);
         } catch (LinkageError error) {
            linked = ConstantLinker.keep(4, null, error);
         }
      }

      return (double) linked.get();
   }

   private static int intConst0() {
      ConstantLinker linked = ConstantLinker.cells.get(5);
      if (linked == null) {
         try {
            linked = ConstantLinker.keep(5,
                  ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 3714818027773116237L,
                  1263476866), null);
         } catch (LinkageError error) {
            linked = ConstantLinker.keep(5, null, error);
         }
      }

      return (int) linked.get();
   }

   private static int intConst1() {
      ConstantLinker linked = ConstantLinker.cells.get(6);
      if (linked == null) {
         try {
            linked = ConstantLinker.keep(6,
                  ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 8064171147455378271L,
                  1649737581), null);
         } catch (LinkageError error) {
            linked = ConstantLinker.keep(6, null, error);
         }
      }

      return (int) linked.get();
   }

   private static int intConst2() {
      ConstantLinker linked = ConstantLinker.cells.get(7);
      if (linked == null) {
         try {
            linked = ConstantLinker.keep(7,
                  ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -6775907783387789720L,
                  568343492), null);
         } catch (LinkageError error) {
            linked = ConstantLinker.keep(7, null, error);
         }
      }

      return (int) linked.get();
   }

   private static int intConst3() {
      ConstantLinker linked = ConstantLinker.cells.get(8);
      if (linked == null) {
         try {
            linked = ConstantLinker.keep(8,
                  ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -1591403320133458280L,
                  1635369373), null);
         } catch (LinkageError error) {
            linked = ConstantLinker.keep(8, null, error);
         }
      }

      return (int) linked.get();
   }

   private static int intConst4() {
      ConstantLinker linked = ConstantLinker.cells.get(9);
      if (linked == null) {
         try {
            linked = ConstantLinker.keep(9,
                  ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 4823055285530653359L,
                  -1014176606), null);
         } catch (LinkageError error) {
            linked = ConstantLinker.keep(9, null, error);
         }
      }

      return (int) linked.get();
   }

   private static double doubleConst4() {
      ConstantLinker linked = ConstantLinker.cells.get(10);
      if (linked == null) {
         try {
            linked = ConstantLinker.keep(10,
                  ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -5915791188397262803L,
                  1749572748), null);
         } catch (LinkageError error) {
            linked = ConstantLinker.keep(10, null, error);
         }
      }

      return (double) linked.get();
   }

   private static double doubleConst5() {
      ConstantLinker linked = ConstantLinker.cells.get(11);
      if (linked == null) {
         try {
            linked = ConstantLinker.keep(11,
                  ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -2971674492434692114L,
                  1276161552), null);
         } catch (LinkageError error) {
            linked = ConstantLinker.keep(11, null, error);
         }
      }

      return (double) linked.get();
   }

   private static int intConst5() {
      ConstantLinker linked = ConstantLinker.cells.get(12);
      if (linked == null) {
         try {
            linked = ConstantLinker.keep(12,
                  ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 7825158466524008145L,
                  1714167208), null);
         } catch (LinkageError error) {
            linked = ConstantLinker.keep(12, null, error);
         }
      }

      return (int) linked.get();
   }

   private static int intConst6() {
      ConstantLinker linked = ConstantLinker.cells.get(13);
      if (linked == null) {
         try {
            linked = ConstantLinker.keep(13,
                  ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -8265057081445392836L,
                  1946208303), null);
         } catch (LinkageError error) {
            linked = ConstantLinker.keep(13, null, error);
         }
      }

      return (int) linked.get();
   }

   private static double doubleConst6() {
      ConstantLinker linked = ConstantLinker.cells.get(14);
      if (linked == null) {
         try {
            linked = ConstantLinker.keep(14,
                  ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 2858802620991619063L,
                  769790716), null);
         } catch (LinkageError error) {
            linked = ConstantLinker.keep(14, null, error);
         }
      }

      return (double) linked.get();
   }

   private static double doubleConst7() {
      ConstantLinker linked = ConstantLinker.cells.get(15);
      if (linked == null) {
         try {
            linked = ConstantLinker.keep(15,
                  ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 5839226029088588132L,
                  1293339632), null);
         } catch (LinkageError error) {
            linked = ConstantLinker.keep(15, null, error);
         }
      }

      return (double) linked.get();
   }

   private static double doubleConst8() {
      ConstantLinker linked = ConstantLinker.cells.get(16);
      if (linked == null) {
         try {
            linked = ConstantLinker.keep(16,
                  ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 3330033465220264153L,
                  1763344696), null);
         } catch (LinkageError error) {
            linked = ConstantLinker.keep(16, null, error);
         }
      }

      return (double) linked.get();
   }

   private static double doubleConst9() {
      ConstantLinker linked = ConstantLinker.cells.get(17);
      if (linked == null) {
         try {
            linked = ConstantLinker.keep(17,
                  ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 5700509862614526890L,
                  -628547269), null);
         } catch (LinkageError error) {
            linked = ConstantLinker.keep(17, null, error);
         }
      }

      return (double) linked.get();
   }

   private static double doubleConst10() {
      ConstantLinker linked = ConstantLinker.cells.get(18);
      if (linked == null) {
         try {
            linked = ConstantLinker.keep(18,
                  ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -3937805008566148428L,
                  831054667), null);
         } catch (LinkageError error) {
            linked = ConstantLinker.keep(18, null, error);
         }
      }

      return (double) linked.get();
   }

   // Caches each bootstrapped constant, or the error raised while linking it, in its own cell.
   private static final class ConstantLinker {
      /**
       * Nineteen slots: cell 1 holds the bootstrap handle, and cells 0 and 2 through 18 hold one
       * constant each, indexed as the getters use them.
       */
      static final AtomicReferenceArray<ConstantLinker> cells = new AtomicReferenceArray<>(19);
      final Object value;
      final LinkageError error;

      ConstantLinker(Object value, LinkageError error) {
         super();
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet writes only into an empty cell, so the first value or error stored wins.
       * Reading the cell back returns that winner even when this call lost.
       */
      static ConstantLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new ConstantLinker(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the cached error on every call instead of returning a value.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap and accepts the result only if it is a CallSite whose target type
       * equals the third argument. A wrong result becomes ClassCastException or
       * WrongMethodTypeException, which is then wrapped as BootstrapMethodError.
       */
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
       * Rejects a bootstrap that has fewer than two parameters or does not take a Lookup first.
       * Errors pass through unchanged, and any other Throwable is wrapped in BootstrapMethodError,
       * which callers then cache.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            // Sending the result through an identity handle of the requested class forces a
            // conversion to that type. A mismatched result raises an exception here instead of at
            // the caller's cast.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Returns the cause directly when it is already a LinkageError. Otherwise it picks the error
       * subclass that matches the exception, falling back to IncompatibleClassChangeError.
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

         // The new error carries the underlying cause when there is one, and the reflective
         // exception itself otherwise.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Because T is inferred at the call site, the compiler treats the throw as an unchecked
       * type. With erasure, any Throwable leaves here unchanged and without a throws declaration.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
