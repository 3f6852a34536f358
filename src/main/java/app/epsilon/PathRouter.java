/*
 * Computes a list of cuts for a segment from the integer spans a ConstraintSolver gives its start
 * and end references. route floors each reference's lower and upper values into a two-entry span,
 * builds a bounding box around both spans and sends oversized boxes to fallbackRoute, which
 * returns one cut on the longest axis. For smaller boxes it asks the solver's tracker for free
 * shapes, adds a cut at every interior integer of both spans, and, when there are none, lets
 * BeamTracer mark blocked cuts around the scored point. Every numeric constant is read lazily
 * through a bootstrap method handle and cached in ConstantLinkage's shared atomic cells, where a
 * failed link is stored and rethrown on each later read.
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
 * Holds only static routing helpers; the private constructor keeps it from being instantiated.
 */
final class PathRouter {
	/**
	 * Evaluated during class initialization, so a LinkageError cached for cell 0 is thrown from
	 * there when the class is first used.
	 */
	private static final double tolerance = constant0();

	private PathRouter() {
	}

	/**
	 * Returns null when the tracker yields no shape set or fallbackRoute finds no axis long
	 * enough, an immutable empty list when the shape set is empty, and otherwise a mutable
	 * ArrayList. The start and end spans are each {floor(lowerOf), floor(upperOf)} of the matching
	 * reference, so a reference whose values run from 3.2 to 7.9 gives the span {3, 7}.
	 */
	static List route(final ConstraintSolver painter, final Segment segment) {
		final Vector startBox = segment.startRef();
		final int[] startValues = new int[constant1()];
		startValues[0] = MathHelper.floorToInt(painter.lowerOf(startBox));
		startValues[1] = MathHelper.floorToInt(painter.upperOf(startBox));
		final int[] startSpan = startValues;
		final Vector endBox = segment.endRef();
		final int[] endValues = new int[constant1()];
		endValues[0] = MathHelper.floorToInt(painter.lowerOf(endBox));
		endValues[1] = MathHelper.floorToInt(painter.upperOf(endBox));
		final int[] endSpan = endValues;
		// The box covers both spans shifted by the segment offsets; its volume decides whether the
		// detailed path below is attempted at all.
		final BoundingBox bounds = bounds(painter, segment, startSpan, endSpan);
		if (Collider.volumeOf(bounds) > constant2()) {
			if (constant3() == 0) {
				while (true) {
					if (constant4() == 0) {
						break;
					}
				}
			}
			// Too large a region skips the shape lookup and produces at most a single midpoint
			// cut.
			return fallbackRoute(painter, segment, startSpan, endSpan);
		}
		// Collects the free shapes inside the computed bounds; the null and empty results are
		// handled separately below and give different return values.
		final RouteBuffer collisionSet = painter.getTracker().collectFreeShapes(bounds);
		if (collisionSet == null) {
			if (constant4() == 0) {
				while (true) {
					if (constant3() == 0) {
						return null;
					}
				}
			}
			return null;
		}
		if (collisionSet.size() == 0) {
			if (constant3() == 0) {
				while (true) {
					if (constant5() == 0) {
						break;
					}
				}
			}
			return List.of();
		}
		// The routes and routes0 aliases below point at this same list, so start-reference cuts
		// come first and end-reference cuts follow them.
		final List list = new ArrayList<>();
		final Vector startRef = segment.startRef();
		ArrayList routes = (ArrayList) list;
		final ConstraintSolver painter0 = painter;
		// Cuts go at each integer strictly above the low end and up to the high end inclusive: the
		// span {3, 7} yields cuts at 4, 5, 6 and 7, while a single-value span such as {5, 5}
		// yields none.
		for (int x = startSpan[0] + 1; x <= startSpan[1]; x++)
			painter0.addCut(routes, startRef, x, true);
		final Vector endRef = segment.endRef();
		ArrayList routes0 = (ArrayList) list;
		final ConstraintSolver painter1 = painter;
		for (int x = endSpan[0] + 1; x <= endSpan[1]; x++)
			painter1.addCut(routes0, endRef, x, true);
		// Any interior cut is enough; the blocked-region pass below runs only when both spans
		// produced nothing.
		if (!list.isEmpty()) {
			if (constant5() == 0) {
				while (true) {
					if (constant5() == 0) {
						return list;
					}
				}
			}
			return list;
		}
		// The point comes from the solver's score of each reference, floored and shifted by that
		// reference's offset, rather than from the span ends used above.
		final int cx = MathHelper.floorToInt(painter.scoreOf(segment.startRef())) + segment.startOffset();
		final int cz = MathHelper.floorToInt(painter.scoreOf(segment.endRef())) + segment.endOffset();
		// Slot 0 holds the start axis, slot 1 the segment's bottom (mins) or top (maxs), and the
		// third slot, whose index is a looked-up constant, holds the end axis.
		final Vector[] mins = new Vector[constant6()];
		mins[0] = Vector.of(cx);
		mins[1] = segment.bottom();
		mins[constant7()] = Vector.of(cz);
		final Vector[] maxs = new Vector[constant8()];
		maxs[0] = Vector.of(cx + constant9());
		maxs[1] = segment.top();
		maxs[constant1()] = Vector.of(cz + constant10());
		// markBlocked appends into list, which is returned whether or not it added anything.
		BeamTracer.markBlocked(painter, collisionSet, new ExpressionBox(mins, maxs).grow(constant11()), list);
		return list;
	}

