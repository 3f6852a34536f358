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
 * Components: inner supplies base positions, one per cycle in the split mode. metric supplies the
 * float value per tick and, through getEnd(), the cycle length used to split ticks. reversed hands
 * ticks and values straight to inner. style.phase drives the vertical offset, and style also
 * builds the Interpolator. fixedAngle suppresses interpolator offsets. transforms run in list
 * order after every other offset. As a record, equals and hashCode cover all six components, the
 * transform list included.
 */
public record TransformedSegment(Series inner, FloatSet metric, boolean reversed, MotionParams style, boolean fixedAngle, List<Transform> transforms) implements Series {
   /**
    * Convenience form with no transforms; it delegates to the canonical constructor, which copies
    * the empty list the same way as any other.
    */
   public TransformedSegment(Series inner, FloatSet metric, boolean reversed, MotionParams style, boolean fixedAngle) {
      this(inner, metric, reversed, style, fixedAngle, List.of());
   }

   public TransformedSegment(Series inner, FloatSet metric, boolean reversed, MotionParams style, boolean fixedAngle, List<Transform> transforms) {
      // List.copyOf makes an unmodifiable copy, so later edits to the caller's list cannot reach
      // this segment. It throws NullPointerException for a null list or any null element, before
      // any field is assigned. The copy is what the transforms() accessor hands out, and what
      // depth(), writeOffsetPoint and expandBounds iterate.
      List<Transform> ownedTransforms = List.copyOf(transforms);
      this.inner = inner;
      this.metric = metric;
      this.reversed = reversed;
      this.style = style;
      this.fixedAngle = fixedAngle;
      this.transforms = ownedTransforms;
   }

   /**
    * True only in the non-reversed mode when the inner series ends past cycleStep(). A reversed
    * segment is never degenerate, whatever its inner series reports.
    */
   boolean isDegenerate() {
      boolean degenerate;
      if (!this.reversed && this.inner.end() > cycleStep()) {
         if (branchGuard() == 0) {
            while (loopGuard() != 0) {
            }
         }
         degenerate = true;
      } else {
         degenerate = false;
         if (exitGuard() != 0) {
            return degenerate;
         }
      }

      while (flowGuard() != 0) {
      }

      return degenerate;
   }

   /**
    * Length in ticks. A reversed segment shares the inner timeline, so the inner end comes back
    * unchanged. Otherwise each inner cycle spans metric.getEnd() ticks, so inner end 3 with metric
    * end 4 gives 12. The product is not range-checked and wraps silently on long overflow.
    */
   @Override
   public long end() {
      long length;
      if (this.reversed) {
         if (branchGuard() == 0) {
            while (exitGuard() != 0) {
            }
         }
         length = this.inner.end();
      } else {
         length = this.inner.end() * this.metric.getEnd();
         if (flowGuard() != 0) {
            return length;
         }
      }

      while (loopGuard() != 0) {
      }

      return length;
   }

   /**
    * In the non-reversed mode, an inner series whose end equals singleCycle() makes the segment
    * start at metric.getEnd(). Every other case, reversed included, reports inner.start()
    * unchanged.
    */
   @Override
   public long start() {
      long start;
      resolved: {
         if (!this.reversed) {
            if (branchGuard() == 0) {
               while (branchGuard() != 0) {
               }
            }
            if (this.inner.end() == singleCycle()) {
               if (exitGuard() == 0) {
                  while (exitGuard() != 0) {
                  }
               }
               start = this.metric.getEnd();
               break resolved;
            }
         }
         start = this.inner.start();
         if (flowGuard() != 0) {
            return start;
         }
      }

      while (loopGuard() != 0) {
      }

      return start;
   }

   /**
    * Each stored transform adds one level on top of the inner depth, so inner depth 2 with three
    * transforms gives 5.
    */
   @Override
   public int depth() {
      return this.inner.depth() + this.transforms.size();
   }

   /**
    * Allocates a fresh buffer on each call and fills it through writePoint, with an interpolator
    * built from style. The third coordinate is read back from index zIndex(), the slot
    * writeOffsetPoint writes it to.
    */
   @Override
   public Vec3 sampleAt(long ticks, StepCounter stats) {
      double[] point = new double[pointSize()];
      this.writePoint(ticks, point, Interpolator.of(this.style), stats);
      return new Vec3(point[0], point[1], point[zIndex()]);
   }

   /**
    * Builds the interpolator and the inner reader once per reader and captures them. The returned
    * reader makes the same three-way choice as writePoint, but takes base positions from the inner
    * reader instead of calling inner.sampleAt.
    */
   @Override
   public BlockReader reader(StepCounter stats) {
      Interpolator ip = Interpolator.of(this.style);
      BlockReader innerReader = this.inner.reader(stats);
      // Allocated once and overwritten by every call of the returned reader, so a value read from
      // it holds only until the next call. The reversed and still branches read z from zSlot();
      // the split branch reads it from zIndex().
      double[] xyz = new double[bufferSize()];
      return (t, out) -> {
         // Reversed: the inner position and the inner value are both taken at the same tick t, and
         // the metric is not read.
         if (this.reversed) {
            if (loopGuard() == 0) {
               while (exitGuard() != 0) {
               }
            }
            innerReader.read(t, xyz);
            this.writeOffsetPoint(xyz[0], xyz[1], xyz[zSlot()], this.inner.valueAt(t, stats), ip, out);
         } else if (this.inner.end() == stillEnd()) {
            if (flowGuard() == 0) {
               while (flowGuard() != 0) {
               }
            }
            innerReader.read(originTick(), xyz);
            this.writeOffsetPoint(xyz[0], xyz[1], xyz[zSlot()], this.metric.floatAt(t, stats), ip, out);
         } else {
            // Split mode: with metric end 4 and t = 10, the inner reader gets cycle 2 and the
            // metric gets index 2. A metric end of zero makes the long division throw
            // ArithmeticException.
            long end = this.metric.getEnd();
            innerReader.read(t / end, xyz);
            this.writeOffsetPoint(xyz[0], xyz[1], xyz[zIndex()], this.metric.floatAt(t % end, stats), ip, out);
         }
      };
   }

   /**
    * Picks the mode from reversed and inner.end() on each call, finds the base position and the
    * float value for that mode, and hands both to writeOffsetPoint, which fills out.
    */
   private void writePoint(long ticks, double[] out, Interpolator ip, StepCounter stats) {
      if (this.reversed) {
         if (exitGuard() == 0) {
            while (branchGuard() != 0) {
            }
         }
         // Reversed: the float passed on is the inner series' own value at ticks, so the metric is
         // not consulted.
         Vec3 sample = this.inner.sampleAt(ticks, stats);
         this.writeOffsetPoint(sample.x(), sample.y(), sample.z(), this.inner.valueAt(ticks, stats), ip, out);
      } else if (this.inner.end() == stillEnd()) {
         if (flowGuard() == 0) {
            while (flowGuard() != 0) {
            }
         }
         // Still inner: one origin sample serves every tick, and only the metric value varies with
         // ticks.
         Vec3 origin = this.inner.sampleAt(originTick(), stats);
         this.writeOffsetPoint(origin.x(), origin.y(), origin.z(), this.metric.floatAt(ticks, stats), ip, out);
      } else {
         // Split mode: ticks / end selects the inner cycle and ticks % end the metric index, so
         // end 5 and ticks 17 give cycle 3 and index 2. Negative ticks give a negative remainder,
         // because Java's % keeps the sign of the dividend.
         long end = this.metric.getEnd();
         Vec3 base = this.inner.sampleAt(ticks / end, stats);
         this.writeOffsetPoint(base.x(), base.y(), base.z(), this.metric.floatAt(ticks % end, stats), ip, out);
         if (loopGuard() != 0) {
            return;
         }
      }

      while (loopGuard() != 0) {
      }
   }

