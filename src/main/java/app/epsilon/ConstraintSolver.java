/*
 * Works out value intervals for vectors, narrows them with the overlay filters that match each
 * vector's location, and turns them into cuts unless the interval marks the cut as redundant.
 * evaluate is the hub: lowerOf, upperOf, straddlesZero, testLimit, addCut and addRangeCut all pass
 * through it, so every query reorders the shared move-to-front cache. Per-axis solvers are built
 * on first use by either evaluate or addRangeCut and are then shared by both. Cache sizes, limits,
 * default bounds and cost charges come from static accessors that resolve each value once through
 * a bootstrap method handle and keep it in a shared cell.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Memoizes {@link Interval3} queries per vector, clamps them to the overlay
 * bounds, and builds {@link Cut}s from them.
 */
final class ConstraintSolver {

	private final EvalContext engine;
	private final Collider tracker;
	private final BoundingBox settings;
	private final Transform2 weights;
	private final SearchBounds bounds;
	private final Vec3 plan;
	private final ShapeFactory factory;

	/**
	 * Holds only the filters that ChunkFilter.filterEligible kept from the raw list; clamp reads
	 * them as ChunkFilter entries.
	 */
	private final List overlays;

	/**
	 * One lazily built solver per axis index, so every vector's index() must be below this length;
	 * the axis equal to rootIndex() uses rootSolver instead and leaves its slot here untouched.
	 */
	private final Solver[] solvers = new Solver[solverCount()];
	private Solver rootSolver;

	private static final int capacity = capacityConstant();
	/**
	 * keys and values are parallel: values[i] is the cached interval for keys[i], and keys are
	 * matched by reference identity, not equals.
	 */
	private final Vector[] keys = new Vector[keyCount()];
	private final Interval3[] values = new Interval3[valueCount()];

	
	ConstraintSolver(EvalContext engine, Collider tracker, BoundingBox settings,
									SearchBounds bounds, Vec3 span, ShapeFactory factory) {
		// Passes an empty overlay list, so clamp returns every interval unchanged and addRangeCut
		// never clamps its shifted vector.
		this(engine, tracker, settings, bounds, span, factory, List.of());
	}

	
	ConstraintSolver(EvalContext engine, Collider tracker, BoundingBox settings,
									SearchBounds bounds, Vec3 span,
									ShapeFactory factory, List rawOverlays) {
		this.engine = engine;
		this.tracker = tracker;
		this.settings = settings;
		this.weights = engine.weights();
		this.bounds = bounds;
		this.plan = span;
		this.factory = factory;
		this.overlays = ChunkFilter.filterEligible(
			rawOverlays, tracker.stats);
	}

	
	EvalContext getEngine() { return this.engine; }
	Collider getTracker() { return this.tracker; }
	BoundingBox getSettings() { return this.settings; }
	Transform2 getWeights() { return this.weights; }
	Bundle getSnapshot() { return this.engine.snapshot(); }

	
	Vector pointAt(int axis, boolean upper) {
		return engine.point(axis, upper);
	}
	
