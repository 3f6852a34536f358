/*
 * Bounds the floating-point result of an expression tree with an Interval3, trying two exact shape
 * matches before a general summing pass. evaluate builds one evaluator per call. For a BinaryNode
 * root it tries evaluateSymmetric and then evaluateSymmetricProduct, and only when both return
 * null does it run evaluateBounds. evaluateBounds walks the tree with accumulate and widens the
 * summed bounds by an error allowance. The matchers read substitutions, the position source and
 * valueFunction but never touch the accumulator fields, so the summing pass always starts from
 * zero. Numeric and bit-level parameters come from the constantN methods, each of which resolves
 * its own slot of LinkageCell.cells on first use and caches the value or the failure.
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
import java.util.function.Function;

/**
 * Instances are single-use because accumulate adds into the instance fields without ever resetting
 * them. evaluateBounds may therefore run at most once per evaluator, which evaluate guarantees by
 * creating a fresh instance for each call.
 */
final class ErrorBoundEvaluator {
    /**
     * These three statics are resolved while the class initializes, so a failing slot 0, 2 or 3
     * throws from the first use of the class rather than from a later call. errorScale holds the
     * same slot-0 value that evaluateBounds reads again through constant0().
     */
    private static final double errorScale = constant0();
    private static final double lowerScale = constant1();
    private static final int iterationLimit = constant2();
    /**
     * Maps a SourceLookup's source to a replacement expression. A null result means there is no
     * substitution, and the lookup is then bounded or matched as it stands.
     */
    private final EvalContext substitutions;
    /**
     * Supplies the position interval that evaluateBounds adds once per signed IndexedOffset
     * occurrence, whatever that node's index is.
     */
    private final Keyframe intervalSource;
    /**
     * Gives bounds for any subexpression the summing pass cannot break down, and the range of the
     * matched variable in both shape matchers.
     */
    private final Function<Vector, Interval3> valueFunction;
    /**
     * Net signed count of IndexedOffset nodes: each one adds the current direction. For example, x
     * − x leaves zero, so the position interval is not added at all.
     */
    private int linearCount;
    /**
     * Signed sum of ConstantFunction values and IndexedOffset offsets, with no rounding allowance.
     * evaluateBounds adds it to both ends of the result.
     */
    private double constantTerm;
    /**
     * lowerTotal and upperTotal are filled only after the tree walk, so pending terms that
     * cancelled during the walk never reach them.
     */
    private double lowerTotal;
    private double upperTotal;
    /**
     * Subexpressions bounded through valueFunction, each stored with its sign. A pair with equal
     * expressions and opposite signs is removed rather than kept.
     */
    private final List<PendingTerm> pendingTerms = new ArrayList<>();
    /**
     * Sum of the absolute magnitudes of every leaf met, cancelled ones included. It scales the
     * error allowance, and a non-finite total makes evaluateBounds return null.
     */
    private double magnitudeSum;
    /**
     * Number of accumulate calls, substituted nodes included. Each call adds one step to the
     * allowance multiplier in evaluateBounds.
     */
    private int visitCount;

    private ErrorBoundEvaluator(EvalContext substitutions, Keyframe intervalSource, Function<Vector, Interval3> valueFunction) {
        this.substitutions = substitutions;
        this.intervalSource = intervalSource;
        this.valueFunction = valueFunction;
    }

    /**
     * Returns null when neither shape matches and evaluateBounds gives up on a non-finite
     * magnitude total. A root that is not a BinaryNode skips both matchers and goes straight to
     * evaluateBounds.
     */
    static Interval3 evaluate(Vector expression, EvalContext substitutions, Keyframe intervalSource, Function<Vector, Interval3> valueFunction) {
        ErrorBoundEvaluator evaluator = new ErrorBoundEvaluator(substitutions, intervalSource, valueFunction);
        Interval3 symmetric;
        if (expression instanceof BinaryNode binary) {
            if (constant3() == 0) {
                while (true) {
                    if (constant3() == 0) {
                        break;
                    }
                }
            }
            // The linear match runs first; a hit yields a point interval and skips both later
            // stages.
            symmetric = evaluator.evaluateSymmetric(binary);
        } else {
            symmetric = null;
        }
        if (symmetric != null) {
            if (constant4() == 0) {
                while (true) {
                    if (constant5() == 0) {
                        return symmetric;
                    }
                }
            }
            return symmetric;
        }
        Interval3 symmetricProduct;
        productCheck: {
            if (expression instanceof BinaryNode binary) {
                if (constant6() == 0) {
                    while (true) {
                        if (constant5() == 0) {
                            break;
                        }
                    }
                }
                // Reached only after evaluateSymmetric returned null. The same node is now tested
                // for the IndexedOffset-based shape handled by matchSquareTerm.
                symmetricProduct = evaluator.evaluateSymmetricProduct(binary);
            } else {
                symmetricProduct = null;
                if (constant3() != 0) {
                    break productCheck;
                }
            }
            while (true) {
                if (constant6() == 0) {
                    break;
                }
            }
        }
        Interval3 result;
        if (symmetricProduct != null) {
            if (constant4() == 0) {
                while (true) {
                    if (constant5() == 0) {
                        break;
                    }
                }
            }
            result = symmetricProduct;
        } else {
            // Fallback for every tree the matchers reject, including all roots that are not a
            // BinaryNode.
            result = evaluator.evaluateBounds(expression);
        }
        return result;
    }