   /**
    * Applies the offset stages to one base point in a fixed order: phase shift, near-axis snap,
    * small-y replacement, interpolator offset, then transforms. It writes x, y and z into out[0],
    * out[1] and out[zIndex()]. expandBounds repeats these stages on whole boxes, so a change to a
    * stage here has a counterpart there.
    */
   private void writeOffsetPoint(double x, double y, double z, float t, Interpolator ip, double[] out) {
      // Phase 0 skips the whole shift. Otherwise y moves by CurveSolver.scaleStep(phase, t), so
      // the vertical offset depends on the float passed in, while x and z get fixed shifts.
      if (this.style.phase != 0) {
         if (exitGuard() == 0) {
            while (flowGuard() != 0) {
            }
         }
         x += xShift();
         y += CurveSolver.scaleStep(this.style.phase, t);
         z += zShift();
      }

      nearAxis: {
         // Tested on the already shifted x and z. A point whose squared horizontal distance is
         // under axisRadiusSquared() has x and z replaced by fixed values, so its horizontal
         // position is discarded.
         if (x * x + z * z < axisRadiusSquared()) {
            x = baseOffset();
            z = xShift();
            if (loopGuard() != 0) {
               break nearAxis;
            }
         }

         while (exitGuard() != 0) {
         }
      }

      // A y whose magnitude is under yEpsilon() is replaced by yFallback(). This runs after the
      // phase shift and before the interpolator adds its own offset.
      if (Math.abs(y) < yEpsilon()) {
         y = yFallback();
      }

      angled: {
         // fixedAngle or a disabled interpolator leaves the point as it is. Otherwise x and z each
         // get the interpolator offset at float t, on axis 0 for x and axis zAxis() for z, and y
         // gets baseOffset().
         if (!this.fixedAngle && ip.enabled) {
            if (branchGuard() == 0) {
               while (branchGuard() != 0) {
               }
            }
            x += ip.offsetAt(0, t);
            y += baseOffset();
            z += ip.offsetAt(zAxis(), t);
            if (loopGuard() != 0) {
               break angled;
            }
         }

         while (flowGuard() != 0) {
         }
      }

      // With no transforms, this block and its Vec3 allocation are skipped.
      if (!this.transforms.isEmpty()) {
         if (exitGuard() == 0) {
            while (loopGuard() != 0) {
            }
         }

         Vec3 point = new Vec3(x, y, z);

         // Applied in list order, each to the previous result. transform() appends, so the most
         // recently added transform runs last.
         for (Transform transform : this.transforms) {
            point = transform.apply(point);
         }

         x = point.x();
         y = point.y();
         z = point.z();
         if (branchGuard() != 0) {
            out[0] = x;
            out[1] = y;
            out[zIndex()] = z;
            return;
         }
      }

      while (loopGuard() != 0) {
      }

      // Only indices 0, 1 and zIndex() are written. Any other slot of out keeps whatever the
      // caller left there.
      out[0] = x;
      out[1] = y;
      out[zIndex()] = z;
   }

   /**
    * Reversed defers to inner.first(). A non-reversed segment over an inner series ending at
    * singleCycle() reports metric.getSize(). Any other case reports end(), which in that branch is
    * inner.end() * metric.getEnd().
    */
   @Override
   public long first() {
      if (this.reversed) {
         return this.inner.first();
      }
      if (this.inner.end() == singleCycle()) {
         if (exitGuard() == 0) {
            while (branchGuard() != 0) {
            }
         }
         return this.metric.getSize();
      }
      return this.end();
   }

   /**
    * Bounding box of the points from startTicks to endTicks, using the same modes as writePoint.
    * The reversed and still cases seed expandBounds with an inner box or a single origin point,
    * plus the float values at both ends. The split case first bounds the inner cycles involved,
    * then widens that box by metric values. Null comes back when the split case covers no metric
    * index.
    */
   @Override
   public BoundingBox2 rangeAt(long startTicks, long endTicks, StepCounter stats) {
      if (this.reversed) {
         if (loopGuard() == 0) {
            while (loopGuard() != 0) {
            }
         }

         // inner.valuesAt gives the float values at the two end ticks. They take the place of
         // metric values, because a reversed segment takes its values from inner.
         float[] endpoints = this.inner.valuesAt(startTicks, endTicks, stats);
         return expandBounds(this.inner.rangeAt(startTicks, endTicks, stats), endpoints[0], endpoints[1]);
      }
      // Still inner: the single origin point becomes a zero-size seed box, which is then widened
      // by the metric values at startTicks and endTicks, taken as given without modulo.
      if (this.inner.end() == stillEnd()) {
         if (flowGuard() == 0) {
            while (flowGuard() != 0) {
            }
         }

         Vec3 origin = this.inner.sampleAt(originTick(), stats);
         return expandBounds(
            new BoundingBox2(origin.x(), origin.x(), origin.y(), origin.y(), origin.z(), origin.z()),
            this.metric.floatAt(startTicks, stats),
            this.metric.floatAt(endTicks, stats)
         );
      }
      // last splits the metric indices in two. Indices below it are covered by one expandBounds
      // call over the floats at their two ends, and indices from last upward are visited one at a
      // time.
      long end = this.metric.getEnd();
      long last = this.metric.getSize();
      // Ticks map to inner cycles by integer division. With end 10, ticks 23 to 27 both fall in
      // cycle 2 and take the single-cycle path with phases 3 and 7. Ticks 23 to 41 span cycles 2
      // to 4 and go to boundsFrom.
      long startCycle = startTicks / end;
      long endCycle = endTicks / end;
      BoundingBox2 bounds = this.boundsOfWhole(startCycle, endCycle, stats);
      if (startCycle == endCycle) {
         if (branchGuard() == 0) {
            while (flowGuard() != 0) {
            }
         }

         long startPhase = startTicks % end;
         long endPhase = endTicks % end;
         // The endpoint pair stands only for indices up to last - tickStep(). Any endPhase beyond
         // that is handled by the per-index loop below.
         long partialEnd = Math.min(endPhase, last - tickStep());
         BoundingBox2 partial;
         head: {
            // When startPhase is past partialEnd there is no range part, so partial stays null and
            // only the loop adds to the result.
            if (startPhase <= partialEnd) {
               if (loopGuard() == 0) {
                  while (branchGuard() != 0) {
                  }
               }
               partial = expandBounds(bounds, this.metric.floatAt(startPhase, stats), this.metric.floatAt(partialEnd, stats));
            } else {
               partial = null;
               if (branchGuard() != 0) {
                  break head;
               }
            }

            while (loopGuard() != 0) {
            }
         }

         BoundingBox2 accumulated = partial;

         // Starts at the later of last and startPhase, and unions one zero-width expansion per
         // visited index, up to endPhase inclusive. With no range part, the first visited index
         // seeds the result; with neither part the method returns null.
         for (long k = Math.max(startPhase, last); k <= endPhase; k += tickStep()) {
            float v = this.metric.floatAt(k, stats);
            BoundingBox2 perK = expandBounds(bounds, v, v);
            accumulated = accumulated == null ? perK : accumulated.union(perK);
         }

         return accumulated;
      }
      // A span over several cycles widens the cycle bounds by the whole metric, not only by the
      // indices inside the tick span.
      return this.boundsFrom(bounds, stats);
   }

   /**
    * Box of the inner base positions for cycles firstCycle through lastCycle, inclusive. Cycles
    * before inner.first() are bounded by one inner.rangeAt query, and cycles from inner.first() on
    * are sampled one at a time. The two parts are unioned, and null comes back when neither covers
    * a cycle.
    */
   BoundingBox2 boundsOfWhole(long firstCycle, long lastCycle, StepCounter stats) {
      // Caps the range query at lastCycle and at inner.first() less singleCycle(), so it stops
      // short of where per-cycle sampling begins.
      long wholeCeiling = Math.min(lastCycle, this.inner.first() - singleCycle());
      BoundingBox2 b;
      whole: {
         if (firstCycle <= wholeCeiling) {
            if (exitGuard() == 0) {
               while (branchGuard() != 0) {
               }
            }
            b = this.inner.rangeAt(firstCycle, wholeCeiling, stats);
         } else {
            b = null;
            if (exitGuard() != 0) {
               break whole;
            }
         }

         while (flowGuard() != 0) {
         }
      }

      // Per-cycle samples start at the later of firstCycle and inner.first() and step by
      // cycleStep() up to lastCycle inclusive. Each sample is a zero-size box unioned into b, or
      // it becomes b when b is still null.
      for (long p = Math.max(firstCycle, this.inner.first()); p <= lastCycle; p += cycleStep()) {
         Vec3 origin = this.inner.sampleAt(p, stats);
         BoundingBox2 atOrigin = new BoundingBox2(origin.x(), origin.x(), origin.y(), origin.y(), origin.z(), origin.z());
         b = b == null ? atOrigin : b.union(atOrigin);
      }

      return b;
   }

