/*
 * Acts as a Plotter that turns each pushed shape or strip into sample points and projects each one
 * through a YawTransform. Every point that survives projection is painted into the wrapped sink
 * via Paint.gradient, using the record's palette, options, axis and step. Index ranges are
 * inclusive and walked with step sizes linked at run time, and each walk stops as soon as the sink
 * reports active. Samples are tallied into the sink's StepCounter before projection, so points
 * dropped by projectPoint still count.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

record RegionRenderer(YawTransform projector, BoxTransforms palette, MeshData options, Axis axis, long step, Plotter sink)
		implements Plotter {
	@Override
	public void pushSegment(ShapeFunction shape, Axis xAxis, long xFrom, long xTo, Axis yAxis, long yFrom, long yTo) {
		// Read once so every sample of this segment is tallied with the same weight.
		int priority = shape.priority();

		// The outer loop steps by outerStep and the inner one by innerStep. Both bounds are
		// inclusive, and either loop ends early once isActive turns true.
		for (long xIndex = xFrom; xIndex <= xTo && !isActive(); xIndex += outerStep()) {
			for (long yIndex = yFrom; yIndex <= yTo && !isActive(); yIndex += innerStep()) {
				// Each sample covers the cell between the lower and upper bounds of its x index
				// and y index, with the x range given first as member expects.
				Vec3 sample = shape.member(xAxis.lowerBound(xIndex), xAxis.upperBound(xIndex),
						yAxis.lowerBound(yIndex), yAxis.upperBound(yIndex));

				countSample(priority);
				Vec3 point = projector.projectPoint(sample);
				// A null projection keeps the point from being painted, but it has already been
				// counted.
				if (point != null) {
					Paint.gradient(palette.transform(point), options, axis, step, sink);
				}
			}
		}
	}

	@Override
	public void pushFlat(ShapeFunction shape, Axis axis, long from, long to, float valueIfY) {
		int priority = shape.priority();

		for (long index = from; index <= to && !isActive(); index += spanStep()) {
			// valueIfY is passed as both y bounds, so each sample covers a zero-height range at
			// that y.
			Vec3 sample = shape.member(axis.lowerBound(index), axis.upperBound(index), valueIfY, valueIfY);
			countSample(priority);
			Vec3 point = projector.projectPoint(sample);
			if (point != null) {
				// this.axis is the record's paint axis; the parameter named axis only picks the
				// sample bounds.
				Paint.gradient(palette.transform(point), options, this.axis, step, sink);
			}
		}
	}

	@Override
	public void accumulate(Sampler strip, long from, long to) {
		int priority = strip.priority();
		// Fetched once and handed to every pointAt call; countSample skips tallying when it is
		// null.
		StepCounter counters = sink.world();

		for (long index = from; index <= to && !isActive(); index += innerStep()) {
			Vec3 sample = strip.pointAt(index, counters);
			// A range of more than one index weighs samples by priority, while a single index
			// takes the linked singleIndex value instead. For example, from 4 to 4 runs once with
			// that value, while 4 to 7 uses priority; if from exceeds to, the loop never runs.
			int weight = (from < to) ? priority : singleIndex();
			countSample(weight);
			Vec3 point = projector.projectPoint(sample);
			if (point != null) {
				Paint.gradient(palette.transform(point), options, this.axis, step, sink);
			}
		}
	}

	// Counts one sample and its weight when the sink collects stats and the weight is not negative.
	private void countSample(int weight) {
		StepCounter counters = sink.world();
		// Both tallies are skipped together, so the sample count and the weight total stay in
		// step.
		if (counters != null && weight >= 0) {
			counters.incrementSamples(1);
			counters.addWeight(weight);
		}
	}

	@Override
	public boolean isActive() {
		return sink.isActive();
	}

	@Override
	public void close() {
		sink.close();
	}

	@Override
	public StepCounter world() {
		return sink.world();
	}

	private static long outerStep() {
		// Cell 0 caches the outer step; once it is stored, later calls return it without invoking
		// the bootstrap again.
		ConstantLinkage linked = ConstantLinkage.cells.get(0);
		if (linked == null)
			try {
				linked = ConstantLinkage.keep(0,
						ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class,
								-6_451_884_094_579_505_436L, -1_139_050_110),
						null);
			} catch (LinkageError failure) {
				linked = ConstantLinkage.keep(0, null, failure);
			}
		return (long) linked.get();
	}

	/**
	 * Cell 1 holds the ConstantDecoder.a handle shared by all four value lookups; a failed lookup
	 * is cached and rethrown on every call.
	 */
	private static MethodHandle bootstrapHandle() {
		ConstantLinkage linked = ConstantLinkage.cells.get(1);
		if (linked == null)
			try {
				linked = ConstantLinkage.keep(1,
						MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
			} catch (ReflectiveOperationException failure) {
				linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(failure));
			} catch (LinkageError failure) {
				linked = ConstantLinkage.keep(1, null, failure);
			}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static long innerStep() {
		ConstantLinkage linked = ConstantLinkage.cells.get(2);
		if (linked == null)
			try {
				linked = ConstantLinkage.keep(2,
						ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class,
								-355_227_548_167_759_067L, 1_250_367_271),
						null);
			} catch (LinkageError failure) {
				linked = ConstantLinkage.keep(2, null, failure);
			}
		return (long) linked.get();
	}

	private static long spanStep() {
		ConstantLinkage linked = ConstantLinkage.cells.get(3);
		if (linked == null)
			try {
				linked = ConstantLinkage.keep(3,
						ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class,
								-6_795_271_239_953_889_601L, -1_761_387_889),
						null);
			} catch (LinkageError failure) {
				linked = ConstantLinkage.keep(3, null, failure);
			}
		return (long) linked.get();
	}

	private static int singleIndex() {
		ConstantLinkage linked = ConstantLinkage.cells.get(4);
		if (linked == null)
			try {
				linked = ConstantLinkage.keep(4, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d",
						int.class, -7_137_326_195_146_937_861L, 1_070_215_025), null);
			} catch (LinkageError failure) {
				linked = ConstantLinkage.keep(4, null, failure);
			}
		return (int) linked.get();
	}

	private static final class ConstantLinkage {
		/**
		 * Five write-once slots: 0 outer step, 1 bootstrap handle, 2 inner step, 3 span step, 4
		 * single-index weight.
		 */
		static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(5);
		final Object value;
		final LinkageError error;

		ConstantLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static ConstantLinkage keep(int cell, Object value, LinkageError error) {
			// A thread that loses the compare-and-set race gets the winner's entry, so all threads
			// agree on one value or one error.
			cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null)
				throw error;

			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
					throw new ClassCastException();

				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();

				return made;
			} catch (Error failure) {
				throw failure;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();

				// The result goes through identity on the requested class, here long or int, which
				// unboxes and checks it before it is returned as an Object.
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error failure) {
				throw failure;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}

		/**
		 * Converts reflective lookup failures into LinkageError so they can be cached alongside
		 * link errors.
		 */
		static LinkageError failure(ReflectiveOperationException failure) {
			if (failure.getCause() instanceof LinkageError)
				return (LinkageError) failure.getCause();

			LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
			if (failure instanceof IllegalAccessException)
				error = new IllegalAccessError(failure.getMessage());

			if (failure instanceof NoSuchMethodException)
				error = new NoSuchMethodError(failure.getMessage());

			if (failure instanceof NoSuchFieldException)
				error = new NoSuchFieldError(failure.getMessage());

			error.initCause(failure.getCause() == null ? failure : failure.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
			throw (T) failure;
		}
	}
}
