package app.epsilon;

import ac.epsilon.Progress;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Outcome of one maneuver resolution. A NaN timeLimit means no limit, and followUp is null unless
 * a cache key produced the result.
 */
public record ManeuverResult(Shape3 origin, YawRanges anchor, boolean hidden, float timeLimit, float speed, CacheKey followUp) {
    private ManeuverResult(Shape3 origin, YawRanges anchor, boolean hidden) {
        this(origin, anchor, hidden, constantFloat0(), constantFloat1(), null);
    }

    /**
     * The anchor comes from the follow-up key, and the result is always hidden.
     */
    private ManeuverResult(Shape3 origin, CacheKey followUp) {
        this(origin, followUp.secondary(), true, constantFloat2(), constantFloat3(), followUp);
    }

    static ManeuverResult computeResult(PredictionPlayer player, Shape3 origin, YawRanges inboundBoost, StepCounter stepCounter) {
        NodeState physicsState = player.physics;
        Attackers worldState = player.worldState;
        // While follow-ups are enabled, go on only if the tracker already holds this entity's link
        checks: {
            if (physicsState.state().options().followUpsEnabled()) {
                if (constantInt4() == 0) {
                    while (true) if (constantInt5() == 0) break;
                }
                if (worldState.isReady()) {
                    if (constantInt4() == 0) {
                        while (true) if (constantInt6() == 0) break;
                    }
                    if (worldState.timestampTracker.contains(worldState.linkGraph.findRoot(player.entityData.id, stepCounter))) {
                        break checks;
                    }
                    if (constantInt5() != 0) {
                        return null;
                    }
                }
                while (true) if (constantInt7() == 0) break;
                return null;
            }
        }
        ManeuverResult result = null;
        boolean hasBounded = false;
        // Turns are tried in the order the context gives. Each applicable turn replaces the
        // result, and a terminal turn returns at once.
        List<Ranges> turnOrder = Ranges.orderFor(physicsState.state());
        for (int i = 0; i < turnOrder.size(); i++) {
            Ranges currentTurn = turnOrder.get(i);
            if (!isApplicable(currentTurn, player, origin, inboundBoost)) continue;
            result = switch (currentTurn) {
                case Clamp -> new ManeuverResult(Shape3.DEFAULT, inboundBoost, false);
                case Switch -> new ManeuverResult(Shape3.DEFAULT, inboundBoost, false);
                case Lock -> new ManeuverResult(origin, YawRanges.unbounded(), true);
                // Extend narrows whatever an earlier turn produced and marks it hidden. With
                // nothing earlier, it yields a hidden default with an empty interval.
                case Extend -> result == null ? new ManeuverResult(Shape3.DEFAULT, YawRanges.empty(), true) : new ManeuverResult(result.origin, result.anchor.narrowed(), true, constantFloat1(), constantFloat2(), result.followUp);
                // Cut gets the current result as its fallback, and also whether a Lock turn has
                // already run.
                case Cut -> buildPlan(player, origin, inboundBoost, stepCounter, result, hasBounded);
            };
            // This is set after the switch, so only turns after a Lock see it.
            hasBounded |= currentTurn == Ranges.Lock;
            if (currentTurn.isTerminal()) return result;
        }
        return result;
    }

    /**
     * Clamp needs an inbound boost and an attached world state. Switch needs only a boost. Lock
     * and Extend defer to the physics state, and Cut needs a non-default origin.
     */
    private static boolean isApplicable(Ranges turn, PredictionPlayer player, Shape3 origin, YawRanges inboundBoost) {
        boolean result;
        switch (turn) {
            case Clamp -> {
                if (inboundBoost != null && player.worldState.isAttached()) {
                    if (constantInt6() == 0) {
                        while (true) if (constantInt4() == 0) break;
                    }
                    result = true;
                } else {
                    result = false;
                }
            }
            case Switch -> {
                if (inboundBoost != null) {
                    if (constantInt5() == 0) {
                        while (true) if (constantInt6() == 0) break;
                    }
                    result = true;
                } else {
                    result = false;
                }
            }
            case Lock -> result = player.physics.canLock();
            case Extend -> result = player.physics.canExtend();
            case Cut -> {
                if (origin != Shape3.DEFAULT) {
                    if (constantInt5() == 0) {
                        while (true) if (constantInt7() == 0) break;
                    }
                    result = true;
                } else {
                    result = false;
                    if (constantInt7() != 0) {
                        return result;
                    }
                }
            }
            // Reached only for a Ranges constant not listed above.
            default -> throw new MatchException(null, null);
        }
        while (true) if (constantInt4() == 0) break;
        return result;
    }

