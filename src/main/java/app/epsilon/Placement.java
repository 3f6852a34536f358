/*
 * Pairs a shape with an optional partner box and an unmodifiable list of segment states, and
 * answers searches, bounds and rendering either from the shape alone or, once a partner is
 * attached, by sweeping the shape against that partner through ShapeSweep. Operations return a new
 * Placement rather than changing this one, and several return null when the result would be empty
 * or would not fit. Most segment-walking methods call applyStep(1) on each segment before reading
 * it. The private Linkage cells resolve the assertion message once through a looked-up static
 * bootstrap and cache either the value or the linkage error.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record Placement(Shape shape, BoxTransforms partner,
                        List<SpriteState> segments) implements Searcher {
  /**
   * The shape must be non-null and the partner may be null; segments are copied so later edits to
   * the caller's list do not reach this record, and the assertion message is built only when
   * assertions are enabled and the check fails.
   */
  public Placement(Shape shape, BoxTransforms partner, List<SpriteState> segments) {
    Objects.requireNonNull(shape);
    var s = List.copyOf(segments);
    assert s.stream().noneMatch(x -> x.owner().physics.isBlocked()) : assertionMessage();
    this.shape = shape;
    this.partner = partner;
    this.segments = s;
  }

  /** Single-shape placement with no extra segments. */
  public static Placement single(BoxTransforms box) {
    return new Placement(box, null, List.of());
  }

  /** Placement over a segment traversal of the given series, with no segments. */
  public static Placement fromSource(Series series) {
    return new Placement(new SegmentTraversal(series), null, List.of());
  }

  /** Placement over the trajectory a collision was checked against, with no segments. */
  public static Placement fromCollision(Collision collision) {
    return fromSource(collision.trajectory());
  }

  /**
   * Closed when there is no partner, or when the shape fits inside the partner.
   */
  public boolean isClosed() {
    if (partner != null && !ShapeSweep.fitsInside(shape, partner)) return false;
    return true;
  }

  /**
   * A partner can be attached only once, so this returns null if one is already set or if the
   * shape does not fit inside extra; existing segments are rebased against the new partner, and a
   * failed rebase also yields null.
   */
  public Placement extend(BoxTransforms extra) {
    if (partner != null || !ShapeSweep.fitsInside(shape, extra)) return null;

    if (!hasSegments()) return new Placement(shape, extra, segments);

    var rebased = TeleportBatcher.rebaseRelative(shape, extra, segments);
    if (rebased == null) return null;
    return new Placement(shape, extra, rebased);
  }

  /**
   * Only one side is transformed: the shape when there is no partner, otherwise the partner alone,
   * leaving the shape in its own frame; segments are kept unchanged.
   */
  public Placement transform(Transform transform) {
    if (partner == null) return new Placement(shape.transform(transform), null, segments);
    return new Placement(shape, partner.transform(transform), segments);
  }

  /**
   * Counts the partner's points once one is attached, otherwise the shape's.
   */
  int pointCount() {
    return partner == null ? shape.pointCount() : partner.pointCount();
  }

  /**
   * A shape that is not a BoxTransforms never matches, so only the partner can put such a
   * placement on layer z.
   */
  public boolean hasLayer(TeleportTarget z) {
    if (shape instanceof BoxTransforms sh && sh.layer() == z) return true;
    if (partner != null
        && partner.layer() == z) return true;
    return false;
  }

  /** Returns a Placement with shape(s) at layer pre-translated by (dx, dy). */
  public Placement moveLayer(TeleportTarget z, float dx, float dy) {
    // Returns this same instance when nothing sits on layer z.
    if (!hasLayer(z)) return this;
    Shape s = shape;
    if (shape instanceof BoxTransforms w) {
      if (w.layer() == z) {
        var nw = w.moved(dx, dy);
        // A move that empties either range of the shape discards the whole placement.
        if (nw.xRange().isEmpty()) return null;
        if (nw.yRange().isEmpty()) return null;
        s = nw;
      }
    }
    var p = partner;
    if (partner != null
        && partner.layer() == z) {
      var np = partner.moved(dx, dy);
      p = np;
    }
    // The partner is checked for empty ranges whether or not it was moved.
    if (p != null && (p.xRange().isEmpty()
            || p.yRange().isEmpty())) return null;
    var pl = new Placement(s, p, segments);

    // Segments are re-transformed against the new shape and partner only when allowsLayer(z)
    // holds, and that check itself steps each segment.
    if (hasSegments() && allowsLayer(z)) {
      pl = pl.withSegments(TeleportBatcher.transform(s, p, segments));
    }
    return pl;
  }

  BoundingBox2 render(StepCounter rt) {
    // With a partner, bounds come from sweeping the shape against it under the identity yaw
    // instead of painting the shape.
    if (partner == null) return shape.paintWith(rt);

    return ShapeSweep.computeBounds(shape, YawTransform.IDENTITY, partner, rt);
  }

  @Override
  public void find(PointSet pointSet, Context v, Plotter s) {
    if (partner == null) {
      shape.find(pointSet, v, s);
      return;
    }
    ShapeSweep.sweep(shape, partner, pointSet, v, s);
  }

  /** Binds the reader's pose; an identity pose leaves this searcher unchanged. */
  @Override
  public Searcher bind(SpriteState reader) {
    // A non-identity pose yields a lambda that sweeps with the reader's body, passing the partner
    // even when it is null.
    var comp = reader.getBody();
    if (comp.isIdentity()) return this;
    return (p, v, s) -> ShapeSweep.sweepWith(shape, comp, partner, p, v, s);
  }

  /** Whether the partner is on {@code level} and no segment's body is exhausted. */
  public boolean allowsLayer(TeleportTarget level) {
    // The loop stops at the first exhausted body, so segments after it are not stepped.
    if (partner == null || partner.layer() != level) return false;
    for (var s : segments) {
      s.applyStep(1);
      if (s.bodyRef().isExhausted()) return false;
    }
    return true;
  }

  /** Replaces each segment's owner with the mapper's result; null if the mapper yields null. */
  public Placement mapNodes(java.util.function.Function<PredictionPlayer, PredictionPlayer> mapper) {
    // Shape, sensors, body reference and pivot are kept, and only the owner is replaced; a null
    // from the mapper stops at once, after earlier segments have already been stepped.
    var mapped = new ArrayList<SpriteState>(segments.size());
    for (var s : segments) {
      s.applyStep(1);
      var no = mapper.apply(s.owner());
      if (no == null) return null;
      mapped.add(new SpriteState(
          s.shape(), s.sensors(), s.bodyRef(), no, s.pivot()));
    }
    return withSegments(mapped);
  }

  /** Whether this placement has any segments. */
  public boolean hasSegments() {
    return !segments.isEmpty();
  }

  /** The source of the path the placement follows: its shape when that is a path source, else null. */
  public PathSource source() {
    return shape instanceof PathSource source ? source : null;
  }

  /** Per-axis [min, max] bounding-box extent over all segments. Returns null if empty. */
  public double[][] extents() {
    // The first segment's corner array becomes the accumulator and is widened in place; for
    // example, x extents [0, 2] then [1, 3] give [0, 3].
    double[][] out = null;
    for (var s : segments) {
      s.applyStep(1);
      var bb = s.bodyRef().extractCorners(s.shape());
      if (out == null) {
        out = bb;
        continue;
      }
      for (int i = 0; i < out.length; i++) {
        out[i][0] = Math.min(out[i][0], bb[i][0]);
        out[i][1] = Math.max(out[i][1], bb[i][1]);
      }
    }
    return out;
  }

  /** Expands every segment through the polygon sweep. Null if nothing remains. */
  public Placement clip(boolean[] mask, double[] verts) {
    // Null both when every expansion is empty and when there are no segments at all.
    var clipped = new ArrayList<SpriteState>(segments.size());
    for (var s : segments) {
      s.applyStep(1);
      clipped.addAll(PolygonSweep.expand(s, mask, verts));
    }
    if (clipped.isEmpty()) return null;
    return withSegments(clipped);
  }

  public Placement withSegments(List<SpriteState> s) {
    return new Placement(shape, partner, s);
  }

  /** Replaces each segment's owner with the mapper's result. */
  public Placement mapEnds(java.util.function.Function<PredictionPlayer, PredictionPlayer> mapper) {
    // Unlike mapNodes, no step is applied and a null mapper result is handed to withOwner
    // unchecked.
    var out = new ArrayList<SpriteState>(segments.size());
    for (var s : segments) {
      out.add(s.withOwner(mapper.apply(s.owner())));
    }
    return withSegments(out);
  }

  /** Applies {@code adjust} to every segment's body. */
  public Placement offsetBy(Adjustment adjust) {
    var out = new ArrayList<SpriteState>(segments.size());
    for (var s : segments) {
      s.applyStep(1);
      var nb = s.withBody(adjust);
      out.add(nb);
    }
    return withSegments(out);
  }

  /** Expands every segment against a swept box. */
  public Placement slice(SweptBox sb) {
    // Unlike clip, an empty expansion gives a placement with no segments rather than null.
    var acc = new ArrayList<SpriteState>(segments.size());
    for (var s : segments) {
      s.applyStep(1);
      acc.addAll(BranchExpander.expandBranches(s, sb));
    }
    return withSegments(acc);
  }

  /**
   * Only a placement without a partner reports the shape's bounds; with a partner this is null.
   */
  public Vec3 bounds() {
    return partner == null
        ? shape.bounds() : null;
  }

  /** Resolves the assertion message through the constant bootstrap, caching the outcome. */
  private static String assertionMessage() {
    // Cell 0 holds the message, and a stored error makes later calls rethrow it instead of
    // retrying.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // After the lookup come the name, the requested type String.class, a string argument and
        // an int argument, in the order the bootstrap type declares.
        linked = Linkage.keep(0,
            Linkage.constant(messageBootstrap(), MethodHandles.lookup(), "", String.class,
                "",
                -731267534), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    return (String) linked.get();
  }

  private static MethodHandle messageBootstrap() {
    // Cell 1 caches the handle to ConstantBootstrap.a, with reflective failures turned into
    // matching linkage errors.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", messageBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType messageBootstrapType() {
    // Lookup, String, Class, String and int, returning String, matching the five arguments
    // assertionMessage passes.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
    return MethodType.methodType(String.class, parameters);
  }

  /** Cached result (value or linkage error) of a resolved constant. */
  private static final class Linkage {
    /**
     * Two cells, index 0 for the message and index 1 for the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Whichever thread stores first wins, and every caller returns that stored Linkage, not
      // necessarily its own.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // The bootstrap must take at least two parameters with a Lookup first, else
        // BootstrapMethodError.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // arguments[2] is the requested type, so the identity handle converts the bootstrap result
        // to it, and a mismatch is wrapped as BootstrapMethodError below.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned as is; otherwise access, missing-method and missing-field
      // exceptions map to their matching errors, anything else to IncompatibleClassChangeError,
      // with the original cause, or the exception itself, attached.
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
  }
}
