/*
 * Builds an Extent from a Bounds and two float scales. The of method checks the scales against
 * bootstrapped limits, turns the bounds into ratios rounded in known directions, and derives six
 * long limits. In that arithmetic most steps are nudged one ulp up or down, so each limit leans to
 * a chosen side. Every numeric or string constant comes from a private accessor that fetches it
 * once through a static method in Bootstraps. The accessor caches that value, or the linkage error
 * it failed with, in a shared slot array. floorToLong and scaleToLong turn intermediate doubles
 * and floats into longs with range checks, and failures surface as IllegalArgumentException or
 * ArithmeticException.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The scales are stored as given once validated, and lowA through highC are the derived integer
 * limits. Only of applies checks; the canonical constructor accepts any values.
 */
record Extent(float scaleA, float scaleB, long lowA, long highA, long lowB, long highB, long lowC, long highC) {
	/**
	 * The scales are checked before bounds is read, so bad scales raise IllegalArgumentException
	 * even when bounds is null. Scales that pass but yield limits outside the bootstrapped ranges
	 * raise IllegalArgumentException with message1. A non-finite or out-of-range intermediate
	 * raises ArithmeticException from floorToLong, which is not converted.
	 */
	static Extent of(Bounds bounds, float scaleA, float scaleB) {
		// Leaving this labeled block, by break or by reaching its end, always leads to the
		// message2 throw below; the return and the message1 throw are the only other normal exits.
		invalid: {
			if (Float.isFinite(scaleA)) {
				// A slot is filled at most once, so flagOne gives the same value on both reads and
				// this loop leaves on its first check.
				if (flagOne() == 0) {
					while (true) {
						if (flagOne() == 0) {
							break;
						}
					}
				}
				// Infinities and NaN are already excluded, so the negated comparison enforces
				// scaleA >= minScale; scaleB must also be finite, then at most maxScale, and
				// scaleA at most scaleB.
				if (Float.isFinite(scaleB) && !(scaleA < minScale())) {
					if (flagTwo() == 0) {
						while (true) {
							if (flagThree() == 0) {
								break;
							}
						}
					}
					if (!(scaleB > maxScale())) {
						if (!(scaleA > scaleB)) {
							// For positive arguments ratioA bounds first / low from above, ratioB
							// bounds it from below, and ratioC bounds high / low from below. Each
							// later use picks the side that moves its result the same way as the
							// surrounding nextUp and nextDown calls.
							double ratioA = ratioUp(bounds.first(), bounds.low());
							double ratioB = ratioDown(bounds.first(), bounds.low());
							double ratioC = ratioDown(bounds.high(), bounds.low());

							double biasA = biasOne();
							// The sum-and-divide chain is raised one ulp after each rounding,
							// pushing spanA upward so the quotient built from it below leans low.
							double spanA = Math.nextUp(Math.nextUp(Math.nextUp((offsetA() + biasA) / scaleA)
									+ biasA / divisorA()) / (limitA() - biasA));
							// Dividing by the raised product and stepping down keeps lowA leaning
							// low before the floor, e.g. a quotient just under 42 gives 41.
							long lowA = floorToLong(Math.nextDown(scaleFactorA() / Math.nextUp(spanA * ratioA)));

							double biasC = biasB();
							double spanB = offsetD() - biasC;
							// spanB is cubed, divided by scaleB and reduced by biasC, each step
							// lowered one ulp, so dividing by cubeB * ratioC below leans high.
							double cubeB = Math.nextDown(Math.nextDown(Math.nextDown(Math.nextDown(spanB * spanB) * spanB)
									/ scaleB) - biasC);
							// Math.ceil yields an integral double, so floorToLong only
							// range-checks it here; a quotient of 17.2 becomes 18.0 and highA 18.
							long highA = floorToLong(Math.ceil(Math.nextUp(scaleFactorB() / Math.nextDown(cubeB * ratioC))));

							// Widening a long above 2^53 rounds to the nearest double; the extra
							// ulp keeps the value at or above a positive step.
							double adjustedBound = Math.nextUp((double) bounds.step());
							// lowB and highB add an offset to the raised step, divide by a
							// lower-bound ratio and round up before ceil, so both lean high; highB
							// uses ratioC where lowB uses ratioB.
							long lowB = floorToLong(Math.ceil(Math.nextUp(Math.nextUp(adjustedBound + offsetB()) / ratioB)));
							long highB = floorToLong(Math.ceil(Math.nextUp(Math.nextUp(adjustedBound + offsetC()) / ratioC)));

							// lowA must be strictly above maxLong, highA and highB at most
							// limitLong16, and lowB at most limitLong17; failing either nested
							// check falls through to the message1 throw.
							if (lowA > maxLong() && (highA <= limitLong16() && lowB <= limitLong17())) {
								if (flagFour() == 0) {
									while (true) {
										if (flagFour() == 0) {
											break;
										}
									}
								}
								if (highB <= limitLong16()) {
									// scaleToLong accepts only a norm equal to zeroFloat or
									// otherFloat, so scaleC must match one of them or of fails
									// with its message4 exception.
									long scaledLowA = scaleToLong(scaleA, scaleC());
									// scaledLowA times scaleFactorB, less the raised step, with
									// every step lowered one ulp, so popularityDown leans low.
									double popularityDown = Math.nextDown(Math.nextDown(Math.nextDown((double) scaledLowA)
											* scaleFactorB()) - Math.nextUp((double) bounds.step()));
									long lowI;
									// Below thresholdA the computed estimate is replaced by
									// fallbackLow instead of being divided.
									if (popularityDown < thresholdA()) {
										if (flagOne() == 0) {
											while (true) {
												if (flagTwo() == 0) {
													break;
												}
											}
										}
										lowI = fallbackLow();
									} else {
										// Dividing by the upper-bound ratioA and stepping down
										// keeps lowI leaning low, then capA caps it. With
										// popularityDown 100 and ratioA just over 2.5 the quotient
										// is just under 40, so lowI is 39 unless capA is smaller.
										lowI = floorToLong(Math.min(capA(), Math.nextDown(popularityDown / ratioA)));
									}

									// lowJ mirrors lowI with scaleD, scaleFactorA, thresholdB and
									// capB; scaleD faces the same norm rule as scaleC.
									long scaledLowB = scaleToLong(scaleA, scaleD());
									double popularityUp = Math.nextDown(Math.nextDown(Math.nextDown((double) scaledLowB)
											* scaleFactorA()) - Math.nextUp((double) bounds.step()));
									long lowJ;
									// Both branches assign lowJ before any exit, so the labeled
									// block only decides whether the trailing flag loop runs.
									settled: {
										if (popularityUp < thresholdB()) {
											lowJ = fallbackLow();
										} else {
											lowJ = floorToLong(Math.min(capB(), Math.nextDown(popularityUp / ratioA)));
											if (flagTwo() != 0) {
												break settled;
											}
										}
										while (true) {
											if (flagThree() == 0) {
												break;
											}
										}
									}

									// lowI and lowJ fill the lowC and highC components.
									return new Extent(scaleA, scaleB, lowA, highA, lowB, highB, lowI, lowJ);
								}
							}
							// Reached when any of the four range checks on lowA, highA, lowB or
							// highB fails.
							throw new IllegalArgumentException(message1());
						}
						// When scaleA exceeds scaleB, control reaches the message2 throw whether
						// or not this break is taken.
						if (flagThree() != 0) {
							break invalid;
						}
					}
				}
			}
			while (true) {
				if (flagOne() == 0) {
					break;
				}
			}
		}
		// Thrown for a non-finite scaleA or scaleB, scaleA below minScale, scaleB above maxScale,
		// or scaleA above scaleB.
		throw new IllegalArgumentException(message2());
	}