	double scoreOf(Vector p) {
		return p.evaluate(engine, weights);
	}

	
	/**
	 * Returns the first Material in the command sequence and tallies how many commands were
	 * scanned, counting the match; with a Material third it tallies 3, and with none it tallies
	 * the full count and returns null.
	 */
	Material findTerminal() {
		int step = 0;
		for (Command op : engine.commands()) {
			step++;
			if (op instanceof Material result) {
				tracker.stats.tally(step);
				return result;
			}
		}
		tracker.stats.tally(step);
		return null;
	}

	
	/**
	 * Scans keys by identity up to keyCount(); a hit at an index below cacheLimit() reuses the
	 * stored interval, while a miss or a hit at or past that limit recomputes it through the axis
	 * solver and clamp.
	 */
	Interval3 evaluate(Vector p) {
		int idx = 0;
		while (idx < keyCount() && keys[idx] != p) {
			idx++;
		}
		Interval3 v;
		if (idx < cacheLimit()) {
			v = values[idx];
		} else {
			int axis = p.index();
			Interval3 raw;
			// The root axis builds its solver from a keyframe over the weights instead of the
			// factory's per-axis bounds.
			if (axis == rootIndex()) {
				if (rootSolver == null) {
					rootSolver = new Solver(engine, Keyframe.of(0, weights));
				}
				raw = rootSolver.rangeOf(p);
			} else {
				if (solvers[axis] == null) {
					solvers[axis] = new Solver(engine,
						factory.over(axis, plan,
							bounds.lows()[axis],
							bounds.highs()[axis]));
				}
				raw = solvers[axis].rangeOf(p);
			}
			v = clamp(p, raw);
		}

		// move the entry to the front of the cache
		int last = Math.min(idx, shiftLimit());
		System.arraycopy(keys, 0, keys, 1, last);
		System.arraycopy(values, 0, values, 1, last);
		keys[0] = p;
		values[0] = v;
		return v;
	}

	
	/**
	 * Collects the tightest bounds from the filters whose first operand equals the vector's
	 * location, starting from defaultLower() and defaultUpper(): upper filters lower hi, lower
	 * filters raise lo. An open bound moves one ulp inward, so an open upper bound of 5.0 becomes
	 * Math.nextDown(5.0).
	 */
	private Interval3 clamp(Vector p, Interval3 interval) {
		if (overlays.isEmpty()) {
			return interval;
		}
		// The tally counts every overlay, not only the ones that match the location.
		tracker.stats.tally(overlays.size());
		Object location = engine.locate(p);
		double lo = defaultLower();
		double hi = defaultUpper();
		for (ChunkFilter filter : (List<ChunkFilter>) overlays) {
			if (!filter.condition().operands().getFirst().equals(location)) {
				continue;
			}
			// Each filter stores its bound as raw long bits, which are turned back into the double
			// here.
			double bound = Double.longBitsToDouble(filter.condition().boundBits());
			boolean closed = filter.condition().isClosed();
			if (filter.isUpper()) {
				hi = Math.min(hi, closed ? bound : Math.nextDown(bound));
			} else {
				lo = Math.max(lo, closed ? bound : Math.nextUp(bound));
			}
		}
		// An interval already inside [lo, hi] is returned as is, without intersecting.
		if (interval.lower() >= lo && interval.upper() <= hi) {
			return interval;
		}
		return interval.intersect(Interval3.bounded(lo, hi));
	}

	
	double lowerOf(Vector p) {
		return evaluate(p).lower();
	}
	
	double upperOf(Vector p) {
		return evaluate(p).upper();
	}

	
	/**
	 * True only when both intervals have a fixed sign and those signs differ: compare() values of
	 * -1 and 1 give a product of -1 and yield true, while a zero product yields false.
	 */
	boolean straddlesZero(Vector a, Vector b) {
		Interval3 ra = evaluate(a);
		Interval3 rb = evaluate(b);
		return ra.hasFixedSign() && rb.hasFixedSign()
			&& ra.compare() * rb.compare() < 0;
	}

	
	/**
	 * Builds a single-vector AXIS cut whose last argument is PathSolver's comparison of the
	 * vector's weighted score against c, using the same direction flag.
	 */
	Cut makeCut(Vector v, double c, boolean s) {
		return new Cut(CutType.AXIS,
			List.of(v), 0, c, s,
			PathSolver.compare(scoreOf(v), c, s));
	}

	
	/**
	 * Charges evalCost() before asking the cached interval whether it meets the limit c in
	 * direction s.
	 */
	Boolean testLimit(Vector v, double c, boolean s) {
		tracker.stats.addCost(evalCost());
		return evaluate(v).evaluate(c, s);
	}

	
	/**
	 * The cost is charged even when the cut is then dropped as redundant.
	 */
	void addCut(List out, Vector v, double c, boolean s) {
		tracker.stats.addCost(cutCost());
		Interval3 r = evaluate(v);
		if (r.classify(c, s) == CutKind.REDUNDANT) {
			return;
		}
		out.add(makeCut(v, c, s));
	}

	
	/**
	 * Picks or builds the same solver that evaluate would use, then splits the interval cached for
	 * v at c. When overlays exist, the vector v offset by constant c is built once, clamped
	 * against its own location, and reused as the cut's vector; otherwise it is built only if the
	 * cut survives the redundancy check against thr.
	 */
	void addRangeCut(List out, Vector v,
			double c, double thr, boolean isUB) {
		tracker.stats.addCost(rangeCutCost());
		int axis = v.index();
		Solver splitter;
		if (axis == rootIndex()) {
			if (rootSolver == null) {
				rootSolver = new Solver(engine, Keyframe.of(0, weights));
			}
			splitter = rootSolver;
		} else {
			if (solvers[axis] == null) {
				solvers[axis] = new Solver(engine,
					factory.over(axis, plan,
						bounds.lows()[axis],
						bounds.highs()[axis]));
			}
			splitter = solvers[axis];
		}
		Interval3 interval = splitter.split(v, evaluate(v), c);
		Vector shift = overlays.isEmpty()
			? null : Vector.offset(v, Vector.constant(c));
		if (shift != null) {
			interval = clamp(shift, interval);
		}
		if (interval.classify(thr, isUB) == CutKind.REDUNDANT) {
			return;
		}
		Vector ru = shift != null
			? shift : Vector.offset(v, Vector.constant(c));
		out.add(makeCut(ru, thr, isUB));
	}

