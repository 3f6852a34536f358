/*
 * Turns a query's sample-vector bounds into a list of solver cuts by walking integer cells.
 * extractContours dispatches on the query type, and Quad and Triangle requests both go through
 * marchCells. marchCells floors each axis's lower and upper bound and multiplies the per-axis
 * spans into a cell count. From that count it returns an empty list, makes a single cut across the
 * widest axis, or has collectCrossings evaluate the VoxelFunction on every cell and cut wherever
 * one layer differs from the one before it. Array sizes, indexes and thresholds are read through
 * accessors that resolve each constant once and cache it, or its failure, in
 * ConstantLinkage.cells.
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

/**
 * Has only static methods, and the private constructor keeps it from being instantiated.
 */
final class CellSurfaceBuilder {

   private CellSurfaceBuilder() {
   }

   /**
    * Each query variant maps to exactly one producer, and most of them are delegated to other
    * classes. A variant that matches no case ends in a MatchException with a null message and a
    * null cause.
    */
   static List extractContours(ConstraintSolver solver, Variant query) {
      List list;
      switch (query) {
         case Quad sq -> {
            // The tracker is read once and captured, so the sampler gets the same collider for
            // every cell.
            Collider mover = solver.getTracker();
            // Slots 0, 1 and the slot given by bootstrapInt1 hold the x, y and z references.
            // marchCells reads the bounds of each axis from these same positions.
            Vector[] samples = new Vector[CellSurfaceBuilder.bootstrapInt0()];
            samples[0] = sq.xRef();
            samples[1] = sq.yRef();
            samples[CellSurfaceBuilder.bootstrapInt1()] = sq.zRef();
            // Adapts the query's sampler to VoxelFunction so that marchCells can call it once per
            // integer cell.
            VoxelFunction fn = (blockX, blockY, blockZ) -> sq.sampler().sample(mover, blockX, blockY, blockZ);
            // Passing false means an empty cell range returns without evaluating the function at
            // all.
            list = marchCells(solver, samples, fn, false);
         }
         case BoxTraceRequest cq -> list = BeamTracer.collectHits(solver, cq);
         case Weighted wq -> list = VoxelSweep.sweepCollisions(solver, wq);
         case ArrayPair pq -> list = CollisionSweep.findOverlaps(solver, pq);
         case Triangle tq -> list = buildTriangles(solver, tq);
         case SearchRequest searchRequest -> list = CollisionSearch.collectCandidates(solver, searchRequest);
         case Segment lq -> {
            list = PathRouter.route(solver, lq);
            // The Segment path can return here, depending on a linked flag, and skip the wait
            // below.
            if (CellSurfaceBuilder.bootstrapInt2() != 0) {
               return list;
            }
         }
         default -> throw new MatchException((String)null, (Throwable)null);
      }

      // spins until the linked flag reads zero
      while (CellSurfaceBuilder.bootstrapInt3() != 0) {
      }

      return list;
   }

   /**
    * The collider's collideStep receives rawContours on every cell evaluation, so that list is
    * filled as a side effect of marching. The result lists TickCollector's output for those
    * contours first, followed by the cuts that marchCells returned.
    */
   private static List buildTriangles(ConstraintSolver solver, Triangle request) {
      Bundle ax = request.scale();
      Collider mover = solver.getTracker();
      // Both depths are scored once, outside the lambda, so they are not recomputed for each cell.
      double baseDepth = solver.scoreOf(ax.base());
      double outerDepth = solver.scoreOf(ax.outer());
      // Starts with a capacity of zero and is filled only through the lambda below.
      List rawContours = new ArrayList(0);
      Vector[] samples = new Vector[CellSurfaceBuilder.bootstrapInt4()];
      samples[0] = request.xRef();
      samples[1] = request.yRef();
      samples[CellSurfaceBuilder.bootstrapInt5()] = request.zRef();
      VoxelFunction fn = (x, y, z) -> {
         // Only the y coordinate is shifted, by the request's offset; x and z go to the collider
         // unchanged.
         return mover.collideStep(x, y + request.yOffset(), z, baseDepth, outerDepth, ax.kind(), rawContours);
      };
      // Passing true makes marchCells evaluate fn once at the entry cell even when the range is
      // empty, so collideStep still runs at least once.
      List trimmed = marchCells(solver, samples, fn, true);
      List output = new ArrayList(rawContours.size() + trimmed.size());
      // This must follow marchCells, because rawContours is only complete after every cell has
      // been evaluated.
      TickCollector.addTicks(solver, ax, rawContours, output);
      output.addAll(trimmed);
      return output;
   }

