/*
 * Derives a pacing rate and a target bandwidth from three kinds of input: sample times through
 * onSample, acknowledged and sent times through onAck, and loss intervals through onLoss. onSample
 * either returns a direct estimate from the two TickClock filters or adds the time to the current
 * round, moving the two ThrottleWindow anchors. onAck closes that round by rotating roundStartTime
 * into lastRoundStart and reopens windowEnd, passing full rounds and late acks to updateWindows,
 * which can call updateTargetBandwidth. All methods share the mutable fields without
 * synchronization, and out-of-range input makes onSample and onAck call reset and return
 * constant24 or constant27. Every numeric constant is linked at run time through a bootstrap
 * method handle and cached per slot in ConstantLinkage, so after its first use each constantN call
 * yields the same value.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class Clock {

    /**
     * These public values are read from the cached constant cells during class initialization, so
     * each one equals what its constantN method returns at any later call.
     */
    public static final int PRIMARY_GUARD = constant0();
    public static final int SECONDARY_GUARD = constant1();
    public static final int PUBLIC_CODE = constant2();
    public static final int SHARED_CODE = constant3();
    public static final int EXTERNAL_CODE = constant4();
    public static final long MAX_SAMPLE_TIME = constant5();

    /**
     * UNSET_TIME is the value constant6 returns; reset puts lastRoundStart back to it,
     * updateWindows and updateTargetBandwidth compare lastSampleTime with it, and hasPendingWindow
     * compares windowEnd with it.
     */
    private static final long UNSET_TIME = constant6();
    /**
     * MIN_WINDOW_ROUNDS is the value constant7 returns; updateWindows counts a round with fewer
     * samples than this as still inside the window, and uses it as the threshold for clamping the
     * second ThrottleWindow.
     */
    static final int MIN_WINDOW_ROUNDS = constant7();
    private static final long RESERVED_LIMIT = constant8();
    /**
     * BANDWIDTH_STEP is the value constant9 returns, the amount updateTargetBandwidth subtracts
     * from each candidate before it clamps the result.
     */
    private static final long BANDWIDTH_STEP = constant9();

    /**
     * maxBandwidth is fixed at construction; it is the ceiling for targetBandwidth, and reset
     * copies it back into targetBandwidth.
     */
    private final long maxBandwidth;
    private long targetBandwidth;
    /**
     * update sets both minRtt and windowLength to the larger of the two Extent values; minRtt
     * limits how far latestSample may lie past lastSampleTime before updateWindows clears
     * safeSample, and windowLength is added to a round start to give windowEnd.
     */
    private long minRtt;
    private long windowLength;

    /**
     * update configures one TickClock and one ThrottleWindow from each Extent; each reset clears
     * all four together, and where the A and B filters both return a value, Math.max picks the
     * result.
     */
    private final TickClock maxFilterA = new TickClock();
    private final TickClock maxFilterB = new TickClock();
    private final ThrottleWindow minFilterA = new ThrottleWindow();
    private final ThrottleWindow minFilterB = new ThrottleWindow();
    /**
     * These start at the same constants that reset assigns, so a new instance and a reset one hold
     * equal timestamps.
     */
    private long roundStartTime = constant10();
    private long lastRoundStart = constant6();
    private long lastSampleTime = constant11();
    private long windowEnd = constant12();
    /**
     * sampleAtRoundStart is the first sample time of the current round and latestSample the most
     * recent one; updateWindows hands them to the ThrottleWindow filters.
     */
    private long sampleAtRoundStart;
    private long latestSample;
    /**
     * Holds the sample times of the current round, written at historyIndex; the index wraps to 0
     * at constant22 and goes back to 0 when a new round starts, and constant13 sets the array
     * length.
     */
    private final long[] sampleHistory = new long[constant13()];
    private long pacingRate;
    /**
     * sentCount changes only in updateWindows, which adds constant30 each time safeSample is false
     * outside recovery; reset leaves it alone.
     */
    private long sentCount;
    /**
     * roundCount counts the samples since the last onAck that closed a round, and that onAck sets
     * it back to zero.
     */
    private int roundCount;
    private int historyIndex;
    /**
     * onSample sets sampleFull when a round starts, and onLoss clears it; onLoss sets inRecovery,
     * and onSample and reset clear it, and while it is set onAck and updateWindows skip the rate
     * taken from the ThrottleWindows.
     */
    private boolean sampleFull;
    private boolean inRecovery;

    public Clock(final Extent first,
                 final Extent second,
                 final long bandwidth) {
        // A bandwidth outside the closed range from constant14 to constant15 is rejected before
        // any field is written.
        if (bandwidth < constant14() || bandwidth > constant15()) {
            throw new IllegalArgumentException(constant16());
        }
        // maxBandwidth has to be stored before update runs, because update ends in reset, and
        // reset copies maxBandwidth into targetBandwidth.
        maxBandwidth = bandwidth;
        update(first, second);
    }

    /**
     * Reconfigures the four filters from the two Extent values and recomputes minRtt and
     * windowLength as the larger value of each pair; for example, lowC values of 20 and 35 give a
     * minRtt of 35. The call always ends in reset, so any round or window in progress is dropped.
     */
    public void update(final Extent first, final Extent second) {
        maxFilterA.configure(first.lowB(), first.lowA());
        maxFilterB.configure(second.lowB(), second.lowA());
        minFilterA.setWindow(first.highA(), first.highB());
        minFilterB.setWindow(second.highA(), second.highB());
        minRtt = Math.max(first.lowC(), second.lowC());
        windowLength = Math.max(first.highC(), second.highC());
        reset();
    }

    /**
     * Gives each ThrottleWindow one interval, and enters recovery only when at least one of them
     * reports a change; entering recovery also clears sampleFull, so updateWindows cannot clamp to
     * latestSample until onSample opens a new round.
     */
    void onLoss(final long first, final long second) {
        // Both filters are always updated, no short-circuit.
        final boolean changedA = minFilterA.updateInterval(first);
        final boolean changedB = minFilterB.updateInterval(second);
        // If neither filter changed, inRecovery and sampleFull keep their current values.
        if (!changedA && !changedB) {
            return;
        }
        inRecovery = true;
        sampleFull = false;
    }

    /**
     * Puts the instance back to its configured starting state: targetBandwidth returns to
     * maxBandwidth, all four filters are cleared, the timestamps get their starting constants, the
     * round is empty and recovery is off. It leaves sampleHistory, historyIndex, sampleFull,
     * latestSample, sampleAtRoundStart, sentCount, minRtt and windowLength unchanged.
     */
    public void reset() {
        targetBandwidth = maxBandwidth;
        maxFilterA.reset();
        maxFilterB.reset();
        minFilterA.reset();
        minFilterB.reset();
        roundStartTime = constant10();
        lastRoundStart = constant6();
        lastSampleTime = constant11();
        windowEnd = constant12();
        roundCount = 0;
        inRecovery = false;
        pacingRate = constant17();
    }

    /**
     * Works like reset but seeds roundStartTime with the caller's time, so the next onAck that
     * closes a round moves this time into lastRoundStart.
     */
    public void restart(final long now) {
        reset();
        roundStartTime = now;
    }

    /**
     * Returns the larger of the two TickClock timeUntilNext values only when isInWindow accepts
     * time and time is at most constant19; every other path returns constant21. onSample uses a
     * result above constant14 directly as the pacing rate.
     */
    long estimateAt(final long time) {
        if (isInWindow(time)) {
            if (constant18() == 0) {
                while (constant1() != 0) {
                }
            }
            if (time <= constant19()) {
                return Math.max(maxFilterA.timeUntilNext(time), maxFilterB.timeUntilNext(time));
            }
            if (constant20() != 0) {
                return constant21();
            }
        }
        while (constant20() != 0) {
        }
        return constant21();
    }

    /**
     * Handles one sample time. pacingRate is first set to constant21, so it holds an estimate only
     * when the call returns 1. A time outside the range from constant17 to constant5
     * (MAX_SAMPLE_TIME) resets the instance and returns constant24. Otherwise a large enough
     * estimate is used directly; if the estimate is too small, the sample joins the current round,
     * and the filters are either advanced or, past windowEnd, cleared, returning 0 in both cases.
     */
    public int onSample(final long time) {
        pacingRate = constant21();
        if (time >= constant17()) {
            if (constant18() == 0) {
                while (constant0() != 0) {
                }
            }
            if (time <= constant5()) {
                final long target = estimateAt(time);
                if (target > constant14()) {
                    if (constant20() == 0) {
                        while (constant20() != 0) {
                        }
                    }
                    // This direct path leaves roundCount, the sample ring and the ThrottleWindows
                    // as they were.
                    pacingRate = target;
                    return 1;
                } else {
                    // roundCount is zero after reset or after onAck closes a round, so this sample
                    // opens a new round: it becomes sampleAtRoundStart, writing restarts at slot
                    // 0, both anchors are marked and sampleFull is set.
                    if (roundCount == 0) {
                        if (constant0() == 0) {
                            while (constant0() != 0) {
                            }
                        }
                        sampleAtRoundStart = time;
                        historyIndex = 0;
                        minFilterA.markAnchor();
                        minFilterB.markAnchor();
                        sampleFull = true;
                    }
                    // The time is written first and the index moved after, wrapping at constant22;
                    // if the wrap value were 4, samples would go to slots 0, 1, 2 and 3, and the
                    // fifth would land in slot 0 again.
                    sampleHistory[historyIndex] = time;
                    historyIndex = historyIndex + 1;
                    if (historyIndex == constant22()) {
                        historyIndex = 0;
                        if (constant0() == 0) {
                            while (constant20() != 0) {
                            }
                        }
                    } else {
                        while (constant20() != 0) {
                        }
                    }
                    // The count stops one above constant23, so it stays bounded however many
                    // samples arrive before the next onAck.
                    if (roundCount <= constant23()) {
                        if (constant1() == 0) {
                            while (constant20() != 0) {
                            }
                        }
                        roundCount = roundCount + 1;
                    }
                    // When the round has at least as many samples as the ring has slots, the time
                    // in the slot that historyIndex points to, which is the next slot to be
                    // written, becomes the new anchor for both ThrottleWindows.
                    if (roundCount >= constant13()) {
                        final long oldest = sampleHistory[historyIndex];
                        minFilterA.advanceAnchor(oldest);
                        minFilterB.advanceAnchor(oldest);
                    }
                    latestSample = time;
                    // Any sample that reaches this point ends the recovery that onLoss started.
                    inRecovery = false;
                    // A sample after windowEnd invalidates the window: windowEnd takes constant11,
                    // and all four filters are cleared instead of advanced.
                    if (time > windowEnd) {
                        if (constant1() == 0) {
                            while (constant18() != 0) {
                            }
                        }
                        windowEnd = constant11();
                        maxFilterA.reset();
                        maxFilterB.reset();
                        minFilterA.reset();
                        minFilterB.reset();
                        return 0;
                    } else {
                        // Inside the window, each TickClock ticks once and each ThrottleWindow
                        // moves its current point to this sample.
                        maxFilterA.tick();
                        maxFilterB.tick();
                        minFilterA.advanceCurrent(time);
                        minFilterB.advanceCurrent(time);
                        return 0;
                    }
                }
            }
        }
        // Only a time outside the accepted range reaches this point.
        reset();
        return constant24();
    }

    public long getPacingRate() {
        return pacingRate;
    }

    public long getSentCount() {
        return sentCount;
    }

    /**
     * Handles one acknowledgement. ack must lie between constant14 and constant25, sent must be at
     * least constant21 and sent may not exceed ack; any other input resets the instance and
     * returns constant27. pacingRate is cleared to constant17 first, and it receives a computed
     * rate only on the paths that return constant26. If samples arrived since the last round
     * closed, the round is closed: roundStartTime moves into lastRoundStart, sent becomes the new
     * round start and roundCount goes back to zero.
     */
    public int onAck(final long ack, final long sent) {
        pacingRate = constant17();
        if (ack >= constant14()) {
            if (constant20() == 0) {
                while (constant20() != 0) {
                }
            }
            if (ack <= constant25() && sent >= constant21()) {
                if (sent <= ack) {
                    int result = 0;
                    if (roundCount != 0) {
                        // A round that filled the ring, or an ack after windowEnd, needs the full
                        // rebuild in updateWindows; any other round just reopens the window from
                        // lastRoundStart.
                        if (roundCount >= constant13() || ack > windowEnd) {
                            result = updateWindows(ack);
                            if (constant20() == 0) {
                                while (constant1() != 0) {
                                }
                            }
                        } else {
                            // Short path: windowEnd becomes lastRoundStart plus windowLength; with
                            // lastRoundStart 1000 and windowLength 200, windowEnd is 1200, so an
                            // ack of 1150 also reaches syncSecond below.
                            final long reference = lastRoundStart;
                            windowEnd = reference + windowLength;
                            maxFilterA.syncFirst(reference);
                            maxFilterB.syncFirst(reference);
                            if (!inRecovery) {
                                if (constant18() == 0) {
                                    while (constant0() != 0) {
                                    }
                                }
                                // Outside recovery, the larger ThrottleWindow result becomes
                                // pacingRate unless it equals constant17, the value pacingRate was
                                // cleared to on entry.
                                final long candidate = Math.max(
                                        minFilterA.consume(reference),
                                        minFilterB.consume(reference));
                                if (candidate == constant17()) {
                                    if (constant18() == 0) {
                                        while (constant20() != 0) {
                                        }
                                    }
                                } else {
                                    pacingRate = candidate;
                                    result = constant26();
                                }
                            }
                            // lastSampleTime stores the round start the window was rebuilt from;
                            // updateWindows and updateTargetBandwidth measure elapsed time from
                            // it.
                            lastSampleTime = reference;
                            while (constant1() != 0) {
                            }
                        }
                        // The rotation has to come after the window work above, because that work
                        // reads lastRoundStart before this line overwrites it.
                        lastRoundStart = roundStartTime;
                        roundStartTime = sent;
                        roundCount = 0;
                    } else {
                        // If no samples arrived since the round opened, the later of the stored
                        // start and sent is kept, so a smaller sent never moves the round start
                        // backwards.
                        roundStartTime = Math.max(roundStartTime, sent);
                    }
                    // The check uses windowEnd as it stands after the update above, so a window
                    // reopened in this call can take this sent time at once.
                    if (ack <= windowEnd) {
                        if (constant20() == 0) {
                            while (constant18() != 0) {
                            }
                        }
                        maxFilterA.syncSecond(sent);
                        maxFilterB.syncSecond(sent);
                    }
                    return result;
                }
                if (constant18() != 0) {
                    reset();
                    return constant27();
                }
            }
        }
        while (constant0() != 0) {
        }
        reset();
        return constant27();
    }

    /**
     * Rebuilds the window when onAck closes a full round or sees an ack after windowEnd. It picks
     * a reference start and decides whether the window changed. Then it either reopens the window
     * from the reference and takes pacingRate from the ThrottleWindows, or clears windowEnd and
     * all four filters. Either way lastSampleTime ends equal to the reference, and the method
     * returns constant26 only when it set a new pacingRate, 0 otherwise.
     */
    private int updateWindows(final long ack) {
        int result = 0;
        final long reference;
        // With more samples than ring slots, the later of the two round starts is used; otherwise
        // the method uses lastRoundStart, the start of the previous round, because the rotation in
        // onAck has not yet happened.
        if (roundCount > constant13()) {
            if (constant18() == 0) {
                while (constant1() != 0) {
                }
            }
            reference = Math.max(lastRoundStart, roundStartTime);
        } else {
            reference = lastRoundStart;
        }
        // The window counts as changed if the ack is still inside it or the round is shorter than
        // MIN_WINDOW_ROUNDS; only when neither holds and a reference exists does
        // updateTargetBandwidth decide.
        final boolean inWindow = ack <= windowEnd;
        final boolean inWindowRound = roundCount < constant7();
        boolean changed = inWindow || inWindowRound;
        if (!changed && reference != constant10()) {
            changed = updateTargetBandwidth(ack);
        }
        // When changed is true, this overwrites any targetBandwidth that updateTargetBandwidth
        // just computed, unless maxBandwidth equals constant28.
        if (changed) {
            if (constant18() == 0) {
                while (constant18() != 0) {
                }
            }
            if (maxBandwidth != constant28()) {
                targetBandwidth = constant29();
            }
        }
        // safeSample turns false when the round reached MIN_WINDOW_ROUNDS and either
        // lastSampleTime is UNSET_TIME or latestSample lies more than minRtt past it; for example,
        // lastSampleTime 500, latestSample 580 and minRtt 50 give a gap of 80, which clears it.
        boolean safeSample = true;
        if (!inWindowRound && (lastSampleTime == constant6()
                || latestSample - lastSampleTime > minRtt)) {
            safeSample = false;
        }
        // A reference equal to constant10, the starting value of roundStartTime, gives no round
        // start to build from, so the else branch clears the window instead.
        if (changed && reference != constant10()) {
            // An ack after windowEnd first drops the old window and filters; for a short round
            // whose lastSampleTime is not constant12, both TickClocks are then advanced by that
            // time and the round's sample count.
            if (!inWindow) {
                windowEnd = constant11();
                maxFilterA.reset();
                maxFilterB.reset();
                minFilterA.reset();
                minFilterB.reset();
                if (inWindowRound && lastSampleTime != constant12()) {
                    maxFilterA.advance(lastSampleTime, roundCount);
                    maxFilterB.advance(lastSampleTime, roundCount);
                }
            }
            // The window is reopened from the reference whether or not the old one was dropped
            // just above.
            windowEnd = reference + windowLength;
            maxFilterA.syncFirst(reference);
            maxFilterB.syncFirst(reference);
            // During recovery, sentCount, the ThrottleWindows and pacingRate stay as they are.
            if (!inRecovery) {
                // Each sample with safeSample false adds to sentCount, which getSentCount returns.
                if (!safeSample) {
                    sentCount += constant30();
                }
                final ThrottleWindow rollingA = minFilterA;
                // The first ThrottleWindow is corrected when safeSample is false or the window is
                // at its limit. It is clamped to latestSample if roundCount reached constant23 and
                // sampleFull is still set. It is raised to the round's first sample if the round
                // exactly filled the ring. In every other case it is set to latestSample.
                if (!safeSample || rollingA.isAtLimit()) {
                    if (roundCount >= constant23() && sampleFull && !rollingA.isAtLimit()) {
                        if (constant1() == 0) {
                            while (constant1() != 0) {
                            }
                        }
                        rollingA.clampCurrent(latestSample);
                    } else if (roundCount == constant13() && !rollingA.isAtLimit()) {
                        rollingA.raiseCurrent(sampleAtRoundStart);
                    } else {
                        rollingA.setCurrentTo(latestSample);
                    }
                }
                final ThrottleWindow rollingB = minFilterB;
                // The second ThrottleWindow gets the same three corrections with other thresholds:
                // clamping needs at least MIN_WINDOW_ROUNDS samples, sampleFull and no limit
                // reached; raising needs roundCount equal to constant23 and no limit reached when
                // clamping does not apply; every other case sets it to latestSample.
                if (!safeSample || rollingB.isAtLimit()) {
                    if (roundCount >= constant7()) {
                        if (constant0() == 0) {
                            while (constant18() != 0) {
                            }
                        }
                        if (sampleFull && !rollingB.isAtLimit()) {
                            rollingB.clampCurrent(latestSample);
                            while (constant18() != 0) {
                            }
                        } else if (roundCount == constant23()) {
                            if (constant1() == 0) {
                                while (constant18() != 0) {
                                }
                            }
                            if (rollingB.isAtLimit()) {
                                rollingB.setCurrentTo(latestSample);
                                if (constant20() == 0) {
                                    while (constant18() != 0) {
                                    }
                                }
                            } else {
                                rollingB.raiseCurrent(sampleAtRoundStart);
                                while (constant18() != 0) {
                                }
                            }
                        } else {
                            rollingB.setCurrentTo(latestSample);
                            if (constant20() == 0) {
                                while (constant18() != 0) {
                                }
                            }
                        }
                    } else if (roundCount == constant23()) {
                        if (constant1() == 0) {
                            while (constant18() != 0) {
                            }
                        }
                        if (rollingB.isAtLimit()) {
                            rollingB.setCurrentTo(latestSample);
                            if (constant20() == 0) {
                                while (constant18() != 0) {
                                }
                            }
                        } else {
                            rollingB.raiseCurrent(sampleAtRoundStart);
                            while (constant18() != 0) {
                            }
                        }
                    } else {
                        rollingB.setCurrentTo(latestSample);
                        if (constant20() == 0) {
                            while (constant18() != 0) {
                            }
                        }
                    }
                }
                // After the corrections, the larger of the two consume results becomes pacingRate
                // unless it equals constant28.
                final long interval = Math.max(minFilterA.consume(reference),
                        minFilterB.consume(reference));
                if (interval != constant28()) {
                    pacingRate = interval;
                    result = constant26();
                }
            }
        } else {
            // With no change, or with no reference, windowEnd becomes constant12 and all four
            // filters start over.
            windowEnd = constant12();
            maxFilterA.reset();
            maxFilterB.reset();
            minFilterA.reset();
            minFilterB.reset();
        }
        // This is assigned last, after every check above has read the previous lastSampleTime.
        lastSampleTime = reference;
        return result;
    }

    /**
     * Returns true exactly when windowEnd differs from UNSET_TIME; the loops and the early return
     * here do not change the result.
     */
    public boolean hasPendingWindow() {
        boolean result;
        if (windowEnd != constant6()) {
            if (constant20() == 0) {
                while (constant1() != 0) {
                }
            }
            result = true;
        } else {
            result = false;
            if (constant18() != 0) {
                return result;
            }
        }
        while (constant0() != 0) {
        }
        return result;
    }

    /**
     * True when time is at least constant28 and no later than windowEnd; the upper bound is
     * inclusive, so a time equal to windowEnd counts as inside.
     */
    boolean isInWindow(final long time) {
        if (time >= constant28()) {
            if (constant0() == 0) {
                while (constant1() != 0) {
                }
            }
            if (time <= windowEnd) {
                return true;
            }
        }
        return false;
    }

    long getLastSampleTime() {
        return lastSampleTime;
    }

    /**
     * Adds to targetBandwidth the ticks the first TickClock reports for the time since
     * lastSampleTime, subtracts BANDWIDTH_STEP, raises the result to at least constant30 and caps
     * it at maxBandwidth. For example, a target of 10 and 5 ticks give a candidate of 15, and with
     * a step of 3 the new target is min(maxBandwidth, max(floor, 12)). It returns true only when
     * the result equals constant32. A candidate above constant31 sets the target back to
     * maxBandwidth and returns false. A maxBandwidth equal to constant14, or an unset
     * lastSampleTime, leaves the target unchanged and returns false.
     */
    private boolean updateTargetBandwidth(final long sample) {
        if (maxBandwidth != constant14()) {
            if (constant20() == 0) {
                while (constant1() != 0) {
                }
            }
            if (lastSampleTime != constant6()) {
                final long elapsed = sample - lastSampleTime;
                final long increment = maxFilterA.ticksSince(elapsed);
                final long candidate = targetBandwidth + increment;
                if (candidate > constant31()) {
                    targetBandwidth = maxBandwidth;
                    return false;
                }
                final long planned = Math.max(constant30(), candidate - constant9());
                targetBandwidth = Math.min(maxBandwidth, planned);
                boolean reachedMax;
                if (targetBandwidth == constant32()) {
                    if (constant20() == 0) {
                        while (constant1() != 0) {
                        }
                    }
                    reachedMax = true;
                } else {
                    reachedMax = false;
                    if (constant0() != 0) {
                        return reachedMax;
                    }
                }
                while (constant0() != 0) {
                }
                return reachedMax;
            }
            if (constant20() != 0) {
                return false;
            }
        }
        while (constant18() != 0) {
        }
        return false;
    }

    /**
     * Each constantN method reads its own ConstantLinkage slot. On first use it links the value by
     * calling handle0's bootstrap with a lookup, a name, the expected type and two numeric keys,
     * then caches the result. A LinkageError during linking is cached instead, so this call and
     * every later one rethrow that same error.
     */
    private static int constant0() {
        ConstantLinkage cell = ConstantLinkage.cells.get(0);
        if (cell == null) {
            try {
                // Each slot number must belong to one method only, because keep fixes the first
                // value stored in a slot for good.
                cell = ConstantLinkage.keep(0, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", int.class, 3601208550153604582L, -1644677306), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(0, null, e);
            }
        }
        return (int) cell.get();
    }

    /**
     * Resolves the static method a on Bootstraps with the signature from type0 and caches the
     * handle in slot 1. failure turns a lookup failure into a LinkageError, and that error is
     * cached, so every constant linked through this handle fails the same way.
     */
    private static MethodHandle handle0() {
        ConstantLinkage cell = ConstantLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", type0()), null);
            } catch (ReflectiveOperationException e) {
                cell = ConstantLinkage.keep(1, null, ConstantLinkage.failure(e));
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The bootstrap signature takes a lookup, a name, the expected Class, a long and an int and
     * returns Object; constant later converts that Object to the requested class.
     */
    private static MethodType type0() {
        final Class<?>[] arg = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, arg);
    }

    private static int constant1() {
        ConstantLinkage cell = ConstantLinkage.cells.get(2);
        if (cell == null) {
            try {
                // Same pattern as constant0, using slot 2 and its own pair of keys.
                cell = ConstantLinkage.keep(2, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", int.class, 7841694030912886518L, -1097927695), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(2, null, e);
            }
        }
        return (int) cell.get();
    }

    private static int constant2() {
        ConstantLinkage cell = ConstantLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(3, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", int.class, 783064043990826107L, 1320718326), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(3, null, e);
            }
        }
        return (int) cell.get();
    }

    private static int constant3() {
        ConstantLinkage cell = ConstantLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(4, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", int.class, -309306413132014992L, -423728350), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(4, null, e);
            }
        }
        return (int) cell.get();
    }

    private static int constant4() {
        ConstantLinkage cell = ConstantLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(5, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", int.class, 6084464969485907543L, -286947915), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(5, null, e);
            }
        }
        return (int) cell.get();
    }

    private static long constant5() {
        ConstantLinkage cell = ConstantLinkage.cells.get(6);
        if (cell == null) {
            try {
                // One of the long-valued constants: the expected type passed is long.class, so
                // constant unboxes the bootstrap result to long before it is cached.
                cell = ConstantLinkage.keep(6, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", long.class, -5500845091947076709L, -108132593), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(6, null, e);
            }
        }
        return (long) cell.get();
    }

    private static long constant6() {
        ConstantLinkage cell = ConstantLinkage.cells.get(7);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(7, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", long.class, 3380355407712291930L, -344606069), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(7, null, e);
            }
        }
        return (long) cell.get();
    }

    private static int constant7() {
        ConstantLinkage cell = ConstantLinkage.cells.get(8);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(8, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", int.class, -1487928382763380264L, 496093534), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(8, null, e);
            }
        }
        return (int) cell.get();
    }

    private static long constant8() {
        ConstantLinkage cell = ConstantLinkage.cells.get(9);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(9, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", long.class, 8837267243360697916L, 2045459889), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(9, null, e);
            }
        }
        return (long) cell.get();
    }

    private static long constant9() {
        ConstantLinkage cell = ConstantLinkage.cells.get(10);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(10, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", long.class, -5971344785666840607L, -1083866551), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(10, null, e);
            }
        }
        return (long) cell.get();
    }

    private static long constant10() {
        ConstantLinkage cell = ConstantLinkage.cells.get(11);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(11, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", long.class, 2374487418505557182L, 1567278732), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(11, null, e);
            }
        }
        return (long) cell.get();
    }

    private static long constant11() {
        ConstantLinkage cell = ConstantLinkage.cells.get(12);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(12, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", long.class, -7717475022883006139L, 2048434976), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(12, null, e);
            }
        }
        return (long) cell.get();
    }

    private static long constant12() {
        ConstantLinkage cell = ConstantLinkage.cells.get(13);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(13, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", long.class, -130247598136358604L, -2046152650), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(13, null, e);
            }
        }
        return (long) cell.get();
    }

    private static int constant13() {
        ConstantLinkage cell = ConstantLinkage.cells.get(14);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(14, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", int.class, 6628791237527358950L, -1479642830), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(14, null, e);
            }
        }
        return (int) cell.get();
    }

    private static long constant14() {
        ConstantLinkage cell = ConstantLinkage.cells.get(15);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(15, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", long.class, 6344166221954688827L, -914097415), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(15, null, e);
            }
        }
        return (long) cell.get();
    }

    private static long constant15() {
        ConstantLinkage cell = ConstantLinkage.cells.get(16);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(16, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", long.class, 6377390173991098037L, -937037598), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(16, null, e);
            }
        }
        return (long) cell.get();
    }

    /**
     * The only String constant; it goes through handle1, whose signature takes a String key in
     * place of the long, and it supplies the message for the constructor's exception.
     */
    private static String constant16() {
        ConstantLinkage cell = ConstantLinkage.cells.get(17);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(17, ConstantLinkage.constant(handle1(), MethodHandles.lookup(), "", String.class, "", 1088774282), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(17, null, e);
            }
        }
        return (String) cell.get();
    }

    /**
     * Works like handle0 but caches in slot 18 and resolves with type1, so both handles point at
     * the method a with different parameter lists.
     */
    private static MethodHandle handle1() {
        ConstantLinkage cell = ConstantLinkage.cells.get(18);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(18, MethodHandles.lookup().findStatic(Bootstraps.class, "a", type1()), null);
            } catch (ReflectiveOperationException e) {
                cell = ConstantLinkage.keep(18, null, ConstantLinkage.failure(e));
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(18, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches the call in constant16: lookup, name, Class, a String key and an int, returning
     * String.
     */
    private static MethodType type1() {
        final Class<?>[] arg = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, arg);
    }

    private static long constant17() {
        ConstantLinkage cell = ConstantLinkage.cells.get(19);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(19, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", long.class, 8835746736884041720L, -797145658), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(19, null, e);
            }
        }
        return (long) cell.get();
    }

    private static int constant18() {
        ConstantLinkage cell = ConstantLinkage.cells.get(20);
        if (cell == null) {
            try {
                // constant17 and constant18 pass the same int key but different long keys and
                // result types, and each has its own slot, so their cached values are independent
                // of each other.
                cell = ConstantLinkage.keep(20, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", int.class, -6217706238357256964L, -797145658), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(20, null, e);
            }
        }
        return (int) cell.get();
    }

    private static long constant19() {
        ConstantLinkage cell = ConstantLinkage.cells.get(21);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(21, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", long.class, -4990575123923579460L, -1785788893), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(21, null, e);
            }
        }
        return (long) cell.get();
    }

    private static int constant20() {
        ConstantLinkage cell = ConstantLinkage.cells.get(22);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(22, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", int.class, -4088436404335176753L, -914097415), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(22, null, e);
            }
        }
        return (int) cell.get();
    }

    private static long constant21() {
        ConstantLinkage cell = ConstantLinkage.cells.get(23);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(23, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", long.class, -4914265808074985000L, -1468471716), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(23, null, e);
            }
        }
        return (long) cell.get();
    }

    private static int constant22() {
        ConstantLinkage cell = ConstantLinkage.cells.get(24);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(24, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", int.class, -520906666930568359L, 1859610390), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(24, null, e);
            }
        }
        return (int) cell.get();
    }

    private static int constant23() {
        ConstantLinkage cell = ConstantLinkage.cells.get(25);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(25, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", int.class, -7098733648249992327L, -1385347921), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(25, null, e);
            }
        }
        return (int) cell.get();
    }

    private static int constant24() {
        ConstantLinkage cell = ConstantLinkage.cells.get(26);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(26, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", int.class, 3462035712397393859L, 1025813529), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(26, null, e);
            }
        }
        return (int) cell.get();
    }

    private static long constant25() {
        ConstantLinkage cell = ConstantLinkage.cells.get(27);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(27, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", long.class, 761969099750766722L, 1780889623), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(27, null, e);
            }
        }
        return (long) cell.get();
    }

    private static int constant26() {
        ConstantLinkage cell = ConstantLinkage.cells.get(28);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(28, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", int.class, 6608597190144488640L, 937501821), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(28, null, e);
            }
        }
        return (int) cell.get();
    }

    private static int constant27() {
        ConstantLinkage cell = ConstantLinkage.cells.get(29);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(29, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", int.class, 8852818390915139765L, -631527533), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(29, null, e);
            }
        }
        return (int) cell.get();
    }

    private static long constant28() {
        ConstantLinkage cell = ConstantLinkage.cells.get(30);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(30, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", long.class, -7696433044861281923L, -1644677306), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(30, null, e);
            }
        }
        return (long) cell.get();
    }

    private static long constant29() {
        ConstantLinkage cell = ConstantLinkage.cells.get(31);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(31, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", long.class, -1030205460770282165L, -1491062184), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(31, null, e);
            }
        }
        return (long) cell.get();
    }

    private static long constant30() {
        ConstantLinkage cell = ConstantLinkage.cells.get(32);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(32, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", long.class, 2760515808476293425L, 1315318042), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(32, null, e);
            }
        }
        return (long) cell.get();
    }

    private static long constant31() {
        ConstantLinkage cell = ConstantLinkage.cells.get(33);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(33, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", long.class, 3603451706772326943L, -1718229721), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(33, null, e);
            }
        }
        return (long) cell.get();
    }

    private static long constant32() {
        ConstantLinkage cell = ConstantLinkage.cells.get(34);
        if (cell == null) {
            try {
                cell = ConstantLinkage.keep(34, ConstantLinkage.constant(handle0(), MethodHandles.lookup(), "", long.class, -2531430009465310379L, 962606352), null);
            } catch (LinkageError e) {
                cell = ConstantLinkage.keep(34, null, e);
            }
        }
        return (long) cell.get();
    }

    // Caches, per cell, either the linked constant or the linkage error it failed with.
    private static final class ConstantLinkage {
        /**
         * Thirty-five slots: one for each of the 33 constantN methods and one for each of the two
         * bootstrap handles; a null slot means the entry has not been linked yet.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(35);
        /**
         * When error is non-null, get throws it; otherwise get returns value.
         */
        final Object value;
        final LinkageError error;

        ConstantLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores a result in a slot only if the slot is still empty, then returns what the slot
         * holds; when two threads link the same slot at the same time, both get the result stored
         * first and the other is discarded.
         */
        static ConstantLinkage keep(final int slot, final Object value, final LinkageError error) {
            cells.compareAndSet(slot, null, new ConstantLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * Throws the cached error on every call, so a failed link is never tried again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap and accepts its result only as a CallSite whose target type equals the
         * third argument. Any failure that is not an Error, including the ClassCastException and
         * WrongMethodTypeException thrown here, is wrapped in BootstrapMethodError; Errors pass
         * through unchanged.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object linked = bootstrap.invokeWithArguments(arguments);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) linked).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, invokes it,
         * and passes the result through an identity handle for the Class in the third argument,
         * which casts or unboxes it to that type. Errors propagate unchanged. Any other failure,
         * such as a result of the wrong type, becomes a BootstrapMethodError, which is a
         * LinkageError, so the constantN callers cache it.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Object value = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned
         * unchanged. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError and NoSuchFieldException becomes
         * NoSuchFieldError, and any other kind becomes IncompatibleClassChangeError; in each case
         * the exception's message is kept.
         */
        static LinkageError failure(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }
            // The new error records the underlying cause when one exists, and otherwise the
            // reflective exception itself.
            result.initCause(cause.getCause() != null ? cause.getCause() : cause);
            return result;
        }

        /**
         * Throws any Throwable without declaring it, because the unchecked cast to T is erased.
         * The RuntimeException return type only lets a caller write throw pass(e), and the method
         * never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
            throw (T) error;
        }
    }
}