    /**
     * Builds the Cut result. When no plan applies it returns previous, so a failed Cut never
     * clears an earlier turn's result.
     */
    private static ManeuverResult buildPlan(PredictionPlayer player, Shape3 openSpace, YawRanges inboundBoost, StepCounter stepCounter, ManeuverResult previous, boolean hasBound) {
        NodeState physicsState = player.physics;
        float approachTick = physicsState.getValue(ControlSlot.ANGLE);
        float tickProgress = physicsState.getValue(ControlSlot.PROGRESS);
        ManeuverResult result;
        // A null interval at the approach angle leaves the inbound boost, if any, as the anchor
        // unchanged.
        YawRanges safeRange = openSpace.scale(approachTick);
        if (safeRange == null) {
            if (constantInt4() == 0) {
                while (true) if (constantInt5() == 0) break;
            }
            if (inboundBoost == null) {
                if (constantInt4() == 0) {
                    while (true) if (constantInt5() == 0) break;
                }
                result = null;
            } else {
                result = new ManeuverResult(openSpace, inboundBoost, false);
            }
        } else {
            if (inboundBoost == null) {
                if (constantInt7() == 0) {
                    while (true) if (constantInt7() == 0) break;
                }
            }
            // The && short-circuits, so createAndRecord and its recording run only when there is
            // no boost. A plan is skipped when the recorded progress already contains the approach
            // angle.
            if (inboundBoost == null && Progress.createAndRecord(approachTick, tickProgress, safeRange, stepCounter).contains(approachTick, tickProgress)) {
                if (constantInt6() == 0) {
                    while (true) if (constantInt7() == 0) break;
                }
                result = null;
            } else {
                // The follow-up from the move buffer supplies the anchor, and the two-argument
                // constructor marks the result hidden.
                result = new ManeuverResult(openSpace, player.moveBuffer.planFollowUp(openSpace, safeRange, approachTick, inboundBoost, stepCounter));
            }
        }
        if (result == null) {
            if (constantInt6() == 0) {
                while (true) if (constantInt7() == 0) break;
            }
            return previous;
        }
        // After a Lock turn, the plan is narrowed and hidden the same way Extend does it.
        return hasBound ? (result == null ? new ManeuverResult(Shape3.DEFAULT, YawRanges.empty(), true) : new ManeuverResult(result.origin, result.anchor.narrowed(), true, constantFloat3(), constantFloat0(), result.followUp)) : result;
    }

    static ManeuverResult forFrame(Shape3 frame) {
        return new ManeuverResult(frame, null, false);
    }

    boolean hasAnchor() {
        return anchor != null;
    }

    /**
     * With follow-ups enabled the frame is the simulator's collision shape, and otherwise it is
     * the default shape. The result is stored through resolveOrDefault.
     */
    static void apply(PredictionPlayer player, MovementPredictor simulator, StepCounter stepCounter) {
        Shape3 frame;
        if (player.physics.state().options().followUpsEnabled()) frame = simulator.frameFor(player);
        else {
            frame = Shape3.DEFAULT;
            if (constantInt5() != 0) {
                resolveFor(player, frame, stepCounter);
                return;
            }
        }
        while (true) if (constantInt6() == 0) break;
        resolveFor(player, frame, stepCounter);
    }

    static ManeuverResult resolveFor(PredictionPlayer player, Shape3 frame, StepCounter stepCounter) {
        YawRanges inboundBoost;
        BoostSource boostSource = player.physics.boostSource;
        if (boostSource == null) {
            if (constantInt4() == 0) {
                while (true) if (constantInt5() == 0) break;
            }
            inboundBoost = null;
        } else {
            inboundBoost = boostSource.getInterval();
            if (constantInt6() != 0) {
                return resolveOrDefault(player, frame, inboundBoost, stepCounter);
            }
        }
        while (true) if (constantInt7() == 0) break;
        return resolveOrDefault(player, frame, inboundBoost, stepCounter);
    }

