/*
 * Finds, within a range of slot positions, the slots whose sampled x, y and z coordinates match
 * target offsets, and hands the runs of an IndexRangeSet that fall inside the match to an
 * IndexSink. Every probe loads one slot into the sampler using the axis, lane and index set by
 * configure. Each dimension is narrowed by binary search inside the range left by the previous
 * one, so the searches rely on the samples being monotonic along each dimension over that range.
 * search compares float offsets from a block position, while searchTriple walks a window of
 * scales, keeps those at which the vector's components survive quantisation, matches quantised
 * offsets from a stored origin and emits slots inside the scale's bound but outside the bound one
 * step smaller. sameTriple separately checks whether a vector equals the quantised form of three
 * offsets, and numeric constants come from a cache of cells, each filled on first use by running a
 * bootstrap method, with link failures stored and rethrown.
 */
package app.epsilon;

import ac.epsilon.Progress;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Keeps the narrowing state (lowBound, highBound, the origins and the two scratch ranges) in
 * fields that every search rewrites, so calls on one instance must not overlap. configure must run
 * before search or searchTriple because each probe reads index, axis and lane.
 */
final class IntervalSearch {
   private static final double TINY = constant$0();
   private static final double UPPER = constant$1();
   private static final double SCALE = constant$2();
   /**
    * Probe source: the code reads x(), y() or z() right after each load for the slot being tested,
    * and never carries a reading across two loads.
    */
   private final LookRayEndpoint sampler;
   /**
    * Passed unchanged as the first argument of every load; nothing in this class reads or alters
    * it.
    */
   private final ReachRegion frame;
   /**
    * Receives run counts and the scale-window size through Progress.setLimit.
    */
   private final StepCounter output;
   /**
    * axis and lane are set by configure and passed with every load, alongside the slot taken from
    * index.
    */
   private int axis;
   private int lane;
   /**
    * Maps a position in the searched range to a slot for load and walks runs of an IndexRangeSet
    * for emission; null until configure runs.
    */
   private FloatIndexSegment index;
   /**
    * Inclusive bounds of the live range. search and searchTriple set them from an exclusive high,
    * and each narrowing step shrinks them in place, so the next dimension is searched only inside
    * the previous match.
    */
   private int lowBound;
   private int highBound;
   /**
    * Subtracted from the sampled coordinate in sampleValue and sampleDelta; only searchTriple sets
    * these, so search never depends on them.
    */
   private double originX;
   private double originY;
   private double originZ;
   /**
    * The vector that searchTriple and sameTriple compare against to choose their separate path.
    */
   private static final Vec3 ZERO_TRIPLE = new Vec3(constant$3(), constant$4(), constant$5());
   /**
    * Scratch range of which only index 0 (first slot) and index 1 (last slot, inclusive) are used;
    * a last below first marks it empty. It is reused by every searchTriple and emitRange call.
    */
   private final int[] resultRange = new int[constant$6()];
   /**
    * Second scratch range, used by emitRange for the tighter bound so that resultRange keeps the
    * wider match while this one is narrowed.
    */
   private final int[] tempRange = new int[constant$7()];

   IntervalSearch(LookRayEndpoint sampler, ReachRegion frame, StepCounter output) {
      this.sampler = sampler;
      this.frame = frame;
      this.output = output;
   }

   /**
    * Selects the slot source for later searches; search does not reset it, so one configure can
    * serve many searches. Until it runs, index is null and the first slotAt call throws
    * NullPointerException.
    */
   void configure(int axis, int lane, FloatIndexSegment index) {
      this.axis = axis;
      this.lane = lane;
      this.index = index;
   }

   /**
    * Matches slots whose offsets from the action's block position equal the action's x, y and z
    * offsets, then emits every signal run inside the match. Dimensions are narrowed in the order
    * x, y, z, each reading lowBound and highBound as the previous one left them. A failed
    * dimension stops the chain and emits nothing, leaving Progress.setLimit uncalled.
    */
   void search(BlockDigAction action, int lowBound, int high, IndexRangeSet signal, IndexSink sink) {
      this.lowBound = lowBound;
      // high arrives exclusive; storing high - 1 makes highBound inclusive, as narrowRange
      // expects. For lowBound 10 and high 20 the range is slots 10 to 19.
      this.highBound = high - 1;
      if (this.narrowRange(0, action.blockX(), action.offsetX()) && this.narrowRange(1, action.blockY(), action.offsetY())) {
         if (constant$8() == 0) {
            while (true) {
               if (constant$9() == 0) {
                  break;
               }
            }
         }
         // The third dimension index comes from a looked-up constant. narrowRange reads x only for
         // 0 and y only for 1, and reads z for any other value.
         if (this.narrowRange(constant$6(), action.blockZ(), action.offsetZ())) {
            // Counts emitted runs, not slots.
            int count = 0;
            int end;

            // Walks runs within [max(lowBound, 0), highBound + 1). Each search starts where the
            // previous run ended, and the loop stops when nextSetIndex returns a negative index.
            // The max keeps the start from going below slot 0.
            for (int idx = this.index.nextSetIndex(signal, Math.max(this.lowBound, 0), this.highBound + 1);
               idx >= 0;
               idx = this.index.nextSetIndex(signal, end, this.highBound + 1)
            ) {
               count++;
               // Clips the run so nothing past the match is emitted; end is exclusive. If a run
               // starts at 8 and runEnd reports 12 while highBound is 9, the run emitted is 8 to
               // 10, and the next search starts at 10, the upper limit.
               end = Math.min(this.index.runEnd(signal, idx), this.highBound + 1);
               this.index.emit(sink, idx, end);
            }

            // Hands the run count to Progress.setLimit with output, once for each search that gets
            // this far.
            Progress.setLimit(this.output, count);
         }
      }
   }