   /**
    * Widens seed over the entire metric. Indices from firstTick() to last - tickStep() go through
    * one expandBounds call over their two end values. Each index from last up to, but not
    * including, metric.getEnd() is then added on its own. The result is null only when last is at
    * or below rangeFloor() and last is not below getEnd().
    */
   BoundingBox2 boundsFrom(BoundingBox2 seed, StepCounter stats) {
      long end = this.metric.getEnd();
      long last = this.metric.getSize();
      BoundingBox2 b;
      head: {
         if (last > rangeFloor()) {
            if (branchGuard() == 0) {
               while (branchGuard() != 0) {
               }
            }
            b = expandBounds(seed, this.metric.floatAt(firstTick(), stats), this.metric.floatAt(last - tickStep(), stats));
         } else {
            b = null;
            if (flowGuard() != 0) {
               break head;
            }
         }

         while (exitGuard() != 0) {
         }
      }

      // One zero-width expansion per remaining index, unioned in ascending order. With no range
      // part, the first index here seeds b.
      for (long p = last; p < end; p += cycleStep()) {
         float v = this.metric.floatAt(p, stats);
         BoundingBox2 atPos = expandBounds(seed, v, v);
         b = b == null ? atPos : b.union(atPos);
      }

      return b;
   }

   /**
    * Interval counterpart of writeOffsetPoint. From a seed box of base positions and the floats at
    * the two ends of a stretch, it builds a box by running the same stages in the same order:
    * near-axis handling, phase shift of y, small-y replacement, interpolator shifts, then each
    * transform applied to the box through BoxTransforms. The interpolator is rebuilt from style on
    * each call.
    */
   BoundingBox2 expandBounds(BoundingBox2 seed, float firstMetricValue, float lastMetricValue) {
      Interpolator ip = Interpolator.of(this.style);
      double cMin = seed.minX();
      double cMax = seed.maxX();
      double zCMin = seed.minZ();
      double zCMax = seed.maxZ();
      // CurveSolver turns each horizontal interval of the seed into a low and a high magnitude.
      // The squared sums below are compared with the radius constants to choose, for each side of
      // the box, between a fixed value and the seed bound.
      double minMag = CurveSolver.minMagnitude(cMin, cMax);
      double maxMag = CurveSolver.maxMagnitude(cMin, cMax);
      double minMagZ = CurveSolver.minMagnitude(zCMin, zCMax);
      double maxMagZ = CurveSolver.maxMagnitude(zCMin, zCMax);
      double minDist2 = minMag * minMag + minMagZ * minMagZ;
      double maxDistFromOrigin2 = maxMag * maxMag + maxMagZ * maxMagZ;
      double shiftXMin;
      // A box whose far squared distance is under innerRadiusSquared() gets a constant lower x. A
      // box whose near distance is under outerRadiusSquared() but whose far distance is not has
      // its lower x extended down to zShift() before baseOffset() is added.
      if (maxDistFromOrigin2 < innerRadiusSquared()) {
         if (branchGuard() == 0) {
            while (loopGuard() != 0) {
            }
         }
         shiftXMin = yFallback();
      } else {
         shiftXMin = (minDist2 < outerRadiusSquared() ? Math.min(cMin, zShift()) : cMin) + baseOffset();
      }

      double shiftXMax;
      // Upper x follows the same pattern: a constant when the whole box is within
      // outerRadiusSquared(), otherwise the seed maximum, raised to at least zShift() when the box
      // comes within axisRadiusSquared(), plus yFallback().
      if (maxDistFromOrigin2 < outerRadiusSquared()) {
         if (loopGuard() == 0) {
            while (loopGuard() != 0) {
            }
         }
         shiftXMax = yFallback();
      } else {
         shiftXMax = (minDist2 < axisRadiusSquared() ? Math.max(cMax, zShift()) : cMax) + yFallback();
      }

      double shiftZMin;
      // Lower z becomes a constant when the box lies within axisRadiusSquared(). Otherwise it is
      // the seed minimum, lowered to baseOffset() when the box comes within outerRadiusSquared(),
      // plus zShift().
      if (maxDistFromOrigin2 < axisRadiusSquared()) {
         shiftZMin = xShift();
      } else {
         double min;
         if (minDist2 < outerRadiusSquared()) {
            if (loopGuard() == 0) {
               while (branchGuard() != 0) {
               }
            }
            min = Math.min(zCMin, baseOffset());
         } else {
            min = zCMin;
         }
         shiftZMin = min + zShift();
      }

      // Upper z uses outerRadiusSquared() for both tests: a constant for a box wholly inside,
      // otherwise the seed maximum raised to at least xShift() when partly inside, plus
      // baseOffset().
      double shiftZMax = maxDistFromOrigin2 < outerRadiusSquared()
         ? yFallback()
         : (minDist2 < outerRadiusSquared() ? Math.max(zCMax, xShift()) : zCMax) + baseOffset();
      double z0;
      lower: {
         // Phase 0 gives constant vertical shifts for both ends. Otherwise z0 and z1 are the phase
         // shifts at the first and last floats.
         if (this.style.phase == 0) {
            if (loopGuard() == 0) {
               while (flowGuard() != 0) {
               }
            }
            z0 = xShift();
         } else {
            z0 = CurveSolver.scaleStep(this.style.phase, firstMetricValue);
            if (flowGuard() != 0) {
               break lower;
            }
         }

         while (branchGuard() != 0) {
         }
      }

      double z1 = this.style.phase == 0 ? baseOffset() : CurveSolver.scaleStep(this.style.phase, lastMetricValue);
      // The smaller of the two shifts widens the bottom and the larger widens the top, so their
      // order does not matter. Shifts 2 and -1 on a seed y range of 0 to 5 give -1 to 7.
      double ymC0 = seed.minY() + Math.min(z0, z1);
      double ymC1 = seed.maxY() + Math.max(z0, z1);
      // An end within yBoundEpsilon() of zero is replaced before a fixed shift is added to each
      // side, the interval form of the small-y step in writeOffsetPoint.
      double ymin = (Math.abs(ymC0) < yBoundEpsilon() ? yFallback() : ymC0) + zShift();
      double ymax = (Math.abs(ymC1) < yBoundEpsilon() ? xShift() : ymC1) + yFallback();
      double ixMin;
      // With the interpolator on and fixedAngle off, the lower x side gets ip.shiftAt over the two
      // floats. Otherwise lower x keeps its shifted seed value.
      if (!this.fixedAngle) {
         if (flowGuard() == 0) {
            while (loopGuard() != 0) {
            }
         }
         if (ip.enabled) {
            ixMin = shiftXMin + ip.shiftAt(0, firstMetricValue, lastMetricValue);
         } else {
            ixMin = shiftXMin;
         }
      } else {
         ixMin = shiftXMin;
      }

      // Upper x uses offsetAt on axis 0. Lower z uses shiftAt on axis pairSize(), and upper z uses
      // offsetAt on axis zAxis(), each over the same two floats.
      double ixMax = !this.fixedAngle && ip.enabled ? shiftXMax + ip.offsetAt(0, firstMetricValue, lastMetricValue) : shiftXMax;
      double izMin = !this.fixedAngle && ip.enabled ? shiftZMin + ip.shiftAt(pairSize(), firstMetricValue, lastMetricValue) : shiftZMin;
      double izMax = !this.fixedAngle && ip.enabled ? shiftZMax + ip.offsetAt(zAxis(), firstMetricValue, lastMetricValue) : shiftZMax;
      BoundingBox2 result = new BoundingBox2(ixMin, ixMax, ymin, ymax, izMin, izMax);

      // Each transform maps the whole box in list order, the same order writeOffsetPoint uses for
      // points.
      for (Transform transform : this.transforms) {
         result = BoxTransforms.applyTo(result, transform);
      }

      return result;
   }