	/**
	 * Reads cell 0 and resolves it only on the first call; keep stores the first result that
	 * reaches the cell, so threads racing here all see one value. A LinkageError is stored too, so
	 * each later call rethrows that same error instead of trying again. The accessors below follow
	 * this pattern, each with its own cell index below 17.
	 */
	private static int capacityConstant() {
		ConstantCache linked = ConstantCache.cells.get(0);
		if (linked == null) {
			try {
				linked = ConstantCache.keep(0,
						ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 4483456411946903100L,
						-5358756), null);
			} catch (LinkageError error) {
				linked = ConstantCache.keep(0, null, error);
			}
		}
		return (int) linked.get();
	}

	/**
	 * Looks up the static method "a" on ConstantDecoder with the signature from bootstrapType; a
	 * reflective failure is stored as the matching LinkageError.
	 */
	private static MethodHandle bootstrapHandle() {
		ConstantCache linked = ConstantCache.cells.get(1);
		if (linked == null) {
			try {
				linked = ConstantCache.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = ConstantCache.keep(1, null, ConstantCache.failure(error));
			} catch (LinkageError error) {
				linked = ConstantCache.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Takes the parameters (Lookup, String, Class, long, int) and returns Object, in the same
	 * order that every accessor passes: lookup, name, result type, long key, int key.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static int solverCount() {
		ConstantCache linked = ConstantCache.cells.get(2);
		if (linked == null) {
			try {
				linked = ConstantCache.keep(2,
						ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 5208391760713322607L,
						1183065809), null);
			} catch (LinkageError error) {
				linked = ConstantCache.keep(2, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int keyCount() {
		ConstantCache linked = ConstantCache.cells.get(3);
		if (linked == null) {
			try {
				linked = ConstantCache.keep(3,
						ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -2963068700505315547L,
						1670633162), null);
			} catch (LinkageError error) {
				linked = ConstantCache.keep(3, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int valueCount() {
		ConstantCache linked = ConstantCache.cells.get(4);
		if (linked == null) {
			try {
				linked = ConstantCache.keep(4,
						ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 8446832243279133985L,
						1778117734), null);
			} catch (LinkageError error) {
				linked = ConstantCache.keep(4, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int cacheLimit() {
		ConstantCache linked = ConstantCache.cells.get(5);
		if (linked == null) {
			try {
				linked = ConstantCache.keep(5,
						ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -1145892268462306519L,
						-308821667), null);
			} catch (LinkageError error) {
				linked = ConstantCache.keep(5, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int rootIndex() {
		ConstantCache linked = ConstantCache.cells.get(8);
		if (linked == null) {
			try {
				linked = ConstantCache.keep(8,
						ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 6366343930474778418L,
						1511811811), null);
			} catch (LinkageError error) {
				linked = ConstantCache.keep(8, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int shiftLimit() {
		ConstantCache linked = ConstantCache.cells.get(11);
		if (linked == null) {
			try {
				linked = ConstantCache.keep(11,
						ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -9187615065384925707L,
						49849682), null);
			} catch (LinkageError error) {
				linked = ConstantCache.keep(11, null, error);
			}
		}
		return (int) linked.get();
	}

	private static double defaultLower() {
		ConstantCache linked = ConstantCache.cells.get(12);
		if (linked == null) {
			try {
				linked = ConstantCache.keep(12,
						ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -4389696646432329510L,
						399803787), null);
			} catch (LinkageError error) {
				linked = ConstantCache.keep(12, null, error);
			}
		}
		return (double) linked.get();
	}

	private static double defaultUpper() {
		ConstantCache linked = ConstantCache.cells.get(13);
		if (linked == null) {
			try {
				linked = ConstantCache.keep(13,
						ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -4353901541745594957L,
						900898770), null);
			} catch (LinkageError error) {
				linked = ConstantCache.keep(13, null, error);
			}
		}
		return (double) linked.get();
	}

	private static long evalCost() {
		ConstantCache linked = ConstantCache.cells.get(14);
		if (linked == null) {
			try {
				linked = ConstantCache.keep(14,
						ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, -8084329906350715285L,
						1104650448), null);
			} catch (LinkageError error) {
				linked = ConstantCache.keep(14, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long cutCost() {
		ConstantCache linked = ConstantCache.cells.get(15);
		if (linked == null) {
			try {
				linked = ConstantCache.keep(15,
						ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, -931171457856079183L,
						-2103686355), null);
			} catch (LinkageError error) {
				linked = ConstantCache.keep(15, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long rangeCutCost() {
		ConstantCache linked = ConstantCache.cells.get(16);
		if (linked == null) {
			try {
				linked = ConstantCache.keep(16,
						ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, 2295779743081740627L,
						437097466), null);
			} catch (LinkageError error) {
				linked = ConstantCache.keep(16, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * A cell holds either a resolved value or the LinkageError raised while resolving it, never
	 * both from one keep call.
	 */
	private static final class ConstantCache {
		static final AtomicReferenceArray<ConstantCache> cells =
			new AtomicReferenceArray<>(17);

		final Object value;
		final LinkageError error;

		ConstantCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet only fills an empty cell, so a thread that loses the race gets the
		 * winner's entry back from get.
		 */
		static ConstantCache keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new ConstantCache(value, error));
			return cells.get(cell);
		}

		/**
		 * Rethrows the stored error on every read, so a failed constant fails every later access
		 * in the same way.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Invokes the bootstrap and accepts only a CallSite whose target type equals arguments[2];
		 * other Errors propagate unchanged, and any other throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(
				MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(
						arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * Rejects a bootstrap with fewer than two parameters or one whose first parameter is not a
		 * Lookup. The result then passes through an identity handle for the class in arguments[2],
		 * so a value of another type fails there and comes out as a BootstrapMethodError.
		 */
		static Object constant(
				MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0)
						!= MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Object value = bootstrap.invokeWithArguments(arguments);
				return MethodHandles.identity(
					(Class<?>) arguments[2]).invoke(value);
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * Returns the cause itself when it is already a LinkageError; otherwise it maps
		 * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their matching
		 * errors, falls back to IncompatibleClassChangeError, and chains the underlying cause, or
		 * the exception itself when there is none.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				error = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(cause.getMessage());
			}
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

		/**
		 * Because T is erased, the cast is not checked, so any throwable, checked or not, is
		 * thrown without being declared; the RuntimeException return type lets callers write throw
		 * pass(e).
		 */
		@SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(
				Throwable error) throws T {
			throw (T) error;
		}
	}
}
