/*
 * Holds an immutable sprite state: a BoundingBox2 shape, a list of Constraint sensors, a
 * TransformChain, an owning PredictionPlayer and an optional pivot. Placement checks go through
 * fitsShape, which needs a point inside the box that every constraint accepts. It charges one step
 * per constraint examined to the owner's StepCounter. The with methods return new records, and
 * withPivot returns this when the move is not taken. Many branches and empty loops test int
 * constants linked through the bootstrap handle in cell 1, so the control flow rests on those
 * values.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * equals and hashCode use only shape, sensors, bodyRef and owner, so two states that differ just
 * in pivot compare equal.
 */
record SpriteState(BoundingBox2 shape, List sensors, TransformChain bodyRef, PredictionPlayer owner, Vec3 pivot) {
  SpriteState(BoundingBox2 shape, List sensors, TransformChain bodyRef, PredictionPlayer owner) {
    // Starts with no pivot, so getPivotTarget yields null even for a terminal chain.
    this(shape, sensors, bodyRef, owner, (Vec3)null);
  }

  /**
   * Reads the chain's current state and returns its style as the body transform.
   */
  YawTransform getBody() {
    return this.bodyRef.getState().style();
  }

  /**
   * Returns null without an owner and the owner's tracker otherwise; when cell 0's value is
   * non-zero, the tracker is returned without reaching the loop below.
   */
  StepCounter findOwnerPart() {
    StepCounter tracker;
    if (this.owner == null) {
      tracker = null;
    } else {
      tracker = this.owner.tracker;
      if (linkedInt0() != 0) {
        return tracker;
      }
    }

    // Spins while the linked constant is non-zero.
    while (linkedInt1() != 0) {
    }

    return tracker;
  }

  /**
   * Adds steps to the owner's tracker exactly as given, with no range check, and a sprite without
   * an owner adds nothing. When cell 0's value is non-zero after the add, the method returns
   * before the final loop.
   */
  void applyStep(int steps) {
    StepCounter tracker = this.findOwnerPart();
    if (tracker != null) {
      if (linkedInt2() == 0) {
        while (linkedInt1() != 0) {
        }
      }

      tracker.addSteps(steps);
      if (linkedInt0() != 0) {
        return;
      }
    }

    while (linkedInt3() != 0) {
    }
  }

  /** The physics state of the owner's branch as it stands now; null for a sprite without owner. */
  NodeState current() {
    return this.owner == null ? null : this.owner.physics;
  }

  /**
   * Checks the target against this sprite's own shape and sensors, counting steps on its owner's
   * tracker if there is one.
   */
  boolean canMoveTo(Vec3 target) {
    return fitsShape(this.shape, this.sensors, target, this.findOwnerPart());
  }

  /**
   * A point outside the region fails at once, with no steps counted. Inside it, constraints are
   * tried in list order, and checking stops at the first one that rejects. The tracker gains one
   * step per constraint tried, including the rejecting one. With three constraints where the
   * second rejects, the tracker gains 2 and the result is false. An empty list gives true with no
   * steps, and a null tracker just skips counting.
   */
  static boolean fitsShape(BoundingBox2 region, List constraints, Vec3 target, StepCounter tracker) {
    if (!region.containsPoint(target)) {
      if (linkedInt2() == 0) {
        while (linkedInt3() != 0) {
        }
      }

      return false;
    } else {
      Iterator iterator = constraints.iterator();

      Constraint constraint;
      do {
        if (!iterator.hasNext()) {
          return true;
        }

        // Each element must be a Constraint; any other element throws ClassCastException.
        constraint = (Constraint)iterator.next();
        if (tracker != null) {
          tracker.addSteps(1);
        }
      } while (constraint.accepts(target));

      return false;
    }
  }

  /**
   * Offers the stored pivot only when the transform chain is terminal, and null otherwise; the
   * pivot itself may also be null.
   */
  Vec3 getPivotTarget() {
    Vec3 target;
    if (this.bodyRef.isTerminal()) {
      if (linkedInt1() == 0) {
        while (linkedInt2() != 0) {
        }
      }

      target = this.pivot;
    } else {
      target = null;
      if (linkedInt0() != 0) {
        return target;
      }
    }

    while (linkedInt3() != 0) {
    }

    return target;
  }