	/**
	 * Same shape as the lowA calculation in of, built from biasB, offsetD, divisorB, limitC and
	 * scaleFactorC with rejoin in place of ratioA. The result leans low, and floorToLong throws
	 * ArithmeticException if it leaves range.
	 */
	private static long computeCellA(float scaleA, double rejoin) {
		double bias = biasB();
		double span = Math.nextUp(Math.nextUp(Math.nextUp((offsetD() + bias) / scaleA) + bias / divisorB())
				/ (limitC() - bias));
		return floorToLong(Math.nextDown(scaleFactorC() / Math.nextUp(span * rejoin)));
	}

	/**
	 * Same shape as the highA calculation, with biasOne and offsetA forming the cube, offsetB as
	 * numerator and rejoin in place of ratioC. The cube leans low, so the raised quotient and ceil
	 * make the result lean high.
	 */
	private static long computeCellB(float scaleA, double rejoin) {
		double bias = biasOne();
		double span = offsetA() - bias;
		double cube = Math.nextDown(Math.nextDown(Math.nextDown(Math.nextDown(span * span) * span) / scaleA) - bias);
		return floorToLong(
				Math.ceil(
						Math.nextUp(offsetB() / Math.nextDown(cube * rejoin))
				)
		);
	}

	/**
	 * Lowers the widened numerator, raises the widened denominator, then lowers the quotient. For
	 * positive arguments the result is at or below high / low even when the longs lose precision
	 * as doubles, and ratioDown(10, 4) is just under 2.5. A low of zero gives a denominator of
	 * Double.MIN_VALUE and a huge or infinite quotient.
	 */
	private static double ratioDown(long high, long low) {
		return Math.nextDown(Math.nextDown((double) high) / Math.nextUp((double) low));
	}