   /**
    * entry receives the floored lower bound of each axis and spans receives its cell count. Which
    * branch runs depends only on the product of the spans.
    */
   private static List marchCells(ConstraintSolver solver, Vector[] samples, VoxelFunction fn, boolean degenerateCheck) {
      int[] entry = new int[CellSurfaceBuilder.bootstrapInt0()];
      long[] spans = new long[CellSurfaceBuilder.bootstrapInt6()];
      double totalCells = CellSurfaceBuilder.bootstrapDouble7();

      for(int i = 0; i <= CellSurfaceBuilder.bootstrapInt1(); ++i) {
         // The floor keeps a fractional lower bound inside its cell. A lower bound of 2.3 gives
         // entry 2, and -0.5 gives -1.
         entry[i] = MathHelper.floorToInt(solver.lowerOf(samples[i]));
         int edge = MathHelper.floorToInt(solver.upperOf(samples[i]));
         // The span is computed in long, so the difference between two extreme ints cannot
         // overflow. For bounds 2.3 and 5.7, edge minus entry is 5 - 2 = 3 before the linked
         // offset is added.
         spans[i] = (long)edge - entry[i] + CellSurfaceBuilder.bootstrapLong8();
         // The product is kept in a double. A single zero span makes the product zero, whatever
         // the other spans are.
         totalCells *= (double)spans[i];
      }

      // Every path through this branch returns an empty list. The degenerate check only decides
      // whether fn runs once before that.
      if (totalCells == CellSurfaceBuilder.bootstrapDouble9()) {
         if (CellSurfaceBuilder.bootstrapInt10() == 0) {
            while (CellSurfaceBuilder.bootstrapInt2() != 0) {
            }
         }

         if (degenerateCheck) {
            if (CellSurfaceBuilder.bootstrapInt10() == 0) {
               while (CellSurfaceBuilder.bootstrapInt2() != 0) {
               }
            }

            // the function is still evaluated once at the entry cell
            fn.of(entry[0], entry[1], entry[CellSurfaceBuilder.bootstrapInt11()]);
            if (CellSurfaceBuilder.bootstrapInt12() != 0) {
               return List.of();
            }
         }

         while (CellSurfaceBuilder.bootstrapInt3() != 0) {
         }

         return List.of();
      } else {
         List bounds;
         // Above the linked threshold no cell is sampled, and the result is a single cut.
         if (totalCells > CellSurfaceBuilder.bootstrapDouble13()) {
            if (CellSurfaceBuilder.bootstrapInt10() == 0) {
               while (CellSurfaceBuilder.bootstrapInt3() != 0) {
               }
            }

            // too many cells: cut once across the widest axis instead
            int widest = 0;

            // The comparison is strict, so a tie keeps the lower axis. Spans of 4, 9 and 9 choose
            // axis 1.
            for(int axis = 1; axis <= CellSurfaceBuilder.bootstrapInt14(); ++axis) {
               if (spans[axis] > spans[widest]) {
                  widest = axis;
               }
            }

            // span / divisor is long division, so the remainder is dropped before the quotient is
            // added to the entry coordinate.
            bounds = List.of(solver.makeCut(samples[widest], (double)entry[widest] + spans[widest] / CellSurfaceBuilder.bootstrapLong15(), true));
         } else {
            // Evaluates fn on every cell in the range.
            bounds = collectCrossings(solver, fn, samples, entry, spans);
            if (CellSurfaceBuilder.bootstrapInt2() != 0) {
               return bounds;
            }
         }

         while (CellSurfaceBuilder.bootstrapInt3() != 0) {
         }

         return bounds;
      }
   }

