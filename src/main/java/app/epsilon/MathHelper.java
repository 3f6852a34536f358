/*
 * Static numeric helpers: table-based sine and cosine, rounding, snapping, clamping, angle
 * wrapping, interpolation, a three-integer hash and small vector sums. Every numeric constant
 * these helpers use comes from a private accessor. On its first call, each accessor invokes the
 * static method "a" of ConstantBootstrap and stores the value, or the LinkageError it raised, in
 * its own slot of a shared 27-slot array. The sine table is filled during class initialization
 * from sinTableSize and sinIndexScale, and cosIndexScale is linked there too, so a failure to link
 * any of them surfaces as a class-initialization failure. fastSin, fastCos and sinAt read the same
 * table, and lerpAngle relies on wrapAngle.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class MathHelper {
   /**
    * Linking the cosine scale here makes a link failure show up while the class initializes rather
    * than on the first fastCos call; fastCos itself still calls cosIndexScale().
    */
   private static final double cosScale = cosIndexScale();
   /**
    * Its length comes from a linked constant; a negative value throws NegativeArraySizeException
    * and leaves the class uninitialized.
    */
   private static final float[] sinTable = new float[sinTableSize()];

   static {
      // Entry i samples the sine at i / scale radians, so multiplying an angle by the same scale,
      // as fastSin does, yields the nearest lower sample index.
      for (int i = 0; i < sinTable.length; i++) {
         sinTable[i] = (float) Math.sin(i / sinIndexScale());
      }
   }

   private MathHelper() {
   }

   /**
    * The product is truncated toward zero, so 5.9 becomes index 5, and the mask then wraps it into
    * range; a negative product such as -1.2 truncates to -1, and -1 AND mask equals the mask
    * itself, so negative angles land at the top of the table. The result stays in bounds only
    * while the mask is smaller than the table length.
    */
   public static float fastSin(double value) {
      return sinTable[(int)((long)(value * sinIndexScale()) & sinIndexMask())];
   }

   /**
    * Follows the fastSin lookup but uses its own scale and mask, with an offset added before
    * truncation, so the index is shifted along the same sine table; all three values are linked
    * constants.
    */
   public static float fastCos(double value) {
      return sinTable[(int)((long)(value * cosIndexScale() + cosIndexOffset()) & cosIndexMask())];
   }

   /**
    * Neither masked nor bounds-checked: an index outside the table throws
    * ArrayIndexOutOfBoundsException, so a value from toIndex must be range-checked first.
    */
   public static float sinAt(int index) {
      return sinTable[index];
   }

   // The sine-table index of an angle, scaled and truncated as in fastSin but not masked, so a
   // caller can tell an angle whose index lies outside the table.
   public static int toIndex(float value) {
      return (int)(long)(value * sinIndexScale());
   }

   /**
    * Values beyond the int range saturate to Integer.MIN_VALUE or MAX_VALUE, and NaN becomes 0;
    * for example floorToInt(-1.5) is -2.
    */
   public static int floorToInt(double value) {
      return (int)Math.floor(value);
   }

   /**
    * Same saturation rules as floorToInt; ceilToInt(-1.5) is -1.
    */
   public static int ceilToInt(double value) {
      return (int)Math.ceil(value);
   }

   // The value congruent to anchor modulo width that lies nearest to pivot; a zero width leaves
   // anchor unchanged.
   public static double snap(double pivot, float width, float anchor) {
      if (width == 0.0F) {
         return anchor;
      }
      // With pivot 7, width 3 and anchor 1, (7 - 1) / 3 = 2, giving 1 + 3 * 2 = 7; with pivot 5.5,
      // 4.5 / 3 = 1.5 and rint rounds the half to even 2, also giving 7. The float width is
      // widened to double before dividing.
      return anchor + width * Math.rint((pivot - anchor) / width);
   }

   /**
    * The test is strict, so a difference exactly equal to the epsilon counts as unequal; any NaN
    * input makes the comparison false.
    */
   public static boolean approxEquals(double first, double second) {
      boolean equal;
      if (Math.abs(second - first) < approxEpsilon()) {
         equal = true;
      } else {
         equal = false;
         if (exitGuard() != 0) {
            return equal;
         }
      }

      while (true) {
         if (loopGuard() == 0) {
            break;
         }
      }

      return equal;
   }

   /**
    * When min > max the result depends on the branch taken: clamp(5, 10, 2) returns 10 because 5 <
    * 10, while clamp(12, 10, 2) returns Math.min(12, 2) = 2. A NaN value passes the first test and
    * Math.min returns NaN.
    */
   public static float clamp(float value, float min, float max) {
      float clamped;
      if (value < min) {
         clamped = min;
      } else {
         clamped = Math.min(value, max);
         if (floatGuard() != 0) {
            return clamped;
         }
      }

      while (true) {
         if (spinGuard() == 0) {
            break;
         }
      }

      return clamped;
   }

   /**
    * Same branch rules as the float clamp, with the double epsilon-free comparisons and
    * Math.min(double, double).
    */
   public static double clamp(double value, double min, double max) {
      double clamped;
      if (value < min) {
         clamped = min;
      } else {
         clamped = Math.min(value, max);
         if (exitGuard() != 0) {
            return clamped;
         }
      }

      while (true) {
         if (loopGuard() == 0) {
            break;
         }
      }

      return clamped;
   }

   /**
    * Java's % keeps the sign of the dividend, so a negative angle leaves a negative remainder; the
    * two bound checks that follow shift the remainder by one full-turn constant up or down into
    * the wrap range.
    */
   public static float wrapAngle(float angle) {
      float wrapped = angle % floatWrapModulus();
      upper: {
         // A remainder at or above the upper bound is moved down by one full turn; the bound is
         // inclusive.
         if (wrapped >= floatWrapUpper()) {
            wrapped -= floatFullTurn();
            if (exitGuard() != 0) {
               break upper;
            }
         }

         while (true) {
            if (spinGuard() == 0) {
               break;
            }
         }
      }

      // Checked after the upper adjustment, so a value lowered by that step can still be raised
      // here.
      if (wrapped < floatWrapLower()) {
         if (loopGuard() == 0) {
            while (true) {
               if (floatGuard() == 0) {
                  break;
               }
            }
         }

         wrapped += floatFullTurn();
         if (exitGuard() != 0) {
            return wrapped;
         }
      }

      while (true) {
         if (spinGuard() == 0) {
            break;
         }
      }

      return wrapped;
   }

   /**
    * The double variant subtracts and adds two separately linked constants instead of reusing one
    * full-turn value as the float variant does.
    */
   public static double wrapAngle(double angle) {
      double wrapped = angle % doubleWrapModulus();
      upper: {
         if (wrapped >= doubleWrapUpper()) {
            wrapped -= doubleWrapSubtrahend();
            if (loopGuard() != 0) {
               break upper;
            }
         }

         while (true) {
            if (spinGuard() == 0) {
               break;
            }
         }
      }

      if (wrapped < doubleWrapLower()) {
         // Only remainders strictly below the lower bound are raised.
         wrapped += doubleWrapAddend();
         if (exitGuard() != 0) {
            return wrapped;
         }
      }

      while (true) {
         if (exitGuard() == 0) {
            break;
         }
      }

      return wrapped;
   }

   public static double maxAbs(double first, double second) {
      // Math.max propagates NaN, so a NaN in either argument yields NaN.
      return Math.max(Math.abs(first), Math.abs(second));
   }

   public static long hash(int x, int y, int z) {
      // x is multiplied in int arithmetic before widening
      long seed = x * hashMultiplierX() ^ z * hashMultiplierZ() ^ y;
      // Evaluated as (seed * seed * sq + seed * lin) >> shift: all products wrap on long overflow,
      // the arithmetic shift keeps the sign, and only the low six bits of the shift count are
      // used.
      return seed * seed * hashSquareFactor() + seed * hashLinearFactor() >> hashShift();
   }

   public static float lerp(float delta, float start, float end) {
      // delta 0 gives start and 1 gives end; delta 0.25 between 10 and 20 gives 12.5, and values
      // outside 0 to 1 extrapolate.
      return start + delta * (end - start);
   }

   public static double lerp(double delta, double start, double end) {
      return start + delta * (end - start);
   }

   public static float lerpAngle(float delta, float start, float end) {
      // The raw difference is passed through wrapAngle before scaling, so the step follows the
      // wrapped difference; the sum itself is not wrapped and may fall outside the wrap range.
      return start + delta * wrapAngle(end - start);
   }

   public static double lerpAngle(double delta, double start, double end) {
      // Double counterpart using the double wrapAngle and its own constants.
      return start + delta * wrapAngle(end - start);
   }

   public static float invSqrt(float value) {
      // A negative input makes sqrt return NaN and so the result NaN; zero divides by zero and
      // gives an infinity or NaN per IEEE rules, not an exception.
      return invSqrtNumerator() / (float)Math.sqrt(value);
   }

   public static double lengthSquared(double x, double y, double z) {
      // The sum of squares without a square root; large components overflow to infinity.
      return x * x + y * y + z * z;
   }

   public static double square(double value) {
      return value * value;
   }

   // Each constant is produced once by the bootstrap method and cached, failures included.
   private static double cosIndexScale() {
      // Slot 0 belongs to this accessor alone. Two threads may both run the bootstrap on a first
      // call, but keep stores only the first result, so every caller sees the same value or error.
      LinkedConstant linked = LinkedConstant.cells.get(0);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(0,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 7123888798661679693L,
                  -1054212354), null);
         } catch (LinkageError error) {
            // A failure is cached too, and because bootstrapHandle errors are LinkageErrors, a
            // broken bootstrap handle is also recorded here.
            linked = LinkedConstant.keep(0, null, error);
         }
      }
      // get rethrows a cached error on every call and otherwise unboxes the stored value.
      return (double) linked.get();
   }

   /**
    * Slot 1 holds the handle every constant accessor passes to constant. Reflective lookup
    * failures are first turned into matching LinkageErrors by failure, so one failed lookup makes
    * each accessor that runs afterwards cache and throw the same error.
    */
   private static MethodHandle bootstrapHandle() {
      LinkedConstant linked = LinkedConstant.cells.get(1);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkedConstant.keep(1, null, LinkedConstant.failure(error));
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // The parameter list matches the arguments the accessors pass: a lookup, a one-letter name,
      // the expected type, a long and an int.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static int sinTableSize() {
      // The table length must link before the static initializer can size sinTable.
      LinkedConstant linked = LinkedConstant.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(2,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 8045628719016115887L,
                  284554067), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(2, null, error);
         }
      }
      return (int) linked.get();
   }

   private static double sinIndexScale() {
      // Used both to fill the table and to index it in fastSin and toIndex, so the three stay
      // consistent.
      LinkedConstant linked = LinkedConstant.cells.get(3);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(3,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -4822957749558850421L,
                  -2104812058), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(3, null, error);
         }
      }
      return (double) linked.get();
   }

   private static long sinIndexMask() {
      // Masks the unbounded index in fastSin; it bounds indexes only if smaller than the table
      // length.
      LinkedConstant linked = LinkedConstant.cells.get(4);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(4,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, -3949088990516846999L,
                  -455573716), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(4, null, error);
         }
      }
      return (long) linked.get();
   }

   private static double cosIndexOffset() {
      // Offset added to the scaled angle in fastCos before truncation.
      LinkedConstant linked = LinkedConstant.cells.get(5);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(5,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -8353873546753154984L,
                  -1118564237), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(5, null, error);
         }
      }
      return (double) linked.get();
   }

   private static long cosIndexMask() {
      LinkedConstant linked = LinkedConstant.cells.get(6);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(6,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, -6814512383924122308L,
                  -1938246847), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(6, null, error);
         }
      }
      return (long) linked.get();
   }

   private static double approxEpsilon() {
      // Threshold for approxEquals; compared with a strict less-than.
      LinkedConstant linked = LinkedConstant.cells.get(7);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(7,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 2999462215021684731L,
                  1915359504), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(7, null, error);
         }
      }
      return (double) linked.get();
   }

   // The guard values below only steer the control flow of the methods above.
   private static int exitGuard() {
      LinkedConstant linked = LinkedConstant.cells.get(8);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(8,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -3798835867122270164L,
                  -141759026), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(8, null, error);
         }
      }
      return (int) linked.get();
   }

   private static int loopGuard() {
      LinkedConstant linked = LinkedConstant.cells.get(9);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(9,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 4398748139375126885L,
                  -1638149155), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(9, null, error);
         }
      }
      return (int) linked.get();
   }

   private static int floatGuard() {
      LinkedConstant linked = LinkedConstant.cells.get(10);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(10,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -5351549851893191010L,
                  -401920160), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(10, null, error);
         }
      }
      return (int) linked.get();
   }

   private static int spinGuard() {
      LinkedConstant linked = LinkedConstant.cells.get(11);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(11,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 3040308804652544366L,
                  -1214744167), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(11, null, error);
         }
      }
      return (int) linked.get();
   }

   private static float floatWrapModulus() {
      // The float wrap constants occupy slots 12 to 15 and are read on every wrapAngle(float) call
      // after the first.
      LinkedConstant linked = LinkedConstant.cells.get(12);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(12,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, 3452374713334158348L,
                  783051664), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(12, null, error);
         }
      }
      return (float) linked.get();
   }

   private static float floatWrapUpper() {
      LinkedConstant linked = LinkedConstant.cells.get(13);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(13,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class, 1740528605259058055L,
                  1515925567), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(13, null, error);
         }
      }
      return (float) linked.get();
   }

   private static float floatFullTurn() {
      LinkedConstant linked = LinkedConstant.cells.get(14);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(14,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "c", float.class, -7150053013077826119L,
                  -1573440943), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(14, null, error);
         }
      }
      return (float) linked.get();
   }

   private static float floatWrapLower() {
      LinkedConstant linked = LinkedConstant.cells.get(15);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(15,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class, -7145757518771163841L,
                  1289111460), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(15, null, error);
         }
      }
      return (float) linked.get();
   }

   private static double doubleWrapModulus() {
      // The double wrap constants occupy slots 16 to 20.
      LinkedConstant linked = LinkedConstant.cells.get(16);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(16,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -3729733236546981544L,
                  1153944700), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(16, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double doubleWrapUpper() {
      LinkedConstant linked = LinkedConstant.cells.get(17);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(17,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -1878870767115390592L,
                  -1982113008), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(17, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double doubleWrapSubtrahend() {
      LinkedConstant linked = LinkedConstant.cells.get(18);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(18,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -5449933566062095900L,
                  -1380849846), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(18, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double doubleWrapLower() {
      LinkedConstant linked = LinkedConstant.cells.get(19);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(19,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -5621434240854316248L,
                  415327669), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(19, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double doubleWrapAddend() {
      LinkedConstant linked = LinkedConstant.cells.get(20);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(20,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -9066851849036578460L,
                  -1483845714), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(20, null, error);
         }
      }
      return (double) linked.get();
   }

   private static int hashMultiplierX() {
      // Returns int, so hash multiplies x by it in int arithmetic, while hashMultiplierZ returns
      // long and widens z's product.
      LinkedConstant linked = LinkedConstant.cells.get(21);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(21,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -6423601895004223275L,
                  1005857268), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(21, null, error);
         }
      }
      return (int) linked.get();
   }

   private static long hashMultiplierZ() {
      LinkedConstant linked = LinkedConstant.cells.get(22);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(22,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, -6831507812492423057L,
                  729617743), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(22, null, error);
         }
      }
      return (long) linked.get();
   }

   private static long hashSquareFactor() {
      LinkedConstant linked = LinkedConstant.cells.get(23);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(23,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, -2230400291019178534L,
                  -659096775), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(23, null, error);
         }
      }
      return (long) linked.get();
   }

   private static long hashLinearFactor() {
      LinkedConstant linked = LinkedConstant.cells.get(24);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(24,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, -6718721748222724559L,
                  874113287), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(24, null, error);
         }
      }
      return (long) linked.get();
   }

   private static int hashShift() {
      // hash applies only the low six bits of this count to its long shift.
      LinkedConstant linked = LinkedConstant.cells.get(25);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(25,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 6723339510025847390L,
                  475870949), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(25, null, error);
         }
      }
      return (int) linked.get();
   }

   private static float invSqrtNumerator() {
      // Numerator for invSqrt, divided by the float square root.
      LinkedConstant linked = LinkedConstant.cells.get(26);
      if (linked == null) {
         try {
            linked = LinkedConstant.keep(26,
                  LinkedConstant.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class, -1449151064236927797L,
                  967900376), null);
         } catch (LinkageError error) {
            linked = LinkedConstant.keep(26, null, error);
         }
      }
      return (float) linked.get();
   }

   /**
    * Immutable holder of either a linked value or the LinkageError raised while linking it; a slot
    * that is still null means the constant was never requested.
    */
   private static final class LinkedConstant {
      /**
       * Twenty-seven slots, indexes 0 to 26, one per accessor; atomic access lets threads publish
       * results without locking.
       */
      static final AtomicReferenceArray<LinkedConstant> cells = new AtomicReferenceArray<>(27);
      final Object value;
      final LinkageError error;

      LinkedConstant(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only into an empty slot, so the first result wins and later ones are
       * dropped; returning the slot's content hands every caller that winner, not necessarily its
       * own result.
       */
      static LinkedConstant keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkedConstant(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Invokes the bootstrap and requires a CallSite whose target type equals arguments[2];
       * otherwise it throws ClassCastException or WrongMethodTypeException, which the catch wraps
       * in BootstrapMethodError. Errors pass through unchanged.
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
            // The bootstrap must take at least two parameters, the first a Lookup; otherwise
            // linking fails at once.
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // identity for the expected type with invoke adapts the Object result: a boxed value
            // of the wrong type fails with ClassCastException and null fails with
            // NullPointerException, both wrapped in BootstrapMethodError below.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as is; otherwise IllegalAccessException maps to
       * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
       * NoSuchFieldError, and any other exception to IncompatibleClassChangeError. The cause is
       * the underlying cause or the exception itself.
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
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * The unchecked cast to T is erased, so any throwable, checked ones included, is thrown
       * without a throws clause; the declared return type is never reached.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