   /**
    * Largest step allowed for the given pose. It starts at stepLimit() and can only shrink, by a
    * cap from the interpolation axis and a cap from the vertical range. Any transform
    * short-circuits to the fixed transformedStep() without looking at the pose.
    */
   double maxStep(PointSet pose) {
      if (!this.transforms.isEmpty()) {
         if (flowGuard() == 0) {
            while (branchGuard() != 0) {
            }
         }

         return transformedStep();
      }
      Interpolator ip = Interpolator.of(this.style);
      double step = stepLimit();
      if (!this.fixedAngle && ip.enabled) {
         if (flowGuard() == 0) {
            while (exitGuard() != 0) {
            }
         }

         // The pose range along the interpolation axis, divided by the absolute axis scale, caps
         // the step: range 2 to 8 with scale 3 allows at most 2. A missing range, or a scale not
         // above baseOffset(), leaves this cap off.
         int axis = ip.axis();
         double[] range = axis == 0 ? pose.xs() : pose.zs();
         double maxAxisScale = Math.abs(ip.scaleAt(axis));
         if (range != null && maxAxisScale > baseOffset()) {
            step = Math.min(step, (range[1] - range[0]) / maxAxisScale);
         }
      }

      vertical: {
         if (this.style.phase != 0) {
            if (loopGuard() == 0) {
               while (branchGuard() != 0) {
               }
            }
            if (pose.ys() != null) {
               if (flowGuard() == 0) {
                  while (exitGuard() != 0) {
                  }
               }

               double[] range = pose.ys();
               // The vertical cap applies only when the y range lies wholly on one side of
               // zShift(). The labelled break skips it when range[0] <= zShift() <= range[1].
               if (!(range[0] > zShift())) {
                  if (branchGuard() == 0) {
                     while (exitGuard() != 0) {
                     }
                  }
                  if (!(range[1] < zShift())) {
                     break vertical;
                  }
               }
               // Range width over verticalDivisor(). The step returned is the smallest of
               // stepLimit(), the horizontal cap and this one.
               step = Math.min(step, (range[1] - range[0]) / verticalDivisor());
               if (loopGuard() != 0) {
                  return step;
               }
            }
         }
      }

      while (exitGuard() != 0) {
      }

      return step;
   }