    /**
     * Never stores or returns null. A missing result falls back to forFrame, which has no anchor.
     */
    static ManeuverResult resolveOrDefault(PredictionPlayer player, Shape3 frame, YawRanges inboundBoost, StepCounter stepCounter) {
        ManeuverResult result = computeResult(player, frame, inboundBoost, stepCounter);
        if (result == null) result = forFrame(frame);
        player.physics.setManeuver(result);
        return result;
    }

    /**
     * Unlike resolveFor, this neither substitutes a default nor stores the result, and null is
     * returned as is.
     */
    static ManeuverResult resolveFromAnchor(PredictionPlayer player, Shape3 frame, StepCounter stepCounter) {
        YawRanges inboundBoost;
        BoostSource boostSource = player.physics.boostSource;
        if (boostSource == null) {
            if (constantInt4() == 0) {
                while (true) if (constantInt6() == 0) break;
            }
            inboundBoost = null;
        } else {
            inboundBoost = boostSource.getInterval();
            if (constantInt7() != 0) {
                return computeResult(player, frame, inboundBoost, stepCounter);
            }
        }
        while (true) if (constantInt5() == 0) break;
        return computeResult(player, frame, inboundBoost, stepCounter);
    }

    /**
     * Reuses the stored maneuver's follow-up while it still matches these inputs. Otherwise it
     * asks the move buffer and stores a maneuver carrying the new key. An EMPTY key is returned
     * without storing anything.
     */
    static CacheKey pickFollowUp(PredictionPlayer player, Shape3 openSpace, float approachTick, YawRanges inboundBoost, StepCounter stepCounter) {
        ManeuverResult lastKey = player.physics.getManeuver();
        if (lastKey != null) {
            if (constantInt4() == 0) {
                while (true) if (constantInt7() == 0) break;
            }
            if (lastKey.followUp != null && lastKey.followUp.matches(player.moveBuffer, openSpace, approachTick, inboundBoost)) {
                if (constantInt6() == 0) {
                    while (true) if (constantInt5() == 0) break;
                }
                return lastKey.followUp;
            }
        }
        CacheKey key = player.moveBuffer.findFollowUp(openSpace, approachTick, inboundBoost, stepCounter);
        if (key != CacheKey.EMPTY) {
            if (constantInt4() == 0) {
                while (true) if (constantInt7() == 0) break;
            }
            NodeState physicsState = player.physics;
            ManeuverResult chained;
            if (lastKey == null) {
                if (constantInt6() == 0) {
                    while (true) if (constantInt5() == 0) break;
                }
                // With no stored maneuver, the new one has the open space as origin and no anchor.
                chained = new ManeuverResult(openSpace, null, false, constantFloat0(), constantFloat1(), key);
            } else {
                // Every field of the previous maneuver is kept, and only the key is swapped.
                chained = new ManeuverResult(lastKey.origin, lastKey.anchor, lastKey.hidden, lastKey.timeLimit, lastKey.speed, key);
            }
            physicsState.setManeuver(chained);
        }
        return key;
    }