    /**
     * Tries the children in both roles, with the left child as the variable first, so the match
     * does not depend on operand order. Returns null when neither order fits.
     */
    private Interval3 evaluateSymmetric(BinaryNode binary) {
        Interval3 match = matchLinearTerm(binary.left(), binary.right());
        Interval3 result;
        if (match != null) {
            if (constant6() == 0) {
                while (true) {
                    if (constant3() == 0) {
                        break;
                    }
                }
            }
            result = match;
        } else {
            result = matchLinearTerm(binary.right(), binary.left());
            if (constant4() != 0) {
                return result;
            }
        }
        while (true) {
            if (constant5() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Recognises a variable paired with a Difference whose minuend is a constant c and whose
     * subtrahend is that same variable. When the variable's range passes a ratio window around c,
     * it returns Interval3.point(c); every other case gives null.
     */
    private Interval3 matchLinearTerm(Vector variable, Vector other) {
        Vector resolvedOther;
        if (other instanceof SourceLookup lookup) {
            if (constant6() == 0) {
                while (true) {
                    if (constant5() == 0) {
                        break;
                    }
                }
            }
            // A lookup with a substitution is matched through its replacement; without one, the
            // lookup node itself is tested.
            resolvedOther = substitutions.resolve(lookup.source());
        } else {
            resolvedOther = null;
        }
        other = resolvedOther != null ? resolvedOther : other;
        if (other instanceof Difference difference
                && difference.minuend() instanceof ConstantFunction constantNode) {
            if (constant3() == 0) {
                while (true) {
                    if (constant5() == 0) {
                        break;
                    }
                }
            }
            // comparisonRhs is what must equal the variable. A BinaryNode whose right child is a
            // constant equal to constant7() is first replaced by its left child, so that wrapped
            // form also matches.
            Vector comparisonRhs = difference.subtrahend();
            if (comparisonRhs instanceof BinaryNode binary) {
                if (constant6() == 0) {
                    while (true) {
                        if (constant4() == 0) {
                            break;
                        }
                    }
                }
                if (binary.right() instanceof ConstantFunction constant) {
                    if (constant3() == 0) {
                        while (true) {
                            if (constant4() == 0) {
                                break;
                            }
                        }
                    }
                    if (constant.value() == constant7()) {
                        comparisonRhs = binary.left();
                    }
                }
            }
            // The comparison uses equals on the expression nodes, so whether two separately built
            // subtrees match depends on how the Vector types define equality.
            if (variable.equals(comparisonRhs)) {
                double constantX = constantNode.value();
                // The variable's range, not the constant, decides the match: c is returned only
                // when the whole range lies inside the window below.
                Interval3 interval = valueFunction.apply(variable);
                boolean matched;
                // For c above constant7() the range must lie in [c / constant8(), constant8() *
                // c]. For c below it, the range must lie in [constant8() * c, c / constant9()]. A
                // c equal to constant7() never matches.
                if (constantX > constant7()) {
                    if (interval.lower() >= constantX / constant8() && interval.upper() <= constant8() * constantX) {
                        if (constant4() == 0) {
                            while (true) {
                                if (constant5() == 0) {
                                    break;
                                }
                            }
                        }
                        matched = true;
                    } else {
                        matched = false;
                    }
                } else if (constantX < constant7()
                        && interval.lower() >= constant8() * constantX && interval.upper() <= constantX / constant9()) {
                    matched = true;
                } else {
                    matched = false;
                    if (constant5() != 0) {
                        return null;
                    }
                }
                while (true) {
                    if (constant4() == 0) {
                        break;
                    }
                }
                // A failed window returns null so evaluate can move on to the next stage.
                return matched ? Interval3.point(constantX) : null;
            }
        }
        return null;
    }

    /**
     * Uses the same two-order attempt as evaluateSymmetric, with matchSquareTerm as the matcher.
     */
    private Interval3 evaluateSymmetricProduct(BinaryNode binary) {
        Interval3 match = matchSquareTerm(binary.left(), binary.right());
        Interval3 result;
        if (match != null) {
            result = match;
        } else {
            result = matchSquareTerm(binary.right(), binary.left());
            if (constant6() != 0) {
                return result;
            }
        }
        while (true) {
            if (constant5() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Recognises a base IndexedOffset paired with a Difference whose minuend is a constant c and
     * whose subtrahend, after peeling, is an IndexedOffset with the same index. It then bounds x +
     * (c − (x + offset)) over the base's range, where offset belongs to the second node.
     */
    private Interval3 matchSquareTerm(Vector base, Vector other) {
        if (base instanceof IndexedOffset indexed) {
            if (constant4() == 0) {
                while (true) {
                    if (constant3() == 0) {
                        break;
                    }
                }
            }
            // Only a base whose offset equals constant10() qualifies; any other offset returns
            // null.
            if (indexed.offset() == constant10()) {
                Vector resolvedOther;
                // As in matchLinearTerm, a SourceLookup with a substitution is matched through its
                // replacement and otherwise tested as it stands.
                if (other instanceof SourceLookup lookup) {
                    resolvedOther = substitutions.resolve(lookup.source());
                } else {
                    resolvedOther = null;
                }
                Vector producterComparisonRhs;
                resolveCheck: {
                    if (resolvedOther != null) {
                        producterComparisonRhs = resolvedOther;
                    } else {
                        producterComparisonRhs = other;
                        if (constant4() != 0) {
                            break resolveCheck;
                        }
                    }
                    while (true) {
                        if (constant6() == 0) {
                            break;
                        }
                    }
                }
                // The other side must be a Difference with a constant minuend. Its subtrahend is
                // peeled exactly like comparisonRhs in matchLinearTerm.
                if (producterComparisonRhs instanceof Difference difference
                        && difference.minuend() instanceof ConstantFunction constant) {
                    Vector producterOther = difference.subtrahend();
                    if (producterOther instanceof BinaryNode binary
                            && binary.right() instanceof ConstantFunction offsetNode
                            && offsetNode.value() == constant7()) {
                        producterOther = binary.left();
                    }
                    // Only the index has to agree. The second node's offset may differ from the
                    // base's and becomes the offset in the computed formula.
                    if (producterOther instanceof IndexedOffset otherIndexed
                            && otherIndexed.index() == indexed.index()) {
                        // The range comes from the base node via valueFunction. Both ends, c and
                        // the offset must all be finite; otherwise the method returns null.
                        Interval3 interval = valueFunction.apply(base);
                        double constantValue = constant.value();
                        double offset = otherIndexed.offset();
                        if (Double.isFinite(interval.lower())) {
                            if (constant4() == 0) {
                                while (true) {
                                    if (constant3() == 0) {
                                        break;
                                    }
                                }
                            }
                            if (Double.isFinite(interval.upper())) {
                                if (constant5() == 0) {
                                    while (true) {
                                        if (constant3() == 0) {
                                            break;
                                        }
                                    }
                                }
                                if (Double.isFinite(constantValue)) {
                                    if (constant5() == 0) {
                                        while (true) {
                                            if (constant3() == 0) {
                                                break;
                                            }
                                        }
                                    }
                                    if (Double.isFinite(offset)) {
                                        // A range that holds a single value is evaluated directly
                                        // in the same operation order. For example, x = 2.0, c =
                                        // 5.0 and offset = 1.0 give 2.0 + (5.0 − 3.0) = 4.0 as a
                                        // point.
                                        if (SortableBits.toSortableBits(interval.lower()) == SortableBits.toSortableBits(interval.upper())) {
                                            return Interval3.point(interval.lower() + (constantValue - (interval.lower() + offset)));
                                        }
                                        // Otherwise the difference of the two sortable keys
                                        // measures the range width. Below constant11() the range
                                        // is enumerated; at or above it, it is bounded
                                        // analytically. The comparison is unsigned, so a
                                        // difference that is negative as a signed long counts as
                                        // huge and takes the analytic path.
                                        return Long.compareUnsigned(SortableBits.toSortableBits(interval.upper()) - SortableBits.toSortableBits(interval.lower()), constant11()) < 0
                                                ? degenerateProductInterval(interval.lower(), interval.upper(), constantValue, offset)
                                                : roundedInterval(interval.lower(), interval.upper(), constantValue, offset);
                                    }
                                    if (constant5() != 0) {
                                        return null;
                                    }
                                }
                            }
                        }
                        while (true) {
                            if (constant4() == 0) {
                                break;
                            }
                        }
                        return null;
                    }
                }
            }
        }
        return null;
    }

    // Walks every double between the bounds and keeps the extremes of the result.
    private static Interval3 degenerateProductInterval(double lower, double upper, double constantTerm, double offset) {
        // The extremes start from constant12() and constant13(), and the keys advance by
        // constant14() from the lower key to the upper key inclusive. Each x is evaluated in the
        // same order as the point case, so the extremes reflect actual rounding rather than the
        // exact c − offset.
        double minimum = constant12();
        double maximum = constant13();
        // Only ranges whose key difference is below constant11() are sent here by matchSquareTerm.
        for (long bits = SortableBits.toSortableBits(lower); bits <= SortableBits.toSortableBits(upper); bits += constant14()) {
            double x = SortableBits.fromSortableBits(bits);
            double value = x + (constantTerm - (x + offset));
            minimum = Math.min(minimum, value);
            maximum = Math.max(maximum, value);
        }
        // Double.compare, unlike ==, tells −0.0 from 0.0, so extremes of −0.0 and 0.0 still
        // produce a bounded interval instead of a point.
        return Double.compare(minimum, maximum) == 0 ? Interval3.point(minimum) : Interval3.bounded(minimum, maximum);
    }

    /**
     * Bounds x + (c − (x + offset)) over a wide range without enumerating. The result is centred
     * on c − offset, which the formula equals in exact arithmetic, and widened by two slacks: one
     * for forming x + offset and one for subtracting that sum from c.
     */
    private static Interval3 roundedInterval(double lower, double upper, double constantTerm, double offset) {
        double finiteScale;
        // finiteScale is the magnitude whose ulp sets the base unit. It is constant7() when the
        // range runs from at or below constant10() up to at least constant7(), and otherwise the
        // smaller of the two end magnitudes.
        if (lower <= constant10()) {
            if (constant6() == 0) {
                while (true) {
                    if (constant4() == 0) {
                        break;
                    }
                }
            }
            if (constant7() <= upper) {
                if (constant5() == 0) {
                    while (true) {
                        if (constant4() == 0) {
                            break;
                        }
                    }
                }
                finiteScale = constant7();
            } else {
                finiteScale = Math.min(Math.abs(lower), Math.abs(upper));
            }
        } else {
            finiteScale = Math.min(Math.abs(lower), Math.abs(upper));
        }
        // arithmeticUlp starts as the ulp of that scale and can only shrink later, through the
        // offset's unit.
        double arithmeticUlp = Math.ulp(finiteScale);
        // lowerResult and upperResult are the rounded x + offset at the range ends; both slack
        // terms below are sized from them.
        double lowerResult = lower + offset;
        double upperResult = upper + offset;
        // When the offset equals constant7(), the operation slack stays at constant15() and the
        // offset-unit step is skipped.
        double operationSlack = constant15();
        offsetCheck: {
            if (offset != constant7()) {
                double offsetUnit;
                if (offset == constant10()) {
                    offsetUnit = constant16();
                } else {
                    // The offset's raw bits are split using the constant17() shift and the
                    // constant18() and constant19() masks. A zero exponent field is treated as
                    // one, and any other exponent gets the constant20() bit ORed into the
                    // mantissa. Math.scalb then multiplies constant21() by two raised to the
                    // exponent minus constant22() plus the mantissa's trailing-zero count.
                    long bits = Double.doubleToRawLongBits(offset);
                    int exponent = (int) (bits >> constant17()) & constant18();
                    long mantissa = bits & constant19();
                    if (exponent == 0) {
                        exponent = 1;
                    } else {
                        mantissa |= constant20();
                    }
                    offsetUnit = Math.scalb(constant21(), exponent - constant22() + Long.numberOfTrailingZeros(mantissa));
                }
                // The smaller of the two units becomes the unit for the stability test.
                arithmeticUlp = Math.min(arithmeticUlp, offsetUnit);
                boolean stable;
                stableCheck: {
                    // stable holds when the larger end magnitude plus |offset|, times
                    // constant23(), stays below constant24() units. A stable sum gets the fixed
                    // constant25() slack; an unstable one gets constant26() ulps of the larger
                    // rounded-sum magnitude.
                    if ((Math.max(Math.abs(lower), Math.abs(upper)) + Math.abs(offset)) * constant23() < constant24() * arithmeticUlp) {
                        stable = true;
                    } else {
                        stable = false;
                        if (constant4() != 0) {
                            break stableCheck;
                        }
                    }
                    while (true) {
                        if (constant5() == 0) {
                            break;
                        }
                    }
                }
                operationSlack = stable
                        ? constant25()
                        : constant26() * Math.ulp(Math.max(Math.abs(lowerResult), Math.abs(upperResult)));
                if (constant6() != 0) {
                    break offsetCheck;
                }
            }
            while (true) {
                if (constant4() == 0) {
                    break;
                }
            }
        }
        // roundingError is the largest distance from c to either rounded sum, measured at the two
        // range ends only.
        double roundingError = Math.max(Math.abs(constantTerm - upperResult), Math.abs(constantTerm - lowerResult));
        // noCancellation repeats the matchLinearTerm window on the rounded sums, with constant27()
        // as the upper factor. When c is neither above constant7() nor below constant10(), the
        // test passes unconditionally.
        boolean noCancellation = constantTerm > constant7()
                ? lowerResult >= constantTerm / constant8() && upperResult <= constant27() * constantTerm
                : constantTerm < constant10()
                        ? lowerResult >= constant8() * constantTerm && upperResult <= constantTerm / constant27()
                        : true;
        double scaledError = roundingError * constant23();
        double errorLimit = constant24();
        // constantUnit is derived from c's bits exactly as offsetUnit was derived from the
        // offset's, using constant29() to constant34() in place of constant17() to constant22().
        // It is constant28() when c equals constant7().
        double constantUnit;
        if (constantTerm == constant7()) {
            constantUnit = constant28();
        } else {
            long bits = Double.doubleToRawLongBits(constantTerm);
            int exponent = (int) (bits >> constant29()) & constant30();
            long mantissa = bits & constant31();
            exponentCheck: {
                if (exponent == 0) {
                    exponent = 1;
                } else {
                    mantissa |= constant32();
                    if (constant6() != 0) {
                        break exponentCheck;
                    }
                }
                while (true) {
                    if (constant4() == 0) {
                        break;
                    }
                }
            }
            constantUnit = Math.scalb(constant33(), exponent - constant34() + Long.numberOfTrailingZeros(mantissa));
        }
        boolean smallSubtractionError;
        // The subtraction counts as small-error when the scaled error stays below constant24()
        // times the smaller of arithmeticUlp and constantUnit.
        if (scaledError < errorLimit * Math.min(arithmeticUlp, constantUnit)) {
            if (constant3() == 0) {
                while (true) {
                    if (constant6() == 0) {
                        break;
                    }
                }
            }
            smallSubtractionError = true;
        } else {
            smallSubtractionError = false;
        }
        // If either test passes, the subtraction slack is constant7(); otherwise it is
        // constant26() ulps of roundingError.
        double subtractionSlack = noCancellation || smallSubtractionError
                ? constant7()
                : constant26() * Math.ulp(roundingError);
        // Both ends pass the same four terms to ExactSum.exactSum and differ only in the sign of
        // the two slacks.
        double finalLower = ExactSum.exactSum(constantTerm, -offset, -operationSlack, -subtractionSlack);
        double finalUpper = ExactSum.exactSum(constantTerm, -offset, operationSlack, subtractionSlack);
        return finalLower == finalUpper ? Interval3.point(finalLower) : Interval3.bounded(finalLower, finalUpper);
    }

    /**
     * Sums the signed contributions gathered by accumulate, then pads both ends by (visitCount +
     * constant35()) × constant0() × magnitudeSum.
     */
    private Interval3 evaluateBounds(Vector expression) {
        accumulate(expression, 1);
        // An infinite or NaN magnitude total, from an unbounded leaf or an overflowing sum,
        // returns null before any totals are formed.
        if (!Double.isFinite(magnitudeSum)) {
            if (constant3() == 0) {
                while (true) {
                    if (constant4() == 0) {
                        return null;
                    }
                }
            }
            return null;
        }
        // A positive axis adds the term's bounds unchanged; a negative one adds the negated
        // interval. For example, bounds [1, 4] with axis −1 add −4 to lowerTotal and −1 to
        // upperTotal.
        for (PendingTerm hit : pendingTerms) {
            lowerTotal += hit.axis() > 0 ? hit.bounds().lower() : -hit.bounds().upper();
            upperTotal += hit.axis() > 0 ? hit.bounds().upper() : -hit.bounds().lower();
        }
        // The position interval is added |linearCount| times by repeated addition, not by
        // multiplication. For example, linearCount −2 with position [1, 3] adds −3 twice and −1
        // twice, giving [−6, −2].
        Interval3 position = intervalSource.position();
        for (int i = Math.abs(linearCount); i > 0; i--) {
            lowerTotal += linearCount > 0 ? position.lower() : -position.upper();
            upperTotal += linearCount > 0 ? position.upper() : -position.lower();
        }
        // visitCount grows with the size of the tree, so a larger tree gets wider padding even
        // when its terms cancel.
        double uncertainty = (visitCount + constant35()) * constant0() * magnitudeSum;
        return Interval3.bounded(constantTerm + lowerTotal - uncertainty, constantTerm + upperTotal + uncertainty);
    }

    /**
     * Recursive walk that pushes a sign down the tree: a Difference flips it for the subtrahend,
     * and a BinaryNode keeps it for both children. For example, a − (b − c) records a with +1, b
     * with −1 and c with +1.
     */
    private void accumulate(Vector expression, int direction) {
        ++visitCount;
        switch (expression) {
            case BinaryNode binary -> {
                accumulate(binary.left(), direction);
                accumulate(binary.right(), direction);
            }
            case Difference difference -> {
                accumulate(difference.minuend(), direction);
                accumulate(difference.subtrahend(), -direction);
            }
            case ConstantFunction constant -> {
                constantTerm += direction * constant.value();
                magnitudeSum += Math.abs(constant.value());
            }
            // Every IndexedOffset counts against the same position interval, regardless of its
            // index. Its offset goes into constantTerm, and its magnitude is the larger position
            // end plus |offset|.
            case IndexedOffset offset -> {
                linearCount += direction;
                constantTerm += direction * offset.offset();
                magnitudeSum += Math.max(
                        Math.abs(intervalSource.position().lower()),
                        Math.abs(intervalSource.position().upper())) + Math.abs(offset.offset());
            }
            // A resolved lookup is walked in place with the same sign, so lookups inside the
            // replacement are resolved in turn. An unresolved lookup is bounded as a whole through
            // addPendingTerm.
            case SourceLookup lookup -> {
                Vector substituted = substitutions.resolve(lookup.source());
                if (substituted != null) {
                    if (constant4() == 0) {
                        while (true) {
                            if (constant5() == 0) {
                                break;
                            }
                        }
                    }
                    accumulate(substituted, direction);
                } else {
                    addPendingTerm(expression, direction);
                    if (constant3() != 0) {
                        break;
                    }
                }
                while (true) {
                    if (constant3() == 0) {
                        break;
                    }
                }
            }
            // Any other node type is bounded as a single unit through valueFunction.
            default -> {
                addPendingTerm(expression, direction);
                if (constant6() != 0) {
                    return;
                }
            }
        }
        while (true) {
            if (constant5() == 0) {
                break;
            }
        }
    }

    /**
     * The magnitude is counted before the cancellation check, so a cancelled pair still widens the
     * allowance. Only the first equal term of opposite sign is removed, and same-sign duplicates
     * are both kept: t − t leaves no pending term, while t + t keeps two.
     */
    private void addPendingTerm(Vector expression, int direction) {
        Interval3 bounds = valueFunction.apply(expression);
        magnitudeSum += Math.max(Math.abs(bounds.lower()), Math.abs(bounds.upper()));
        for (int i = 0; i < pendingTerms.size(); i++) {
            if (pendingTerms.get(i).axis() == -direction
                    && pendingTerms.get(i).position().equals(expression)) {
                pendingTerms.remove(i);
                return;
            }
        }
        pendingTerms.add(new PendingTerm(expression, direction, bounds));
    }

    /**
     * Looks up the static method named a on ConstantDecoder with bootstrapType() once and caches
     * it in slot 1. A reflective failure is converted by failure() and cached too, so every later
     * constant lookup rethrows that same error.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(ex));
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(1, null, ex);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * This is the handle's signature: a Lookup, a name, a result class, a long and an int,
     * returning Object. Each constantN call passes its arguments in this order.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
            MethodHandles.Lookup.class,
            String.class,
            Class.class,
            long.class,
            int.class
        });
    }

    /**
     * Resolves slot 0 on the first call by passing a fresh lookup, a name, the result type and two
     * numeric keys to the bootstrap handle through LinkageCell.constant. A LinkageError is cached
     * in place of the value and rethrown by get() on this call and every later one.
     */
    private static double constant0() {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 8826421905927181789L, 1925091254), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(0, null, ex);
            }
        }
        return (double) cell.get();
    }

    /**
     * Slot 2 double, read only by the lowerScale initializer; it follows the same lazy pattern as
     * constant0().
     */
    private static double constant1() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -2501019975381702531L, 1481851062), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(2, null, ex);
            }
        }
        return (double) cell.get();
    }

    /**
     * Slot 3 int, read only by the iterationLimit initializer.
     */
    private static int constant2() {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -5329813796397567822L, -1110767903), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(3, null, ex);
            }
        }
        return (int) cell.get();
    }

    private static int constant3() {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 3498601998073079602L, 1732226192), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(4, null, ex);
            }
        }
        return (int) cell.get();
    }

    private static int constant4() {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -1751056886831895643L, -643572567), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(5, null, ex);
            }
        }
        return (int) cell.get();
    }

    private static int constant5() {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(6, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -7757769315999630513L, -1352069803), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(6, null, ex);
            }
        }
        return (int) cell.get();
    }

    private static int constant6() {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(7, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 3609259086530574707L, -2464186), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(7, null, ex);
            }
        }
        return (int) cell.get();
    }

    /**
     * Slot 8 double. It is the comparison point for constants and ranges, the peeled constant in
     * both matchers, and a scale and slack value in roundedInterval.
     */
    private static double constant7() {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(8, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -3896264413284943723L, 1494651514), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(8, null, ex);
            }
        }
        return (double) cell.get();
    }

    /**
     * Slot 9 ratio factor used by the matchLinearTerm window and the noCancellation test.
     */
    private static double constant8() {
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(9, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 2388079674908746658L, -1564301890), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(9, null, ex);
            }
        }
        return (double) cell.get();
    }

    /**
     * Slot 10 divisor for the upper limit when c lies below constant7() in matchLinearTerm.
     */
    private static double constant9() {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(10, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 2516079286733260178L, -791211154), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(10, null, ex);
            }
        }
        return (double) cell.get();
    }

    /**
     * Slot 11 double. It is the required base offset in matchSquareTerm, the lower threshold for
     * finiteScale, and the offset value whose unit is constant16().
     */
    private static double constant10() {
        LinkageCell cell = LinkageCell.cells.get(11);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(11, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 4074741237729012362L, 1511224285), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(11, null, ex);
            }
        }
        return (double) cell.get();
    }

    /**
     * Slot 12 long: the key-difference limit below which a range is enumerated.
     */
    private static long constant11() {
        LinkageCell cell = LinkageCell.cells.get(12);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(12, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, 7338832192474864115L, -1800332878), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(12, null, ex);
            }
        }
        return (long) cell.get();
    }

    /**
     * Slot 13 starting minimum for the enumeration in degenerateProductInterval.
     */
    private static double constant12() {
        LinkageCell cell = LinkageCell.cells.get(13);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(13, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 7644733854276969306L, 9381754), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(13, null, ex);
            }
        }
        return (double) cell.get();
    }

    /**
     * Slot 14 starting maximum for the same enumeration.
     */
    private static double constant13() {
        LinkageCell cell = LinkageCell.cells.get(14);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(14, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -1759847208066930689L, 1459775680), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(14, null, ex);
            }
        }
        return (double) cell.get();
    }

    /**
     * Slot 15 long step between enumerated keys.
     */
    private static long constant14() {
        LinkageCell cell = LinkageCell.cells.get(15);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(15, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, -5976774560876530099L, -779825205), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(15, null, ex);
            }
        }
        return (long) cell.get();
    }

    /**
     * Slot 16 operation slack, used unchanged when the offset equals constant7().
     */
    private static double constant15() {
        LinkageCell cell = LinkageCell.cells.get(16);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(16, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 7254960132379197175L, -773563034), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(16, null, ex);
            }
        }
        return (double) cell.get();
    }

    /**
     * Slot 17 offset unit, used when the offset equals constant10() instead of splitting its bits.
     */
    private static double constant16() {
        LinkageCell cell = LinkageCell.cells.get(17);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(17, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 7536673442524554679L, -1357226623), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(17, null, ex);
            }
        }
        return (double) cell.get();
    }

    /**
     * constant17() to constant22() parameterise the offset bit split in roundedInterval: the
     * shift, the exponent mask, the mantissa mask, the ORed bit, the scalb base and the amount
     * subtracted from the exponent.
     */
    private static int constant17() {
        LinkageCell cell = LinkageCell.cells.get(18);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(18, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 1092266878266550472L, -1913870609), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(18, null, ex);
            }
        }
        return (int) cell.get();
    }

    private static int constant18() {
        LinkageCell cell = LinkageCell.cells.get(19);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(19, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 6530673354281787843L, -743300510), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(19, null, ex);
            }
        }
        return (int) cell.get();
    }

    private static long constant19() {
        LinkageCell cell = LinkageCell.cells.get(20);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(20, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, -7623857476253518883L, 513822522), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(20, null, ex);
            }
        }
        return (long) cell.get();
    }

    private static long constant20() {
        LinkageCell cell = LinkageCell.cells.get(21);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(21, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, 5546524600686377885L, 1225239384), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(21, null, ex);
            }
        }
        return (long) cell.get();
    }

    private static double constant21() {
        LinkageCell cell = LinkageCell.cells.get(22);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(22, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 6408165206052979115L, 1198586541), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(22, null, ex);
            }
        }
        return (double) cell.get();
    }

    private static int constant22() {
        LinkageCell cell = LinkageCell.cells.get(23);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(23, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -4863231726525436873L, -186592050), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(23, null, ex);
            }
        }
        return (int) cell.get();
    }

    /**
     * Slot 24 multiplier applied to magnitudes in the stability test and to roundingError.
     */
    private static double constant23() {
        LinkageCell cell = LinkageCell.cells.get(24);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(24, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -5585472258964406273L, -2130779371), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(24, null, ex);
            }
        }
        return (double) cell.get();
    }

    /**
     * Slot 25 factor on the unit in both error threshold tests.
     */
    private static double constant24() {
        LinkageCell cell = LinkageCell.cells.get(25);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(25, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -7452124481031232101L, 957974888), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(25, null, ex);
            }
        }
        return (double) cell.get();
    }

    /**
     * Slot 26 operation slack for a stable sum.
     */
    private static double constant25() {
        LinkageCell cell = LinkageCell.cells.get(26);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(26, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -3283560946252467978L, 1854098855), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(26, null, ex);
            }
        }
        return (double) cell.get();
    }

    /**
     * Slot 27 ulp multiplier for both unstable slacks.
     */
    private static double constant26() {
        LinkageCell cell = LinkageCell.cells.get(27);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(27, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, 8915236891331914385L, -2114790454), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(27, null, ex);
            }
        }
        return (double) cell.get();
    }

    /**
     * Slot 28 upper factor in the noCancellation window.
     */
    private static double constant27() {
        LinkageCell cell = LinkageCell.cells.get(28);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(28, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -3347999758008767754L, -448168072), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(28, null, ex);
            }
        }
        return (double) cell.get();
    }

    /**
     * Slot 29 constantUnit, used when c equals constant7().
     */
    private static double constant28() {
        LinkageCell cell = LinkageCell.cells.get(29);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(29, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 6848928610112723185L, -1941660504), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(29, null, ex);
            }
        }
        return (double) cell.get();
    }

    /**
     * constant29() to constant34() play the same roles for c's bits that constant17() to
     * constant22() play for the offset's.
     */
    private static int constant29() {
        LinkageCell cell = LinkageCell.cells.get(30);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(30, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 4241542644107921591L, -181216545), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(30, null, ex);
            }
        }
        return (int) cell.get();
    }

    private static int constant30() {
        LinkageCell cell = LinkageCell.cells.get(31);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(31, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -1571766459846287579L, -721162111), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(31, null, ex);
            }
        }
        return (int) cell.get();
    }

    private static long constant31() {
        LinkageCell cell = LinkageCell.cells.get(32);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(32, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, -5297423736981132530L, -1337283169), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(32, null, ex);
            }
        }
        return (long) cell.get();
    }

    private static long constant32() {
        LinkageCell cell = LinkageCell.cells.get(33);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(33, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, 2795012737382326259L, 1491383926), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(33, null, ex);
            }
        }
        return (long) cell.get();
    }

    private static double constant33() {
        LinkageCell cell = LinkageCell.cells.get(34);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(34, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 2829785334931649282L, 196879806), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(34, null, ex);
            }
        }
        return (double) cell.get();
    }

    private static int constant34() {
        LinkageCell cell = LinkageCell.cells.get(35);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(35, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 450216704455833944L, 1350642324), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(35, null, ex);
            }
        }
        return (int) cell.get();
    }

    /**
     * Slot 36 int added to visitCount in the allowance multiplier. It is the highest slot index,
     * which matches the 37 entries of cells.
     */
    private static int constant35() {
        LinkageCell cell = LinkageCell.cells.get(36);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(36, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -1251351481701625017L, 1356174962), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(36, null, ex);
            }
        }
        return (int) cell.get();
    }

    // Lazily resolved values, cached once per slot.
    private static final class LinkageCell {
        /**
         * Indexed by slot, 0 to 36; a null entry means that slot has not been resolved yet.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(37);
        /**
         * get() returns value only when error is null.
         */
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first cell stored at an index win. A thread that loses the
         * race receives the winner's cell from the re-read, so all callers see one value or one
         * error per slot.
         */
        static LinkageCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is rethrown as the same LinkageError instance on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        @SuppressWarnings("UseSpecificCatch")
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        @SuppressWarnings("UseSpecificCatch")
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Reuses a LinkageError cause when there is one. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their matching errors and anything
         * else to IncompatibleClassChangeError, keeping the deepest available cause.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