   /**
    * Tests whether the base point (cx, cy, cz) can land inside pose for some metric value, by
    * running the offsets of writeOffsetPoint backwards. Any transform makes it return true without
    * testing. A null range in pose leaves that axis unconstrained.
    */
   boolean fitsWithin(double cx, double cy, double cz, PointSet pose) {
      if (!this.transforms.isEmpty()) {
         if (loopGuard() == 0) {
            while (exitGuard() != 0) {
            }
         }

         return true;
      }
      Interpolator ip = Interpolator.of(this.style);
      // The near-axis test here uses the raw coordinates against originRadiusSquared(). A point
      // that passes it has both horizontal coordinates replaced by constants; any other point gets
      // fixed shifts added.
      boolean zero = cx * cx + cz * cz < originRadiusSquared();
      double shiftX = zero ? zShift() : cx + zShift();
      double shiftZ;
      shifted: {
         if (zero) {
            shiftZ = yFallback();
         } else {
            shiftZ = cz + baseOffset();
            if (exitGuard() != 0) {
               break shifted;
            }
         }

         while (branchGuard() != 0) {
         }
      }

      if (!this.fixedAngle && ip.enabled) {
         int axis = ip.axis();
         double[] range;
         if (axis == 0) {
            if (branchGuard() == 0) {
               while (flowGuard() != 0) {
               }
            }
            range = pose.xs();
         } else {
            range = pose.zs();
         }
         // With interpolation, the pose interval on the interpolation axis is solved for the
         // metric value: subtract the shifted base, widen by a tolerance, and divide by the axis
         // scale s. A scale equal to xShift() skips the test entirely.
         double s = ip.scaleAt(axis);
         if (range != null && s != xShift()) {
            double base = axis == 0 ? shiftX : shiftZ;
            double lo = range[0] - base;
            double hi = range[1] - base;
            // The tolerance grows with the magnitudes involved: relativeTolerance() times the sum
            // of toleranceBase(), |base| and the larger end of the range.
            double absMax = relativeTolerance() * (toleranceBase() + Math.abs(base) + Math.max(Math.abs(range[0]), Math.abs(range[1])));
            double solvedLo = (lo - absMax) / s;
            double solvedHi = (hi + absMax) / s;
            // Dividing by a negative scale reverses the ends. Range 4 to 10 with base 1 and s =
            // -3, ignoring tolerance, gives -1 and -3, so min is -3 and max is -1.
            double min = Math.min(solvedLo, solvedHi);
            double max = Math.max(solvedLo, solvedHi);
            // Rejects only when both tests fail. The first test fails when metric.getSize() is at
            // most originTick() or FloatSet.rangesOverlap fails. The second fails when the metric
            // has no value inside [min, max].
            if ((this.metric.getSize() <= originTick() || !FloatSet.rangesOverlap(min, max)) && !this.metric.containsInRange(min, max)) {
               return false;
            }
         }
      } else {
         // Without interpolation, the shifted x and z must lie inside the pose ranges, with both
         // ends inclusive.
         if (pose.xs() != null && (shiftX < pose.xs()[0] || pose.xs()[1] < shiftX)) {
            return false;
         }

         if (pose.zs() != null) {
            if (loopGuard() == 0) {
               while (loopGuard() != 0) {
               }
            }

            if (shiftZ < pose.zs()[0] || pose.zs()[1] < shiftZ) {
               return false;
            }
         }
      }

      if (pose.ys() != null) {
         double[] range = pose.ys();
         // Phase 0: the vertical position is cy plus baseOffset(), with a near-zero cy first
         // replaced by baseOffset(), and it is checked against the range inclusively.
         if (this.style.phase == 0) {
            double y;
            if (Math.abs(cy) < yBoundEpsilon()) {
               if (flowGuard() == 0) {
                  while (branchGuard() != 0) {
                  }
               }
               y = baseOffset();
            } else {
               y = cy;
            }
            double shiftY = y + baseOffset();
            if (shiftY < range[0] || range[1] < shiftY) {
               return false;
            }
         } else if (range[0] > xShift() || range[1] < zShift()) {
            // Solved like the horizontal case, with scale phaseScale() * phase. The tolerance adds
            // spreadTolerance() times the larger offset, plus spreadBase(), to the relative
            // magnitude term.
            double sy = phaseScale() * this.style.phase;
            double lo = range[0] - cy;
            double hi = range[1] - cy;
            double amplitudeSum = spreadBase() + Math.max(Math.abs(lo), Math.abs(hi));
            double absMax = spreadTolerance() * amplitudeSum + relativeTolerance() * (toleranceBase() + Math.abs(cy) + Math.max(Math.abs(range[0]), Math.abs(range[1])));
            double solvedLo = (lo - absMax) / sy;
            double solvedHi = (hi + absMax) / sy;
            double min = Math.min(solvedLo, solvedHi);
            double max = Math.max(solvedLo, solvedHi);
            overlap: {
               // An overlap found through rangesOverlap accepts the point at once. Without one,
               // the metric must hold a value inside [min, max].
               if (this.metric.getSize() > originTick()) {
                  if (FloatSet.rangesOverlap(min, max)) {
                     return true;
                  }
                  if (exitGuard() != 0) {
                     break overlap;
                  }
               }

               while (loopGuard() != 0) {
               }
            }

            if (!this.metric.containsInRange(min, max)) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Solves which metric indices let some point of segmentBox, after offsets, fall inside
    * segmentPose. The result is an array of length resultSize(): earliest index at [0], an end
    * index at [1] never below [0], and a flag in slot zSlot(). Null means no match. Horizontal and
    * vertical constraints each narrow the interval through searches that start from indexOfNearest
    * hints.
    */
   long[] solveRange(BoundingBox2 segmentBox, PointSet segmentPose, StepCounter stats) {
      // With transforms, no solving is tried. The whole span from rangeFloor() to getSize() is
      // returned, with the flag set from whether getSize() is below getEnd().
      if (!this.transforms.isEmpty()) {
         if (loopGuard() == 0) {
            while (flowGuard() != 0) {
            }
         }

         long[] allUnits = new long[resultSize()];
         allUnits[0] = rangeFloor();
         allUnits[1] = this.metric.getSize();
         allUnits[zIndex()] = this.metric.getSize() < this.metric.getEnd() ? singleCycle() : firstTick();
         return allUnits;
      }
      Interpolator ip = Interpolator.of(this.style);
      // The shifted box sides follow the same near-axis pattern as expandBounds. The vertical and
      // interpolator stages are left out here because they are solved below instead.
      double cMin = segmentBox.minX();
      double cMax = segmentBox.maxX();
      double zCMin = segmentBox.minZ();
      double zCMax = segmentBox.maxZ();
      double minMag = CurveSolver.minMagnitude(cMin, cMax);
      double maxMag = CurveSolver.maxMagnitude(cMin, cMax);
      double minMagZ = CurveSolver.minMagnitude(zCMin, zCMax);
      double maxMagZ = CurveSolver.maxMagnitude(zCMin, zCMax);
      double minDist2 = minMag * minMag + minMagZ * minMagZ;
      double maxDistFromOrigin2 = maxMag * maxMag + maxMagZ * maxMagZ;
      double shiftXMin;
      if (maxDistFromOrigin2 < axisRadiusSquared()) {
         shiftXMin = xShift();
      } else {
         double min;
         clampMin: {
            if (minDist2 < innerRadiusSquared()) {
               min = Math.min(cMin, baseOffset());
            } else {
               min = cMin;
               if (exitGuard() != 0) {
                  break clampMin;
               }
            }

            while (exitGuard() != 0) {
            }
         }
         shiftXMin = min + zShift();
      }

      double shiftXMax;
      if (maxDistFromOrigin2 < outerRadiusSquared()) {
         shiftXMax = baseOffset();
      } else {
         double max;
         clampMax: {
            if (minDist2 < outerRadiusSquared()) {
               max = Math.max(cMax, baseOffset());
            } else {
               max = cMax;
               if (branchGuard() != 0) {
                  break clampMax;
               }
            }

            while (exitGuard() != 0) {
            }
         }
         shiftXMax = max + zShift();
      }

      double shiftZMin = maxDistFromOrigin2 < axisRadiusSquared()
         ? yFallback()
         : (minDist2 < innerRadiusSquared() ? Math.min(zCMin, baseOffset()) : zCMin) + yFallback();
      double shiftZMax;
      clampZMax: {
         if (maxDistFromOrigin2 < originRadiusSquared()) {
            shiftZMax = yFallback();
         } else {
            shiftZMax = (minDist2 < originRadiusSquared() ? Math.max(zCMax, xShift()) : zCMax) + zShift();
            if (branchGuard() != 0) {
               break clampZMax;
            }
         }

         while (loopGuard() != 0) {
         }
      }

      // earliest starts at openTick() and latest at metric.getSize(). The constraints below raise
      // earliest with max and lower latest with min, except that a failed overlap test resets both
      // to rangeFloor() and openTick().
      long earliest = openTick();
      long latest = this.metric.getSize();
      // pastLine starts true only when getSize() is below getEnd(). It survives only if
      // containsInRange later confirms a match, and a surviving pastLine alone is enough for a
      // non-null result.
      boolean pastLine = latest < this.metric.getEnd();
      if (!this.fixedAngle && ip.enabled) {
         int axis = ip.axis();
         double[] range = axis == 0 ? segmentPose.xs() : segmentPose.zs();
         double s = ip.scaleAt(axis);
         if (range != null && s != xShift()) {
            double base;
            pickBase: {
               if (axis == 0) {
                  base = shiftXMin;
               } else {
                  base = shiftZMin;
                  if (flowGuard() != 0) {
                     break pickBase;
                  }
               }

               while (exitGuard() != 0) {
               }
            }

            // Takes the widest pairing: the box's upper shifted side against range[0] and its
            // lower side against range[1], each with its own tolerance, before dividing by s.
            double localBase = axis == 0 ? shiftXMax : shiftZMax;
            double lo = range[0] - localBase;
            double hi = range[1] - base;
            double absMax = relativeTolerance() * (toleranceBase() + Math.max(Math.abs(base), Math.abs(localBase)) + Math.max(Math.abs(range[0]), Math.abs(range[1])));
            double solvedLo = (lo - absMax) / s;
            double solvedHi = (hi + absMax) / s;
            double min = Math.min(solvedLo, solvedHi);
            double max = Math.max(solvedLo, solvedHi);
            // terminal needs both enough metric indices and a rangesOverlap hit. endsHere keeps
            // pastLine alive only when the metric also contains a solved value.
            boolean terminal = latest > originTick() && FloatSet.rangesOverlap(min, max);
            boolean endsHere = pastLine && this.metric.containsInRange(min, max);
            // No overlap: earliest and latest are reset to rangeFloor() and openTick(), and the
            // result then depends on pastLine.
            if (!terminal) {
               earliest = rangeFloor();
               latest = openTick();
            } else if (s > baseOffset()) {
               earliest = Math.max(earliest, this.metric.firstIndexWhereFrom(idx -> {
                  boolean reached;
                  if (localBase + ip.offsetAt(axis, idx) >= range[0]) {
                     if (flowGuard() == 0) {
                        while (exitGuard() != 0) {
                        }
                     }
                     reached = true;
                  } else {
                     reached = false;
                  }
                  return reached;
               }, this.metric.indexOfNearest(lo / s, stats), stats));
               latest = Math.min(latest, this.metric.firstIndexWhereFrom(idx -> {
                  boolean reached;
                  if (base + ip.offsetAt(axis, idx) > range[1]) {
                     if (flowGuard() == 0) {
                        while (branchGuard() != 0) {
                        }
                     }
                     reached = true;
                  } else {
                     reached = false;
                     if (loopGuard() != 0) {
                        return reached;
                     }
                  }

                  while (exitGuard() != 0) {
                  }

                  return reached;
               }, this.metric.indexOfNearest(hi / s, stats), stats));
            } else {
               // Any other scale swaps the roles. earliest is where the lower side has come down
               // to range[1] or below, and latest is where the upper side has dropped under
               // range[0], with hints swapped to match.
               earliest = Math.max(earliest, this.metric.firstIndexWhereFrom(idx -> {
                  boolean reached;
                  if (base + ip.offsetAt(axis, idx) <= range[1]) {
                     if (loopGuard() == 0) {
                        while (branchGuard() != 0) {
                        }
                     }
                     reached = true;
                  } else {
                     reached = false;
                  }
                  return reached;
               }, this.metric.indexOfNearest(hi / s, stats), stats));
               latest = Math.min(latest, this.metric.firstIndexWhereFrom(idx -> {
                  boolean reached;
                  if (localBase + ip.offsetAt(axis, idx) < range[0]) {
                     if (loopGuard() == 0) {
                        while (flowGuard() != 0) {
                        }
                     }
                     reached = true;
                  } else {
                     reached = false;
                     if (exitGuard() != 0) {
                        return reached;
                     }
                  }

                  while (branchGuard() != 0) {
                  }

                  return reached;
               }, this.metric.indexOfNearest(lo / s, stats), stats));
            }

            // Clears pastLine unless the solved interval matched within the metric, so the flag
            // reflects the horizontal constraint as well.
            if (!endsHere) {
               pastLine = false;
            }
         }
      } else {
         // Without interpolation, a shifted x or z interval that misses the pose range returns
         // null at once. Touching ends count as meeting.
         if (segmentPose.xs() != null && (shiftXMax < segmentPose.xs()[0] || segmentPose.xs()[1] < shiftXMin)) {
            return null;
         }

         if (segmentPose.zs() != null && (shiftZMax < segmentPose.zs()[0] || segmentPose.zs()[1] < shiftZMin)) {
            return null;
         }
      }

      vertical: {
         if (segmentPose.ys() != null) {
            double[] range = segmentPose.ys();
            double ymin = segmentBox.minY();
            double ymax = segmentBox.maxY();
            // Phase 0: the shifted y interval, with near-zero ends replaced, must meet the y range
            // or the method returns null. No index narrowing happens on this axis.
            if (this.style.phase == 0) {
               double shiftY = (Math.abs(ymin) < lowerYEpsilon() ? yFallback() : ymin) + xShift();
               if (!((Math.abs(ymax) < yEpsilon() ? yFallback() : ymax) + zShift() < range[0])) {
                  if (!(range[1] < shiftY)) {
                     break vertical;
                  }
                  if (loopGuard() != 0) {
                     return null;
                  }
               }

               while (flowGuard() != 0) {
               }

               return null;
            }

            int phase = this.style.phase;
            // With a phase and a surviving pastLine, the tail is re-checked only when the y range
            // lies outside the baseOffset() to yFallback() band. containsInRange on an interval
            // solved with scale risingScale() * phase then decides whether pastLine stays.
            if (pastLine && (range[0] > baseOffset() || range[1] < yFallback())) {
               double scale = risingScale() * phase;
               double lo = range[0] - ymax;
               double hi = range[1] - ymin;
               double amplitudeSum = toleranceBase() + Math.max(Math.abs(lo), Math.abs(hi));
               double absMax = spreadFactor() * amplitudeSum + magnitudeFactor() * (spreadBase() + Math.max(Math.abs(ymin), Math.abs(ymax)) + Math.max(Math.abs(range[0]), Math.abs(range[1])));
               double solvedLo = (lo - absMax) / scale;
               double solvedHi = (hi + absMax) / scale;
               double min = Math.min(solvedLo, solvedHi);
               double max = Math.max(solvedLo, solvedHi);
               pastLine = this.metric.containsInRange(min, max);
            }

            // Vertical narrowing runs only while a non-empty index interval remains.
            if (earliest < latest) {
               // Rising phase: earliest is the first index where the box top, shifted by
               // scaleStep, reaches range[0]. latest is the first index where the shifted box
               // bottom passes range[1]. Near-zero values are replaced before comparing, mirroring
               // the small-y step of writeOffsetPoint.
               if (phase > 0) {
                  earliest = Math.max(
                     earliest,
                     this.metric
                        .firstIndexWhereFrom(
                           idx -> {
                              double value = ymax + CurveSolver.scaleStep(phase, idx);
                              double valueNoZero;
                              nonZero: {
                                 if (Math.abs(value) < yBoundEpsilon()) {
                                    if (flowGuard() == 0) {
                                       while (exitGuard() != 0) {
                                       }
                                    }
                                    valueNoZero = zShift();
                                 } else {
                                    valueNoZero = value;
                                    if (flowGuard() != 0) {
                                       break nonZero;
                                    }
                                 }

                                 while (branchGuard() != 0) {
                                 }
                              }

                              boolean reached;
                              if (valueNoZero + baseOffset() >= range[0]) {
                                 if (branchGuard() == 0) {
                                    while (exitGuard() != 0) {
                                    }
                                 }
                                 reached = true;
                              } else {
                                 reached = false;
                                 if (loopGuard() != 0) {
                                    return reached;
                                 }
                              }

                              while (exitGuard() != 0) {
                              }

                              return reached;
                           },
                           this.metric.indexOfNearest((range[0] - ymax) / risingScale(), stats),
                           stats
                        )
                  );
                  latest = Math.min(
                     latest,
                     this.metric
                        .firstIndexWhereFrom(
                           idx -> {
                              double value = ymin + CurveSolver.scaleStep(phase, idx);
                              double valueNoZero;
                              nonZero: {
                                 if (Math.abs(value) < yEpsilon()) {
                                    if (branchGuard() == 0) {
                                       while (exitGuard() != 0) {
                                       }
                                    }
                                    valueNoZero = zShift();
                                 } else {
                                    valueNoZero = value;
                                    if (flowGuard() != 0) {
                                       break nonZero;
                                    }
                                 }

                                 while (exitGuard() != 0) {
                                 }
                              }

                              boolean reached;
                              if (valueNoZero + zShift() > range[1]) {
                                 if (flowGuard() == 0) {
                                    while (branchGuard() != 0) {
                                    }
                                 }
                                 reached = true;
                              } else {
                                 reached = false;
                              }
                              return reached;
                           },
                           this.metric.indexOfNearest((range[1] - ymin) / fallingScale(), stats),
                           stats
                        )
                  );
               } else {
                  // Falling phase mirrors this. earliest is where the shifted bottom has dropped
                  // to range[1] or below, and latest is where the shifted top has fallen under
                  // range[0]. The search hints use the reversed differences over risingScale() and
                  // fallingScale().
                  earliest = Math.max(
                     earliest,
                     this.metric
                        .firstIndexWhereFrom(
                           idx -> {
                              double value = ymin + CurveSolver.scaleStep(phase, idx);
                              double valueNoZero;
                              if (Math.abs(value) < lowerYEpsilon()) {
                                 if (loopGuard() == 0) {
                                    while (branchGuard() != 0) {
                                    }
                                 }
                                 valueNoZero = baseOffset();
                              } else {
                                 valueNoZero = value;
                              }

                              boolean reached;
                              if (valueNoZero + baseOffset() <= range[1]) {
                                 if (exitGuard() == 0) {
                                    while (exitGuard() != 0) {
                                    }
                                 }
                                 reached = true;
                              } else {
                                 reached = false;
                                 if (branchGuard() != 0) {
                                    return reached;
                                 }
                              }

                              while (loopGuard() != 0) {
                              }

                              return reached;
                           },
                           this.metric.indexOfNearest((ymin - range[1]) / risingScale(), stats),
                           stats
                        )
                  );
                  latest = Math.min(
                     latest,
                     this.metric
                        .firstIndexWhereFrom(
                           idx -> {
                              double value = ymax + CurveSolver.scaleStep(phase, idx);
                              double valueNoZero;
                              if (Math.abs(value) < upperYEpsilon()) {
                                 if (exitGuard() == 0) {
                                    while (loopGuard() != 0) {
                                    }
                                 }
                                 valueNoZero = yFallback();
                              } else {
                                 valueNoZero = value;
                              }

                              boolean reached;
                              if (valueNoZero + baseOffset() < range[0]) {
                                 if (loopGuard() == 0) {
                                    while (flowGuard() != 0) {
                                    }
                                 }
                                 reached = true;
                              } else {
                                 reached = false;
                                 if (branchGuard() != 0) {
                                    return reached;
                                 }
                              }

                              while (exitGuard() != 0) {
                              }

                              return reached;
                           },
                           this.metric.indexOfNearest((ymax - range[0]) / fallingScale(), stats),
                           stats
                        )
                  );
               }
            }
         }
      }

      // A non-empty interval or a surviving pastLine produces a result. The end index is clamped
      // to at least earliest, so earliest 7 with latest 3 gives 7 and 7.
      if (earliest < latest || pastLine) {
         long[] allUnits = new long[resultSize()];
         allUnits[0] = earliest;
         allUnits[1] = Math.max(earliest, latest);
         // The flag is tickStep() when pastLine held and firstTick() otherwise.
         allUnits[zSlot()] = pastLine ? tickStep() : firstTick();
         return allUnits;
      } else {
         return null;
      }
   }

   /**
    * Reversed passes the inner cursor through. Otherwise a cursor over the metric exists only when
    * the inner series ends at tickStep() and this segment's end() exceeds openTick(). Every other
    * case returns null.
    */
   @Override
   public Either cursor() {
      Either cursor;
      found: {
         if (this.reversed) {
            if (flowGuard() == 0) {
               while (branchGuard() != 0) {
               }
            }
            cursor = this.inner.cursor();
         } else {
            if (this.inner.end() == tickStep()) {
               if (loopGuard() == 0) {
                  while (loopGuard() != 0) {
                  }
               }
               if (this.end() > openTick()) {
                  if (flowGuard() == 0) {
                     while (flowGuard() != 0) {
                     }
                  }
                  cursor = Either.ofOther(this.metric);
                  break found;
               }
            }
            cursor = null;
            if (exitGuard() != 0) {
               return cursor;
            }
         }
      }

      while (exitGuard() != 0) {
      }

      return cursor;
   }

   /**
    * Reversed reads the inner value. Non-reversed values repeat per cycle at index ticks %
    * metric.getEnd(), so with end 4, tick 9 reads index 1. A zero end throws ArithmeticException.
    */
   @Override
   public float valueAt(long ticks, StepCounter stats) {
      float value;
      if (this.reversed) {
         value = this.inner.valueAt(ticks, stats);
      } else {
         value = this.metric.floatAt(ticks % this.metric.getEnd(), stats);
         if (branchGuard() != 0) {
            return value;
         }
      }

      while (loopGuard() != 0) {
      }

      return value;
   }

   /**
    * Values at the two ends of a span, each reduced modulo the metric end as in valueAt. The array
    * length comes from pairSize(), and only indices 0 and 1 are filled.
    */
   @Override
   public float[] valuesAt(long startTicks, long endTicks, StepCounter stats) {
      if (this.reversed) {
         return this.inner.valuesAt(startTicks, endTicks, stats);
      } else {
         float[] values = new float[pairSize()];
         values[0] = this.metric.floatAt(startTicks % this.metric.getEnd(), stats);
         values[1] = this.metric.floatAt(endTicks % this.metric.getEnd(), stats);
         return values;
      }
   }

   /**
    * Returns a new segment with transform appended after the existing ones. This segment stays
    * unchanged, and the canonical constructor copies the new list again, rejecting a null
    * transform.
    */
   @Override
   public TransformedSegment transform(Transform transform) {
      // Sized for the old transforms plus one, so adding does not grow the list.
      List<Transform> updatedTransforms = new ArrayList<>(this.transforms.size() + 1);
      updatedTransforms.addAll(this.transforms);
      updatedTransforms.add(transform);
      return new TransformedSegment(this.inner, this.metric, this.reversed, this.style, this.fixedAngle, updatedTransforms);
   }

   // Each constant is decoded once through the bootstrap method and cached in its own slot.
   private static long cycleStep() {
      // Slot 0 of LinkCache.cells. A null slot means the constant has not been resolved yet. The
      // lookup passed on is this class's own, and the name, type and two numbers go to the
      // bootstrap unchanged.
      LinkCache linked = LinkCache.cells.get(0);
      if (linked == null) {
         try {
            // If two threads resolve at the same moment, compareAndSet inside keep lets the first
            // stored entry win, and both continue with whatever the slot then holds.
            linked = LinkCache.keep(
               0,
               LinkCache.constant(
                  bootstrapHandle(), MethodHandles.lookup(), "a", long.class, 6650359475046294465L, -1282625089
               ),
               null
            );
         } catch (LinkageError error) {
            // A failure is cached too, so this call and every later one rethrow the same
            // LinkageError from get() instead of retrying. A failure already cached by
            // bootstrapHandle() surfaces through the argument evaluation and lands in slot 0 as
            // well.
            linked = LinkCache.keep(0, null, error);
         }
      }

      // Unboxes the stored Long. constant() has already converted the bootstrap result to long.
      return (Long)linked.get();
   }

   /**
    * Resolves the static method a on ConstantDecoder with type (Lookup, String, Class, long,
    * int)Object, matching the argument order every accessor passes to constant(). It is cached in
    * slot 1 and shared by all other slots.
    */
   private static MethodHandle bootstrapHandle() {
      LinkCache linked = LinkCache.cells.get(1);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               1,
               MethodHandles.lookup()
                  .findStatic(
                     ConstantDecoder.class, "a", MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class)
                  ),
               null
            );
         } catch (ReflectiveOperationException error) {
            // findStatic reports lookup problems as ReflectiveOperationException. failure turns
            // them into the matching LinkageError so the cache holds only that error type.
            linked = LinkCache.keep(1, null, LinkCache.failure(error));
         } catch (LinkageError error) {
            linked = LinkCache.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static int branchGuard() {
      LinkCache linked = LinkCache.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               2,
               LinkCache.constant(
                  bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 917365974356991414L, -87999401
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(2, null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static int loopGuard() {
      LinkCache linked = LinkCache.cells.get(3);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               3,
               LinkCache.constant(
                  bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -2161533637350314373L, -1670399650
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(3, null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static int exitGuard() {
      LinkCache linked = LinkCache.cells.get(4);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               4,
               LinkCache.constant(
                  bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 6296601150989895061L, -2006323775
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(4, null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static int flowGuard() {
      LinkCache linked = LinkCache.cells.get(5);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               5,
               LinkCache.constant(
                  bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -5573177951827234178L, 799396922
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(5, null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static long singleCycle() {
      LinkCache linked = LinkCache.cells.get(6);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               6,
               LinkCache.constant(
                  bootstrapHandle(), MethodHandles.lookup(), "c", long.class, -253921437671137959L, 293172632
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(6, null, error);
         }
      }

      return (Long)linked.get();
   }

   /**
    * Length of the buffer sampleAt allocates for writePoint.
    */
   private static int pointSize() {
      LinkCache linked = LinkCache.cells.get(7);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               7,
               LinkCache.constant(
                  bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 7491053331899845737L, -1590832572
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(7, null, error);
         }
      }

      return (Integer)linked.get();
   }

   /**
    * Index of the third coordinate in point buffers: writeOffsetPoint writes it, and sampleAt and
    * the split branch of reader read it. It is also the flag slot in the transform case of
    * solveRange.
    */
   private static int zIndex() {
      LinkCache linked = LinkCache.cells.get(8);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               8,
               LinkCache.constant(
                  bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -7961188905705664087L, 1482623205
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(8, null, error);
         }
      }

      return (Integer)linked.get();
   }

   /**
    * Length of the buffer the returned reader fills from the inner reader.
    */
   private static int bufferSize() {
      LinkCache linked = LinkCache.cells.get(9);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               9,
               LinkCache.constant(
                  bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 8364609916851961612L, -696335726
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(9, null, error);
         }
      }

      return (Integer)linked.get();
   }

   /**
    * Slot read for the third coordinate in the reversed and still branches of reader, and the flag
    * slot of the final result of solveRange.
    */
   private static int zSlot() {
      LinkCache linked = LinkCache.cells.get(10);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               10,
               LinkCache.constant(
                  bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 8466451130165720095L, 407272972
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(10, null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static long stillEnd() {
      LinkCache linked = LinkCache.cells.get(11);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               11,
               LinkCache.constant(
                  bootstrapHandle(), MethodHandles.lookup(), "b", long.class, 5772491327607321354L, -1999989516
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(11, null, error);
         }
      }

      return (Long)linked.get();
   }

   private static long originTick() {
      LinkCache linked = LinkCache.cells.get(12);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               12,
               LinkCache.constant(
                  bootstrapHandle(), MethodHandles.lookup(), "d", long.class, 7768777130670774464L, 1188119101
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(12, null, error);
         }
      }

      return (Long)linked.get();
   }

   private static double xShift() {
      LinkCache linked = LinkCache.cells.get(13);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               13,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "d",
                  double.class,
                  6751989517481960576L,
                  -534733462
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(13, null, error);
         }
      }

      return (Double)linked.get();
   }

   private static double zShift() {
      LinkCache linked = LinkCache.cells.get(14);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               14,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "a",
                  double.class,
                  -9194721457651014911L,
                  -1213298527
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(14, null, error);
         }
      }

      return (Double)linked.get();
   }

   private static double axisRadiusSquared() {
      LinkCache linked = LinkCache.cells.get(15);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               15,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "c",
                  double.class,
                  -4429943281412801927L,
                  -1033995186
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(15, null, error);
         }
      }

      return (Double)linked.get();
   }

   private static double baseOffset() {
      LinkCache linked = LinkCache.cells.get(16);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               16,
               LinkCache.constant(
                  bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 1114086053560558975L, 320725220
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(16, null, error);
         }
      }

      return (Double)linked.get();
   }

   private static double yEpsilon() {
      LinkCache linked = LinkCache.cells.get(17);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               17,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "a",
                  double.class,
                  -2374078043397679632L,
                  1058596638
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(17, null, error);
         }
      }

      return (Double)linked.get();
   }

   private static double yFallback() {
      LinkCache linked = LinkCache.cells.get(18);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               18,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "b",
                  double.class,
                  -1053027414799049436L,
                  1586127838
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(18, null, error);
         }
      }

      return (Double)linked.get();
   }

