package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class BlockSweep {
   private static final String originBlockName = originBlockName();
   private static final String collectedBlockName = collectedBlockName();
   private static final String activeBlockName = activeBlockName();
   private static final String spareName = spareName();
   private static final String enabledBlockName = enabledBlockName();
   private static final double edgeStep = edgeStep();
   private static final float edgeScale = edgeScale();
   private static final double bodyRadius = bodyRadius();
   private static final double boundsMargin = boundsMargin();
   private static final double cornerOffset = cornerOffset();
   private final ConstraintSolver grid;
   private final SweepShape shape;
   private final Collider volume;
   private double epsilon;

   private BlockSweep(ConstraintSolver grid, SweepShape shape) {
      this.grid = grid;
      this.shape = shape;
      this.volume = grid.getTracker();
   }

   static List sweep(ConstraintSolver grid, SweepShape shape) {
      List result;
      if (new BlockSweep(grid, shape).sweepGrid()) {
         // Guard loops spin until the decoded guard value reads zero.
         if (flowGuard() == 0) {
            while (true) {
               if (loopGuard() == 0) {
                  break;
               }
            }
         }
         result = List.of();
      } else {
         result = null;
         if (exitGuard() != 0) {
            return result;
         }
      }
      while (true) {
         if (branchGuard() == 0) {
            break;
         }
      }
      return result;
   }

   private boolean sweepGrid() {
      EvalContext context = this.grid.getEngine();
      Corners[] corners = new Corners[cornerArraySize()];
      double[] lower = new double[lowerArraySize()];
      double[] upper = new double[upperArraySize()];
      double extent = initialExtent();
      int depth = 0;

      for (int axis = 0; axis <= lastAxis(); axis++) {
         Vector point = this.shape.points()[axis];
         corners[axis] = new Corners(
            Vector.offset(context.pointAt(axis, false), Vector.of(lowerPad())),
            Vector.offset(context.pointAt(axis, true), Vector.of(upperPad())),
            Vector.offset(context.pointFrom(point, axis, false), Vector.of(edgeStep())),
            Vector.offset(context.pointFrom(point, axis, true), Vector.of(edgeUpperStep()))
         );
         lower[axis] = Math.min(this.grid.lowerOf(corners[axis].first()), this.grid.lowerOf(corners[axis].third()));
         upper[axis] = Math.max(this.grid.upperOf(corners[axis].second()), this.grid.upperOf(corners[axis].fourth()));
         Vector shifted = Vector.add(point, Vector.of(axis));
         extent = Math.max(
            extent,
            Math.max(Math.max(this.magnitude(corners[axis].first()), this.magnitude(corners[axis].second())), this.magnitude(shifted))
         );
         Corners current = corners[axis];
         EvalContext depthContext = this.grid.getEngine();
         depth = Math.max(depth, vectorDepth(current, depthContext));
      }

      double maxExtent = Math.max(extent, minExtent());
      this.epsilon = depth * Math.ulp((depth + 1) * maxExtent);
      ScanResult scan = this.findCandidates(lower, upper);
      if (scan == null) {
         if (loopGuard() == 0) {
            while (true) {
               if (exitGuard() == 0) {
                  return false;
               }
            }
         }
         return false;
      }
      if (scan.count() > 0) {
         if (branchGuard() == 0) {
            while (true) {
               if (exitGuard() == 0) {
                  break;
               }
            }
         }
         if (!this.validateHits(corners, scan)) {
            if (flowGuard() == 0) {
               while (true) {
                  if (flowGuard() == 0) {
                     return false;
                  }
               }
            }
            return false;
         }
      }
      return this.checkSolidCells();
   }

   private ScanResult findCandidates(double[] lower, double[] upper) {
      int[] minCell = new int[cornerArraySize()];
      int[] maxCell = new int[lowerArraySize()];

      for (int axis = 0; axis <= lastIndex(); axis++) {
         minCell[axis] = MathHelper.floorToInt(lower[axis] - this.epsilon);
         maxCell[axis] = MathHelper.floorToInt(upper[axis] + this.epsilon);
      }

      if (((long) maxCell[0] - minCell[0] + cellPad()) * (maxCell[1] - minCell[1] + 1)
            * (maxCell[lastAxis()] - minCell[depthAxis()] + 1) > candidateLimit()) {
         if (exitGuard() == 0) {
            while (true) {
               if (branchGuard() == 0) {
                  return null;
               }
            }
         }
         return null;
      }

      BlockStateLookup palette = this.volume.getBlockStates();
      List<Triple> hits = new ArrayList<>();
      int count = 0;
      boolean active = false;
      boolean enabled = false;

      for (int x = minCell[0]; x <= maxCell[0]; x++) {
         for (int y = minCell[1]; y <= maxCell[1]; y++) {
            for (int z = minCell[depthAxis()]; z <= maxCell[depthAxis()]; z++) {
               int index = this.volume.getBlockIndex(x, y, z);
               if (palette.matches(index, blockFlag())) {
                  count++;
                  String name = palette.name(index);
                  if (name.equals(collectedBlockName())) {
                     hits.add(new Triple(x, y, z));
                  }

                  active |= name.equals(activeBlockName()) || name.equals(altActiveBlockName());
                  enabled |= name.equals(enabledBlockName());
               }
            }
         }
      }

      return new ScanResult(hits, count, active, enabled);
   }

   private boolean checkSolidCells() {
      if (!this.shape.requiresSolid()) {
         if (flowGuard() == 0) {
            while (true) {
               if (exitGuard() == 0) {
                  return true;
               }
            }
         }
         return true;
      }

      int[] fixedCell = this.shape.fixedCell();
      Vector[] points = new Vector[lowerArraySize()];
      points[0] = this.shape.points()[0];
      points[1] = Vector.add(this.shape.points()[1], Vector.of(minExtent()));
      points[lastIndex()] = this.shape.points()[finalAxis()];
      int[] minCell = new int[lowerArraySize()];
      int[] maxCell = new int[upperArraySize()];

      for (int axis = 0; axis <= finalAxis(); axis++) {
         boolean fixed = fixedCell != null && axis != 1;
         minCell[axis] = fixed ? fixedCell[axis] : MathHelper.floorToInt(this.grid.lowerOf(points[axis]) - this.epsilon);
         maxCell[axis] = fixed ? fixedCell[axis] : MathHelper.floorToInt(this.grid.upperOf(points[axis]) + this.epsilon);
      }

      if (((long) maxCell[0] - minCell[0] + solidPad()) * (maxCell[1] - minCell[1] + 1)
            * (maxCell[depthAxis()] - minCell[lastIndex()] + 1) > solidLimit()) {
         if (loopGuard() == 0) {
            while (true) {
               if (flowGuard() == 0) {
                  return false;
               }
            }
         }
         return false;
      }

      boolean matched = false;
      boolean mismatched = false;
      if (fixedCell != null) {
         boolean originMatches = this.volume
            .getBlockStates()
            .name(this.volume.getBlockIndex(fixedCell[0], fixedCell[1], fixedCell[depthAxis()]))
            .equals(originBlockName());
         matched |= originMatches;
         mismatched |= !originMatches;
      }
      if (fixedCell == null || flowGuard() == 0) {
         while (true) {
            if (branchGuard() == 0) {
               break;
            }
         }
      }

      for (int x = minCell[0]; x <= maxCell[0]; x++) {
         for (int y = minCell[1]; y <= maxCell[1]; y++) {
            for (int z = minCell[lastIndex()]; z <= maxCell[lastIndex()]; z++) {
               if (this.volume.getBlockStates().name(this.volume.getBlockIndex(x, y, z)).equals(fillBlockName())) {
                  matched = true;
               } else {
                  mismatched = true;
               }
            }
         }
      }

      boolean result;
      if (matched) {
         if (loopGuard() == 0) {
            while (true) {
               if (branchGuard() == 0) {
                  break;
               }
            }
         }
         if (mismatched) {
            if (branchGuard() != 0) {
               return false;
            }
            result = false;
         } else {
            if (loopGuard() == 0) {
               while (true) {
                  if (exitGuard() == 0) {
                     break;
                  }
               }
            }
            result = true;
         }
      } else {
         while (true) {
            if (exitGuard() == 0) {
               break;
            }
         }
         result = true;
      }
      while (true) {
         if (flowGuard() == 0) {
            break;
         }
      }
      return result;
   }

   private boolean validateHits(Corners[] corners, ScanResult scan) {
      if (!scan.isEnabled()) {
         if (flowGuard() == 0) {
            while (true) {
               if (loopGuard() == 0) {
                  break;
               }
            }
         }
         if (this.shape.allowsHits()) {
            if (exitGuard() == 0) {
               while (true) {
                  if (loopGuard() == 0) {
                     break;
                  }
               }
            }
            int mixed = this.countMixedCells(corners);
            boolean inRange;
            if (mixed >= 0 && mixed <= 1) {
               inRange = true;
               while (true) {
                  if (branchGuard() == 0) {
                     break;
                  }
               }
            } else {
               inRange = false;
               if (branchGuard() == 0) {
                  while (true) {
                     if (branchGuard() == 0) {
                        break;
                     }
                  }
               }
            }
            if (inRange) {
               boolean crossesZero = false;
               if (scan.count() > 1) {
                  if (flowGuard() == 0) {
                     while (true) {
                        if (flowGuard() == 0) {
                           break;
                        }
                     }
                  }
                  for (int axis = 0; axis <= finalAxis(); axis++) {
                     Vector shifted = Vector.add(this.shape.points()[axis], Vector.of(axis));
                     if (Math.signum(this.grid.lowerOf(shifted)) != Math.signum(this.grid.upperOf(shifted))) {
                        crossesZero = true;
                        break;
                     }
                  }
               }

               if (!crossesZero) {
                  if (scan.isActive() && this.countMixedCells(corners) != 0) {
                     return false;
                  }
                  boolean result;
                  if (!this.shape.requiresSolid() && !scan.items().stream().allMatch(this::testCell)) {
                     result = false;
                     if (branchGuard() != 0) {
                        return result;
                     }
                  } else {
                     result = true;
                  }
                  while (true) {
                     if (loopGuard() == 0) {
                        break;
                     }
                  }
                  return result;
               }
               if (exitGuard() != 0) {
                  return false;
               }
            }
         }
      }
      while (true) {
         if (exitGuard() == 0) {
            break;
         }
      }
      return false;
   }

   private int countMixedCells(Corners[] corners) {
      int mixed = 0;

      for (Corners corner : corners) {
         Vector point = corner.first();
         int firstCell = MathHelper.floorToInt(this.grid.lowerOf(point) - this.epsilon);
         OptionalInt first = firstCell == MathHelper.floorToInt(this.grid.upperOf(point) + this.epsilon) ? OptionalInt.of(firstCell) : OptionalInt.empty();
         point = corner.second();
         int secondCell = MathHelper.floorToInt(this.grid.lowerOf(point) - this.epsilon);
         OptionalInt second = secondCell == MathHelper.floorToInt(this.grid.upperOf(point) + this.epsilon) ? OptionalInt.of(secondCell) : OptionalInt.empty();
         point = corner.third();
         int thirdCell = MathHelper.floorToInt(this.grid.lowerOf(point) - this.epsilon);
         OptionalInt third = thirdCell == MathHelper.floorToInt(this.grid.upperOf(point) + this.epsilon) ? OptionalInt.of(thirdCell) : OptionalInt.empty();
         point = corner.fourth();
         int fourthCell = MathHelper.floorToInt(this.grid.lowerOf(point) - this.epsilon);
         OptionalInt fourth = fourthCell == MathHelper.floorToInt(this.grid.upperOf(point) + this.epsilon) ? OptionalInt.of(fourthCell) : OptionalInt.empty();
         if (first.isEmpty() || second.isEmpty() || third.isEmpty() || fourth.isEmpty()) {
            return unresolvedCount();
         }
         if (first.getAsInt() != third.getAsInt() || second.getAsInt() != fourth.getAsInt()) {
            mixed++;
         }
      }

      return mixed;
   }

   private boolean testCell(Triple cell) {
      Vector point = this.shape.points()[1];
      double level = cell.second() + bodyRadius() - boundsMargin();
      boolean below;
      if (this.grid.upperOf(point) <= level) {
         if (flowGuard() == 0) {
            while (true) {
               if (branchGuard() == 0) {
                  break;
               }
            }
         }
         below = true;
         while (true) {
            if (loopGuard() == 0) {
               break;
            }
         }
      } else {
         below = false;
         if (loopGuard() == 0) {
            while (true) {
               if (loopGuard() == 0) {
                  break;
               }
            }
         }
      }

      boolean above;
      if (this.grid.lowerOf(point) > level) {
         if (exitGuard() == 0) {
            while (true) {
               if (branchGuard() == 0) {
                  break;
               }
            }
         }
         above = true;
      } else {
         above = false;
      }

      if (!below && !above) {
         if (flowGuard() == 0) {
            while (true) {
               if (exitGuard() == 0) {
                  return false;
               }
            }
         }
         return false;
      }

      double reach = reachBase() + this.grid.getEngine().margin();
      if (this.testAxis(this.shape.points()[0], cell.first() + firstCenterOffset(), reach)) {
         if (flowGuard() == 0) {
            while (true) {
               if (flowGuard() == 0) {
                  break;
               }
            }
         }
         if (this.testAxis(this.shape.points()[lastAxis()], cell.third() + thirdCenterOffset(), reach)) {
            if (exitGuard() == 0) {
               while (true) {
                  if (branchGuard() == 0) {
                     return true;
                  }
               }
            }
            return true;
         }
      }
      return false;
   }

   private boolean testAxis(Vector point, double center, double reach) {
      double lower = this.grid.lowerOf(point);
      double upper = this.grid.upperOf(point);
      boolean lowerOut;
      if (Math.abs(center - lower) + axisMargin() > reach) {
         if (branchGuard() == 0) {
            while (true) {
               if (branchGuard() == 0) {
                  break;
               }
            }
         }
         lowerOut = true;
      } else {
         lowerOut = false;
      }

      boolean upperOut;
      if (Math.abs(center - upper) + boundsMargin() > reach) {
         if (flowGuard() == 0) {
            while (true) {
               if (loopGuard() == 0) {
                  break;
               }
            }
         }
         upperOut = true;
         while (true) {
            if (branchGuard() == 0) {
               break;
            }
         }
      } else {
         upperOut = false;
         if (exitGuard() == 0) {
            while (true) {
               if (branchGuard() == 0) {
                  break;
               }
            }
         }
      }

      if (upperOut != lowerOut) {
         if (loopGuard() == 0) {
            while (true) {
               if (flowGuard() == 0) {
                  return false;
               }
            }
         }
         return false;
      }

      boolean result;
      if (lower < center && center < upper) {
         boolean centerOut;
         if (Math.abs(center - center) + boundsMargin() > reach) {
            if (flowGuard() == 0) {
               while (true) {
                  if (loopGuard() == 0) {
                     break;
                  }
               }
            }
            centerOut = true;
         } else {
            centerOut = false;
         }
         if (centerOut != lowerOut) {
            result = false;
            if (branchGuard() != 0) {
               return result;
            }
         } else {
            result = true;
         }
      } else {
         result = true;
      }
      while (true) {
         if (loopGuard() == 0) {
            break;
         }
      }
      return result;
   }

   private double magnitude(Vector point) {
      return Math.max(Math.abs(this.grid.lowerOf(point)), Math.abs(this.grid.upperOf(point)));
   }

   private static int vectorDepth(Corners corners, EvalContext context) {
      return Math.max(
         Math.max(context.indexOf(corners.first()), context.indexOf(corners.second())),
         Math.max(context.indexOf(corners.third()), context.indexOf(corners.fourth()))
      );
   }

   private static String originBlockName() {
      LinkageCell cell = LinkageCell.cells.get(0);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               0, LinkageCell.resolve(bootstrapString(), MethodHandles.lookup(), "", String.class, "", -518401966), null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(0, null, error);
         }
      }

      return (String) cell.get();
   }

   private static MethodHandle bootstrapString() {
      LinkageCell cell = LinkageCell.cells.get(1);
      if (cell == null) {
         try {
            cell = LinkageCell.store(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", stringBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cell = LinkageCell.store(1, null, LinkageCell.toError(error));
         } catch (LinkageError error) {
            cell = LinkageCell.store(1, null, error);
         }
      }

      return (MethodHandle) cell.get();
   }

   private static MethodType stringBootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String collectedBlockName() {
      LinkageCell cell = LinkageCell.cells.get(2);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               2, LinkageCell.resolve(bootstrapString(), MethodHandles.lookup(), "", String.class, "", 39054628), null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(2, null, error);
         }
      }

      return (String) cell.get();
   }

   private static String activeBlockName() {
      LinkageCell cell = LinkageCell.cells.get(3);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               3, LinkageCell.resolve(bootstrapString(), MethodHandles.lookup(), "", String.class, "", -1749580232), null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(3, null, error);
         }
      }

      return (String) cell.get();
   }

   private static String spareName() {
      LinkageCell cell = LinkageCell.cells.get(4);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               4, LinkageCell.resolve(bootstrapString(), MethodHandles.lookup(), "", String.class, "", -1738456632), null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(4, null, error);
         }
      }

      return (String) cell.get();
   }

   private static String enabledBlockName() {
      LinkageCell cell = LinkageCell.cells.get(5);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               5, LinkageCell.resolve(bootstrapString(), MethodHandles.lookup(), "", String.class, "", -1488984469), null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(5, null, error);
         }
      }

      return (String) cell.get();
   }

   private static double edgeStep() {
      LinkageCell cell = LinkageCell.cells.get(6);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               6,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", double.class, -561904561065839259L, -1007954704),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(6, null, error);
         }
      }

      return (Double) cell.get();
   }

   private static MethodHandle bootstrapValue() {
      LinkageCell cell = LinkageCell.cells.get(7);
      if (cell == null) {
         try {
            cell = LinkageCell.store(7, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", valueBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cell = LinkageCell.store(7, null, LinkageCell.toError(error));
         } catch (LinkageError error) {
            cell = LinkageCell.store(7, null, error);
         }
      }

      return (MethodHandle) cell.get();
   }

   private static MethodType valueBootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static float edgeScale() {
      LinkageCell cell = LinkageCell.cells.get(8);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               8,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", float.class, -656020167615021097L, -1554581130),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(8, null, error);
         }
      }

      return (Float) cell.get();
   }

   private static double bodyRadius() {
      LinkageCell cell = LinkageCell.cells.get(9);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               9,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", double.class, -8281077998321406671L, 681802833),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(9, null, error);
         }
      }

      return (Double) cell.get();
   }

   private static double boundsMargin() {
      LinkageCell cell = LinkageCell.cells.get(10);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               10,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", double.class, 2472414536880301564L, -774722139),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(10, null, error);
         }
      }

      return (Double) cell.get();
   }

   private static double cornerOffset() {
      LinkageCell cell = LinkageCell.cells.get(11);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               11,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", double.class, -9203402560476705218L, 680607516),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(11, null, error);
         }
      }

      return (Double) cell.get();
   }

   private static int flowGuard() {
      LinkageCell cell = LinkageCell.cells.get(12);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               12,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", int.class, -7284934208076333901L, -89171056),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(12, null, error);
         }
      }

      return (Integer) cell.get();
   }

   private static int loopGuard() {
      LinkageCell cell = LinkageCell.cells.get(13);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               13,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", int.class, 7452719179329103921L, -150225869),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(13, null, error);
         }
      }

      return (Integer) cell.get();
   }

   private static int exitGuard() {
      LinkageCell cell = LinkageCell.cells.get(14);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               14,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", int.class, 5876641600297266164L, 1861553585),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(14, null, error);
         }
      }

      return (Integer) cell.get();
   }

   private static int branchGuard() {
      LinkageCell cell = LinkageCell.cells.get(15);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               15,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", int.class, 3877272317900869972L, -1013974350),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(15, null, error);
         }
      }

      return (Integer) cell.get();
   }

   private static int cornerArraySize() {
      LinkageCell cell = LinkageCell.cells.get(16);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               16,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", int.class, -6278505497323093093L, 1318244355),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(16, null, error);
         }
      }

      return (Integer) cell.get();
   }

   private static int lowerArraySize() {
      LinkageCell cell = LinkageCell.cells.get(17);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               17,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", int.class, -5936470612632957951L, -444157416),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(17, null, error);
         }
      }

      return (Integer) cell.get();
   }

   private static int upperArraySize() {
      LinkageCell cell = LinkageCell.cells.get(18);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               18,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", int.class, 4717015053340760219L, -125854723),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(18, null, error);
         }
      }

      return (Integer) cell.get();
   }

   private static double initialExtent() {
      LinkageCell cell = LinkageCell.cells.get(19);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               19,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", double.class, -5927105168289956664L, -1227336293),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(19, null, error);
         }
      }

      return (Double) cell.get();
   }

   private static int lastAxis() {
      LinkageCell cell = LinkageCell.cells.get(20);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               20,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", int.class, -8844958375817387402L, -862275771),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(20, null, error);
         }
      }

      return (Integer) cell.get();
   }

   private static double lowerPad() {
      LinkageCell cell = LinkageCell.cells.get(21);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               21,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", double.class, -6761542904637358829L, 1166435343),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(21, null, error);
         }
      }

      return (Double) cell.get();
   }

   private static double upperPad() {
      LinkageCell cell = LinkageCell.cells.get(22);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               22,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", double.class, 9029709687713646885L, 2129133416),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(22, null, error);
         }
      }

      return (Double) cell.get();
   }

   private static double edgeUpperStep() {
      LinkageCell cell = LinkageCell.cells.get(23);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               23,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", double.class, -5867426655046458477L, 247577599),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(23, null, error);
         }
      }

      return (Double) cell.get();
   }

   private static double minExtent() {
      LinkageCell cell = LinkageCell.cells.get(24);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               24,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", double.class, -705587695165693533L, 1196962365),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(24, null, error);
         }
      }

      return (Double) cell.get();
   }

   private static int lastIndex() {
      LinkageCell cell = LinkageCell.cells.get(25);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               25,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", int.class, -2527616688275955292L, 2146366578),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(25, null, error);
         }
      }

      return (Integer) cell.get();
   }

   private static long cellPad() {
      LinkageCell cell = LinkageCell.cells.get(26);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               26,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", long.class, 6851818010116204948L, -1706219555),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(26, null, error);
         }
      }

      return (Long) cell.get();
   }

   private static int depthAxis() {
      LinkageCell cell = LinkageCell.cells.get(27);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               27,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", int.class, 9174859809554051534L, -1007684762),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(27, null, error);
         }
      }

      return (Integer) cell.get();
   }

   private static long candidateLimit() {
      LinkageCell cell = LinkageCell.cells.get(28);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               28,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", long.class, -3101074818281135884L, 655607472),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(28, null, error);
         }
      }

      return (Long) cell.get();
   }

   private static int blockFlag() {
      LinkageCell cell = LinkageCell.cells.get(29);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               29,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", int.class, -3267909167402215009L, 1734215323),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(29, null, error);
         }
      }

      return (Integer) cell.get();
   }

   private static String altActiveBlockName() {
      LinkageCell cell = LinkageCell.cells.get(30);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               30, LinkageCell.resolve(bootstrapString(), MethodHandles.lookup(), "", String.class, "", -756074290), null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(30, null, error);
         }
      }

      return (String) cell.get();
   }

   private static int finalAxis() {
      LinkageCell cell = LinkageCell.cells.get(31);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               31,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", int.class, 4859163219220392550L, -1079312358),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(31, null, error);
         }
      }

      return (Integer) cell.get();
   }

   private static long solidPad() {
      LinkageCell cell = LinkageCell.cells.get(32);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               32,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", long.class, 1910312327385524548L, 326340372),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(32, null, error);
         }
      }

      return (Long) cell.get();
   }

   private static long solidLimit() {
      LinkageCell cell = LinkageCell.cells.get(33);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               33,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", long.class, -8381296087943134309L, 413260111),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(33, null, error);
         }
      }

      return (Long) cell.get();
   }

   private static String fillBlockName() {
      LinkageCell cell = LinkageCell.cells.get(34);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               34, LinkageCell.resolve(bootstrapString(), MethodHandles.lookup(), "", String.class, "", -1772444848), null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(34, null, error);
         }
      }

      return (String) cell.get();
   }

   private static int unresolvedCount() {
      LinkageCell cell = LinkageCell.cells.get(35);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               35,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", int.class, 6143955869646942331L, 389141334),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(35, null, error);
         }
      }

      return (Integer) cell.get();
   }

   private static double reachBase() {
      LinkageCell cell = LinkageCell.cells.get(36);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               36,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", double.class, 8341047589639219701L, 1422070113),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(36, null, error);
         }
      }

      return (Double) cell.get();
   }

   private static double firstCenterOffset() {
      LinkageCell cell = LinkageCell.cells.get(37);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               37,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", double.class, -7155636810048025718L, -1021843935),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(37, null, error);
         }
      }

      return (Double) cell.get();
   }

   private static double thirdCenterOffset() {
      LinkageCell cell = LinkageCell.cells.get(38);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               38,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", double.class, 8010208526803113227L, 240162475),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(38, null, error);
         }
      }

      return (Double) cell.get();
   }

   private static double axisMargin() {
      LinkageCell cell = LinkageCell.cells.get(39);
      if (cell == null) {
         try {
            cell = LinkageCell.store(
               39,
               LinkageCell.resolve(bootstrapValue(), MethodHandles.lookup(), "", double.class, -9130508743496120149L, 1768343341),
               null
            );
         } catch (LinkageError error) {
            cell = LinkageCell.store(39, null, error);
         }
      }

      return (Double) cell.get();
   }

   // Caches constants resolved through the decoder bootstrap methods, or the error raised while resolving them.
   private static final class LinkageCell {
      static final AtomicReferenceArray<BlockSweep.LinkageCell> cells = new AtomicReferenceArray<>(40);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static BlockSweep.LinkageCell store(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new BlockSweep.LinkageCell(value, error));
         return cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object callSite(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite site) {
               if (!site.getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               }

               return made;
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object resolve(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError toError(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError) error;
         }
      }

      static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