  /**
   * Tests the pivot against the region and constraints passed in, not against this sprite's own,
   * and returns it only if it fits; a missing pivot gives null without any check or step count.
   */
  Vec3 findPivotIn(BoundingBox2 region, List constraints) {
    Vec3 target = this.getPivotTarget();
    Vec3 found;
    if (target != null && fitsShape(region, constraints, target, this.findOwnerPart())) {
      found = target;
    } else {
      found = null;
      if (linkedInt0() != 0) {
        return found;
      }
    }

    while (linkedInt1() != 0) {
    }

    return found;
  }

  /**
   * Returns this when target is null, when it is the same reference as the current pivot, or when
   * canMoveTo rejects it. The test is by reference, so an equal but distinct Vec3 is still checked
   * and may produce a new record.
   */
  SpriteState withPivot(Vec3 target) {
    SpriteState result;
    moved: {
      unchanged: {
        if (target != null) {
          if (linkedInt2() == 0) {
            while (linkedInt3() != 0) {
            }
          }

          if (target != this.pivot) {
            if (linkedInt1() == 0) {
              while (linkedInt3() != 0) {
              }
            }

            if (this.canMoveTo(target)) {
              result = new SpriteState(this.shape, this.sensors, this.bodyRef, this.owner, target);
              if (linkedInt0() != 0) {
                return result;
              }

              // Leaves both labeled blocks, so result keeps the new record instead of being reset
              // to this.
              break moved;
            }

            if (linkedInt1() != 0) {
              // Skips the empty loop but still falls through to result = this, so a rejected
              // target never changes the result.
              break unchanged;
            }
          }
        }

        while (linkedInt2() != 0) {
        }
      }

      result = this;
    }

    while (linkedInt0() != 0) {
    }

    return result;
  }

  SpriteState withOwner(PredictionPlayer newOwner) {
    // Appends a fresh RotationTransform to the chain on every owner change, even when newOwner is
    // the current owner; shape, sensors and pivot carry over.
    return new SpriteState(this.shape, this.sensors, this.bodyRef.extendBy(new RotationTransform()), newOwner, this.pivot);
  }

  SpriteState withBody(Adjustment transform) {
    // Shares shape, sensors, owner and pivot with this state and only grows the chain.
    return new SpriteState(this.shape, this.sensors, this.bodyRef.extendBy(transform), this.owner, this.pivot);
  }

  /**
   * Compares shape, sensors and bodyRef with equals, and owner null-safely through Objects.equals;
   * any other type, including null, gives false.
   */
  @Override
  public boolean equals(Object other) {
    boolean same;
    matched: {
      if (other instanceof SpriteState) {
        if (linkedInt2() == 0) {
          while (linkedInt2() != 0) {
          }
        }

        SpriteState state = (SpriteState)other;
        if (this.shape.equals(state.shape) && this.sensors.equals(state.sensors)) {
          if (linkedInt3() == 0) {
            while (linkedInt3() != 0) {
            }
          }

          if (this.bodyRef.equals(state.bodyRef)) {
            if (linkedInt1() == 0) {
              while (linkedInt0() != 0) {
              }
            }

            if (Objects.equals(this.owner, state.owner)) {
              if (linkedInt2() == 0) {
                while (linkedInt1() != 0) {
                }
              }

              same = true;
              break matched;
            }
          }
        }
      }

      same = false;
      if (linkedInt0() != 0) {
        return same;
      }
    }

    while (linkedInt3() != 0) {
    }

    return same;
  }

  /**
   * The array length from cell 5 must exceed the indices from cells 6 and 7, and those indices
   * must differ from 0 and 1 for all four fields to be hashed; slots never written hash as null.
   */
  @Override
  public int hashCode() {
    Object[] fields = new Object[linkedInt4()];
    fields[0] = this.shape;
    fields[1] = this.sensors;
    fields[linkedInt5()] = this.bodyRef;
    fields[linkedInt6()] = this.owner;
    return Objects.hash(fields);
  }