   /**
    * Samples are stored flat at x*(ly*lz) + y*lz + z. With ly = 3 and lz = 4, cell (1, 2, 3) lands
    * at 12 + 8 + 3 = 23. The spans are narrowed to int, and the array length is their int product.
    */
   private static List collectCrossings(ConstraintSolver solver, VoxelFunction fn, Vector[] samples, int[] origin, long[] span) {
      int lx = (int)span[0];
      int ly = (int)span[1];
      int lz = (int)span[CellSurfaceBuilder.bootstrapInt11()];
      long[] sampled = new long[lx * ly * lz];

      int x;
      int y;
      int z;
      int idx;
      // The z-innermost order matches the flat layout, which lets the second pass walk idx one
      // step at a time.
      for(x = 0; x < lx; ++x) {
         for(y = 0; y < ly; ++y) {
            for(z = 0; z < lz; ++z) {
               idx = x * (ly * lz) + y * lz + z;
               sampled[idx] = fn.of(origin[0] + x, origin[1] + y, origin[CellSurfaceBuilder.bootstrapInt5()] + z);
            }
         }
      }

      // marks, per axis, the layers whose value differs from the previous layer
      boolean[][] crossed = new boolean[CellSurfaceBuilder.bootstrapInt6()][];
      crossed[0] = new boolean[lx];
      crossed[1] = new boolean[ly];
      crossed[CellSurfaceBuilder.bootstrapInt14()] = new boolean[lz];
      int strideX = ly * lz;
      int strideY = lz;
      int strideZ = 1;
      // idx is reset so that the second pass visits the cells in the same order as the first.
      idx = 0;

      int i;
      for(x = 0; x < lx; ++x) {
         for(y = 0; y < ly; ++y) {
            for(z = 0; z < lz; ++idx) {
               // i holds the z value before the increment, while idx advances in the loop update.
               // Together they keep i paired with the current idx.
               i = z++;
               long val = sampled[idx];
               // Each cell is compared with its neighbour one stride back along the axis. Layer 0
               // has no such neighbour, so its flag stays false. One differing cell is enough to
               // mark the whole layer.
               if (x > 0 && val != sampled[idx - strideX]) {
                  crossed[0][x] = true;
               }

               if (y > 0 && val != sampled[idx - strideY]) {
                  crossed[1][y] = true;
               }

               if (i > 0 && val != sampled[idx - strideZ]) {
                  crossed[CellSurfaceBuilder.bootstrapInt11()][i] = true;
               }
            }
         }
      }

      List crossings = new ArrayList();

      // x now serves as the axis index and y as the layer index. Layers start at 1 because layer 0
      // is never flagged.
      for(x = 0; x <= CellSurfaceBuilder.bootstrapInt1(); ++x) {
         for(y = 1; (long)y < span[x]; ++y) {
            if (crossed[x][y]) {
               // The cut sits on the boundary between layer y-1 and layer y. With an origin of 2
               // and layer 3, the cut is at 5.0.
               solver.addCut(crossings, samples[x], (double)origin[x] + (double)y, true);
            }
         }
      }

      return crossings;
   }

