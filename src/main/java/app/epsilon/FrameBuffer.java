/*
 * Keeps a growable store of frames indexed from 0: each frame gets nine writes into frames (two
 * supplied 3-vectors and their cross product) and four parameters in coords, both addressed by the
 * frame index times a stride. addDirection and addAxisFrame build the two vectors and hand them to
 * addFrame, which enlarges both arrays together when full, writes the block, seeds default
 * parameters and returns the new index. setParams, the getters and the dotRow methods then read or
 * write by that index. Every stride, offset, size and scalar is fetched from a static cache of
 * lazily resolved constants, each produced once by a reflectively found bootstrap method and kept,
 * value or error, in an atomic slot shared by all instances.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class FrameBuffer {
  /**
   * Both are resolved during class initialization; because get() rethrows the cached LinkageError
   * unchanged, a failed bootstrap for slot 0 or 2 surfaces as that error the first time the class
   * initializes.
   */
  private static final int paramStride = cellInt0(), frameStride = cellInt1();
  /**
   * Initial capacities come from slots 3 and 4; addFrame replaces these arrays with larger copies,
   * so a reference taken before an add may no longer be the live array.
   */
  private double[] frames = new double[cellInt2()], coords = new double[cellInt3()];
  /**
   * Number of frames added since construction or the last clear(); it is both the index the next
   * addFrame returns and the fill level tested for growth.
   */
  private int count;

  void clear() {
    // Only the counter resets: old values stay in both arrays, the arrays keep their grown length,
    // and later adds overwrite entries starting again from index 0.
    count = 0;
  }

  int size() {
    return count;
  }

  int addDirection(double x, double y, double z) {
    // Normalizes by Euclidean length; a zero vector makes r zero and every component 0/0, i.e.
    // NaN, which then flows into the stored frame. Example: (3, 0, 4) gives r = 5 and (0.6, 0,
    // 0.8).
    var r = Math.sqrt(x * x + y * y + z * z); x /= r; y /= r; z /= r;
    double ux, uy, uz;
    // The second vector is built from x and z when |y| is under the threshold constant, otherwise
    // from y and z. Continuing (0.6, 0, 0.8), if this branch is taken r = hypot(0.6, 0.8) = 1 and
    // the second vector is (0.8, constant, -0.6).
    if (Math.abs(y) < doubleCell4()) {
      r = Math.hypot(x, z);
      // Dividing by r makes the two derived components a unit pair, since (z/r)^2 + (x/r)^2 = 1;
      // if x and z are both zero, r is zero and these become NaN.
      ux = z / r; uy = doubleCell5(); uz = -x / r;
    } else {
      r = Math.hypot(y, z);
      // Likewise (-z/r)^2 + (y/r)^2 = 1; for normalized (0, 1, 0), r = 1 and the second vector is
      // (constant, -0.0, 1).
      ux = doubleCell6(); uy = -z / r; uz = y / r;
      // Both exits pass the same six values to addFrame; this constant only decides whether the
      // wait loop below is reached.
      if (intCell7() != 0) return addFrame(x, y, z, ux, uy, uz);
    }
    // spins until the resolved constant is zero
    while (intCell8() != 0);
    // The normalized input goes in as the first vector and the derived one as the second, so the
    // third stored vector is their cross product.
    return addFrame(x, y, z, ux, uy, uz);
  }

  /**
   * Builds a frame for one coordinate axis: c, one of two constants chosen by neg, is placed in
   * the first vector at position axis, while the other components of both vectors are fixed
   * constants. Returns the new index with its seeded parameters replaced by a fixed set.
   */
  int addAxisFrame(int axis, boolean neg) {
    double c;
    // The labeled block lets the non-negated path break out before the wait loop at its end; the
    // negated path has no break and always reaches it.
    select: {
      if (neg) {
        if (intCell9() == 0) while (intCell10() != 0);
        c = doubleCell11();
      } else {
        c = doubleCell12();
        if (intCell8() != 0) break select;
      }
      while (intCell7() != 0);
    }
    int f;
    switch (axis) {
      case 0 -> f = addFrame(c, doubleCell13(), doubleCell6(), doubleCell14(), doubleCell5(), doubleCell15());
      case 1 -> f = addFrame(doubleCell6(), c, doubleCell14(), doubleCell16(), doubleCell13(), doubleCell6());
      // Any axis other than 0 or 1, including negative values, lands here and puts c in the third
      // component.
      default -> {
        f = addFrame(doubleCell13(), doubleCell6(), c, doubleCell14(), doubleCell16(), doubleCell13());
        // Both exits apply the same parameters, so the stored frame does not depend on this
        // constant; it only decides whether the loop below is reached.
        if (intCell10() != 0) {
          setParams(f, doubleCell17(), doubleCell18(), doubleCell19(), doubleCell16());
          return f;
        }
      }
    }
    while (intCell9() != 0);
    // Overwrites the default parameters addFrame just seeded for this index.
    setParams(f, doubleCell17(), doubleCell18(), doubleCell19(), doubleCell16());
    return f;
  }

  /**
   * Appends one frame at index count and returns that index. Growth is tested first and only when
   * count equals frames.length divided by the per-frame size constant; both arrays are enlarged in
   * the same step so their capacities move together, and Arrays.copyOf pads the new slots with
   * zeros.
   */
  private int addFrame(double ux, double uy, double uz, double vx, double vy, double vz) {
    if (count == frames.length / intCell20()) {
      frames = Arrays.copyOf(frames, intCell21() * frames.length);
      coords = Arrays.copyOf(coords, intCell22() * coords.length);
    }
    var i = intCell23() * count;
    // Offsets past i + 1 come from separate resolved constants, so each of the nine writes lands
    // where its cell says, not at a literal position.
    frames[i] = ux; frames[i + 1] = uy;
    frames[i + intCell24()] = uz; frames[i + intCell25()] = vx;
    frames[i + cellInt1()] = vy; frames[i + intCell26()] = vz;
    // third axis is the cross product of the first two
    frames[i + intCell27()] = uy * vz - uz * vy;
    frames[i + intCell28()] = uz * vx - ux * vz;
    // Example: first vector (1, 0, 0) and second (0, 1, 0) give 0·0 - 0·1 = 0, 0·0 - 1·0 = 0 and
    // 1·1 - 0·0 = 1, i.e. (0, 0, 1); the result is not normalized, its length being the product of
    // the input lengths times the sine of their angle.
    frames[i + intCell29()] = ux * vy - uy * vx;
    // Seeds the four parameters before count advances, since setParams addresses by the index it
    // is given and count still names the new frame here.
    setParams(count, doubleCell30(), doubleCell31(), doubleCell32(), doubleCell33());
    return count++;
  }

  /**
   * Writes four values at the frame's parameter base with no check against count: an index past
   * the last frame writes into spare capacity, and one past the array end throws
   * ArrayIndexOutOfBoundsException.
   */
  void setParams(int f, double p0, double p1, double p2, double p3) {
    var i = intCell34() * f;
    coords[i] = p0;
    coords[i + 1] = p1;
    coords[i + intCell24()] = p2;
    coords[i + intCell25()] = p3;
  }

  /**
   * Each getter computes its own base from a resolved stride and offset and reads one coords
   * entry, without checking the index against count.
   */
  double getParam0(int f) {
    return coords[cellInt1() * f];
  }

  double getParam1(int f) {
    return coords[f * intCell34() + 1];
  }

  double getParam2(int f) {
    return coords[f * intCell35() + intCell21()];
  }

  double getParam3(int f) {
    return coords[f * cellInt1() + intCell36()];
  }

  /**
   * i is added to the frame's base unchecked, so any value that stays inside the array is read,
   * whichever frame it belongs to.
   */
  double getFrameValue(int f, int i) {
    return frames[f * intCell20() + i];
  }

  /**
   * Dot product of (x, y, z) with entries i, i + 1 and i plus a resolved offset; dotRow1 and
   * dotRow2 repeat this from bases shifted by their own constants.
   */
  double dotRow0(int f, double x, double y, double z) {
    var i = f * cellInt0();
    return x * frames[i] + y * frames[i + 1] + z * frames[i + intCell22()];
  }

  double dotRow1(int f, double x, double y, double z) {
    var i = f * intCell23() + intCell37();
    return x * frames[i] + y * frames[i + 1] + z * frames[i + intCell21()];
  }

  double dotRow2(int f, double x, double y, double z) {
    var i = f * intCell38() + intCell39();
    return x * frames[i] + y * frames[i + 1] + z * frames[i + intCell24()];
  }

  // each constant is resolved once through the bootstrap and kept in its cell
  private static int cellInt0() {
    // Slot 0 holds this constant; each other accessor uses slot N + 1 for its suffix N, and slot 1
    // holds the bootstrap handle, so all 41 slots are taken.
    var cell = ConstantCell.cells.get(0);
    // A null slot means unresolved; two threads may both resolve it, but keep stores only the
    // first result and returns that one, so every caller sees the same cell.
    if (cell == null) try {
      cell = ConstantCell.keep(0, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 2436613475315861855L, 10429745), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(0, null, error);
    }
    // Rethrows a cached error on every call; otherwise the boxed result is cast and unboxed, which
    // throws ClassCastException if it is not an Integer.
    return (int) cell.get();
  }

  private static int cellInt1() {
    var cell = ConstantCell.cells.get(2);
    if (cell == null) try {
      cell = ConstantCell.keep(2, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 2291752495927243631L, -1546818237), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(2, null, error);
    }
    return (int) cell.get();
  }

  private static int cellInt2() {
    var cell = ConstantCell.cells.get(3);
    if (cell == null) try {
      cell = ConstantCell.keep(3, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 1217514560410991125L, 346159016), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(3, null, error);
    }
    return (int) cell.get();
  }

  private static int cellInt3() {
    var cell = ConstantCell.cells.get(4);
    if (cell == null) try {
      cell = ConstantCell.keep(4, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -6220414186125475408L, -729938575), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(4, null, error);
    }
    return (int) cell.get();
  }

  private static double doubleCell4() {
    var cell = ConstantCell.cells.get(5);
    if (cell == null) try {
      cell = ConstantCell.keep(5, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 7838237103532842710L, 857597942), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(5, null, error);
    }
    // The cast unboxes a Double; constant() has already converted the bootstrap result to double,
    // so this cast matches.
    return (double) cell.get();
  }

  private static double doubleCell5() {
    var cell = ConstantCell.cells.get(6);
    if (cell == null) try {
      cell = ConstantCell.keep(6, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -8574886325948923439L, -753381502), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(6, null, error);
    }
    return (double) cell.get();
  }

  private static double doubleCell6() {
    var cell = ConstantCell.cells.get(7);
    if (cell == null) try {
      cell = ConstantCell.keep(7, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -2536042702080682265L, -1516287242), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(7, null, error);
    }
    return (double) cell.get();
  }

  private static int intCell7() {
    var cell = ConstantCell.cells.get(8);
    if (cell == null) try {
      cell = ConstantCell.keep(8, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -5191941659780585867L, 2084140356), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(8, null, error);
    }
    return (int) cell.get();
  }

  private static int intCell8() {
    var cell = ConstantCell.cells.get(9);
    if (cell == null) try {
      cell = ConstantCell.keep(9, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -1480931952369416104L, 269071191), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(9, null, error);
    }
    // Read only as a loop or branch condition; because a stored cell never changes, every call
    // takes the same path.
    return (int) cell.get();
  }

  private static int intCell9() {
    var cell = ConstantCell.cells.get(10);
    if (cell == null) try {
      cell = ConstantCell.keep(10, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -8828785143729904293L, -1138391714), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(10, null, error);
    }
    return (int) cell.get();
  }

  private static int intCell10() {
    var cell = ConstantCell.cells.get(11);
    if (cell == null) try {
      cell = ConstantCell.keep(11, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 6553047565639784293L, 1788437527), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(11, null, error);
    }
    return (int) cell.get();
  }

  private static double doubleCell11() {
    var cell = ConstantCell.cells.get(12);
    if (cell == null) try {
      cell = ConstantCell.keep(12, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 4014903754444908241L, 831816871), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(12, null, error);
    }
    return (double) cell.get();
  }

  private static double doubleCell12() {
    var cell = ConstantCell.cells.get(13);
    if (cell == null) try {
      cell = ConstantCell.keep(13, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -3654763609860114664L, 1245259071), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(13, null, error);
    }
    return (double) cell.get();
  }

  private static double doubleCell13() {
    var cell = ConstantCell.cells.get(14);
    if (cell == null) try {
      cell = ConstantCell.keep(14, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -5571441198830870757L, -1351584765), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(14, null, error);
    }
    return (double) cell.get();
  }

  private static double doubleCell14() {
    var cell = ConstantCell.cells.get(15);
    if (cell == null) try {
      cell = ConstantCell.keep(15, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -268322019632989608L, 94664517), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(15, null, error);
    }
    return (double) cell.get();
  }

  private static double doubleCell15() {
    var cell = ConstantCell.cells.get(16);
    if (cell == null) try {
      cell = ConstantCell.keep(16, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 7625199134531228287L, 1441891951), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(16, null, error);
    }
    return (double) cell.get();
  }

  private static double doubleCell16() {
    var cell = ConstantCell.cells.get(17);
    if (cell == null) try {
      cell = ConstantCell.keep(17, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 679901018095375614L, 327761826), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(17, null, error);
    }
    return (double) cell.get();
  }

  private static double doubleCell17() {
    var cell = ConstantCell.cells.get(18);
    if (cell == null) try {
      cell = ConstantCell.keep(18, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -8659206560606445506L, -1411959954), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(18, null, error);
    }
    return (double) cell.get();
  }

  private static double doubleCell18() {
    var cell = ConstantCell.cells.get(19);
    if (cell == null) try {
      cell = ConstantCell.keep(19, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 1240100051512762323L, 1328863380), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(19, null, error);
    }
    return (double) cell.get();
  }

  private static double doubleCell19() {
    var cell = ConstantCell.cells.get(20);
    if (cell == null) try {
      cell = ConstantCell.keep(20, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -6266184386790959527L, -778182898), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(20, null, error);
    }
    return (double) cell.get();
  }

  private static int intCell20() {
    var cell = ConstantCell.cells.get(21);
    if (cell == null) try {
      cell = ConstantCell.keep(21, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 7840320581522818472L, 2133239149), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(21, null, error);
    }
    // Serves both as the growth divisor in addFrame and as the stride in getFrameValue.
    return (int) cell.get();
  }

  private static int intCell21() {
    var cell = ConstantCell.cells.get(22);
    if (cell == null) try {
      cell = ConstantCell.keep(22, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 4539716647998598959L, 1393205409), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(22, null, error);
    }
    return (int) cell.get();
  }

  private static int intCell22() {
    var cell = ConstantCell.cells.get(23);
    if (cell == null) try {
      cell = ConstantCell.keep(23, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 6094632985080350812L, -936057721), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(23, null, error);
    }
    return (int) cell.get();
  }

  private static int intCell23() {
    var cell = ConstantCell.cells.get(24);
    if (cell == null) try {
      cell = ConstantCell.keep(24, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -6433898507694395093L, -638080010), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(24, null, error);
    }
    return (int) cell.get();
  }

  private static int intCell24() {
    var cell = ConstantCell.cells.get(25);
    if (cell == null) try {
      cell = ConstantCell.keep(25, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -1486839831573697301L, 283373992), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(25, null, error);
    }
    return (int) cell.get();
  }

  private static int intCell25() {
    var cell = ConstantCell.cells.get(26);
    if (cell == null) try {
      cell = ConstantCell.keep(26, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -303603486552424599L, 816568064), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(26, null, error);
    }
    return (int) cell.get();
  }

  private static int intCell26() {
    var cell = ConstantCell.cells.get(27);
    if (cell == null) try {
      cell = ConstantCell.keep(27, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -8561302787925180110L, -771099377), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(27, null, error);
    }
    return (int) cell.get();
  }

  private static int intCell27() {
    var cell = ConstantCell.cells.get(28);
    if (cell == null) try {
      cell = ConstantCell.keep(28, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -7744877910938132520L, -377341280), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(28, null, error);
    }
    return (int) cell.get();
  }

  private static int intCell28() {
    var cell = ConstantCell.cells.get(29);
    if (cell == null) try {
      cell = ConstantCell.keep(29, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -894886176588128230L, -1262340506), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(29, null, error);
    }
    return (int) cell.get();
  }

  private static int intCell29() {
    var cell = ConstantCell.cells.get(30);
    if (cell == null) try {
      cell = ConstantCell.keep(30, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 6333434562647402545L, -1804593727), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(30, null, error);
    }
    return (int) cell.get();
  }

  private static double doubleCell30() {
    var cell = ConstantCell.cells.get(31);
    if (cell == null) try {
      cell = ConstantCell.keep(31, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -2809263634439480153L, -680965722), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(31, null, error);
    }
    return (double) cell.get();
  }

  private static double doubleCell31() {
    var cell = ConstantCell.cells.get(32);
    if (cell == null) try {
      cell = ConstantCell.keep(32, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 9098754709963319087L, -437620782), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(32, null, error);
    }
    return (double) cell.get();
  }

  private static double doubleCell32() {
    var cell = ConstantCell.cells.get(33);
    if (cell == null) try {
      cell = ConstantCell.keep(33, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 6967771276151744884L, -224709186), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(33, null, error);
    }
    return (double) cell.get();
  }

  private static double doubleCell33() {
    var cell = ConstantCell.cells.get(34);
    if (cell == null) try {
      cell = ConstantCell.keep(34, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -2364103054876960255L, -1449397670), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(34, null, error);
    }
    return (double) cell.get();
  }

  private static int intCell34() {
    var cell = ConstantCell.cells.get(35);
    if (cell == null) try {
      cell = ConstantCell.keep(35, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 5636805095237339062L, 886311604), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(35, null, error);
    }
    return (int) cell.get();
  }

  private static int intCell35() {
    var cell = ConstantCell.cells.get(36);
    if (cell == null) try {
      cell = ConstantCell.keep(36, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -4616596734397196846L, 1006917262), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(36, null, error);
    }
    return (int) cell.get();
  }

  private static int intCell36() {
    var cell = ConstantCell.cells.get(37);
    if (cell == null) try {
      cell = ConstantCell.keep(37, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 431836811669014932L, 935429462), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(37, null, error);
    }
    return (int) cell.get();
  }

  private static int intCell37() {
    var cell = ConstantCell.cells.get(38);
    if (cell == null) try {
      cell = ConstantCell.keep(38, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -2252175057427874559L, 756828340), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(38, null, error);
    }
    return (int) cell.get();
  }

  private static int intCell38() {
    var cell = ConstantCell.cells.get(39);
    if (cell == null) try {
      cell = ConstantCell.keep(39, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -2428540361513971332L, -655723434), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(39, null, error);
    }
    return (int) cell.get();
  }

  private static int intCell39() {
    var cell = ConstantCell.cells.get(40);
    if (cell == null) try {
      cell = ConstantCell.keep(40, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -3360687877087275473L, 977653521), null);
    } catch (LinkageError error) {
      cell = ConstantCell.keep(40, null, error);
    }
    // Uses the last slot of the cache; another constant would need a larger cells array.
    return (int) cell.get();
  }

  /**
   * Holds one resolution outcome, a value on success or an error on failure; nothing in this code
   * replaces a cell once it is published in cells.
   */
  private static final class ConstantCell {
    /**
     * Indexed as described at cellInt0; an index of 41 or more throws IndexOutOfBoundsException.
     */
    static final AtomicReferenceArray<ConstantCell> cells = new AtomicReferenceArray<>(41);
    final Object value;
    final LinkageError error;
    ConstantCell(Object value, LinkageError error) { this.value = value; this.error = error; }
    /**
     * compareAndSet succeeds only for the first writer of a slot; re-reading returns the winner,
     * so a losing thread drops its own result or error.
     */
    static ConstantCell keep(int slot, Object value, LinkageError error) { cells.compareAndSet(slot, null, new ConstantCell(value, error)); return cells.get(slot); }
    /**
     * A failed resolution is replayed by throwing the same error instance each time.
     */
    Object get() { if (error != null) throw error; return value; }
    /**
     * Runs a call-site bootstrap: the result must be a CallSite whose target type equals args[2],
     * otherwise ClassCastException or WrongMethodTypeException is raised and, like any non-Error
     * throwable, wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle target, Object... args) {
      try {
        var out = target.invokeWithArguments(args);
        if (!(out instanceof CallSite s)) throw new ClassCastException();
        if (!s.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return out;
      } catch (Error error) { throw error; } catch (Throwable error) { throw new BootstrapMethodError(error); }
    }
    /**
     * Runs a constant bootstrap whose handle must take a Lookup first and at least two parameters.
     * The raw result is passed through an identity handle of the requested class args[2] with
     * invoke, which adapts it as asType would, e.g. unboxing and widening to a primitive; a null
     * or wrongly typed result throws and is wrapped in BootstrapMethodError.
     */
    static Object constant(MethodHandle target, Object... args) {
      try {
        if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(target.invokeWithArguments(args));
      } catch (Error error) { throw error; } catch (Throwable error) { throw new BootstrapMethodError(error); }
    }
    /**
     * Converts a reflective lookup failure into a LinkageError: an existing LinkageError cause is
     * returned as is, the three named exceptions map to their Error counterparts, and anything
     * else becomes IncompatibleClassChangeError. The three types are disjoint, so at most one
     * check overrides the default.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError cause) return cause;
      var out = (LinkageError) new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) out = new IllegalAccessError(error.getMessage());
      if (error instanceof NoSuchMethodException) out = new NoSuchMethodError(error.getMessage());
      if (error instanceof NoSuchFieldException) out = new NoSuchFieldError(error.getMessage());
      // The cause is the underlying cause when there is one, else the reflective exception itself,
      // so the stack trace leads back to the lookup.
      out.initCause(error.getCause() == null ? error : error.getCause());
      return out;
    }
    /**
     * Rethrows any Throwable through an unchecked cast to T, so checked exceptions escape
     * undeclared; it never returns normally, and the RuntimeException return type lets a caller
     * write throw pass(e).
     */
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T { throw (T) error; }
  }

  /**
   * Resolves the bootstrap method once into slot 1 using this class's own lookup. A cached failure
   * is rethrown inside each constant accessor's try, where it is cached again in that constant's
   * slot.
   */
  private static MethodHandle bootstrapHandle() {
    var cell = ConstantCell.cells.get(1);
    if (cell == null) try {
      cell = ConstantCell.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
    } catch (ReflectiveOperationException error) {
      cell = ConstantCell.keep(1, null, ConstantCell.failure(error));
    } catch (LinkageError error) {
      cell = ConstantCell.keep(1, null, error);
    }
    return (MethodHandle) cell.get();
  }

  /**
   * Matches the five arguments each accessor passes (lookup, name, requested class, a long and an
   * int); findStatic needs the exact type, so a mismatch with the target's declaration fails with
   * NoSuchMethodException, which failure() maps to NoSuchMethodError.
   */
  private static MethodType bootstrapType() { return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class); }
}