   /**
    * Narrows lowBound and highBound to the slots whose sampled coordinate for dim, minus value and
    * rounded to float, equals target exactly, and returns whether any remain. The two end samples
    * decide the direction. Two binary searches then find the first slot reaching target and the
    * first slot passing it, so each dimension costs O(log n) loads.
    */
   private boolean narrowRange(int dim, int value, float target) {
      // Samples the first slot of the range to learn where the sequence starts.
      this.sampler.load(this.frame, this.axis, this.lane, this.index.slotAt(this.lowBound));
      double lowSample;
      if (dim == 0) {
         if (constant$10() == 0) {
            while (true) {
               if (constant$11() == 0) {
                  break;
               }
            }
         }
         lowSample = this.sampler.x();
      } else {
         lowSample = dim == 1 ? this.sampler.y() : this.sampler.z();
      }
      // Rounding to float before comparing means differences that agree only to float precision
      // count as equal; target is a float too, so both sides use the same precision.
      float lowDelta = (float)(lowSample - (double)value);
      // Samples the last slot, so the pair of ends gives the direction of the sequence.
      this.sampler.load(this.frame, this.axis, this.lane, this.index.slotAt(this.highBound));
      double highSample;
      sampled: {
         if (dim == 0) {
            if (constant$8() == 0) {
               while (true) {
                  if (constant$9() == 0) {
                     break;
                  }
               }
            }
            highSample = this.sampler.x();
         } else if (dim == 1) {
            if (constant$11() == 0) {
               while (true) {
                  if (constant$10() == 0) {
                     break;
                  }
               }
            }
            highSample = this.sampler.y();
         } else {
            highSample = this.sampler.z();
            if (constant$10() != 0) {
               break sampled;
            }
         }
         while (true) {
            if (constant$8() == 0) {
               break;
            }
         }
      }
      float highDelta = (float)(highSample - (double)value);
      // Equal ends mean every slot in between is taken to share this value. The range is kept
      // whole, the result is just whether that value is the target, and no binary search runs.
      if (lowDelta == highDelta) {
         boolean matches;
         if (lowDelta == target) {
            if (constant$9() == 0) {
               while (true) {
                  if (constant$11() == 0) {
                     break;
                  }
               }
            }
            matches = true;
         } else {
            matches = false;
         }
         return matches;
      }
      // Equal ends are handled above, so here the sequence rises or falls between the ends, and
      // the comparisons below flip with it.
      boolean ascending = highDelta > lowDelta;
      int low = this.lowBound;
      // Both searches use a half-open range [low, high), hence highBound + 1.
      int high = this.highBound + 1;

      while (low < high) {
         // + binds tighter than >>>, so this is (low + high) >>> 1; the unsigned shift keeps the
         // midpoint right even when the int sum overflows.
         int mid = low + high >>> 1;
         this.sampler.load(this.frame, this.axis, this.lane, this.index.slotAt(mid));
         float f = (float)((dim == 0 ? this.sampler.x() : (dim == 1 ? this.sampler.y() : this.sampler.z())) - (double)value);
         // Lower-bound search: moves past slots that have not yet reached target and ends at the
         // first slot equal to it or beyond it.
         if (ascending ? f < target : f > target) {
            low = mid + 1;
         } else {
            high = mid;
         }
      }

      // Every slot before newLow misses the target, so the second search starts from low, where
      // the first stopped, instead of from lowBound.
      int newLow = low;
      high = this.highBound + 1;

      while (low < high) {
         int mid = low + high >>> 1;
         this.sampler.load(this.frame, this.axis, this.lane, this.index.slotAt(mid));
         float fx = (float)((dim == 0 ? this.sampler.x() : (dim == 1 ? this.sampler.y() : this.sampler.z())) - (double)value);
         // Upper-bound search: also moves past slots equal to target and ends at the first slot
         // beyond it.
         if (ascending ? fx <= target : fx >= target) {
            low = mid + 1;
         } else {
            high = mid;
         }
      }

      // The match is [newLow, low - 1]. With ascending differences 1, 2, 2, 2, 3 in slots 0 to 4
      // and target 2, the first search ends at 1 and the second at 4, giving slots 1 to 3. With
      // target 5 both searches end at 5 and the range becomes the empty 5 to 4.
      this.lowBound = newLow;
      this.highBound = low - 1;
      boolean found;
      // An empty range returns false, and callers stop narrowing further dimensions.
      if (this.lowBound <= this.highBound) {
         found = true;
      } else {
         found = false;
         if (constant$8() != 0) {
            return found;
         }
      }
      while (true) {
         if (constant$9() == 0) {
            break;
         }
      }
      return found;
   }

   /**
    * Looks for slots whose offsets from the given origin, quantised at some scale, equal vec's
    * components, trying each scale in a window derived from vec's largest component. The origins
    * are stored for sampleValue and sampleDelta; lowBound and high mean the same as in search. A
    * vector equal to ZERO_TRIPLE also gets a pass after the loop that ignores scales and keeps
    * slots whose clamped offsets fall below constant$0() in magnitude on the dimensions it checks.
    */
   void searchTriple(Vec3 vec, double originX, double originY, double originZ, int lowBound, int high, IndexRangeSet signal, IndexSink sink) {
      this.originX = originX;
      this.originY = originY;
      this.originZ = originZ;
      // Largest absolute component of vec; the scale window is computed from this value alone.
      double maxAbs = Math.max(Math.abs(vec.x()), Math.max(Math.abs(vec.y()), Math.abs(vec.z())));
      // The lower end of the window is floor(maxAbs · constant$13()) raised to at least
      // constant$12(). The upper end is floor(maxAbs · constant$14()) plus constant$15().
      long lowScale = Math.max(constant$12(), (long)Math.floor(maxAbs * constant$13()));
      long highScale = (long)Math.floor(maxAbs * constant$14()) + constant$15();
      // Hands highScale − lowScale + constant$12() to Progress.setLimit before any scale is tried.
      // A window whose upper end lies below its lower end still makes this call, and the loop then
      // runs zero times.
      Progress.setLimit(this.output, highScale - lowScale + constant$12());

      // Scales advance by constant$16(), the same step that emitRange subtracts to form its
      // tighter bound.
      for (long scale = lowScale; scale <= highScale; scale += constant$16()) {
         // A scale at which any component of vec fails to survive quantisation is skipped without
         // a single load.
         if (isValidScale(vec, scale)) {
            // Narrowing rewrote the bounds at the previous scale, so each scale restarts from the
            // full caller range.
            this.lowBound = lowBound;
            this.highBound = high - 1;
            // Short-circuits: a dimension with no match skips the remaining dimensions and the
            // emission for this scale.
            if (this.narrowByValue(0, vec.x(), scale)
               && this.narrowByValue(1, vec.y(), scale)
               && this.narrowByValue(constant$17(), vec.z(), scale)) {
               // Only the slots left after all three dimensions reach emitRange, which applies the
               // magnitude bounds.
               this.emitRange(scale, signal, sink);
            }
         }
      }

      // This pass runs after the scale loop and in addition to it, only for a vector equal to
      // ZERO_TRIPLE.
      if (vec.equals(ZERO_TRIPLE)) {
         if (constant$9() == 0) {
            while (true) {
               if (constant$8() == 0) {
                  break;
               }
            }
         }
         // Starts from the full caller range, not from any scale's narrowed range.
         this.resultRange[0] = lowBound;
         this.resultRange[1] = high - 1;

         // Math.nextDown(constant$0()) is the largest double below constant$0(), so the test
         // |delta| <= bound in narrowIndices keeps exactly the slots whose clamped |delta| is
         // strictly below constant$0(). The loop stops early once the range is empty.
         for (int k = 0; k < constant$18() && this.resultRange[0] <= this.resultRange[1]; k++) {
            if (!this.narrowIndices(k, Math.nextDown(constant$0()), this.resultRange)) {
               // Setting last to first - 1 marks the range empty, which ends the loop through its
               // range[0] <= range[1] condition.
               this.resultRange[1] = this.resultRange[0] - 1;
            }
         }
         // The run walk below is the same as in search, over [max(first, 0), last + 1) of the
         // narrowed range, and its run count goes to Progress.setLimit.
         int first = this.resultRange[0];
         int last = this.resultRange[1];
         int count = 0;
         int end;

         for (int idx = this.index.nextSetIndex(signal, Math.max(first, 0), last + 1);
            idx >= 0;
            idx = this.index.nextSetIndex(signal, end, last + 1)
         ) {
            count++;
            end = Math.min(this.index.runEnd(signal, idx), last + 1);
            this.index.emit(sink, idx, end);
         }

         Progress.setLimit(this.output, count);
      }
   }