	/**
	 * Builds two boxes, one anchored at the low ends of both spans and one at their high ends,
	 * each grown by its own amount. The result takes its minimum corner from lowerOf the low box's
	 * mins and its maximum corner from upperOf the high box's maxs, so it covers both spans. For
	 * startSpan {3, 7} and startOffset 10 the start axis is anchored at 13 in the low box and 17
	 * in the high box.
	 */
	private static BoundingBox bounds(final ConstraintSolver painter, final Segment segment, final int[] startSpan, final int[] endSpan) {
		final int startLow = startSpan[0] + segment.startOffset();
		final int endLow = endSpan[0] + segment.endOffset();
		final Vector[] lowMins = new Vector[constant8()];
		lowMins[0] = Vector.of(startLow);
		lowMins[1] = segment.bottom();
		lowMins[constant12()] = Vector.of(endLow);
		final Vector[] lowMaxs = new Vector[constant6()];
		lowMaxs[0] = Vector.of(startLow + constant10());
		lowMaxs[1] = segment.top();
		lowMaxs[constant13()] = Vector.of(endLow + constant9());
		// grow is applied after construction, so the box extents are widened around the offset
		// span positions.
		final ExpressionBox lowBox = new ExpressionBox(lowMins, lowMaxs).grow(constant14());
		final int startHigh = startSpan[1] + segment.startOffset();
		final int endHigh = endSpan[1] + segment.endOffset();
		final Vector[] highMins = new Vector[constant15()];
		highMins[0] = Vector.of(startHigh);
		highMins[1] = segment.bottom();
		highMins[constant1()] = Vector.of(endHigh);
		final Vector[] highMaxs = new Vector[constant16()];
		highMaxs[0] = Vector.of(startHigh + constant17());
		highMaxs[1] = segment.top();
		highMaxs[constant12()] = Vector.of(endHigh + constant18());
		final ExpressionBox highBox = new ExpressionBox(highMins, highMaxs).grow(constant19());
		// Six coordinates in min-then-max order: three lowerOf values from the low box followed by
		// three upperOf values from the high box.
		return new BoundingBox(painter.lowerOf(lowBox.minAt(0)), painter.lowerOf(lowBox.minAt(1)), painter.lowerOf(lowBox.minAt(constant7())),
			painter.upperOf(highBox.maxAt(0)), painter.upperOf(highBox.maxAt(1)), painter.upperOf(highBox.maxAt(constant13())));
	}

