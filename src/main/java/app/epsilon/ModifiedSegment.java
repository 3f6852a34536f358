/*
 * Maps each index of a FloatSet to a 3D point whose x and z sit at a fixed origin and whose y
 * comes from the float value. The y value is built from a base offset, an optional curve step, a
 * near-zero substitution, a shift, and then either a pull toward a mirror point or a
 * side-dependent subtraction, all multiplied by scale. The ordered modifier list then transforms
 * the point in fillPoint, or the box in rangeAt. rangeAt bounds an index span using only the
 * values at its two ends. Every numeric constant is resolved lazily through a bootstrap method and
 * cached per slot in one static Linkage array shared by all instances.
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
 * In the unmirrored path, negativeScale and positiveScale are subtracted from the shifted offset,
 * not multiplied, and only scale multiplies the result.
 */
public record ModifiedSegment(
      FloatSet source,
      double baseOffset,
      int curveType,
      double originX,
      double originZ,
      boolean mirrored,
      double mirrorPoint,
      double negativeScale,
      double positiveScale,
      float scale,
      List<Transform> modifiers) implements Series {

   /**
    * Delegates with an empty modifier list, so depth() starts at zero and fillPoint takes its
    * no-modifier branch.
    */
   public ModifiedSegment(
         FloatSet source,
         double baseOffset,
         int curveType,
         double originX,
         double originZ,
         boolean mirrored,
         double mirrorPoint,
         double negativeScale,
         double positiveScale,
         float scale
   ) {
      this(
            source,
            baseOffset,
            curveType,
            originX,
            originZ,
            mirrored,
            mirrorPoint,
            negativeScale,
            positiveScale,
            scale,
            List.of()
      );
   }


   public ModifiedSegment(
         FloatSet source,
         double baseOffset,
         int curveType,
         double originX,
         double originZ,
         boolean mirrored,
         double mirrorPoint,
         double negativeScale,
         double positiveScale,
         float scale,
         List<Transform> modifiers
   ) {
      // The list is copied into an unmodifiable list before any field is set, so later changes to
      // the caller's list do not reach this segment. A null list or a null element throws
      // NullPointerException.
      List<Transform> copied = List.copyOf(modifiers);
      this.source = source;
      this.baseOffset = baseOffset;
      this.curveType = curveType;
      this.originX = originX;
      this.originZ = originZ;
      this.mirrored = mirrored;
      this.mirrorPoint = mirrorPoint;
      this.negativeScale = negativeScale;
      this.positiveScale = positiveScale;
      this.scale = scale;
      this.modifiers = copied;
   }

   /**
    * End and start both come from the source end, and the modifiers do not change either.
    */
   @Override
   public long end() {
      return this.source.getEnd();
   }

   @Override
   public long start() {
      return this.source.getEnd();
   }

   @Override
   public int depth() {
      // Each transform call adds one modifier, so two calls on a modifier-free segment give a
      // depth of 2.
      return this.modifiers.size();
   }

   @Override
   public Vec3 sampleAt(long index, StepCounter counters) {
      // The array length from pointSize must cover index 0, index 1 and the index returned by
      // pointZIndex, which fillPoint writes.
      double[] point = new double[ModifiedSegment.pointSize()];
      this.fillPoint(index, point, counters);
      return new Vec3(point[0], point[1], point[ModifiedSegment.sampleZIndex()]);
   }

   @Override
   public BlockReader reader(StepCounter counters) {
      // The returned reader writes into an array the caller supplies, so that array must be at
      // least as long as the one sampleAt allocates. The counters are captured and reused on every
      // call.
      return (index, point) -> this.fillPoint(index, point, counters);
   }

   /**
    * Reads one float, writes the untransformed point into the array, and only then applies the
    * modifiers, so the array holds the final point when the method returns.
    */
   private void fillPoint(long index, double[] point, StepCounter counters) {
      float value = this.source.floatAt(index, counters);
      point[0] = this.originX;
      point[1] = this.computeOffset(value);
      point[ModifiedSegment.pointZIndex()] = this.originZ;
      // With no modifiers, the point keeps originX, the computed offset and originZ unchanged.
      if (this.modifiers.isEmpty()) {
         if (ModifiedSegment.spinGuard() == 0) {
            while (ModifiedSegment.exitGuard() != 0) {
            }
         }

      } else {
         Vec3 vector = new Vec3(point[0], point[1], point[ModifiedSegment.vectorZIndex()]);

         // Modifiers run in list order, each taking the previous result, so the oldest modifier is
         // applied first.
         for (Transform modifier : this.modifiers) {
            vector = modifier.apply(vector);
         }

         point[0] = vector.x();
         point[1] = vector.y();
         point[ModifiedSegment.pointZIndex()] = vector.z();
      }
   }

   @Override
   public long first() {
      return this.source.getSize();
   }

   /**
    * Bounds the segment between two indices by computing the offset at each end, ordering them,
    * and mapping that range through the mirror or split rule. It builds a box that is zero-width
    * in x and z, then pushes the box through every modifier.
    */
   @Override
   public BoundingBox2 rangeAt(long start, long end, StepCounter counters) {
      float startValue = this.source.floatAt(start, counters);
      float endValue = this.source.floatAt(end, counters);
      double offset = this.baseOffset;
      if (this.curveType != 0) {
         if (ModifiedSegment.spinGuard() == 0) {
            while (ModifiedSegment.loopGuard() != 0) {
            }
         }

         offset += CurveSolver.scaleStep(this.curveType, startValue);
      }

      // An offset whose magnitude is below the threshold is replaced by the fallback. The start
      // end uses offsetThreshold and offsetShift, while the end uses endOffsetThreshold and
      // endOffsetShift.
      double adjusted = Math.abs(offset) < ModifiedSegment.offsetThreshold() ? ModifiedSegment.offsetFallback() : offset;
      double startOffset = adjusted + ModifiedSegment.offsetShift();
      offset = this.baseOffset;
      if (this.curveType != 0) {
         offset += CurveSolver.scaleStep(this.curveType, endValue);
      }

      adjusted = Math.abs(offset) < ModifiedSegment.endOffsetThreshold() ? ModifiedSegment.offsetFallback() : offset;
      double endOffset = adjusted + ModifiedSegment.endOffsetShift();
      // Ordering makes low never exceed high, whichever end is larger. For example, startOffset 4
      // and endOffset 1 give low 1 and high 4.
      double low = Math.min(startOffset, endOffset);
      double high = Math.max(startOffset, endOffset);
      double minY;
      double maxY;
      if (this.mirrored) {
         if (ModifiedSegment.exitGuard() == 0) {
            while (ModifiedSegment.loopGuard() != 0) {
            }
         }

         // Each end is pulled toward mirrorPoint by a weight and then scaled. The results are
         // reordered with min and max because a negative scale or weight can swap them.
         double first = (low + (this.mirrorPoint - high) * ModifiedSegment.mirrorLowWeight()) * this.scale;
         double second = (high + (this.mirrorPoint - low) * ModifiedSegment.mirrorHighWeight()) * this.scale;
         minY = Math.min(first, second);
         maxY = Math.max(first, second);
      } else {
         boolean corners = false;
         // The corner case applies only when low is at or below splitPoint, high is above
         // offsetShift, and the two scales differ. With equal scales the same amount is subtracted
         // on both sides, so the ends alone are enough.
         if (low <= ModifiedSegment.splitPoint()) {
            if (ModifiedSegment.skipGuard() == 0) {
               while (ModifiedSegment.spinGuard() != 0) {
               }
            }

            corners = high > ModifiedSegment.offsetShift() && this.positiveScale != this.negativeScale;
         }

         if (corners) {
            // The range crosses the point where the scale changes, so the extremes may lie at its edges
            double atLow = (low - (low <= ModifiedSegment.endOffsetShift() ? this.positiveScale : this.negativeScale)) * this.scale;
            double shift = ModifiedSegment.offsetShift();
            double atShift = (shift - (shift <= ModifiedSegment.offsetShift() ? this.positiveScale : this.negativeScale)) * this.scale;
            // Raises low to at least clampFloor before evaluating it, giving a third interior
            // candidate alongside the shift point.
            double clamped = Math.max(ModifiedSegment.clampFloor(), low);
            double atClamped = (clamped - (clamped <= ModifiedSegment.endOffsetShift() ? this.positiveScale : this.negativeScale)) * this.scale;
            double atHigh = (high - (high <= ModifiedSegment.splitPoint() ? this.positiveScale : this.negativeScale)) * this.scale;
            // The bounds are the min and max over all four candidates: low, the shift point, the
            // clamped low and high.
            minY = Math.min(Math.min(atLow, atShift), Math.min(atClamped, atHigh));
            maxY = Math.max(Math.max(atLow, atShift), Math.max(atClamped, atHigh));
         } else {
            // Without a crossing, only the two ends are evaluated. Each end subtracts
            // positiveScale or negativeScale depending on its side.
            double atLow = (low - (low <= ModifiedSegment.splitPoint() ? this.positiveScale : this.negativeScale)) * this.scale;
            double reduced;
            if (high <= ModifiedSegment.offsetShift()) {
               reduced = high - this.positiveScale;
               while (ModifiedSegment.spinGuard() != 0) {
               }
            } else {
               reduced = high - this.negativeScale;
               if (ModifiedSegment.loopGuard() == 0) {
                  while (ModifiedSegment.spinGuard() != 0) {
                  }
               }
            }

            double atHigh = reduced * this.scale;
            minY = Math.min(atLow, atHigh);
            maxY = Math.max(atLow, atHigh);
         }
      }

      // The box holds originX to originX in x, minY to maxY in y, and originZ to originZ in z.
      BoundingBox2 box = new BoundingBox2(this.originX, this.originX, minY, maxY, this.originZ, this.originZ);

      // Applies the modifiers in the same order as fillPoint, so the box follows the points it
      // bounds.
      for (Transform modifier : this.modifiers) {
         box = BoxTransforms.transformBox(box, modifier);
      }

      return box;
   }

   /**
    * Turns one source value into a y coordinate, using the same steps as each end in rangeAt but
    * on a single value.
    */
   private double computeOffset(float value) {
      double offset = this.baseOffset;
      if (this.curveType != 0) {
         if (ModifiedSegment.spinGuard() == 0) {
            while (ModifiedSegment.spinGuard() != 0) {
            }
         }

         offset += CurveSolver.scaleStep(this.curveType, value);
         if (ModifiedSegment.skipGuard() == 0) {
            while (ModifiedSegment.skipGuard() != 0) {
            }
         }
      } else {
         while (ModifiedSegment.skipGuard() != 0) {
         }
      }

      double adjusted;
      // An offset too close to zero is replaced by endOffsetShift before the shift is added.
      if (Math.abs(offset) < ModifiedSegment.offsetThreshold()) {
         if (ModifiedSegment.loopGuard() == 0) {
            while (ModifiedSegment.exitGuard() != 0) {
            }
         }

         adjusted = ModifiedSegment.endOffsetShift();
         while (ModifiedSegment.spinGuard() != 0) {
         }
      } else {
         adjusted = offset;
         if (ModifiedSegment.exitGuard() == 0) {
            while (ModifiedSegment.spinGuard() != 0) {
            }
         }
      }

      double shifted = adjusted + ModifiedSegment.offsetShift();
      double result;
      // For example, with shifted 2 and mirrorPoint 6, the result is 2 plus 4 times
      // mirrorHighWeight, before scaling.
      if (this.mirrored) {
         result = shifted + (this.mirrorPoint - shifted) * ModifiedSegment.mirrorHighWeight();
      } else {
         double reduction;
         // Values at or below offsetFallback subtract positiveScale, and larger values subtract
         // negativeScale.
         if (shifted <= ModifiedSegment.offsetFallback()) {
            if (ModifiedSegment.loopGuard() == 0) {
               while (ModifiedSegment.spinGuard() != 0) {
               }
            }

            reduction = this.positiveScale;
            while (ModifiedSegment.spinGuard() != 0) {
            }
         } else {
            reduction = this.negativeScale;
            if (ModifiedSegment.loopGuard() == 0) {
               while (ModifiedSegment.spinGuard() != 0) {
               }
            }
         }

         result = shifted - reduction;
      }

      // Scale is applied last, after mirroring or subtraction. A float scale of zero collapses
      // every y to zero.
      return result * this.scale;
   }

   /**
    * Returns null when end() equals the empty-length constant. Callers must handle a null
    * shape.
    */
   @Override
   public Either cursor() {
      Either shape;
      if (this.end() == ModifiedSegment.emptyLength()) {
         shape = null;
      } else {
         // Wraps the same FloatSet this segment reads from. transform passes the source on, so
         // derived segments wrap it too.
         shape = Either.ofOther(this.source);
         if (ModifiedSegment.loopGuard() != 0) {
            return shape;
         }
      }

      while (ModifiedSegment.exitGuard() != 0) {
      }

      return shape;
   }

   @Override
   public float valueAt(long index, StepCounter counters) {
      return this.source.floatAt(index, counters);
   }

   @Override
   public float[] valuesAt(long start, long end, StepCounter counters) {
      // The length from rangeSize must be at least two, since slot 0 takes the start value and
      // slot 1 takes the end value.
      float[] values = new float[ModifiedSegment.rangeSize()];
      values[0] = this.source.floatAt(start, counters);
      values[1] = this.source.floatAt(end, counters);
      return values;
   }

   @Override
   public ModifiedSegment transform(Transform modifier) {
      // Sized for one extra entry. For example, two modifiers give capacity three, with the new
      // modifier last so it runs after the existing ones. This segment is left unchanged.
      List<Transform> extended = new ArrayList<>(this.modifiers.size() + 1);
      extended.addAll(this.modifiers);
      extended.add(modifier);
      return new ModifiedSegment(
            this.source, this.baseOffset, this.curveType, this.originX, this.originZ, this.mirrored, this.mirrorPoint, this.negativeScale, this.positiveScale, this.scale, extended
      );
   }

   // Resolves a constant once through the bootstrap method and caches the value or the failure in its cell
   private static Object linkedConstant(int cell, String name, Class<?> type, long key, int salt) {
      // Once any thread has stored a result in the cell, the bootstrap is skipped. A cached
      // failure is rethrown by get() on every later call and is never retried.
      Linkage linked = Linkage.cells.get(cell);
      if (linked == null) {
         try {
            linked = Linkage.keep(cell,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), name, type, key, salt), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(cell, null, error);
         }
      }
      return linked.get();
   }

   /**
    * Uses cell 1 for the bootstrap handle. A reflective lookup failure is converted into the
    * matching LinkageError and cached like any other failure.
    */
   private static MethodHandle bootstrapHandle() {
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
      // The parameter order matches what linkedConstant passes: lookup, name, requested type, key
      // and salt.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static int pointSize() {
      // Each accessor owns one fixed cell, and all instances share that cell, so a cell must not
      // be reused with a different requested type.
      return (int) linkedConstant(0, "a", int.class, 3180757768848989455L, 551393273);
   }

   private static int sampleZIndex() {
      return (int) linkedConstant(2, "b", int.class, -4233622350773227118L, -473067800);
   }

   private static int pointZIndex() {
      return (int) linkedConstant(3, "c", int.class, 4594206189016584919L, 1555934831);
   }

   private static int spinGuard() {
      return (int) linkedConstant(4, "d", int.class, 3355640792036468180L, 749629214);
   }

   private static int exitGuard() {
      return (int) linkedConstant(5, "b", int.class, -819392480711662886L, 371556607);
   }

   private static int vectorZIndex() {
      return (int) linkedConstant(6, "a", int.class, 2144172328786328523L, -830101521);
   }

   private static int loopGuard() {
      return (int) linkedConstant(7, "c", int.class, 1894523326467568594L, 1343133903);
   }

   private static double offsetThreshold() {
      return (double) linkedConstant(8, "b", double.class, 8035769674368434393L, 1195615412);
   }

   private static double offsetFallback() {
      return (double) linkedConstant(9, "b", double.class, 4211963917705903920L, -2016872843);
   }

   private static double offsetShift() {
      return (double) linkedConstant(10, "a", double.class, -1623848431105548284L, 93255773);
   }

   private static double endOffsetThreshold() {
      return (double) linkedConstant(11, "d", double.class, 4791708380318097673L, 1583852294);
   }

   private static double endOffsetShift() {
      return (double) linkedConstant(12, "c", double.class, 1544582889696037508L, 1469542463);
   }

   private static double mirrorLowWeight() {
      return (double) linkedConstant(13, "d", double.class, -4845373233249375183L, 286296022);
   }

   private static double mirrorHighWeight() {
      return (double) linkedConstant(14, "a", double.class, 3975149022806801687L, 1002889038);
   }

   private static double splitPoint() {
      return (double) linkedConstant(15, "d", double.class, -8647189516082983307L, -1839186841);
   }

   private static int skipGuard() {
      return (int) linkedConstant(16, "a", int.class, -709180667983466198L, -1073665731);
   }

   private static double clampFloor() {
      return (double) linkedConstant(18, "a", double.class, -914866345765219579L, 1916047275);
   }

   private static long emptyLength() {
      return (long) linkedConstant(20, "a", long.class, 2732961401240059534L, 371556607);
   }

   private static int rangeSize() {
      return (int) linkedConstant(21, "d", int.class, -2338150966649392786L, -444670895);
   }

   private static final class Linkage {
      /**
       * The capacity must exceed the highest cell index used, 21. A larger index throws
       * IndexOutOfBoundsException.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(22);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps only the first entry stored. If two threads race on the same cell,
       * both return the winner's entry, and the loser's result or error is discarded.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Requires the bootstrap to return a CallSite whose target type equals arguments[2], so here
       * arguments[2] must be a MethodType. Errors pass through, and other throwables are wrapped
       * in BootstrapMethodError.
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Rejects a bootstrap handle that takes fewer than two parameters or does not take a
            // Lookup first.
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // Passing the result through identity of the requested class converts it to that type.
            // For int.class, the result must unbox to int and is boxed again on return, which the
            // accessor's cast then unboxes.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as it is. Otherwise the exception type picks the
         // error, so a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause
         // is the exception itself.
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

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