	/**
	 * Mirror of ratioDown, so for positive arguments the result is at or above high / low;
	 * ratioUp(10, 4) is just over 2.5. A low of zero makes the denominator -Double.MIN_VALUE and
	 * the result negative.
	 */
	private static double ratioUp(long high, long low) {
		return Math.nextUp(Math.nextUp((double) high) / Math.nextDown((double) low));
	}

	/**
	 * Returns the floor of a finite value in [thresholdA, upperBound), so 3.7 gives 3 and -0.5
	 * gives -1 when the range admits them. NaN, infinities and out-of-range values raise
	 * ArithmeticException with message3. The check runs before the cast because a bare cast would
	 * saturate at the long limits or turn NaN into zero.
	 */
	private static long floorToLong(double value) {
		invalid: {
			if (Double.isFinite(value)) {
				if (flagOne() == 0) {
					while (true) {
						if (flagTwo() == 0) {
							break;
						}
					}
				}
				if (!(value < thresholdA())) {
					if (flagOne() == 0) {
						while (true) {
							if (flagThree() == 0) {
								break;
							}
						}
					}
					// upperBound is exclusive: a value equal to it is rejected.
					if (!(value >= upperBound())) {
						return (long) Math.floor(value);
					}
					if (flagFour() != 0) {
						break invalid;
					}
				}
			}
			while (true) {
				if (flagFour() == 0) {
					break;
				}
			}
		}
		throw new ArithmeticException(message3());
	}