  /**
   * linkedInt0 through linkedInt6 use cells 0 and 2 to 7, skipping cell 1, which holds the
   * bootstrap handle; each links on first call and caches its result or error.
   */
  private static int linkedInt0() {
    ConstantLinkage linked = ConstantLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(
          0,
          ConstantLinkage.constant(linkedMethodHandle(), MethodHandles.lookup(), "b", int.class, 5079423956345789410L, 1176418446),
          null
        );
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(0, null, error);
      }
    }

    return ((Integer)linked.get()).intValue();
  }

  /**
   * Cell 1 caches the handle for Bootstraps.a, typed (Lookup, String, Class, long, int) returning
   * Object, which every linked int here shares.
   */
  private static MethodHandle linkedMethodHandle() {
    ConstantLinkage linked = ConstantLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(
          1,
          MethodHandles.lookup()
            .findStatic(
              Bootstraps.class,
              "a",
              MethodType.methodType(
                Object.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE}
              )
            ),
          null
        );
      } catch (ReflectiveOperationException failure) {
        linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(failure));
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(1, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static int linkedInt1() {
    ConstantLinkage linked = ConstantLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(
          2,
          ConstantLinkage.constant(linkedMethodHandle(), MethodHandles.lookup(), "a", int.class, -8152637425960777213L, -1002040980),
          null
        );
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(2, null, error);
      }
    }

    return ((Integer)linked.get()).intValue();
  }

  private static int linkedInt2() {
    ConstantLinkage linked = ConstantLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(
          3,
          ConstantLinkage.constant(linkedMethodHandle(), MethodHandles.lookup(), "c", int.class, -3845949875536641285L, 422764439),
          null
        );
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(3, null, error);
      }
    }

    return ((Integer)linked.get()).intValue();
  }

  private static int linkedInt3() {
    ConstantLinkage linked = ConstantLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(
          4,
          ConstantLinkage.constant(linkedMethodHandle(), MethodHandles.lookup(), "d", int.class, -2382813428997575496L, -857078260),
          null
        );
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(4, null, error);
      }
    }

    return ((Integer)linked.get()).intValue();
  }

  private static int linkedInt4() {
    ConstantLinkage linked = ConstantLinkage.cells.get(5);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(
          5,
          ConstantLinkage.constant(linkedMethodHandle(), MethodHandles.lookup(), "a", int.class, 8782599875275648443L, 1130430962),
          null
        );
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(5, null, error);
      }
    }

    return ((Integer)linked.get()).intValue();
  }

  private static int linkedInt5() {
    ConstantLinkage linked = ConstantLinkage.cells.get(6);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(
          6,
          ConstantLinkage.constant(linkedMethodHandle(), MethodHandles.lookup(), "b", int.class, 5185923598712699976L, 162432810),
          null
        );
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(6, null, error);
      }
    }

    return ((Integer)linked.get()).intValue();
  }

  private static int linkedInt6() {
    ConstantLinkage linked = ConstantLinkage.cells.get(7);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(
          7,
          ConstantLinkage.constant(linkedMethodHandle(), MethodHandles.lookup(), "c", int.class, -7615649600230515230L, -1105109115),
          null
        );
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(7, null, error);
      }
    }

    return ((Integer)linked.get()).intValue();
  }

  // Caches each dynamically linked value, or the error raised while linking it, per cell.
  private static final class ConstantLinkage {
    /**
     * Eight slots: one per linked int, plus the handle in slot 1.
     */
    static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(8);
    final Object value;
    final LinkageError error;

    ConstantLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first stored entry wins for good, and racing callers all return that entry.
     */
    static ConstantLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Rejects a handle that does not take a Lookup first, then coerces the result to the type in
     * arguments[2] through an identity handle.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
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
     * A LinkageError cause is reused directly; otherwise a new error matching the exception's kind
     * is built, with the original cause or the exception itself as its cause.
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

        error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
        return error;
      }
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