	// Picks the axis with the longest run and places a single step halfway along it.
	private static List fallbackRoute(final ConstraintSolver painter, final Segment segment, final int[] startSpan, final int[] endSpan) {
		// The three slots line up with the lower and lengths arrays below, so bestIndex picks the
		// reference, its lower bound and its length together.
		final Vector[] refValues = new Vector[constant8()];
		refValues[0] = segment.startRef();
		refValues[1] = segment.bottom();
		refValues[constant12()] = segment.endRef();
		final Vector[] refs = refValues;
		int bestIndex;
		final int[] lowerValues = new int[constant6()];
		lowerValues[0] = startSpan[0];
		lowerValues[1] = MathHelper.floorToInt(painter.lowerOf(segment.bottom()));
		lowerValues[constant7()] = endSpan[0];
		final int[] lower = lowerValues;
		final long[] lengthValues = new long[constant8()];
		// The cast makes the subtraction happen in long, so spans whose ends are far apart cannot
		// overflow int before the constant is added.
		lengthValues[0] = (long) startSpan[1] - startSpan[0] + constant20();
		// The middle axis is measured from the floored lowerOf and upperOf of segment.bottom()
		// alone; segment.top() plays no part here.
		lengthValues[1] = (long) MathHelper.floorToInt(painter.upperOf(segment.bottom())) - lower[1] + constant21();
		lengthValues[constant7()] = (long) endSpan[1] - endSpan[0] + constant22();
		final long[] lengths = lengthValues;
		bestIndex = 0;
		// The strict comparison keeps the earlier index on ties, so equal lengths favour the start
		// axis, then the bottom axis.
		for (int index = 1; index < refs.length; index++)
			if (lengths[index] > lengths[bestIndex])
				bestIndex = index;
		// A longest axis below the looked-up minimum produces null instead of a cut.
		if (lengths[bestIndex] < constant23()) {
			if (constant4() == 0) {
				while (true) {
					if (constant5() == 0) {
						return null;
					}
				}
			}
			return null;
		}
		// lengths[bestIndex] / constant24() is long division, so any remainder is dropped before
		// the quotient is added to the double lower bound; the result is an immutable one-element
		// list.
		return List.of(
			painter.makeCut(refs[bestIndex], (double) lower[bestIndex] + lengths[bestIndex] / constant24(),
				true));
	}