   // Checks that every component of the vector survives quantisation at this scale unchanged.
   private static boolean isValidScale(Vec3 vec, long scale) {
      boolean valid;
      checked: {
         // Divides the component by scale, turns it into an integer cell with Math.round, masks
         // the cell and caps it with Math.min, maps it back and multiplies by scale again. The
         // component passes only if this round trip returns it unchanged under ==, so a NaN
         // component never passes, while -0.0 and 0.0 count as equal.
         if ((Math.min(Math.round((vec.x() / (double)scale * constant$19() + constant$20()) * constant$21()) & constant$22(),
               constant$2()) * constant$23() / constant$24() - constant$25()) * (double)scale == vec.x()) {
            if (constant$8() == 0) {
               while (true) {
                  if (constant$11() == 0) {
                     break;
                  }
               }
            }
            // y goes through a round trip of the same form with its own constants and is tested
            // only after x has passed.
            if ((Math.min(Math.round((vec.y() / (double)scale * constant$20() + constant$26()) * constant$2()) & constant$27(),
                  constant$21()) * constant$28() / constant$29() - constant$30()) * (double)scale == vec.y()) {
               if (constant$9() == 0) {
                  while (true) {
                     if (constant$8() == 0) {
                        break;
                     }
                  }
               }
               // z is tested last; only when all three components pass does the method return
               // true.
               if ((Math.min(Math.round((vec.z() / (double)scale * constant$31() + constant$19()) * constant$24())
                     & constant$27(), constant$21()) * constant$28() / constant$29() - constant$30()) * (double)scale
                     == vec.z()) {
                  if (constant$11() == 0) {
                     while (true) {
                        if (constant$11() == 0) {
                           break;
                        }
                     }
                  }
                  valid = true;
                  break checked;
               }
            }
         }
         // Reached when any component fails; checking stops at the first failure.
         valid = false;
         if (constant$9() != 0) {
            return valid;
         }
      }
      while (true) {
         if (constant$9() == 0) {
            break;
         }
      }
      return valid;
   }

   /**
    * Narrows lowBound and highBound to the slots whose quantised offset from sampleValue equals
    * target exactly at this scale, and returns whether any remain. It follows narrowRange step for
    * step but compares doubles rather than floats, and each probe also pays for the quantisation
    * in sampleValue.
    */
   private boolean narrowByValue(int dim, double target, long scale) {
      // The end samples give the direction; after earlier dimensions have narrowed the range,
      // these are the ends of that narrower range.
      double lowValue = this.sampleValue(this.lowBound, dim, scale);
      double highValue = this.sampleValue(this.highBound, dim, scale);
      // Equal ends: the range is kept, and the answer is whether that shared value equals target.
      if (lowValue == highValue) {
         if (constant$11() == 0) {
            while (true) {
               if (constant$9() == 0) {
                  break;
               }
            }
         }
         boolean matches;
         if (lowValue == target) {
            matches = true;
         } else {
            matches = false;
            if (constant$8() != 0) {
               return matches;
            }
         }
         while (true) {
            if (constant$10() == 0) {
               break;
            }
         }
         return matches;
      }
      // The ends already differ here, so highValue > lowValue alone decides the direction.
      boolean ascending;
      ordered: {
         if (highValue > lowValue) {
            if (constant$8() == 0) {
               while (true) {
                  if (constant$10() == 0) {
                     break;
                  }
               }
            }
            ascending = true;
         } else {
            ascending = false;
            if (constant$11() != 0) {
               break ordered;
            }
         }
         while (true) {
            if (constant$9() == 0) {
               break;
            }
         }
      }
      int low = this.lowBound;
      int high = this.highBound + 1;

      // Finds the first slot whose value is at target or beyond it in the direction of the
      // sequence.
      while (low < high) {
         int mid = low + high >>> 1;
         double v = this.sampleValue(mid, dim, scale);
         if (ascending ? v < target : v > target) {
            low = mid + 1;
         } else {
            high = mid;
         }
      }

      // The second search resumes from newLow, since nothing before it can equal target.
      int newLow = low;
      high = this.highBound + 1;

      // Finds the first slot strictly beyond target; the slots between the two results equal
      // target.
      while (low < high) {
         int mid = low + high >>> 1;
         double v = this.sampleValue(mid, dim, scale);
         if (ascending ? v <= target : v >= target) {
            low = mid + 1;
         } else {
            high = mid;
         }
      }

      // The result is [newLow, low - 1]. For values −2, 0, 0, 4 at slots 6 to 9 and target 0, the
      // searches end at 7 and 9, so the range becomes 7 to 8.
      this.lowBound = newLow;
      this.highBound = low - 1;
      boolean found;
      if (this.lowBound <= this.highBound) {
         if (constant$11() == 0) {
            while (true) {
               if (constant$10() == 0) {
                  break;
               }
            }
         }
         found = true;
      } else {
         found = false;
         if (constant$9() != 0) {
            return found;
         }
      }
      while (true) {
         if (constant$8() == 0) {
            break;
         }
      }
      return found;
   }

