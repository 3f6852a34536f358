/*
 * Searches for collision candidates around an entity. collectCandidates reads per-box lower, upper
 * and score values from a ConstraintSolver and merges them with the entity's vertical interval
 * into a padded BoundingBox. When that box passes a volume check, it hands the box to PathSolver
 * and then runs every returned shape and tracker entry through one CollisionTester. Sizes, indices
 * and padding amounts come from constant loaders, each of which links its value once through a
 * bootstrap method handle and caches the result, or the linking error, in a shared LinkageCell
 * array. The returned list is the one passed to PathSolver and the tester, and this method adds
 * nothing to it itself.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class CollisionSearch {
   /**
    * These fields are set during class initialization, so their cells, and cell 1 for the
    * bootstrap handle, are linked when the class is first used. A LinkageError from any of these
    * loaders propagates out of the static initializer and fails class initialization instead of
    * surfacing in a later call.
    */
   private static final double margin = loadMargin();
   private static final long seedLong = loadSeedLong();
   private static final int gridSize = loadGridSize();
   private static final int phase = loadPhase();
   private static final int depth = loadDepth();
   private static final int limit = loadLimit();
   private static final int slack = loadSlack();
   private static final int index = loadIndex();

   private CollisionSearch() {
   }

   /**
    * Returns the candidate list after the search, or null when the padded area has a non-finite
    * extent or its volume exceeds loadMarker(). The request must supply at least loadWindow()
    * boxes, and loadCounter() and loadMember() must be at least loadWindow(), or the copy loop
    * throws ArrayIndexOutOfBoundsException.
    */
   static List collectCandidates(ConstraintSolver painter, SearchRequest request) {
      Vector[] boxes = request.boxes();
      double[] xs = new double[loadWindow()];
      double[] zs = new double[loadCounter()];
      double[] values = new double[loadMember()];

      // Copies one lower, upper and score value per box. xs and zs feed BoundsMath.boundsOf and
      // values feeds the transform below, so all three arrays stay index-aligned with boxes.
      for(int i = 0; i < loadWindow(); ++i) {
         xs[i] = painter.lowerOf(boxes[i]);
         zs[i] = painter.upperOf(boxes[i]);
         values[i] = painter.scoreOf(boxes[i]);
      }

      DoubleBounds bounds = BoundsMath.boundsOf(xs, zs);
      Interval3 entityBox = painter.evaluate(request.entity());
      // A null area means some extent was not finite; that path skips the search entirely and ends
      // at the final return null.
      BoundingBox area = computeBounds(bounds, entityBox);
      if (area != null) {
         if (loadHandler() == 0) {
            while(true) {
               if (loadHelper() == 0) {
                  break;
               }
            }
         }

         // The search runs only when the area's volume is not greater than loadMarker(); a NaN
         // volume also passes because the comparison is negated. A larger volume returns null
         // without calling PathSolver.
         if (!(Collider.volumeOf(area) > loadMarker())) {
            double[] transformed = new double[BoundsMath.transformSize];
            BoundsMath.transform(values, transformed);
            ArrayList candidates = new ArrayList();
            // The same candidates list is given to both PathSolver and the tester, so whatever
            // either of them adds is exactly what this method returns.
            RouteBuffer collisions = PathSolver.evaluateWith(painter, area, false, true, request.sweepMode(), candidates);
            CollisionTester tester = new CollisionTester(painter, request, bounds, entityBox, transformed, candidates);

            // First pass: each non-empty shape is tested by its own bounds. The first plan call
            // that returns true ends the search early, leaving later shapes and all tracker
            // entries untested.
            for(CandidateShape shape : (List<CandidateShape>)collisions.entries) {
               if (shape.isEmpty()) {
                  continue;
               }

               BoundingBox box = shape.bounds();
               if (tester.plan(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
                  return candidates;
               }
            }

            // Second pass: each collision slot i names a tracker key, a base node and three
            // integer shifts. Every entry of that key is tested as a box whose corners are the
            // entry's six offsets plus the node coordinate plus the shift on the matching axis.
            Collider tracker = painter.getTracker();

            for(int i = 0; i < collisions.size(); ++i) {
               int key = collisions.keys[i];
               Vec3 node = collisions.nodes[i];
               int shiftX = collisions.depths[i];
               int shiftY = collisions.heights[i];
               int shiftZ = collisions.flags[i];
               int entryCount = tracker.getEntryFlags(key);

               for(int entry = 0; entry < entryCount; ++entry) {
                  // Offset slots 0, 1 and loadFactor() give the minimum x, y and z corner, and
                  // loadDelta(), loadScale() and loadBase() give the maximum. For example, offset
                  // 0.25 in slot 0 with node.x() 10.0 and shiftX 2 yields a minX of 12.25.
                  if (tester.plan(tracker.getEntryOffset(key, entry, 0) + node.x() + shiftX, tracker.getEntryOffset(key, entry, 1) + node.y() + shiftY, tracker.getEntryOffset(key, entry, loadFactor()) + node.z() + shiftZ, tracker.getEntryOffset(key, entry, loadDelta()) + node.x() + shiftX, tracker.getEntryOffset(key, entry, loadScale()) + node.y() + shiftY, tracker.getEntryOffset(key, entry, loadBase()) + node.z() + shiftZ)) {
                     return candidates;
                  }
               }
            }

            // Reached when no plan call returned true. The same list is returned as after an early
            // stop, so the result alone does not tell callers which case occurred.
            return candidates;
         }

         // An oversized area returns null here when loadGridSize() is nonzero; otherwise it
         // reaches the final return null below, so both routes yield null.
         if (loadGridSize() != 0) {
            return null;
         }
      }

      while(true) {
         if (loadHandler() == 0) {
            break;
         }
      }

      return null;
   }

   /**
    * Builds the search area from two candidate slots per horizontal limit and the entity's
    * vertical interval. For x, lower values 1.0 and 3.0 give minX 1.0, and upper values 4.0 and
    * 2.0 give maxX 4.0. z works the same way, and y comes straight from entityBox.
    */
   private static BoundingBox computeBounds(DoubleBounds bounds, Interval3 entityBox) {
      double minX = Math.min(bounds.lowerAt(BoundsMath.minXFirst), bounds.lowerAt(BoundsMath.minXSecond));
      double maxX = Math.max(bounds.upperAt(BoundsMath.maxXFirst), bounds.upperAt(BoundsMath.maxXSecond));
      double minZ = Math.min(bounds.lowerAt(BoundsMath.minZFirst), bounds.lowerAt(BoundsMath.minZSecond));
      double maxZ = Math.max(bounds.upperAt(BoundsMath.maxZFirst), bounds.upperAt(BoundsMath.maxZSecond));
      // All six extents are gathered so one loop can reject the whole area. loadLimit() must
      // exceed every index written below, or the stores throw.
      double[] checked = new double[loadLimit()];
      checked[0] = minX;
      checked[1] = maxX;
      checked[loadKernel()] = minZ;
      checked[loadOffset()] = maxZ;
      checked[loadRadius()] = entityBox.lowerBound();
      checked[loadLevels()] = entityBox.upperBound();

      // Any NaN or infinite extent returns null, which collectCandidates treats as no search. An
      // inverted interval, with min above max, is finite and is not rejected here.
      for(double value : checked) {
         if (!Double.isFinite(value)) {
            return null;
         }
      }

      // Subtracts loadFrames(), loadVelocity() and loadMargin() from the x, y and z minima, and
      // adds loadAcceleration(), loadFrames() and loadVelocity() to the x, y and z maxima. The
      // padding values themselves are not checked for finiteness.
      return new BoundingBox(minX - loadFrames(), entityBox.lowerBound() - loadVelocity(), minZ - loadMargin(), maxX + loadAcceleration(), entityBox.upperBound() + loadFrames(), maxZ + loadVelocity());
   }

   // Each constant is resolved once through the bootstrap method and cached in its own cell.
   private static double loadMargin() {
      // A cell that is already set is returned without touching the bootstrap. Otherwise the value
      // is linked and stored through keep, which retains whichever thread's cell was stored first.
      LinkageCell linked = LinkageCell.cells.get(0);
      if (linked == null) {
         try {
            // The bootstrap receives a lookup for this class, a one-letter name, the requested
            // type and two numeric arguments. The returned Object is boxed, and the cast below
            // unboxes it.
            linked = LinkageCell.keep(0, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 6098822883623905456L, -1261636334), null);
         } catch (LinkageError error) {
            // A failed link is cached too, so every later call rethrows the same LinkageError
            // instead of retrying. Because bootstrapHandle is called inside the try, its failure
            // is also cached here.
            linked = LinkageCell.keep(0, null, error);
         }
      }

      return (double)linked.get();
   }

   /**
    * Resolves the static method a on Bootstraps with the five-parameter type from bootstrapType
    * and caches it in cell 1. Every constant loader calls this first, so a lookup failure here
    * becomes the failure of each of them.
    */
   private static MethodHandle bootstrapHandle() {
      LinkageCell linked = LinkageCell.cells.get(1);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            // Reflective exceptions are converted to matching LinkageError subclasses so the cell
            // can store them like any other link failure.
            linked = LinkageCell.keep(1, (Object)null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches the shape LinkageCell.constant checks for: a Lookup first and at least two
    * parameters, followed here by the name, the type, and a long and an int argument.
    */
   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE);
   }

   private static long loadSeedLong() {
      LinkageCell linked = LinkageCell.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(2, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, 6994887588161761120L, 1906594835), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(2, null, error);
         }
      }

      return (long)linked.get();
   }

   private static int loadGridSize() {
      LinkageCell linked = LinkageCell.cells.get(3);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(3, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -4019208740870733966L, -1248614922), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(3, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int loadPhase() {
      LinkageCell linked = LinkageCell.cells.get(4);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(4, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 202934870112252397L, 1839765877), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(4, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int loadDepth() {
      LinkageCell linked = LinkageCell.cells.get(5);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(5, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 902379115622666752L, 186452703), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(5, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int loadLimit() {
      LinkageCell linked = LinkageCell.cells.get(6);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(6, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 3567017939314515631L, -945947862), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(6, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int loadSlack() {
      LinkageCell linked = LinkageCell.cells.get(7);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(7, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 7395451143018128789L, 321909109), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(7, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int loadIndex() {
      LinkageCell linked = LinkageCell.cells.get(8);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(8, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -5384372076144246973L, -346941867), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(8, null, error);
         }
      }

      return (int)linked.get();
   }

   /**
    * Cell 9 is used both as the copy count and as the size of xs, so it sets how many request
    * boxes are read.
    */
   private static int loadWindow() {
      LinkageCell linked = LinkageCell.cells.get(9);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(9, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 8021642997095132121L, -2093872057), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(9, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int loadCounter() {
      LinkageCell linked = LinkageCell.cells.get(10);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(10, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 5514970575080942791L, -163734762), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(10, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int loadMember() {
      LinkageCell linked = LinkageCell.cells.get(11);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(11, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 4510332094696737599L, -1078164853), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(11, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int loadHandler() {
      LinkageCell linked = LinkageCell.cells.get(12);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(12, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -527205037837951848L, -2142397475), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(12, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int loadHelper() {
      LinkageCell linked = LinkageCell.cells.get(13);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(13, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -2202506042880981042L, 1381206408), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(13, null, error);
         }
      }

      return (int)linked.get();
   }

   /**
    * Cell 14 is a double that collectCandidates compares against the area's volume to decide
    * whether to search.
    */
   private static double loadMarker() {
      LinkageCell linked = LinkageCell.cells.get(14);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(14, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 3568589503729356749L, -907849708), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(14, null, error);
         }
      }

      return (double)linked.get();
   }

   private static int loadFactor() {
      LinkageCell linked = LinkageCell.cells.get(15);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(15, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -6948708687447325736L, 1390585463), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(15, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int loadDelta() {
      LinkageCell linked = LinkageCell.cells.get(16);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(16, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -6818744305497338555L, 1488819648), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(16, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int loadScale() {
      LinkageCell linked = LinkageCell.cells.get(17);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(17, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 7800485649603820262L, -76202544), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(17, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int loadBase() {
      LinkageCell linked = LinkageCell.cells.get(18);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(18, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 5689978691756684132L, 1948844336), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(18, null, error);
         }
      }

      return (int)linked.get();
   }

   /**
    * Cells 19 to 22 give the slots in the checked array of computeBounds for minZ, maxZ and the
    * entity's lower and upper bounds.
    */
   private static int loadKernel() {
      LinkageCell linked = LinkageCell.cells.get(19);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(19, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 4635882579316383454L, -110053102), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(19, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int loadOffset() {
      LinkageCell linked = LinkageCell.cells.get(20);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(20, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 4973631303737186471L, -184275242), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(20, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int loadRadius() {
      LinkageCell linked = LinkageCell.cells.get(21);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(21, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 4479568555436269611L, -974710629), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(21, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int loadLevels() {
      LinkageCell linked = LinkageCell.cells.get(22);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(22, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -4046525999926050028L, 1130475089), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(22, null, error);
         }
      }

      return (int)linked.get();
   }

   private static double loadFrames() {
      LinkageCell linked = LinkageCell.cells.get(23);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(23, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 8633333889083052261L, 1726779723), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(23, null, error);
         }
      }

      return (double)linked.get();
   }

   private static double loadVelocity() {
      LinkageCell linked = LinkageCell.cells.get(24);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(24, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 1028238332543100866L, -793357292), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(24, null, error);
         }
      }

      return (double)linked.get();
   }

   private static double loadAcceleration() {
      LinkageCell linked = LinkageCell.cells.get(25);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(25, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -8367405854261679619L, 1495899523), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(25, null, error);
         }
      }

      return (double)linked.get();
   }

   // Holds the linked value, or the error raised while linking it.
   private static final class LinkageCell {
      /**
       * Holds one slot per cached constant, indexed 0 to 25 as used by the loaders.
       * AtomicReferenceArray lets several threads link concurrently without locks.
       */
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(26);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Only the first store into an empty slot succeeds. A losing thread's freshly built cell is
       * dropped and the winner's is returned, so all callers see one value or one error per slot.
       */
      static LinkageCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkageCell(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the stored error on every call, so a failed constant fails each use rather than
       * yielding null.
       */
      Object get() {
         if (error != null) {
            throw error;
         }

         return value;
      }

      /**
       * Invokes a bootstrap expected to return a CallSite and checks that the target's type equals
       * arguments[2]. A non-CallSite result or a type mismatch throws a runtime exception, which
       * the catch below wraps in BootstrapMethodError; Errors pass through unchanged.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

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

      /**
       * Rejects a bootstrap that takes fewer than two parameters or whose first parameter is not a
       * Lookup, then invokes it. Errors pass through unchanged, and any other throwable is wrapped
       * in BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            // The identity handle for arguments[2], the requested class, converts the bootstrap
            // result to that type. A result that cannot be converted fails here rather than at the
            // caller's cast.
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Returns a LinkageError cause unchanged. Otherwise it picks IllegalAccessError,
       * NoSuchMethodError or NoSuchFieldError by exception class, falling back to
       * IncompatibleClassChangeError, and chains the original cause, or the exception itself when
       * it has none.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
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

      /**
       * Throws any throwable without declaring it: T is inferred as an unchecked type at the call
       * site, and the cast to T is unchecked, so no check happens at runtime. The declared
       * RuntimeException return lets callers write throw pass(e), though the method never returns.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