    /**
     * Computes the preferred approach angle for the given shape, together with the
     * allowed angle ranges when they constrain it.
     *
     * @param player            the predicted player (prior state)
     * @param incomingOpenSpace the shape being navigated
     * @return the approach result, or null when the check does not apply
     */
    static ComputedSafeRange computeSafeRange(PredictionPlayer player, Shape3 incomingOpenSpace, StepCounter stepCounter) {
        NodeState s = player.physics;

        // The check runs only while follow-ups are enabled, the shape is not the default, the player
        // is flagged dead and the world state is ready. Any other case returns null before a
        // follow-up is picked, so nothing is stored on the physics state.
        boolean skipCheck = !s.state().options().followUpsEnabled()
                || incomingOpenSpace == Shape3.DEFAULT
                || !player.isDead
                || !player.worldState.isReady();
        if (skipCheck) return null;

        float currentAngle = s.getValue(ControlSlot.ANGLE);
        // pickFollowUp may store a new chained maneuver on the physics state, so this call takes
        // effect even when an early return below follows.
        CacheKey key = pickFollowUp(player, incomingOpenSpace, currentAngle, s.getPendingBoost(), stepCounter);
        YawRanges incomingInboundBoost = key.primary();

        if (incomingInboundBoost == null) return null;

        // This is the fallback preferred approach, the current angle less the shape length. For
        // example, 30 - 12 = 18. Every fallback return below uses it unclamped.
        float combatAngle = currentAngle - incomingOpenSpace.length();

        if (incomingInboundBoost.isUnconstrained() || key.secondary().isUnconstrained() || player.moveBuffer.isFrozen()) {
            return new ComputedSafeRange(combatAngle, null);
        }

        double[] bounds = incomingInboundBoost.bounds();
        // Bounds are subtracted from the current angle, so the last bound gives the lower yaw and
        // the first bound gives the upper one. For example, angle 90 with bounds [10, 40] gives
        // about 50..80. nextDown and nextUp widen each end by one float step, so the narrowing
        // from double never drops an edge.
        float minYaw = Math.nextDown((float) (currentAngle - bounds[bounds.length - 1]));
        float maxYaw = Math.nextUp((float) (currentAngle - bounds[0]));
        // The negated comparison also catches NaN and falls back to an unconstrained result.
        if (!(minYaw <= maxYaw)) return new ComputedSafeRange(combatAngle, null);

        if (BoxTransforms.spansAll(minYaw, maxYaw)) {
            return new ComputedSafeRange(Math.clamp(combatAngle, minYaw, maxYaw), null);
        }

        // Sub-region constraint from openSpace type
        float[] outerRange = null;
        float[] edgeRange = null;
        // A bounded tolerance narrows to a window around the current angle, unless the current
        // angle is near the outer limit under either tolerance.
        if (incomingOpenSpace instanceof FrameRange(float innerLimit, float outerLimit)
                && !Floats.near(currentAngle, outerLimit, 1) && !Floats.near(currentAngle, outerLimit, constantInt8())) {
            float[] zone = Floats.zoneAround(currentAngle, outerLimit);
            outerRange = zone == null ? null : FloatSumRanges.boundsWithin(zone[0], zone[1], innerLimit);
        } else if (incomingOpenSpace instanceof FrameExact(float edgeTolerance)) {
            // An exact tolerance equal to constantFloat9 collapses the sub-region to the single
            // point [currentAngle, currentAngle]. Any other tolerance gives an edge span around
            // the current angle. The array must hold at least two entries.
            if (edgeTolerance == constantFloat9()) {
                float[] point = new float[constantInt10()];
                point[0] = currentAngle;
                point[1] = currentAngle;
                outerRange = point;
            } else edgeRange = FloatSumRanges.boundsAround(currentAngle, edgeTolerance);
        }

        // Single interval: intersect with the sub-region directly
        if (bounds.length == constantInt11()) {
            float bMin = minYaw, bMax = maxYaw;
            if (outerRange != null) {
                bMin = Math.max(bMin, outerRange[0]);
                bMax = Math.min(bMax, outerRange[1]);
                if (!(bMin <= bMax)) return new ComputedSafeRange(combatAngle, null);
            } else if (edgeRange != null) {
                // The edge span is first widened to include the current angle, and then it is
                // intersected with the yaw window.
                bMin = Math.max(bMin, Math.min(currentAngle, edgeRange[0]));
                bMax = Math.min(bMax, Math.max(currentAngle, edgeRange[1]));
                if (!(bMin <= bMax)) return new ComputedSafeRange(combatAngle, null);
            } else if (incomingOpenSpace instanceof FrameExact) {
                bMin = Math.max(bMin, currentAngle);
                bMax = Math.min(bMax, currentAngle);
                if (!(bMin <= bMax)) return new ComputedSafeRange(combatAngle, null);
            }
            float preferredApproach = Math.clamp(combatAngle, bMin, bMax);
            if (BoxTransforms.spansAll(bMin, bMax)) return new ComputedSafeRange(preferredApproach, null);
            // The array must hold at least two entries, because indices 0 and 1 are written.
            float[] range = new float[constantInt12()];
            range[0] = bMin;
            range[1] = bMax;
            return new ComputedSafeRange(preferredApproach, range);
        }

        // Multi-interval path
        float[] compacted = new float[bounds.length];
        int j = 0;
        float outerMin = constantFloat13(), outerMax = constantFloat14();
        // Bounds are read in pairs, so an odd length would overrun at i + 1.
        for (int i = 0; i < bounds.length; i += 2) {
            float openEnd = Math.nextDown((float) (currentAngle - bounds[i + 1]));
            float openStart = Math.nextUp((float) (currentAngle - bounds[i]));
            // Each pair is intersected with the sub-region. A pair left empty is dropped by the
            // check below.
            if (outerRange != null) {
                openEnd = Math.max(openEnd, outerRange[0]);
                openStart = Math.min(openStart, outerRange[1]);
            } else if (incomingOpenSpace instanceof FrameExact) {
                // A pair that exactly equals the two constantDouble values counts as the full
                // sphere and is pinned to the current angle.
                boolean isFullSphere = bounds[i] == constantDouble15() && bounds[i + 1] == constantDouble16();
                if (isFullSphere) {
                    openEnd = Math.max(openEnd, currentAngle);
                    openStart = Math.min(openStart, currentAngle);
                } else if (edgeRange != null) {
                    openEnd = Math.max(openEnd, edgeRange[0]);
                    openStart = Math.min(openStart, edgeRange[1]);
                }
            }
            // The negated comparison drops empty pairs and NaN pairs alike.
            if (!(openEnd <= openStart)) continue;
            compacted[j++] = openEnd;
            compacted[j++] = openStart;
            outerMin = Math.min(outerMin, openEnd);
            outerMax = Math.max(outerMax, openStart);
        }
        if (j == 0) return new ComputedSafeRange(combatAngle, null);
        // The preferred approach is clamped into the first surviving pair only, not into the
        // nearest one.
        float preferredApproach = Math.clamp(combatAngle, compacted[0], compacted[1]);
        if (BoxTransforms.spansAll(outerMin, outerMax)) return new ComputedSafeRange(preferredApproach, null);
        // The array is trimmed only when some pairs were dropped. Otherwise the same array is
        // returned.
        return new ComputedSafeRange(preferredApproach, j == compacted.length ? compacted : Arrays.copyOf(compacted, j));
    }