   /**
    * Loads the slot at position slot, takes its dim coordinate minus the stored origin, clamps it,
    * and quantises it at scale with a round trip of the same form as isValidScale, so equal
    * results can be matched with ==.
    */
   private double sampleValue(int slot, int dim, long scale) {
      this.sampler.load(this.frame, this.axis, this.lane, this.index.slotAt(slot));
      double v;
      sampled: {
         if (dim == 0) {
            if (constant$11() == 0) {
               while (true) {
                  if (constant$10() == 0) {
                     break;
                  }
               }
            }
            v = this.sampler.x();
         } else if (dim == 1) {
            if (constant$8() == 0) {
               while (true) {
                  if (constant$11() == 0) {
                     break;
                  }
               }
            }
            v = this.sampler.y();
         } else {
            v = this.sampler.z();
            if (constant$10() != 0) {
               break sampled;
            }
         }
         while (true) {
            if (constant$10() == 0) {
               break;
            }
         }
      }
      double origin;
      if (dim == 0) {
         if (constant$9() == 0) {
            while (true) {
               if (constant$8() == 0) {
                  break;
               }
            }
         }
         origin = this.originX;
      } else {
         origin = dim == 1 ? this.originY : this.originZ;
      }
      // Offset from the origin on this dimension; searchTriple must have set the origins first.
      double delta = v - origin;
      clamped: {
         // A NaN offset, for example an infinite sample minus an infinite origin of the same sign,
         // is replaced by constant$3() so that the comparisons in narrowByValue behave as for an
         // ordinary number.
         if (Double.isNaN(delta)) {
            if (constant$11() == 0) {
               while (true) {
                  if (constant$9() == 0) {
                     break;
                  }
               }
            }
            delta = constant$3();
         } else {
            // Math.clamp bounds the offset to [constant$32(), constant$1()] before quantising, so
            // very distant samples all map to the same end value. It throws
            // IllegalArgumentException if the lower bound exceeds the upper.
            delta = Math.clamp(delta, constant$32(), constant$1());
            if (constant$9() != 0) {
               break clamped;
            }
         }
         while (true) {
            if (constant$8() == 0) {
               break;
            }
         }
      }

      // Divides by scale, turns the result into an integer cell with Math.round, masks and caps
      // the cell, then maps it back and multiplies by scale. Math.min of a long and a double
      // widens the cell to double before the arithmetic.
      return (Math.min(Math.round((delta / (double)scale * constant$19() + constant$20()) * constant$21()) & constant$33(),
            constant$29()) * constant$34() / constant$21() - constant$35()) * (double)scale;
   }

   /**
    * Emits the slots of the current range that pass the scale's magnitude bound on the checked
    * dimensions but lie outside the match for a bound one step smaller. Both bounds go through
    * narrowIndices, the wider on resultRange and the tighter on a copy in tempRange. Only the part
    * of resultRange outside tempRange is emitted, or all of it when the tighter match is empty.
    */
   private void emitRange(long scale, IndexRangeSet signal, IndexSink sink) {
      // Local alias of the field; writes through it update the field's array.
      int[] resultRange = this.resultRange;
      resultRange[0] = this.lowBound;
      resultRange[1] = this.highBound;

      // Keeps the slots with clamped |delta| <= scale on each of the first constant$18()
      // dimensions, and stops once the range empties.
      for (int k = 0; k < constant$18() && resultRange[0] <= resultRange[1]; k++) {
         if (!this.narrowIndices(k, scale, resultRange)) {
            resultRange[1] = resultRange[0] - 1;
         }
      }

      // Nothing lies within this scale's bound, so there is no emission and no Progress.setLimit
      // call for this scale.
      if (resultRange[0] > resultRange[1]) {
         if (constant$9() == 0) {
            while (true) {
               if (constant$8() == 0) {
                  return;
               }
            }
         }
         return;
      }
      double bound;
      chosen: {
         // At the scale constant$36() the tighter bound becomes Math.nextDown(constant$0()),
         // meaning strictly below constant$0(). At any other scale it is the previous scale in the
         // loop, scale − constant$16().
         if (scale == constant$36()) {
            if (constant$11() == 0) {
               while (true) {
                  if (constant$11() == 0) {
                     break;
                  }
               }
            }
            bound = Math.nextDown(constant$0());
         } else {
            bound = scale - constant$16();
            if (constant$10() != 0) {
               break chosen;
            }
         }
         while (true) {
            if (constant$9() == 0) {
               break;
            }
         }
      }
      // Copies the wider match so it survives while the tighter bound narrows the copy.
      this.tempRange[0] = resultRange[0];
      this.tempRange[1] = resultRange[1];

      // Runs over constant$37() dimensions, a count looked up separately from the constant$18()
      // used for the wider bound.
      for (int k = 0; k < constant$37() && this.tempRange[0] <= this.tempRange[1]; k++) {
         if (!this.narrowIndices(k, bound, this.tempRange)) {
            this.tempRange[1] = this.tempRange[0] - 1;
         }
      }

      // No slot falls inside the tighter bound, so the whole wider match is emitted and its run
      // count is passed to Progress.setLimit.
      if (this.tempRange[0] > this.tempRange[1]) {
         if (constant$8() == 0) {
            while (true) {
               if (constant$9() == 0) {
                  break;
               }
            }
         }
         int first = resultRange[0];
         int last = resultRange[1];
         int countxx = 0;
         int end;

         for (int idx = this.index.nextSetIndex(signal, Math.max(first, 0), last + 1);
            idx >= 0;
            idx = this.index.nextSetIndex(signal, end, last + 1)
         ) {
            countxx++;
            end = Math.min(this.index.runEnd(signal, idx), last + 1);
            this.index.emit(sink, idx, end);
         }

         Progress.setLimit(this.output, countxx);
         return;
      }
      // Emit the parts of the range that lie outside the tighter bound.
      int first = resultRange[0];
      // Left part: the slots of the wider match before the tighter match starts; when tempRange[0]
      // equals resultRange[0] this window is empty. For a wider match of 10 to 30 and a tighter
      // match of 14 to 22, slots 10 to 13 and 23 to 30 are emitted and slots 14 to 22 are not.
      int last = this.tempRange[0] - 1;
      int countx = 0;
      int end;

      for (int idx = this.index.nextSetIndex(signal, Math.max(first, 0), last + 1);
         idx >= 0;
         idx = this.index.nextSetIndex(signal, end, last + 1)
      ) {
         countx++;
         end = Math.min(this.index.runEnd(signal, idx), last + 1);
         this.index.emit(sink, idx, end);
      }

      // Each part reports its own run count to Progress.setLimit, so this path makes two calls.
      Progress.setLimit(this.output, countx);
      // Right part: the slots after the tighter match, up to the end of the wider one.
      first = this.tempRange[1] + 1;
      last = resultRange[1];
      countx = 0;

      for (int idx = this.index.nextSetIndex(signal, Math.max(first, 0), last + 1);
         idx >= 0;
         idx = this.index.nextSetIndex(signal, end, last + 1)
      ) {
         countx++;
         end = Math.min(this.index.runEnd(signal, idx), last + 1);
         this.index.emit(sink, idx, end);
      }

      // This second call carries only the right part's run count.
      Progress.setLimit(this.output, countx);
   }