	/**
	 * Requires a finite scale within [minFloat, maxFloat] and a norm equal to zeroFloat or
	 * otherFloat; any failed check raises IllegalArgumentException with message4.
	 */
	static long scaleToLong(float scale, float norm) {
		invalid: {
			if (Float.isFinite(scale)) {
				if (flagFour() == 0) {
					while (true) {
						if (flagTwo() == 0) {
							break;
						}
					}
				}
				if (!(scale < minFloat())) {
					if (flagOne() == 0) {
						while (true) {
							if (flagOne() == 0) {
								break;
							}
						}
					}
					if (!(scale > maxFloat())) {
						// A norm equal to zeroFloat goes straight to the arithmetic, one equal to
						// otherFloat reaches it after the flag loop, and any other norm breaks out
						// to the throw.
						if (norm != zeroFloat()) {
							if (flagThree() == 0) {
								while (true) {
									if (flagTwo() == 0) {
										break;
									}
								}
							}
							if (norm != otherFloat()) {
								break invalid;
							}
						}
						// epsilon is lowered one float, subtracted from norm, and the difference
						// lowered again, so bound sits just below norm minus epsilon.
						float bound = Math.nextDown(norm - Math.nextDown(epsilon()));
						// bound is combined with the next float above it, weighted by halfFactor
						// and multiplied by scale, in double precision before narrowing to float.
						float center = (float) (((double) bound + Math.nextUp(bound)) * halfFactor() * scale);
						adjusted: {
							// If dividing center back by scale lands above bound, center is
							// lowered one float; this happens at most once.
							if (center / scale > bound) {
								if (flagThree() == 0) {
									while (true) {
										if (flagOne() == 0) {
											break;
										}
									}
								}
								center = Math.nextDown(center);
								if (flagFour() != 0) {
									break adjusted;
								}
							}
							while (true) {
								if (flagFour() == 0) {
									break;
								}
							}
						}
						// The same neighbour-combining step is applied to center, and the cast
						// truncates toward zero.
						long result = (long) (((double) center + Math.nextUp(center)) * halfFactor());
						// For negative values truncation can land above center. For example, a
						// combined value of -2.5 with center -2.5 casts to -2, which is greater,
						// so oneLong is subtracted.
						if (result > center) {
							if (flagThree() == 0) {
								while (true) {
									if (flagOne() == 0) {
										break;
									}
								}
							}
							result -= oneLong();
						}
						return result;
					}
				}
			}
		}
		throw new IllegalArgumentException(message4());
	}