    boolean isVisible() {
        return !hidden;
    }

    /**
     * A NaN timeLimit means there is no limit.
     */
    boolean hasLimit() {
        boolean result;
        if (!Float.isNaN(timeLimit)) {
            if (constantInt5() == 0) {
                while (true) if (constantInt6() == 0) break;
            }
            result = true;
        } else {
            result = false;
            if (constantInt7() != 0) {
                return result;
            }
        }
        while (true) if (constantInt4() == 0) break;
        return result;
    }

    /**
     * Keeps the origin, anchor, visibility and follow-up, and replaces only the limit and the
     * speed.
     */
    ManeuverResult withBounds(float timeLimit, float speed) {
        return new ManeuverResult(origin, anchor, hidden, timeLimit, speed, followUp);
    }

    /**
     * Acts only for a dead player with a ready world state and a key that carries an interval. The
     * interval is shifted back by the frame length; for example, [20, 50] with length 5 becomes
     * [15, 45].
     */
    static void applyFollowUp(PredictionPlayer player, Shape3 frame, CacheKey key, StepCounter stepCounter) {
        NodeState physicsState = player.physics;
        if (player.isDead) {
            if (constantInt5() == 0) {
                while (true) if (constantInt7() == 0) break;
            }
            if (player.worldState.isReady()) {
                if (constantInt6() == 0) {
                    while (true) if (constantInt4() == 0) break;
                }
                if (key.primary() != null) {
                    float currentAngle = physicsState.getValue(ControlSlot.ANGLE);
                    float tickProgress = physicsState.getValue(ControlSlot.PROGRESS);
                    Progress missRange = Progress.createAndRecord(currentAngle, tickProgress, key.primary().shifted((double) -frame.length()), stepCounter);
                    // If the recorded progress already covers the current angle, the safe range is
                    // left untouched.
                    if (missRange.contains(currentAngle, tickProgress)) {
                        if (constantInt6() == 0) {
                            while (true) if (constantInt4() == 0) return;
                        }
                        return;
                    }
                    IndexRangeSet adjustment = missRange.indices();
                    RangeSegment safe;
                    // An empty adjustment stores NONE, which replaces any earlier safe range.
                    if (adjustment.isEmpty()) {
                        if (constantInt5() == 0) {
                            while (true) if (constantInt4() == 0) break;
                        }
                        safe = RangeSegment.NONE;
                    } else {
                        safe = RangeSegment.NONE.with(adjustment);
                        if (constantInt5() != 0) {
                            physicsState.setSafeRange(safe);
                            return;
                        }
                    }
                    while (true) if (constantInt6() == 0) break;
                    physicsState.setSafeRange(safe);
                    return;
                }
                if (constantInt7() != 0) {
                    return;
                }
            }
        }
        while (true) if (constantInt7() == 0) break;
    }