   // Narrows the range to the slots whose clamped offset lies within the given bound.
   private boolean narrowIndices(int dim, double target, int[] range) {
      // Works on the inclusive range passed in rather than on lowBound and highBound, so it can
      // narrow either scratch array; range changes only when a match is found.
      int lo = range[0];
      int hi = range[1];
      boolean ascending;
      ordered: {
         // Direction comes from comparing the clamped deltas at the two ends; equal ends count as
         // descending.
         if (sampleDelta(hi, dim) > sampleDelta(lo, dim)) {
            if (constant$11() == 0) {
               while (true) {
                  if (constant$10() == 0) {
                     break;
                  }
               }
            }
            ascending = true;
         } else {
            ascending = false;
            if (constant$8() != 0) {
               break ordered;
            }
         }
         while (true) {
            if (constant$8() == 0) {
               break;
            }
         }
      }
      int low = lo;
      int high = hi + 1;

      // Finds split, the first slot whose delta is at or above constant$3() going up, or at or
      // below constant$38() going down; the slots before it lie on the other side of that
      // threshold.
      while (low < high) {
         int mid = low + high >>> 1;
         double v = sampleDelta(mid, dim);
         if (ascending ? v >= constant$3() : v <= constant$38()) {
            high = mid;
         } else {
            low = mid + 1;
         }
      }

      int split = low;
      int firstZero = lo;
      int limit = split;

      // Within [lo, split), finds the first slot whose |delta| is within target; this relies on
      // |delta| shrinking toward split on that side.
      while (firstZero < limit) {
         int mid = firstZero + limit >>> 1;
         if (Math.abs(sampleDelta(mid, dim)) <= target) {
            limit = mid;
         } else {
            firstZero = mid + 1;
         }
      }

      low = split;
      high = hi + 1;

      // Within [split, hi + 1), finds the first slot whose |delta| exceeds target, relying on
      // |delta| growing away from split; the match ends one slot before it.
      while (low < high) {
         int mid = low + high >>> 1;
         if (Math.abs(sampleDelta(mid, dim)) > target) {
            high = mid;
         } else {
            low = mid + 1;
         }
      }

      // Example: clamped deltas −3, −1, 0, 2, 5 at slots 0 to 4, split at 2 and target 2. The left
      // search gives firstZero 1 and the right search stops at 4, so lastZero is 3 and the range
      // becomes 1 to 3.
      int lastZero = low - 1;
      // No slot lies within target: returns false with range untouched, and callers then mark it
      // empty themselves.
      if (firstZero > lastZero) {
         if (constant$10() == 0) {
            while (true) {
               if (constant$9() == 0) {
                  return false;
               }
            }
         }
         return false;
      }
      range[0] = firstZero;
      range[1] = lastZero;
      return true;
   }

   /**
    * Does the same load, coordinate choice and origin subtraction as sampleValue, but returns the
    * clamped offset without quantising it, for the magnitude tests in narrowIndices.
    */
   private double sampleDelta(int slot, int dim) {
      this.sampler.load(this.frame, this.axis, this.lane, this.index.slotAt(slot));
      double v;
      sampled: {
         if (dim == 0) {
            if (constant$11() == 0) {
               while (true) {
                  if (constant$11() == 0) {
                     break;
                  }
               }
            }
            v = this.sampler.x();
         } else if (dim == 1) {
            if (constant$11() == 0) {
               while (true) {
                  if (constant$8() == 0) {
                     break;
                  }
               }
            }
            v = this.sampler.y();
         } else {
            v = this.sampler.z();
            if (constant$8() != 0) {
               break sampled;
            }
         }
         while (true) {
            if (constant$10() == 0) {
               break;
            }
         }
      }
      double origin;
      picked: {
         if (dim == 0) {
            if (constant$9() == 0) {
               while (true) {
                  if (constant$10() == 0) {
                     break;
                  }
               }
            }
            origin = this.originX;
         } else if (dim == 1) {
            origin = this.originY;
         } else {
            origin = this.originZ;
            if (constant$10() != 0) {
               break picked;
            }
         }
         while (true) {
            if (constant$9() == 0) {
               break;
            }
         }
      }
      double delta = v - origin;
      // A NaN offset becomes constant$5(), so it takes part in the magnitude tests as an ordinary
      // number.
      if (Double.isNaN(delta)) {
         if (constant$11() == 0) {
            while (true) {
               if (constant$10() == 0) {
                  break;
               }
            }
         }
         delta = constant$5();
      } else {
         // Clamped to [constant$39(), constant$40()], bounds looked up separately from those used
         // in sampleValue.
         delta = Math.clamp(delta, constant$39(), constant$40());
      }

      return delta;
   }