   /**
    * Reads slot 0 and resolves it only while the slot is empty. The bootstrap handle is called
    * with this class's lookup, a name, the wanted type and two numeric arguments. A LinkageError
    * is stored in the slot in place of a value, and get() either returns the value or rethrows
    * that error on every later read.
    */
   private static int bootstrapInt0() {
      ConstantLinkage linked = (ConstantLinkage)ConstantLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, 5996501565789855352L, 826022924), (LinkageError)null);
         } catch (LinkageError error) {
            linked = ConstantLinkage.keep(0, (Object)null, error);
         }
      }

      return (Integer)linked.get();
   }

   /**
    * Finds the static method "a" on ConstantDecoder with the type from bootstrapType and caches it
    * in slot 1. A ReflectiveOperationException is converted to a LinkageError by failure.
    */
   private static MethodHandle bootstrapHandle() {
      ConstantLinkage linked = (ConstantLinkage)ConstantLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException exception) {
            linked = ConstantLinkage.keep(1, (Object)null, ConstantLinkage.failure(exception));
         } catch (LinkageError error) {
            linked = ConstantLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The parameters (Lookup, String, Class, long, int) match the order of the arguments that every
    * accessor passes to constant().
    */
   private static MethodType bootstrapType() {
      Class[] arguments = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};
      return MethodType.methodType(Object.class, arguments);
   }

   /**
    * Same resolve-and-cache pattern as bootstrapInt0, using slot 2.
    */
   private static int bootstrapInt1() {
      ConstantLinkage linked = (ConstantLinkage)ConstantLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, 2793654492682847476L, -1847656177), (LinkageError)null);
         } catch (LinkageError error) {
            linked = ConstantLinkage.keep(2, (Object)null, error);
         }
      }

      return (Integer)linked.get();
   }

   /**
    * Same pattern, using slot 3.
    */
   private static int bootstrapInt2() {
      ConstantLinkage linked = (ConstantLinkage)ConstantLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = ConstantLinkage.keep(3, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, 8012528067566960461L, -250128720), (LinkageError)null);
         } catch (LinkageError error) {
            linked = ConstantLinkage.keep(3, (Object)null, error);
         }
      }

      return (Integer)linked.get();
   }

   /**
    * Same pattern, using slot 4.
    */
   private static int bootstrapInt3() {
      ConstantLinkage linked = (ConstantLinkage)ConstantLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = ConstantLinkage.keep(4, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, -5568952811410050186L, -485417052), (LinkageError)null);
         } catch (LinkageError error) {
            linked = ConstantLinkage.keep(4, (Object)null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static int bootstrapInt4() {
      ConstantLinkage linked = (ConstantLinkage)ConstantLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = ConstantLinkage.keep(5, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, -1639146866016155028L, -1464494920), (LinkageError)null);
         } catch (LinkageError error) {
            linked = ConstantLinkage.keep(5, (Object)null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static int bootstrapInt5() {
      ConstantLinkage linked = (ConstantLinkage)ConstantLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = ConstantLinkage.keep(6, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, 5734188945352183376L, -1479572491), (LinkageError)null);
         } catch (LinkageError error) {
            linked = ConstantLinkage.keep(6, (Object)null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static int bootstrapInt6() {
      ConstantLinkage linked = (ConstantLinkage)ConstantLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = ConstantLinkage.keep(7, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, 4927165012085840157L, -284903469), (LinkageError)null);
         } catch (LinkageError error) {
            linked = ConstantLinkage.keep(7, (Object)null, error);
         }
      }

      return (Integer)linked.get();
   }

   /**
    * Same pattern, but a double is requested and the value is unboxed as Double.
    */
   private static double bootstrapDouble7() {
      ConstantLinkage linked = (ConstantLinkage)ConstantLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = ConstantLinkage.keep(8, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", Double.TYPE, 6090659363274920573L, -1261069521), (LinkageError)null);
         } catch (LinkageError error) {
            linked = ConstantLinkage.keep(8, (Object)null, error);
         }
      }

      return (Double)linked.get();
   }

   /**
    * Same pattern with a long, used as the span offset in marchCells.
    */
   private static long bootstrapLong8() {
      ConstantLinkage linked = (ConstantLinkage)ConstantLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = ConstantLinkage.keep(9, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", Long.TYPE, 2598531134526883162L, -1545083736), (LinkageError)null);
         } catch (LinkageError error) {
            linked = ConstantLinkage.keep(9, (Object)null, error);
         }
      }

      return (Long)linked.get();
   }

   private static double bootstrapDouble9() {
      ConstantLinkage linked = (ConstantLinkage)ConstantLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = ConstantLinkage.keep(10, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", Double.TYPE, 1841450188430666044L, -1845175759), (LinkageError)null);
         } catch (LinkageError error) {
            linked = ConstantLinkage.keep(10, (Object)null, error);
         }
      }

      return (Double)linked.get();
   }

   private static int bootstrapInt10() {
      ConstantLinkage linked = (ConstantLinkage)ConstantLinkage.cells.get(11);
      if (linked == null) {
         try {
            linked = ConstantLinkage.keep(11, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, -3052051131287449347L, -646816412), (LinkageError)null);
         } catch (LinkageError error) {
            linked = ConstantLinkage.keep(11, (Object)null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static int bootstrapInt11() {
      ConstantLinkage linked = (ConstantLinkage)ConstantLinkage.cells.get(12);
      if (linked == null) {
         try {
            linked = ConstantLinkage.keep(12, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, -1091587716269163132L, 874113287), (LinkageError)null);
         } catch (LinkageError error) {
            linked = ConstantLinkage.keep(12, (Object)null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static int bootstrapInt12() {
      ConstantLinkage linked = (ConstantLinkage)ConstantLinkage.cells.get(13);
      if (linked == null) {
         try {
            linked = ConstantLinkage.keep(13, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, -7928731483430289598L, -331107524), (LinkageError)null);
         } catch (LinkageError error) {
            linked = ConstantLinkage.keep(13, (Object)null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static double bootstrapDouble13() {
      ConstantLinkage linked = (ConstantLinkage)ConstantLinkage.cells.get(14);
      if (linked == null) {
         try {
            linked = ConstantLinkage.keep(14, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", Double.TYPE, 5118398943626132054L, -1806906770), (LinkageError)null);
         } catch (LinkageError error) {
            linked = ConstantLinkage.keep(14, (Object)null, error);
         }
      }

      return (Double)linked.get();
   }

   private static int bootstrapInt14() {
      ConstantLinkage linked = (ConstantLinkage)ConstantLinkage.cells.get(15);
      if (linked == null) {
         try {
            linked = ConstantLinkage.keep(15, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, -8237595391061607649L, -2009440990), (LinkageError)null);
         } catch (LinkageError error) {
            linked = ConstantLinkage.keep(15, (Object)null, error);
         }
      }

      return (Integer)linked.get();
   }

   /**
    * Same pattern with a long, used as the divisor for the widest-axis cut.
    */
   private static long bootstrapLong15() {
      ConstantLinkage linked = (ConstantLinkage)ConstantLinkage.cells.get(16);
      if (linked == null) {
         try {
            linked = ConstantLinkage.keep(16, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", Long.TYPE, -3702686391975583964L, -1908358075), (LinkageError)null);
         } catch (LinkageError error) {
            linked = ConstantLinkage.keep(16, (Object)null, error);
         }
      }

      return (Long)linked.get();
   }

   // Caches each lazily resolved constant (or its linkage failure) in its own cell.
   private static final class ConstantLinkage {
      /**
       * One slot per accessor, 17 in all, holding indexes 0 to 16. A null slot means that constant
       * has not been resolved yet.
       */
      static final AtomicReferenceArray cells;
      final Object value;
      final LinkageError error;

      ConstantLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static ConstantLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet stores an entry only into an empty slot, and the slot is then re-read. A
         // thread that loses a race therefore returns the winner's entry, and the first result
         // stays for good.
         cells.compareAndSet(cell, (Object)null, new ConstantLinkage(value, error));
         return (ConstantLinkage)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The bootstrap must return a CallSite whose target type equals arguments[2]. Errors pass
       * through unchanged, and any other throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object output;
            try {
               output = bootstrap.invokeWithArguments(arguments);
               if (!(output instanceof CallSite)) {
                  throw new ClassCastException();
               }

               if (!((CallSite)output).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               }
            } catch (Error error) {
               throw error;
            } catch (Throwable thrown) {
               throw new BootstrapMethodError(thrown);
            }

            return output;
         } catch (Error rethrown) {
            throw rethrown;
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            Object output;
            try {
               // The bootstrap handle must take at least two parameters, and the first must be a
               // Lookup.
               if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                  throw new BootstrapMethodError();
               }

               // Passing the result through identity of the requested class converts it to that
               // type. A result of the wrong type throws, and that throw is wrapped in
               // BootstrapMethodError.
               output = MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
               throw error;
            } catch (Throwable thrown) {
               throw new BootstrapMethodError(thrown);
            }

            return output;
         } catch (Error rethrown) {
            throw rethrown;
         }
      }

      /**
       * A LinkageError cause is returned as it is. Otherwise the exception is mapped to the
       * matching Error subclass, falling back to IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               error = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(exception.getMessage());
            }

            // The cause is set to the original cause when there is one, and to the exception
            // itself when there is none.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
         }
      }

      /**
       * The unchecked cast lets any throwable, checked ones included, be thrown without declaring
       * it. The method never returns normally.
       */
      static <T extends Throwable> RuntimeException pass(Throwable problem) throws T {
         throw (T)problem;
      }

      static {
         // The size must cover the highest slot index used by the accessors, which is 16.
         cells = new AtomicReferenceArray(17);
      }
   }
}