    private static float constantFloat0() {
        ConstantLinkage constantLinkage;
        // The cell is resolved on first use. A LinkageError raised during resolution is cached, so
        // later calls fail the same way.
        if ((constantLinkage = ConstantLinkage.cells.get(0)) == null) {
            try {
                constantLinkage = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, -8056951516959031855L, -363478139), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(0, null, e);
            }
        }
        return (float) constantLinkage.get();
    }

    /**
     * Cell 1 holds the bootstrap handle shared by every constant. Reflective failures are
     * converted to a LinkageError before caching.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantLinkage constantLinkage;
        if ((constantLinkage = ConstantLinkage.cells.get(1)) == null) {
            try {
                constantLinkage = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                constantLinkage = ConstantLinkage.keep(1, null, ConstantLinkage.failure(e));
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) constantLinkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                Class.class,
                long.class,
                int.class
        });
    }

    private static float constantFloat1() {
        ConstantLinkage constantLinkage;
        if ((constantLinkage = ConstantLinkage.cells.get(2)) == null) {
            try {
                constantLinkage = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class, 2568347295082094131L, 1454299827), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(2, null, e);
            }
        }
        return (float) constantLinkage.get();
    }

    private static float constantFloat2() {
        ConstantLinkage constantLinkage;
        if ((constantLinkage = ConstantLinkage.cells.get(3)) == null) {
            try {
                constantLinkage = ConstantLinkage.keep(3, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", float.class, 1551079532172764582L, 404688235), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(3, null, e);
            }
        }
        return (float) constantLinkage.get();
    }

    private static float constantFloat3() {
        ConstantLinkage constantLinkage;
        if ((constantLinkage = ConstantLinkage.cells.get(4)) == null) {
            try {
                constantLinkage = ConstantLinkage.keep(4, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", float.class, 5725368104159457869L, -62366551), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(4, null, e);
            }
        }
        return (float) constantLinkage.get();
    }

    private static int constantInt4() {
        ConstantLinkage constantLinkage;
        if ((constantLinkage = ConstantLinkage.cells.get(5)) == null) {
            try {
                constantLinkage = ConstantLinkage.keep(5, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -1147500966593213038L, -359695460), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(5, null, e);
            }
        }
        return (int) constantLinkage.get();
    }

    private static int constantInt5() {
        ConstantLinkage constantLinkage;
        if ((constantLinkage = ConstantLinkage.cells.get(6)) == null) {
            try {
                constantLinkage = ConstantLinkage.keep(6, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 6537184788566685535L, 1282551243), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(6, null, e);
            }
        }
        return (int) constantLinkage.get();
    }

    private static int constantInt6() {
        ConstantLinkage constantLinkage;
        if ((constantLinkage = ConstantLinkage.cells.get(7)) == null) {
            try {
                constantLinkage = ConstantLinkage.keep(7, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 2094949347374161875L, 968543130), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(7, null, e);
            }
        }
        return (int) constantLinkage.get();
    }

    private static int constantInt7() {
        ConstantLinkage constantLinkage;
        if ((constantLinkage = ConstantLinkage.cells.get(8)) == null) {
            try {
                constantLinkage = ConstantLinkage.keep(8, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -4142098396465950872L, -916487970), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(8, null, e);
            }
        }
        return (int) constantLinkage.get();
    }

    private static int constantInt8() {
        ConstantLinkage constantLinkage;
        if ((constantLinkage = ConstantLinkage.cells.get(9)) == null) {
            try {
                constantLinkage = ConstantLinkage.keep(9, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -5303854665819269132L, -1468232077), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(9, null, e);
            }
        }
        return (int) constantLinkage.get();
    }

    private static float constantFloat9() {
        ConstantLinkage constantLinkage;
        if ((constantLinkage = ConstantLinkage.cells.get(10)) == null) {
            try {
                constantLinkage = ConstantLinkage.keep(10, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", float.class, 3438382676651648560L, -359695460), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(10, null, e);
            }
        }
        return (float) constantLinkage.get();
    }

    private static int constantInt10() {
        ConstantLinkage constantLinkage;
        if ((constantLinkage = ConstantLinkage.cells.get(11)) == null) {
            try {
                constantLinkage = ConstantLinkage.keep(11, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 1337446501800483428L, -51020874), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(11, null, e);
            }
        }
        return (int) constantLinkage.get();
    }

    private static int constantInt11() {
        ConstantLinkage constantLinkage;
        if ((constantLinkage = ConstantLinkage.cells.get(12)) == null) {
            try {
                constantLinkage = ConstantLinkage.keep(12, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -4713965125628644590L, -469937207), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(12, null, e);
            }
        }
        return (int) constantLinkage.get();
    }

    private static int constantInt12() {
        ConstantLinkage constantLinkage;
        if ((constantLinkage = ConstantLinkage.cells.get(13)) == null) {
            try {
                constantLinkage = ConstantLinkage.keep(13, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 7978809283532345340L, 1599866219), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(13, null, e);
            }
        }
        return (int) constantLinkage.get();
    }

    private static float constantFloat13() {
        ConstantLinkage constantLinkage;
        if ((constantLinkage = ConstantLinkage.cells.get(14)) == null) {
            try {
                constantLinkage = ConstantLinkage.keep(14, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", float.class, -6869061588171594124L, 1813504020), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(14, null, e);
            }
        }
        return (float) constantLinkage.get();
    }

    private static float constantFloat14() {
        ConstantLinkage constantLinkage;
        if ((constantLinkage = ConstantLinkage.cells.get(15)) == null) {
            try {
                constantLinkage = ConstantLinkage.keep(15, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, -3878731698979270486L, -1047603873), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(15, null, e);
            }
        }
        return (float) constantLinkage.get();
    }

    private static double constantDouble15() {
        ConstantLinkage constantLinkage;
        if ((constantLinkage = ConstantLinkage.cells.get(16)) == null) {
            try {
                constantLinkage = ConstantLinkage.keep(16, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 6014505845897991192L, 1718522340), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(16, null, e);
            }
        }
        return (double) constantLinkage.get();
    }

    private static double constantDouble16() {
        ConstantLinkage constantLinkage;
        if ((constantLinkage = ConstantLinkage.cells.get(17)) == null) {
            try {
                constantLinkage = ConstantLinkage.keep(17, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 1804656838853510906L, -1340264145), null);
            } catch (LinkageError e) {
                constantLinkage = ConstantLinkage.keep(17, null, e);
            }
        }
        return (double) constantLinkage.get();
    }

    /**
     * Per-cell cache of lazily resolved values. Each of the 18 cells is filled at most once, so
     * every caller sees the same value or the same error.
     */
    private static final class ConstantLinkage {
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(18);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty cell. When two threads race, the first
            // entry wins and the loser gets that stored entry back.
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every call and never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap must return a CallSite whose target type equals args[2]. Errors pass
         * through unchanged, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object target = handle.invokeWithArguments(args);
                if (!(target instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) target).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return target;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * The handle must take at least two parameters with a Lookup first. identity on args[2]
         * converts the bootstrap result to the requested type, and a failed conversion surfaces
         * wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the reflective exception maps to the
         * matching LinkageError subtype, defaulting to IncompatibleClassChangeError, with the
         * original cause attached.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (!(cause.getCause() instanceof LinkageError e)) {
                LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) result = new IllegalAccessError(cause.getMessage());
                if (cause instanceof NoSuchMethodException) result = new NoSuchMethodError(cause.getMessage());
                if (cause instanceof NoSuchFieldException) result = new NoSuchFieldError(cause.getMessage());
                result.initCause(cause.getCause() == null ? cause : cause.getCause());
                return result;
            }
            return e;
        }

        /**
         * Rethrows any throwable without declaring it. The return type lets callers write throw
         * pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