   /**
    * Reports whether vec equals the quantised form of the offsets (d, d1, d2), using the ceiling
    * of their largest clamped magnitude as the scale. Each offset is clamped, with NaN replaced by
    * a constant, then rounded with roundScaled and mapped back with scaleValue. The resulting Vec3
    * is compared with Vec3.equals, and no instance state is read.
    */
   static boolean sameTriple(double d, double d1, double d2, Vec3 vec) {
      double xValue;
      clampedX: {
         // NaN is replaced rather than clamped, since Math.clamp returns a NaN value unchanged.
         if (Double.isNaN(d)) {
            if (constant$9() == 0) {
               while (true) {
                  if (constant$9() == 0) {
                     break;
                  }
               }
            }
            xValue = constant$3();
         } else {
            xValue = Math.clamp(d, constant$41(), constant$42());
            if (constant$8() != 0) {
               break clampedX;
            }
         }
         while (true) {
            if (constant$10() == 0) {
               break;
            }
         }
      }
      double yValue;
      clampedY: {
         if (Double.isNaN(d1)) {
            if (constant$9() == 0) {
               while (true) {
                  if (constant$11() == 0) {
                     break;
                  }
               }
            }
            yValue = constant$4();
         } else {
            yValue = Math.clamp(d1, constant$41(), constant$42());
            if (constant$8() != 0) {
               break clampedY;
            }
         }
         while (true) {
            if (constant$9() == 0) {
               break;
            }
         }
      }
      double zValue;
      if (Double.isNaN(d2)) {
         if (constant$11() == 0) {
            while (true) {
               if (constant$8() == 0) {
                  break;
               }
            }
         }
         zValue = constant$38();
      } else {
         // z is clamped to its own pair of bounds, constant$43() and constant$44(), while x and y
         // share constant$41() and constant$42().
         zValue = Math.clamp(d2, constant$43(), constant$44());
      }
      double maxAbs = Math.max(Math.abs(xValue), Math.max(Math.abs(yValue), Math.abs(zValue)));
      // When every clamped magnitude is below constant$0(), only a vector equal to ZERO_TRIPLE
      // matches.
      if (maxAbs < constant$0()) {
         if (constant$8() == 0) {
            while (true) {
               if (constant$8() == 0) {
                  break;
               }
            }
         }
         return vec.equals(ZERO_TRIPLE);
      } else {
         // The scale is the ceiling of the largest magnitude: for maxAbs 2.3 it is 3, and every
         // component is divided by 3 before rounding and multiplied by 3 afterwards.
         long size = (long)Math.ceil(maxAbs);
         double candidateX = scaleValue(roundScaled(xValue / (double)size), size);
         double candidateY = scaleValue(roundScaled(yValue / (double)size), size);
         double candidateZ = scaleValue(roundScaled(zValue / (double)size), size);
         // A new Vec3 is built for the comparison, so vec must match it under Vec3.equals.
         return vec.equals(new Vec3(candidateX, candidateY, candidateZ));
      }
   }

   /**
    * Maps a value already divided by the scale to an integer cell: an affine transform followed by
    * Math.round, which rounds halves up and saturates at the long range.
    */
   private static long roundScaled(double d) {
      return Math.round((d * constant$20() + constant$26()) * constant$2());
   }

   /**
    * Maps a cell from roundScaled back to a value: it masks the cell, caps it at constant$24(),
    * applies an affine transform and multiplies by scale. Math.min(long, double) widens the masked
    * cell to double.
    */
   private static double scaleValue(long cell, long scale) {
      return (Math.min(cell & constant$45(), constant$24()) * constant$46() / constant$2() - constant$47()) * (double)scale;
   }