	/**
	 * Each constantN accessor follows this pattern: read its own cell, and if empty link the value
	 * once through the bootstrap with a name, the requested type and two numeric arguments, then
	 * cache either the value or the LinkageError. This one yields the double held in cell 0, used
	 * only for the tolerance field.
	 */
	private static double constant0() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(0,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 5830909745740713133L, -2126878491),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(0, (Object) null, error);
			}
		}

		// Unboxes the cached Double; a cached error is thrown here instead, on this and every
		// later call.
		return (double) linked.get();
	}

	/**
	 * Resolves the static method "a" on Bootstraps once and caches the handle in cell 1; every
	 * constant accessor calls this before linking, so a failure here fails all of them with the
	 * same error.
	 */
	private static MethodHandle bootstrapHandle() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(1,
					MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				// Reflective lookup failures are turned into the matching LinkageError subtype so
				// that they can be cached and rethrown like any other link failure.
				linked = ConstantLinkage.keep(1, (Object) null,
					ConstantLinkage.failure(error));
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(1, (Object) null, error);
			}
		}

		return (MethodHandle) linked.get();
	}

	/**
	 * The bootstrap signature expected by bootstrapHandle: lookup, name, requested type, a long
	 * and an int, returning Object.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE});
	}

	/**
	 * Int in cell 2; route uses it as the length of both span arrays, so it must be at least 2,
	 * and also as the third-slot index into maxs.
	 */
	private static int constant1() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(2,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -2481489293092374118L, 1381508155),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(2, (Object) null, error);
			}
		}

		return (int) linked.get();
	}

	/**
	 * Double in cell 3: the volume above which route switches to fallbackRoute.
	 */
	private static double constant2() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(3,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -9036837614072681087L, -916330909),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(3, (Object) null, error);
			}
		}

		return (double) linked.get();
	}

	/**
	 * Int in cell 4, compared with zero in route and fallbackRoute.
	 */
	private static int constant3() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(4,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 4347549143832166209L, 1786710468),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(4, (Object) null, error);
			}
		}

		return (int) linked.get();
	}

	/**
	 * Int in cell 5, compared with zero in route and fallbackRoute.
	 */
	private static int constant4() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(5);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(5,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -5163778911372557012L, 1478505315),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(5, (Object) null, error);
			}
		}

		return (int) linked.get();
	}

	/**
	 * Int in cell 6, compared with zero in route and fallbackRoute.
	 */
	private static int constant5() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(6);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(6,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -7796951087239352469L, 184334262),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(6, (Object) null, error);
			}
		}

		return (int) linked.get();
	}

	/**
	 * Int in cell 7, used as the length of the mins, lowMaxs and lowerValues arrays, which are
	 * written at index 0, 1 and a third-slot index.
	 */
	private static int constant6() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(7);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(7,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -7496676110424280096L, 751228681),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(7, (Object) null, error);
			}
		}

		return (int) linked.get();
	}

	/**
	 * Int in cell 8, used as the third-slot index into mins, lowerValues, lengthValues and when
	 * reading the low box's third min.
	 */
	private static int constant7() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(8);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(8,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 2789811191387495970L, 1878427435),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(8, (Object) null, error);
			}
		}

		return (int) linked.get();
	}

	/**
	 * Int in cell 9, used as the length of several three-axis arrays, so it must exceed every
	 * third-slot index written into them.
	 */
	private static int constant8() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(9);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(9,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -2549161089047286585L, 1679500582),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(9, (Object) null, error);
			}
		}

		return (int) linked.get();
	}

	/**
	 * Double in cell 10, added to cx in route and to endLow in bounds to form a box maximum.
	 */
	private static double constant9() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(10);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(10,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 4393138411252883203L, -748974290),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(10, (Object) null, error);
			}
		}

		return (double) linked.get();
	}

	/**
	 * Double in cell 11, added to cz in route and to startLow in bounds to form a box maximum.
	 */
	private static double constant10() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(11);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(11,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 9037417253752366709L, 778201128),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(11, (Object) null, error);
			}
		}

		return (double) linked.get();
	}

	/**
	 * Double in cell 12: how far route grows the box passed to BeamTracer.
	 */
	private static double constant11() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(12);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(12,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 504434545140775136L, 2108675582),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(12, (Object) null, error);
			}
		}

		return (double) linked.get();
	}

	/**
	 * Int in cell 13, a third-slot index used for lowMins, highMaxs and refValues.
	 */
	private static int constant12() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(13);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(13,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -1122863262339307140L, 1060316810),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(13, (Object) null, error);
			}
		}

		return (int) linked.get();
	}

	/**
	 * Int in cell 14, a third-slot index used for lowMaxs and when reading the high box's third
	 * max.
	 */
	private static int constant13() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(14);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(14,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 4335642705463897377L, -1872443429),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(14, (Object) null, error);
			}
		}

		return (int) linked.get();
	}

	/**
	 * Double in cell 15: the grow amount for the low box in bounds.
	 */
	private static double constant14() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(15);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(15,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 8553404004939228407L, 772466936),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(15, (Object) null, error);
			}
		}

		return (double) linked.get();
	}

	/**
	 * Int in cell 16: the length of highMins.
	 */
	private static int constant15() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(16);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(16,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -1707323947118902111L, 1535373637),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(16, (Object) null, error);
			}
		}

		return (int) linked.get();
	}

	/**
	 * Int in cell 17: the length of highMaxs.
	 */
	private static int constant16() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(17);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(17,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 2514378453843813468L, -133575253),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(17, (Object) null, error);
			}
		}

		return (int) linked.get();
	}

	/**
	 * Double in cell 18, added to startHigh for the high box's first maximum.
	 */
	private static double constant17() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(18);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(18,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 6163773560364042416L, 776908245),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(18, (Object) null, error);
			}
		}

		return (double) linked.get();
	}

	/**
	 * Double in cell 19, added to endHigh for the high box's third maximum.
	 */
	private static double constant18() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(19);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(19,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -8382665004002195517L, -906175112),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(19, (Object) null, error);
			}
		}

		return (double) linked.get();
	}

	/**
	 * Double in cell 20: the grow amount for the high box in bounds.
	 */
	private static double constant19() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(20);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(20,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -8580249088978003172L, 578553524),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(20, (Object) null, error);
			}
		}

		return (double) linked.get();
	}

	/**
	 * Long in cell 21, added to the start span's width in fallbackRoute.
	 */
	private static long constant20() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(21);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(21,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, -4799131884475699374L, -477809898),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(21, (Object) null, error);
			}
		}

		return (long) linked.get();
	}

	/**
	 * Long in cell 22, added to the bottom axis's width in fallbackRoute.
	 */
	private static long constant21() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(22);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(22,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, 2215367828601728602L, -1320429024),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(22, (Object) null, error);
			}
		}

		return (long) linked.get();
	}

	/**
	 * Long in cell 23, added to the end span's width in fallbackRoute.
	 */
	private static long constant22() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(23);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(23,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, 3430207039833219547L, 1638795232),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(23, (Object) null, error);
			}
		}

		return (long) linked.get();
	}

	/**
	 * Long in cell 24: the shortest longest-axis length for which fallbackRoute still returns a
	 * cut.
	 */
	private static long constant23() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(24);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(24,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, -6166736020940346783L, -1872443429),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(24, (Object) null, error);
			}
		}

		return (long) linked.get();
	}

	/**
	 * Long in cell 25: the divisor applied to the chosen length to place the fallback cut.
	 */
	private static long constant24() {
		ConstantLinkage linked = (ConstantLinkage) ConstantLinkage.cells.get(25);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(25,
					ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, 406748199946674738L, 1878427435),
					null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(25, (Object) null, error);
			}
		}

		return (long) linked.get();
	}

	/**
	 * Caches one linked result per cell index, holding either a value or the LinkageError raised
	 * while linking it.
	 */
	private static final class ConstantLinkage {
		/**
		 * Twenty-six slots, one for each accessor's cell index 0 through 25; each index belongs to
		 * a single accessor.
		 */
		static final AtomicReferenceArray cells = new AtomicReferenceArray(26);
		final Object value;
		final LinkageError error;

		ConstantLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet only fills an empty cell, and the stored entry is read back, so when
		 * threads race the first entry wins and every caller gets that same one.
		 */
		static ConstantLinkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
			return (ConstantLinkage) cells.get(cell);
		}

		/**
		 * A stored error is rethrown instead of retrying the link, so a failed constant fails
		 * identically on every read.
		 */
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
				} else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
		 * Calls the bootstrap only when its first parameter is a Lookup and it takes at least two
		 * arguments. The Object it returns is passed through an identity handle for the requested
		 * type in arguments[2], so a result of the wrong type fails there, and any non-Error
		 * throwable is wrapped in BootstrapMethodError.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
		 * Reuses a LinkageError cause as is; otherwise IllegalAccessException,
		 * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, any
		 * other type becomes IncompatibleClassChangeError, and the cause is the exception's own
		 * cause when it has one, else the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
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

				error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
				return error;
			}
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