   private static int zAxis() {
      LinkCache linked = LinkCache.cells.get(19);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               19,
               LinkCache.constant(
                  bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -2467428195129852016L, 2022865142
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(19, null, error);
         }
      }

      return (Integer)linked.get();
   }

   /**
    * Step between metric indices in the per-index loop of rangeAt and in boundsFrom's end value.
    * It is also the inner end that enables cursor() and the flag value for a surviving pastLine.
    */
   private static long tickStep() {
      LinkCache linked = LinkCache.cells.get(20);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               20,
               LinkCache.constant(
                  bootstrapHandle(), MethodHandles.lookup(), "d", long.class, -8102345164205167283L, 592386392
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(20, null, error);
         }
      }

      return (Long)linked.get();
   }

   private static long rangeFloor() {
      LinkCache linked = LinkCache.cells.get(21);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               21,
               LinkCache.constant(
                  bootstrapHandle(), MethodHandles.lookup(), "a", long.class, 7550573977546331548L, -87999401
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(21, null, error);
         }
      }

      return (Long)linked.get();
   }

   private static long firstTick() {
      LinkCache linked = LinkCache.cells.get(22);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               22,
               LinkCache.constant(
                  bootstrapHandle(), MethodHandles.lookup(), "c", long.class, 8842066970865580768L, -2006323775
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(22, null, error);
         }
      }

      return (Long)linked.get();
   }

   private static double innerRadiusSquared() {
      LinkCache linked = LinkCache.cells.get(23);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               23,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "a",
                  double.class,
                  7071982209827827787L,
                  -978090402
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(23, null, error);
         }
      }

      return (Double)linked.get();
   }

   private static double outerRadiusSquared() {
      LinkCache linked = LinkCache.cells.get(24);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               24,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "d",
                  double.class,
                  -1791993198005405156L,
                  490115399
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(24, null, error);
         }
      }

      return (Double)linked.get();
   }

   private static double yBoundEpsilon() {
      LinkCache linked = LinkCache.cells.get(25);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               25,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "b",
                  double.class,
                  2089127881010843904L,
                  2071631623
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(25, null, error);
         }
      }

      return (Double)linked.get();
   }

   /**
    * Length of the array from valuesAt, also passed as the axis for the lower z interpolator shift
    * in expandBounds.
    */
   private static int pairSize() {
      LinkCache linked = LinkCache.cells.get(26);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               26,
               LinkCache.constant(
                  bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 2546591582310517710L, 126066413
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(26, null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static double transformedStep() {
      LinkCache linked = LinkCache.cells.get(27);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               27,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "c",
                  double.class,
                  1393057087901686087L,
                  -515325574
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(27, null, error);
         }
      }

      return (Double)linked.get();
   }

   private static double stepLimit() {
      LinkCache linked = LinkCache.cells.get(28);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               28,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "b",
                  double.class,
                  -6566229800688832999L,
                  -404799050
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(28, null, error);
         }
      }

      return (Double)linked.get();
   }

   private static double verticalDivisor() {
      LinkCache linked = LinkCache.cells.get(29);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               29,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "d",
                  double.class,
                  812628870323748395L,
                  1215231739
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(29, null, error);
         }
      }

      return (Double)linked.get();
   }

   private static double originRadiusSquared() {
      LinkCache linked = LinkCache.cells.get(30);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               30,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "b",
                  double.class,
                  -2750356917560333706L,
                  -1024225751
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(30, null, error);
         }
      }

      return (Double)linked.get();
   }

   private static double relativeTolerance() {
      LinkCache linked = LinkCache.cells.get(31);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               31,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "b",
                  double.class,
                  2391734284389300736L,
                  1628584884
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(31, null, error);
         }
      }

      return (Double)linked.get();
   }

   private static double toleranceBase() {
      LinkCache linked = LinkCache.cells.get(32);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               32,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "c",
                  double.class,
                  7457015360470740043L,
                  681336731
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(32, null, error);
         }
      }

      return (Double)linked.get();
   }

   private static double phaseScale() {
      LinkCache linked = LinkCache.cells.get(33);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               33,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "c",
                  double.class,
                  7030225436950571827L,
                  -890733330
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(33, null, error);
         }
      }

      return (Double)linked.get();
   }

   private static double spreadTolerance() {
      LinkCache linked = LinkCache.cells.get(34);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               34,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "d",
                  double.class,
                  -7849796511833424211L,
                  -1255563788
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(34, null, error);
         }
      }

      return (Double)linked.get();
   }

   private static double spreadBase() {
      LinkCache linked = LinkCache.cells.get(35);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               35,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "a",
                  double.class,
                  12774280916735718L,
                  -496145602
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(35, null, error);
         }
      }

      return (Double)linked.get();
   }

   /**
    * Length of both arrays solveRange builds.
    */
   private static int resultSize() {
      LinkCache linked = LinkCache.cells.get(36);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               36,
               LinkCache.constant(
                  bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 9058642872767350856L, -593073986
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(36, null, error);
         }
      }

      return (Integer)linked.get();
   }

   private static long openTick() {
      LinkCache linked = LinkCache.cells.get(37);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               37,
               LinkCache.constant(
                  bootstrapHandle(), MethodHandles.lookup(), "b", long.class, 3349551579476432123L, 799396922
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(37, null, error);
         }
      }

      return (Long)linked.get();
   }

   private static double lowerYEpsilon() {
      LinkCache linked = LinkCache.cells.get(38);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               38,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "d",
                  double.class,
                  -92373701440929604L,
                  -144922148
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(38, null, error);
         }
      }

      return (Double)linked.get();
   }

   private static double risingScale() {
      LinkCache linked = LinkCache.cells.get(39);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               39,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "a",
                  double.class,
                  6507807670367478555L,
                  -1013960279
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(39, null, error);
         }
      }

      return (Double)linked.get();
   }

   private static double spreadFactor() {
      LinkCache linked = LinkCache.cells.get(40);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               40,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "b",
                  double.class,
                  3136295805328395315L,
                  1282290996
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(40, null, error);
         }
      }

      return (Double)linked.get();
   }

   private static double magnitudeFactor() {
      LinkCache linked = LinkCache.cells.get(41);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               41,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "d",
                  double.class,
                  -6310123046991404667L,
                  823958492
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(41, null, error);
         }
      }

      return (Double)linked.get();
   }

   private static double fallingScale() {
      LinkCache linked = LinkCache.cells.get(42);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               42,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "b",
                  double.class,
                  -7473392563892218502L,
                  -1631055279
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(42, null, error);
         }
      }

      return (Double)linked.get();
   }

   private static double upperYEpsilon() {
      LinkCache linked = LinkCache.cells.get(43);
      if (linked == null) {
         try {
            linked = LinkCache.keep(
               43,
               LinkCache.constant(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "c",
                  double.class,
                  -4429418521654219901L,
                  1977098637
               ),
               null
            );
         } catch (LinkageError error) {
            linked = LinkCache.keep(43, null, error);
         }
      }

      return (Double)linked.get();
   }

   /**
    * Holds one resolved constant or the error from resolving it. An entry never changes after
    * construction, and the static cells array keeps one entry per accessor slot.
    */
   private static final class LinkCache {
      /**
       * 44 slots, indexed 0 to 43, one per accessor. A new accessor needs an unused index and a
       * larger array.
       */
      static final AtomicReferenceArray<LinkCache> cells = new AtomicReferenceArray<>(44);
      final Object value;
      final LinkageError error;

      LinkCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet fills only an empty slot, so the first entry stored wins. Re-reading the
       * slot returns that winner, which may differ from the entry just built here.
       */
      static LinkCache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkCache(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the stored error on every call. value is returned only when no error was stored.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a bootstrap and checks that it produced a CallSite whose target type equals
       * arguments[2]. A non-CallSite raises ClassCastException and a type mismatch raises
       * WrongMethodTypeException, and the Throwable catch wraps both in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return (CallSite)made;
            }
         } catch (Error error) {
            // Errors pass through unchanged so a LinkageError keeps its own type. Any other
            // throwable is wrapped, which makes every failure a LinkageError that the accessors
            // can cache.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Runs a bootstrap for a constant value. The handle must take at least two parameters with
       * Lookup first, or BootstrapMethodError is thrown. The result passes through an identity
       * handle for the Class at arguments[2] using invoke, which converts the Object to that type,
       * unboxing for primitives. A result that cannot convert fails here, and the catch wraps the
       * failure.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
               || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective lookup failure to a LinkageError. An existing LinkageError cause is
       * returned as it is. Otherwise IllegalAccessException, NoSuchMethodException and
       * NoSuchFieldException become their Error counterparts, and anything else becomes
       * IncompatibleClassChangeError, keeping the message.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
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

            // The new error's cause is the original cause when there is one, and the exception
            // itself otherwise.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Throws any Throwable without the caller declaring it: the cast to T is erased, so a
       * checked exception passes as if unchecked. The RuntimeException return type lets a caller
       * write throw pass(e) to satisfy flow analysis, and the method never returns normally.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