   /**
    * Reads cell 0 and links it on first use. Linkage$.constant runs the bootstrap from handle$0
    * with a name, a result type and two numbers, and keep stores either the value or the
    * LinkageError. Later calls return the stored value, or rethrow the stored error, without
    * running the bootstrap again.
    */
   private static double constant$0() {
      Linkage$ linked = Linkage$.cells.get(0);
      // Two threads can both see null and both run the bootstrap; keep lets only the first store
      // win, and both return that stored cell.
      if (linked == null) {
         try {
            linked = Linkage$.keep(0,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", double.class, -800528270896041986L,
                  516721758), null);
         } catch (LinkageError error) {
            // Only LinkageError is cached. Linkage$.constant wraps any non-Error failure in
            // BootstrapMethodError, itself a LinkageError, and a failure inside handle$0 arrives
            // here as its stored LinkageError too; other Errors pass through uncached.
            linked = Linkage$.keep(0, null, error);
         }
      }
      // Unboxes the stored Double; a stored error is thrown here instead, on this call and every
      // later one.
      return (double) linked.get();
   }

   /**
    * Resolves, once, a handle to the static method a on ConstantBootstrap with the shape from
    * type$0, and caches it in cell 1, which every constant$ method shares.
    */
   private static MethodHandle handle$0() {
      Linkage$ linked = Linkage$.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", type$0()), null);
         } catch (ReflectiveOperationException error) {
            // findStatic reports lookup failures as ReflectiveOperationException; failure converts
            // it to the matching LinkageError so it can be cached and rethrown like other link
            // failures.
            linked = Linkage$.keep(1, null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Bootstrap shape: a Lookup, a name, a Class for the result type, then a long and an int,
    * returning Object; this matches the argument order each constant$ method passes.
    */
   private static MethodType type$0() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Each constant$ method owns one cell. From here on the numbering is offset by one after cell
    * 0, because cell 1 holds the bootstrap handle.
    */
   private static double constant$1() {
      Linkage$ linked = Linkage$.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage$.keep(2,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", double.class, -359175913464254415L,
                  1876327254), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(2, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$2() {
      Linkage$ linked = Linkage$.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage$.keep(3,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", double.class, 1580501015809618224L,
                  -980261385), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(3, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$3() {
      Linkage$ linked = Linkage$.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage$.keep(4,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", double.class, 3696707670453310989L,
                  -1154129947), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(4, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$4() {
      Linkage$ linked = Linkage$.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage$.keep(5,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", double.class, 694689946671706283L,
                  -987204823), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(5, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$5() {
      Linkage$ linked = Linkage$.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage$.keep(6,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", double.class, -414944606551066772L,
                  1753834713), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(6, null, error);
         }
      }
      return (double) linked.get();
   }

   private static int constant$6() {
      Linkage$ linked = Linkage$.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage$.keep(7,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", int.class, 8333535405249299877L,
                  -1039028842), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(7, null, error);
         }
      }
      // Linkage$.constant has already passed the bootstrap result through an identity handle for
      // int.class, and the cast here unboxes the stored Integer.
      return (int) linked.get();
   }

   private static int constant$7() {
      Linkage$ linked = Linkage$.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage$.keep(8,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", int.class, 8180115962825945946L,
                  -2097219708), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(8, null, error);
         }
      }
      return (int) linked.get();
   }

   private static int constant$8() {
      Linkage$ linked = Linkage$.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage$.keep(9,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", int.class, -4479397716238970545L,
                  989391642), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(9, null, error);
         }
      }
      return (int) linked.get();
   }

   private static int constant$9() {
      Linkage$ linked = Linkage$.cells.get(10);
      if (linked == null) {
         try {
            linked = Linkage$.keep(10,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", int.class, -4550137424305173480L,
                  -96109345), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(10, null, error);
         }
      }
      return (int) linked.get();
   }

   private static int constant$10() {
      Linkage$ linked = Linkage$.cells.get(11);
      if (linked == null) {
         try {
            linked = Linkage$.keep(11,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", int.class, 5330502691003329131L,
                  1376979524), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(11, null, error);
         }
      }
      return (int) linked.get();
   }

   private static int constant$11() {
      Linkage$ linked = Linkage$.cells.get(12);
      if (linked == null) {
         try {
            linked = Linkage$.keep(12,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", int.class, 6503961523411068069L,
                  817920290), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(12, null, error);
         }
      }
      return (int) linked.get();
   }

   private static long constant$12() {
      Linkage$ linked = Linkage$.cells.get(13);
      if (linked == null) {
         try {
            linked = Linkage$.keep(13,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", long.class, -4842729677563039231L,
                  -238751308), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(13, null, error);
         }
      }
      // long constants follow the same pattern and unbox a stored Long.
      return (long) linked.get();
   }

   private static double constant$13() {
      Linkage$ linked = Linkage$.cells.get(14);
      if (linked == null) {
         try {
            linked = Linkage$.keep(14,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", double.class, 396609181044335739L,
                  -823932131), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(14, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$14() {
      Linkage$ linked = Linkage$.cells.get(15);
      if (linked == null) {
         try {
            linked = Linkage$.keep(15,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", double.class, -7472583230997938574L,
                  -347052150), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(15, null, error);
         }
      }
      return (double) linked.get();
   }

   private static long constant$15() {
      Linkage$ linked = Linkage$.cells.get(16);
      if (linked == null) {
         try {
            linked = Linkage$.keep(16,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", long.class, 7934063477436931183L,
                  -2097219708), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(16, null, error);
         }
      }
      return (long) linked.get();
   }

   private static long constant$16() {
      Linkage$ linked = Linkage$.cells.get(17);
      if (linked == null) {
         try {
            linked = Linkage$.keep(17,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", long.class, -909125172093141422L,
                  1394723812), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(17, null, error);
         }
      }
      return (long) linked.get();
   }

   private static int constant$17() {
      Linkage$ linked = Linkage$.cells.get(18);
      if (linked == null) {
         try {
            linked = Linkage$.keep(18,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", int.class, -7161452967920838578L,
                  1422174180), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(18, null, error);
         }
      }
      return (int) linked.get();
   }

   private static int constant$18() {
      Linkage$ linked = Linkage$.cells.get(19);
      if (linked == null) {
         try {
            linked = Linkage$.keep(19,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", int.class, 3572162361444764308L,
                  -1511622442), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(19, null, error);
         }
      }
      return (int) linked.get();
   }

   private static double constant$19() {
      Linkage$ linked = Linkage$.cells.get(20);
      if (linked == null) {
         try {
            linked = Linkage$.keep(20,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", double.class, 5371214069067496958L,
                  -427007304), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(20, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$20() {
      Linkage$ linked = Linkage$.cells.get(21);
      if (linked == null) {
         try {
            linked = Linkage$.keep(21,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", double.class, 2851395923792471312L,
                  1631337015), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(21, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$21() {
      Linkage$ linked = Linkage$.cells.get(22);
      if (linked == null) {
         try {
            linked = Linkage$.keep(22,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", double.class, -6669322239795292090L,
                  -454076452), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(22, null, error);
         }
      }
      return (double) linked.get();
   }

   private static long constant$22() {
      Linkage$ linked = Linkage$.cells.get(23);
      if (linked == null) {
         try {
            linked = Linkage$.keep(23,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", long.class, -1222350625949172869L,
                  859238473), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(23, null, error);
         }
      }
      return (long) linked.get();
   }

   private static double constant$23() {
      Linkage$ linked = Linkage$.cells.get(24);
      if (linked == null) {
         try {
            linked = Linkage$.keep(24,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", double.class, 4271163727070653213L,
                  -673738261), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(24, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$24() {
      Linkage$ linked = Linkage$.cells.get(25);
      if (linked == null) {
         try {
            linked = Linkage$.keep(25,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", double.class, -212274281894129376L,
                  2054034906), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(25, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$25() {
      Linkage$ linked = Linkage$.cells.get(26);
      if (linked == null) {
         try {
            linked = Linkage$.keep(26,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", double.class, -801079151583912571L,
                  1400853294), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(26, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$26() {
      Linkage$ linked = Linkage$.cells.get(27);
      if (linked == null) {
         try {
            linked = Linkage$.keep(27,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", double.class, 6158173949854701297L,
                  -151154524), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(27, null, error);
         }
      }
      return (double) linked.get();
   }

   private static long constant$27() {
      Linkage$ linked = Linkage$.cells.get(28);
      if (linked == null) {
         try {
            linked = Linkage$.keep(28,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", long.class, 2226712989026677388L,
                  931056216), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(28, null, error);
         }
      }
      return (long) linked.get();
   }

   private static double constant$28() {
      Linkage$ linked = Linkage$.cells.get(29);
      if (linked == null) {
         try {
            linked = Linkage$.keep(29,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", double.class, -1701275015749824435L,
                  1730040094), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(29, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$29() {
      Linkage$ linked = Linkage$.cells.get(30);
      if (linked == null) {
         try {
            linked = Linkage$.keep(30,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", double.class, -4018429219899216877L,
                  -179887356), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(30, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$30() {
      Linkage$ linked = Linkage$.cells.get(31);
      if (linked == null) {
         try {
            linked = Linkage$.keep(31,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", double.class, 7662325545807299157L,
                  -1755238909), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(31, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$31() {
      Linkage$ linked = Linkage$.cells.get(32);
      if (linked == null) {
         try {
            linked = Linkage$.keep(32,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", double.class, 2605675763922974360L,
                  -777651388), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(32, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$32() {
      Linkage$ linked = Linkage$.cells.get(33);
      if (linked == null) {
         try {
            linked = Linkage$.keep(33,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", double.class, -155681918367973249L,
                  576421588), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(33, null, error);
         }
      }
      return (double) linked.get();
   }

   private static long constant$33() {
      Linkage$ linked = Linkage$.cells.get(34);
      if (linked == null) {
         try {
            linked = Linkage$.keep(34,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", long.class, 5610738023147482536L,
                  -2136400198), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(34, null, error);
         }
      }
      return (long) linked.get();
   }

   private static double constant$34() {
      Linkage$ linked = Linkage$.cells.get(35);
      if (linked == null) {
         try {
            linked = Linkage$.keep(35,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", double.class, 7398367478304724897L,
                  309204760), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(35, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$35() {
      Linkage$ linked = Linkage$.cells.get(36);
      if (linked == null) {
         try {
            linked = Linkage$.keep(36,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", double.class, 3707370825554884377L,
                  -6182208), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(36, null, error);
         }
      }
      return (double) linked.get();
   }

   private static long constant$36() {
      Linkage$ linked = Linkage$.cells.get(37);
      if (linked == null) {
         try {
            linked = Linkage$.keep(37,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", long.class, -6696449138574942427L,
                  -1457637717), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(37, null, error);
         }
      }
      return (long) linked.get();
   }

   private static int constant$37() {
      Linkage$ linked = Linkage$.cells.get(38);
      if (linked == null) {
         try {
            linked = Linkage$.keep(38,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", int.class, -4137738444378250808L,
                  1770660578), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(38, null, error);
         }
      }
      return (int) linked.get();
   }

   private static double constant$38() {
      Linkage$ linked = Linkage$.cells.get(39);
      if (linked == null) {
         try {
            linked = Linkage$.keep(39,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", double.class, 2878212358825958223L,
                  -1603021189), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(39, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$39() {
      Linkage$ linked = Linkage$.cells.get(40);
      if (linked == null) {
         try {
            linked = Linkage$.keep(40,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", double.class, 977003181787016134L,
                  -1213873649), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(40, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$40() {
      Linkage$ linked = Linkage$.cells.get(41);
      if (linked == null) {
         try {
            linked = Linkage$.keep(41,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", double.class, -4289131234154838063L,
                  538241032), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(41, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$41() {
      Linkage$ linked = Linkage$.cells.get(42);
      if (linked == null) {
         try {
            linked = Linkage$.keep(42,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", double.class, 4945868642811293105L,
                  -107667025), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(42, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$42() {
      Linkage$ linked = Linkage$.cells.get(43);
      if (linked == null) {
         try {
            linked = Linkage$.keep(43,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "b", double.class, -2726025155251114942L,
                  -1628337638), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(43, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$43() {
      Linkage$ linked = Linkage$.cells.get(44);
      if (linked == null) {
         try {
            linked = Linkage$.keep(44,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "d", double.class, -6403966672239901525L,
                  -1837792524), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(44, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$44() {
      Linkage$ linked = Linkage$.cells.get(45);
      if (linked == null) {
         try {
            linked = Linkage$.keep(45,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", double.class, 890648136923010902L,
                  -1694597902), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(45, null, error);
         }
      }
      return (double) linked.get();
   }

   private static long constant$45() {
      Linkage$ linked = Linkage$.cells.get(46);
      if (linked == null) {
         try {
            linked = Linkage$.keep(46,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", long.class, 4616476930525659976L,
                  -902312223), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(46, null, error);
         }
      }
      return (long) linked.get();
   }

   private static double constant$46() {
      Linkage$ linked = Linkage$.cells.get(47);
      if (linked == null) {
         try {
            linked = Linkage$.keep(47,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "c", double.class, 4885409912859462031L,
                  -582717805), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(47, null, error);
         }
      }
      return (double) linked.get();
   }

   private static double constant$47() {
      Linkage$ linked = Linkage$.cells.get(48);
      if (linked == null) {
         try {
            linked = Linkage$.keep(48,
                  Linkage$.constant(handle$0(), MethodHandles.lookup(), "a", double.class, -3846283947960695428L,
                  533825474), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(48, null, error);
         }
      }
      return (double) linked.get();
   }

   /**
    * Immutable record of one link attempt, holding either a value or the LinkageError that
    * replaced it, shared through a fixed table of cells indexed by caller.
    */
   private static final class Linkage$ {
      /**
       * 49 cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 48 hold the 48
       * constants; a null cell means not yet linked.
       */
      static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(49);
      final Object value;
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Publishes a result for a cell at most once. compareAndSet succeeds only while the cell is
       * null, and the return re-reads the cell, so a caller that lost a race gets the winner's
       * result and its own is dropped. Failures are stored exactly like values, so a failed link
       * is never retried.
       */
      static Linkage$ keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage$(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the stored error on every call, so a cell that failed to link fails the same way
       * each time.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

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
       * Runs a bootstrap for a constant, where arguments[2] is the result type. Passing the
       * bootstrap's Object result through MethodHandles.identity for that type with invoke
       * converts it, unboxing to a primitive when the type is one. The result is then returned as
       * Object again, boxed if primitive.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Rejects a bootstrap that cannot take a Lookup as its first argument by throwing
            // BootstrapMethodError, which the catch below rethrows unchanged.
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Converts a reflective lookup failure into a LinkageError. A LinkageError cause is returned
       * as is; otherwise the error type follows the exception type, defaulting to
       * IncompatibleClassChangeError, and carries the original message.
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
         // The new error's cause is the exception's own cause when it has one, else the exception
         // itself, so the reflective failure's stack trace is kept.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