	/**
	 * Reads slot 2 and, only when it is empty, asks the bootstrap for a float with this class's
	 * lookup and two arguments, then stores the value. A LinkageError, including one rethrown from
	 * a failed bootstrapHandle slot, is stored instead, so every later call throws it again. Other
	 * errors leave the slot empty and the next call retries. The numeric accessors below follow
	 * this pattern with their own slot and type.
	 */
	private static float minScale() {
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(2,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class,
								-3622901463480870075L, 747393653), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(2, null, error);
			}
		}
		// constant has already converted the raw result to float and boxed it, so this cast
		// unboxes a Float.
		return (float) cell.get();
	}

	private static float maxScale() {
		LinkageCell cell = LinkageCell.cells.get(5);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(5,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class,
								-324524263001206548L, -985903275), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(5, null, error);
			}
		}
		return (float) cell.get();
	}

	private static double biasOne() {
		LinkageCell cell = LinkageCell.cells.get(6);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(6,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class,
								8938854125636260624L, -388827888), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(6, null, error);
			}
		}
		return (double) cell.get();
	}

	private static double offsetA() {
		LinkageCell cell = LinkageCell.cells.get(7);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(7,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class,
								8178821806358780304L, 254680241), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(7, null, error);
			}
		}
		return (double) cell.get();
	}

	private static double divisorA() {
		LinkageCell cell = LinkageCell.cells.get(8);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(8,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class,
								2339832738486956418L, 994391773), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(8, null, error);
			}
		}
		return (double) cell.get();
	}

	private static double limitA() {
		LinkageCell cell = LinkageCell.cells.get(9);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(9,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class,
								-7164683500863203192L, -1474383101), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(9, null, error);
			}
		}
		return (double) cell.get();
	}

	private static double scaleFactorA() {
		LinkageCell cell = LinkageCell.cells.get(10);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(10,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class,
								1465826188409202767L, 1608836342), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(10, null, error);
			}
		}
		return (double) cell.get();
	}

	private static double biasB() {
		LinkageCell cell = LinkageCell.cells.get(11);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(11,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class,
								-2257169510300290279L, 58942747), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(11, null, error);
			}
		}
		return (double) cell.get();
	}

	private static double offsetD() {
		LinkageCell cell = LinkageCell.cells.get(12);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(12,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class,
								-1277678213187986848L, 664948114), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(12, null, error);
			}
		}
		return (double) cell.get();
	}

	private static double scaleFactorB() {
		LinkageCell cell = LinkageCell.cells.get(13);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(13,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class,
								2399220051863117502L, -1856356610), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(13, null, error);
			}
		}
		return (double) cell.get();
	}

	private static double offsetB() {
		LinkageCell cell = LinkageCell.cells.get(14);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(14,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class,
								-1369488175937606476L, -741481622), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(14, null, error);
			}
		}
		return (double) cell.get();
	}

	private static double offsetC() {
		LinkageCell cell = LinkageCell.cells.get(15);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(15,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class,
								4298528645246640784L, -517654197), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(15, null, error);
			}
		}
		return (double) cell.get();
	}

	private static long maxLong() {
		LinkageCell cell = LinkageCell.cells.get(16);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(16,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class,
								-6040752025756860639L, -1507646624), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(16, null, error);
			}
		}
		return (long) cell.get();
	}

	private static long limitLong16() {
		LinkageCell cell = LinkageCell.cells.get(17);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(17,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class,
								3993399198875751653L, 2126161838), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(17, null, error);
			}
		}
		return (long) cell.get();
	}

	private static long limitLong17() {
		LinkageCell cell = LinkageCell.cells.get(18);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(18,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class,
								3150359779351390591L, 1069919669), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(18, null, error);
			}
		}
		return (long) cell.get();
	}

	/**
	 * Slots are numbered apart from declaration order; flagFour owns slot 19.
	 */
	private static int flagFour() {
		LinkageCell cell = LinkageCell.cells.get(19);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(19,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class,
								-992091309095936928L, -879836845), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(19, null, error);
			}
		}
		return (int) cell.get();
	}

	private static float scaleC() {
		LinkageCell cell = LinkageCell.cells.get(20);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(20,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class,
								-8258201341755089563L, -1452339743), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(20, null, error);
			}
		}
		return (float) cell.get();
	}

	private static double thresholdA() {
		LinkageCell cell = LinkageCell.cells.get(21);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(21,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class,
								7748971927134710701L, -858642964), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(21, null, error);
			}
		}
		return (double) cell.get();
	}

	private static long fallbackLow() {
		LinkageCell cell = LinkageCell.cells.get(22);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(22,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class,
								-2280678869863368235L, 910435412), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(22, null, error);
			}
		}
		return (long) cell.get();
	}

	private static double capA() {
		LinkageCell cell = LinkageCell.cells.get(23);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(23,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class,
								-3493201099324942194L, -2064775144), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(23, null, error);
			}
		}
		return (double) cell.get();
	}

	private static float scaleD() {
		LinkageCell cell = LinkageCell.cells.get(24);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(24,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class,
								-8351674298593335969L, -358385130), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(24, null, error);
			}
		}
		return (float) cell.get();
	}

	private static double thresholdB() {
		LinkageCell cell = LinkageCell.cells.get(25);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(25,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class,
								-1299660264667547942L, -1343446291), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(25, null, error);
			}
		}
		return (double) cell.get();
	}

	private static double capB() {
		LinkageCell cell = LinkageCell.cells.get(26);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(26,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class,
								4674902678603243033L, 838389141), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(26, null, error);
			}
		}
		return (double) cell.get();
	}

	/**
	 * String constants go through stringBootstrapHandle, whose fourth argument is a String rather
	 * than a long; the result is cached like the numeric ones.
	 */
	private static String message1() {
		LinkageCell cell = LinkageCell.cells.get(27);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(27,
						LinkageCell.constant(stringBootstrapHandle(), MethodHandles.lookup(), "", String.class,
								"", 1936454055), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(27, null, error);
			}
		}
		return (String) cell.get();
	}

	private static String message2() {
		LinkageCell cell = LinkageCell.cells.get(29);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(29,
						LinkageCell.constant(stringBootstrapHandle(), MethodHandles.lookup(), "", String.class,
								"", 313786763), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(29, null, error);
			}
		}
		return (String) cell.get();
	}

	private static double divisorB() {
		LinkageCell cell = LinkageCell.cells.get(30);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(30,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class,
								-5975045294520434836L, -191464644), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(30, null, error);
			}
		}
		return (double) cell.get();
	}

	private static double limitC() {
		LinkageCell cell = LinkageCell.cells.get(31);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(31,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class,
								-5918032769309496247L, -2008291631), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(31, null, error);
			}
		}
		return (double) cell.get();
	}

	private static double scaleFactorC() {
		LinkageCell cell = LinkageCell.cells.get(32);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(32,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class,
								2804566907386331228L, -2141564599), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(32, null, error);
			}
		}
		return (double) cell.get();
	}

	private static double upperBound() {
		LinkageCell cell = LinkageCell.cells.get(33);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(33,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class,
								-7330755570657438315L, 976727626), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(33, null, error);
			}
		}
		return (double) cell.get();
	}

	private static String message3() {
		LinkageCell cell = LinkageCell.cells.get(34);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(34,
						LinkageCell.constant(stringBootstrapHandle(), MethodHandles.lookup(), "", String.class,
								"", 1722033090), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(34, null, error);
			}
		}
		return (String) cell.get();
	}

	private static float minFloat() {
		LinkageCell cell = LinkageCell.cells.get(35);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(35,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class,
								-7561408966563681900L, 549891686), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(35, null, error);
			}
		}
		return (float) cell.get();
	}

	private static float maxFloat() {
		LinkageCell cell = LinkageCell.cells.get(36);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(36,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class,
								4324139408978457692L, 887235912), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(36, null, error);
			}
		}
		return (float) cell.get();
	}

	private static float zeroFloat() {
		LinkageCell cell = LinkageCell.cells.get(37);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(37,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class,
								5692461486531252395L, -1475379042), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(37, null, error);
			}
		}
		return (float) cell.get();
	}

	private static float otherFloat() {
		LinkageCell cell = LinkageCell.cells.get(38);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(38,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class,
								-6669809564240289680L, 31374519), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(38, null, error);
			}
		}
		return (float) cell.get();
	}

	private static float epsilon() {
		LinkageCell cell = LinkageCell.cells.get(39);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(39,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class,
								-1662449962879569286L, 2116806392), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(39, null, error);
			}
		}
		return (float) cell.get();
	}

	private static double halfFactor() {
		LinkageCell cell = LinkageCell.cells.get(40);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(40,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class,
								7239430990016456768L, 1665583769), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(40, null, error);
			}
		}
		return (double) cell.get();
	}

	private static long oneLong() {
		LinkageCell cell = LinkageCell.cells.get(41);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(41,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class,
								5345674246140491449L, 264197313), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(41, null, error);
			}
		}
		return (long) cell.get();
	}

	private static String message4() {
		LinkageCell cell = LinkageCell.cells.get(42);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(42,
						LinkageCell.constant(stringBootstrapHandle(), MethodHandles.lookup(), "", String.class,
								"", -1533453605), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(42, null, error);
			}
		}
		return (String) cell.get();
	}

	/**
	 * Slot 0; slots 1 and 28 hold the two bootstrap handles, so no constant accessor may reuse
	 * them.
	 */
	private static int flagOne() {
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(0,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class,
								-305317426388789403L, 1644654345), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(0, null, error);
			}
		}
		return (int) cell.get();
	}

	private static int flagTwo() {
		LinkageCell cell = LinkageCell.cells.get(3);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(3,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class,
								-682532400458381436L, -976571508), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(3, null, error);
			}
		}
		return (int) cell.get();
	}

	private static int flagThree() {
		LinkageCell cell = LinkageCell.cells.get(4);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(4,
						LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class,
								1058335009040803386L, -1507646624), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(4, null, error);
			}
		}
		return (int) cell.get();
	}

	// Holds each lazily bootstrapped value, or the linkage error it failed with, once per slot.
	private static final class LinkageCell {
		/**
		 * Slots 0 to 42 cover every id used above. A slot moves from null to a cell at most once
		 * and is never reset, so each accessor's value or error stays fixed for the life of the
		 * class.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(43);
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet installs the new cell only while the slot is empty, and the re-read
		 * returns whichever cell won. Threads racing on one slot therefore share a single value or
		 * error, and a losing thread's bootstrapped value is dropped.
		 */
		static LinkageCell keep(int id, Object value, LinkageError error) {
			cells.compareAndSet(id, null, new LinkageCell(value, error));
			return cells.get(id);
		}

		/**
		 * A stored error is rethrown on every call, so a failed bootstrap is never retried.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Invokes a bootstrap expecting a CallSite whose target type equals args[2]. Another
		 * result kind raises ClassCastException and a type mismatch raises
		 * WrongMethodTypeException, and the catch below wraps both in BootstrapMethodError. Errors
		 * pass through unchanged.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite site)) throw new ClassCastException();
				if (!site.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return result;
			} catch (Error err) {
				throw err;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires at least two parameters with a Lookup first, invokes the bootstrap with args,
		 * and passes the result through an identity handle for the class in args[2]. invoke
		 * converts the Object to that type, unboxing for primitives, so a wrong type fails there.
		 * Non-Error throwables become BootstrapMethodError, which accessors catch as a
		 * LinkageError.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 ||
				    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Object raw = bootstrap.invokeWithArguments(args);
				return MethodHandles.identity(((Class<?>) args[2])).invoke(raw);
			} catch (Error err) {
				throw err;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Returns the cause directly when it is already a LinkageError. Otherwise it picks
		 * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, falls back
		 * to IncompatibleClassChangeError, and records the cause, or the exception itself when
		 * there is none.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError err) return err;
			LinkageError err = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) err = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException) err = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException) err = new NoSuchFieldError(thrown.getMessage());
			err.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return err;
		}

		/**
		 * Throws any Throwable without declaring it, since the cast to T is erased. It never
		 * returns; the RuntimeException return type lets a caller write throw before the call.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Looks up the static method a in Bootstraps with the objectBootstrapType signature and caches
	 * the handle in slot 1. A reflective failure becomes a LinkageError through failure and is
	 * cached, so every numeric accessor then fails with it.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(
						1,
						MethodHandles.lookup().findStatic(Bootstraps.class,
								"a",
								objectBootstrapType()),
						null
				);
			} catch (ReflectiveOperationException thrown) {
				cell = LinkageCell.keep(1, null, LinkageCell.failure(thrown));
			} catch (LinkageError error) {
				cell = LinkageCell.keep(1, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * The Lookup, String and Class parameters receive the lookup, name and requested type that
	 * constant passes, followed by the long and int arguments.
	 */
	private static MethodType objectBootstrapType() {
		Class<?>[] params = new Class<?>[]{
				MethodHandles.Lookup.class,
				String.class,
				Class.class,
				long.class,
				int.class
		};
		return MethodType.methodType(Object.class, params);
	}

	/**
	 * Same lookup as bootstrapHandle, but for the overload with a String fourth parameter and
	 * String result, cached in slot 28.
	 */
	private static MethodHandle stringBootstrapHandle() {
		LinkageCell cell = LinkageCell.cells.get(28);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(
						28,
						MethodHandles.lookup().findStatic(Bootstraps.class,
								"a",
								stringBootstrapType()),
						null
				);
			} catch (ReflectiveOperationException thrown) {
				cell = LinkageCell.keep(28, null, LinkageCell.failure(thrown));
			} catch (LinkageError error) {
				cell = LinkageCell.keep(28, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * Differs from objectBootstrapType only in the String fourth parameter and String return type.
	 */
	private static MethodType stringBootstrapType() {
		Class<?>[] params = new Class<?>[]{
				MethodHandles.Lookup.class,
				String.class,
				Class.class,
				String.class,
				int.class
		};
		return MethodType.methodType(String.class, params);
	}
}
