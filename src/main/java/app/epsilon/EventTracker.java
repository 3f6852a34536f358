/*
 * Keeps one TrackedState per origin id in an insertion-ordered map and turns each incoming
 * OutboxTask into EventWriter calls. dispatchEvent branches on the task's runtime type: a
 * DeltaCheckpoint creates or reuses the state and resets it, a ScoredCheckpoint is classified by
 * ChatPacketChecker and written with its verdict, a Checkpoint writes a region, and a CloseAction
 * writes a tick and marks the state closed. removeEvent, resetEntries and flushEntries later
 * adjust, drop or write out the stored states. Type tests run through SwitchBootstraps.typeSwitch
 * call sites, and several counters and flags come from ConstantDecoder.a; both kinds of result are
 * built once and cached in a shared array, failures included. The map has no locking of its own.
 */
package app.epsilon;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.runtime.SwitchBootstraps;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Logger;

final class EventTracker {
    private final Logger logger;
    /**
     * Keys are origin ids, and only a DeltaCheckpoint adds a key. LinkedHashMap keeps
     * first-insertion order, so flushEntries and resetEntries visit states in the order their
     * first DeltaCheckpoint arrived.
     */
    private final Map trackedEntries = new LinkedHashMap<>();

    EventTracker(Logger logger) { this.logger = logger; }

    /**
     * ScoredCheckpoint, Checkpoint and CloseAction tasks need a state that a DeltaCheckpoint with
     * the same origin already created. Those branches use get and dereference the result, so they
     * throw NullPointerException otherwise. A CloseAction only marks the state closed; removeEvent
     * is what drops it from the map.
     */
    void dispatchEvent(EventWriter writer, OutboxTask event) throws IOException {
        // The origin is read before the switch, so a null event throws NullPointerException here
        // and never reaches typeSwitch's null result of -1.
        long entryId = event.tracker().origin;
        // typeSwitch starts matching at the label given by the second argument (0 here) and
        // returns the first matching label's index: DeltaCheckpoint 0, ScoredCheckpoint 1,
        // Checkpoint 2, CloseAction 3. Any other OutboxTask gets 4 and reaches default.
        switch (outboxKind(event, 0)) {
            case 0 -> {
                DeltaCheckpoint delta = (DeltaCheckpoint) event;
                // Only the first DeltaCheckpoint for an origin fixes the state's source and start
                // time, and later ones reuse it. For example, origin 7 arriving with value 100 and
                // then 250 keeps startTime 100, but the second writeSpan gets 250 together with
                // the first player's source.
                TrackedState state = (TrackedState) trackedEntries.computeIfAbsent(entryId, ignored -> new TrackedState(delta.tracker().player, delta.value()));
                // Runs for reused states too, so every DeltaCheckpoint puts both counters back to
                // their starting values and reopens a closed state.
                state.reset();
                writer.writeSpan(entryId, delta.value(), state.source);
            }
            case 1 -> {
                ScoredCheckpoint action = (ScoredCheckpoint) event;
                TrackedState state = (TrackedState) trackedEntries.get(entryId);
                PacketPayload packet = action.packet();
                // Classification reads the snapshot built from the player given when the state was
                // first created, not from a later DeltaCheckpoint.
                Verdict verdict = ChatPacketChecker.classify(state.snapshot, action.registry(), packet);
                // Without this check a null verdict would make typeSwitch return -1 and end in
                // MatchException; here it fails first with NullPointerException.
                Objects.requireNonNull(verdict);
                verdictCheck: {
                    // Forwarded maps to 0, Passthrough to 1 and Failed to 2. Any other Verdict
                    // type gets 3 and throws MatchException.
                    switch (verdictKind(verdict, 0)) {
                        case 0 -> writer.writeEntity(entryId, ((Forwarded) verdict).packet());
                        case 1 -> writer.writeEntityInfo(entryId, packet, (Passthrough) verdict);
                        case 2 -> {
                            Failed failed = (Failed) verdict;
                            // Only the Failed branch also logs, recording the packet and failure
                            // in this state's FailureLog under the source's name after the info
                            // has been written.
                            writer.writeEntityInfo(entryId, packet, failed.result());
                            state.buffer.log(logger, state.source.name(), packet, failed);
                            // A nonzero decoded flag leaves the labelled block at once, skipping
                            // the loop that follows the switch.
                            if (flagValue() != 0) break verdictCheck;
                        }
                        default -> throw new MatchException(null, null);
                    }
                    while (loopGuard() != 0) { }
                }
                // Runs after each verdict branch that finishes normally; if a writer call throws,
                // elapsed is not advanced.
                state.elapsed += elapsedStep();
                // Leaves the outer switch and continues at the tail loop.
                break;
            }
            case 2 -> {
                Checkpoint checkpoint = (Checkpoint) event;
                // The region is written before the state is looked up, so a missing state throws
                // only after the write has happened.
                writer.writeRegion(entryId, checkpoint.elapsed(), checkpoint.weighted(), checkpoint.total());
                TrackedState state = (TrackedState) trackedEntries.get(entryId);
                state.elapsed += addStep();
            }
            case 3 -> {
                writer.writeTick(entryId);
                TrackedState state = (TrackedState) trackedEntries.get(entryId);
                // A closed state is skipped by flushEntries and countActiveEntries until
                // resetEntries or a new DeltaCheckpoint reopens it.
                state.closed = true;
                state.elapsed += pendingStep();
                // A nonzero decoded flag returns before the tail loop.
                if (returnFlag() != 0) return;
            }
            default -> throw new MatchException(null, null);
        }
        while (tailGuard() != 0) { }
    }

    /**
     * A DeltaCheckpoint leaves the map unchanged and a CloseAction removes its origin's state. Any
     * other task adds a decoded step to pendingElapsed, which resetEntries later copies into
     * elapsed.
     */
    void removeEvent(OutboxTask event) {
        long entryId = event.tracker().origin;
        // This switch has only two labels, DeltaCheckpoint 0 and CloseAction 1, so every other
        // task type gets 2 and takes the default branch.
        switch (closeKind(event, 0)) {
            default -> {
                // The default branch needs an existing state for the origin; otherwise it throws
                // NullPointerException.
                TrackedState state = (TrackedState) trackedEntries.get(entryId);
                state.pendingElapsed += pendingStep();
                if (returnFlag() != 0) return;
            }
            case 0 -> {
            }
            // Removing an origin that has no state leaves the map unchanged.
            case 1 -> trackedEntries.remove(entryId);
        }
        while (flagValue() != 0) { }
    }

    /**
     * Rolls each state back to its pending value and reopens it; for example, elapsed 95 and
     * pendingElapsed 40 become 40 and 40, with closed false. No entry is removed.
     */
    void resetEntries() {
        for (Iterator it = trackedEntries.values().iterator(); it.hasNext(); ) {
            TrackedState state = (TrackedState) it.next();
            state.elapsed = state.pendingElapsed;
            state.closed = false;
        }
    }

    /**
     * Map keys are Long ids boxed from event.tracker().origin. The active set must therefore hold Long
     * values, or contains never matches and every open entry is written.
     */
    void flushEntries(EventWriter writer, Set active) throws IOException {
        // Walks states in insertion order and only reads them. An empty map writes nothing.
        for (Iterator it = trackedEntries.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry item = (Map.Entry) it.next();
            TrackedState state = (TrackedState) item.getValue();
            // Writes a span only for a state that is open and whose id the active set lacks,
            // passing its start time and current elapsed.
            if (!state.closed && !active.contains(item.getKey())) writer.writeTimedSpan((Long) item.getKey(), state.startTime, state.elapsed, state.source);
        }
    }

    /**
     * Counts states not yet closed. States removed by removeEvent no longer count, and closed ones
     * count again only after they are reopened.
     */
    int countActiveEntries() { return (int) trackedEntries.values().stream().filter(state -> !((TrackedState) state).closed).count(); }

    /**
     * Builds the typeSwitch call site for the four dispatch labels on first use and caches it in
     * cell 0. The result is invoked with the task and the start index.
     */
    private static int outboxKind(OutboxTask task, int phase) {
        CallSiteCache site = CallSiteCache.cells.get(0);
        if (site == null) {
            try {
                // Labels are tested in the listed order and the first match wins, so a subtype has
                // to appear before any supertype it extends.
                site = CallSiteCache.keep(0, CallSiteCache.site(switchBootstrapHandle(), MethodHandles.lookup(), "typeSwitch", outboxSwitchType(), DeltaCheckpoint.class, ScoredCheckpoint.class, Checkpoint.class, CloseAction.class), null);
            } catch (LinkageError failure) {
                // The failure is cached as well, so the bootstrap runs only once and every later
                // call rethrows this same error.
                site = CallSiteCache.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the target's type to be exactly (OutboxTask,int)int; site() checks
            // this before the call site is cached.
            return (int) ((CallSite) site.get()).getTarget().invokeExact(task, phase);
        } catch (Throwable throwable) {
            // Any throwable from the target, checked or not, is rethrown unchanged; the throw form
            // lets the compiler see that this path ends.
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Looks up SwitchBootstraps.typeSwitch once in cell 1, and all three switch call sites in this
     * class share that handle. A reflective failure is turned into a matching LinkageError and
     * cached.
     */
    private static MethodHandle switchBootstrapHandle() {
        CallSiteCache handleCache = CallSiteCache.cells.get(1);
        if (handleCache == null) {
            try {
                handleCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(SwitchBootstraps.class, "typeSwitch", switchBootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                handleCache = CallSiteCache.keep(1, null, CallSiteCache.failure(failure));
            } catch (LinkageError failure) {
                handleCache = CallSiteCache.keep(1, null, failure);
            }
        }
        return (MethodHandle) handleCache.get();
    }

    /**
     * Signature of typeSwitch: Lookup, name and call-site type, with a trailing Object[] that
     * receives the label classes, returning a CallSite.
     */
    private static MethodType switchBootstrapType() { return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class}); }

    /**
     * Call-site type: the value tested plus the index to start matching from, returning the
     * matched label index.
     */
    private static MethodType outboxSwitchType() { return MethodType.methodType(int.class, new Class<?>[]{OutboxTask.class, int.class}); }

    /**
     * Same pattern as outboxKind but cached in cell 2, with three labels for the Verdict subtypes.
     */
    private static int verdictKind(Verdict verdict, int phase) {
        CallSiteCache site = CallSiteCache.cells.get(2);
        if (site == null) {
            try {
                site = CallSiteCache.keep(2, CallSiteCache.site(switchBootstrapHandle(), MethodHandles.lookup(), "typeSwitch", verdictSwitchType(), Forwarded.class, Passthrough.class, Failed.class), null);
            } catch (LinkageError failure) {
                site = CallSiteCache.keep(2, null, failure);
            }
        }
        try {
            return (int) ((CallSite) site.get()).getTarget().invokeExact(verdict, phase);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodType verdictSwitchType() { return MethodType.methodType(int.class, new Class<?>[]{Verdict.class, int.class}); }

    /**
     * Calls ConstantDecoder.a once with a name, the int class and two numbers, stores the boxed
     * result in cell 3 and unboxes it on each call.
     */
    private static int flagValue() {
        CallSiteCache site = CallSiteCache.cells.get(3);
        if (site == null) {
            try {
                site = CallSiteCache.keep(3, CallSiteCache.constant(decoderHandle(), MethodHandles.lookup(), "d", int.class, 4545487927862293271L, -1807118165), null);
            } catch (LinkageError failure) {
                site = CallSiteCache.keep(3, null, failure);
            }
        }
        return (Integer) site.get();
    }

    /**
     * Cell 4 holds the decoder handle shared by every decoded constant here; it needs a static
     * method a(Lookup, String, Class, long, int) returning Object.
     */
    private static MethodHandle decoderHandle() {
        CallSiteCache handleCache = CallSiteCache.cells.get(4);
        if (handleCache == null) {
            try {
                handleCache = CallSiteCache.keep(4, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", decoderType()), null);
            } catch (ReflectiveOperationException failure) {
                handleCache = CallSiteCache.keep(4, null, CallSiteCache.failure(failure));
            } catch (LinkageError failure) {
                handleCache = CallSiteCache.keep(4, null, failure);
            }
        }
        return (MethodHandle) handleCache.get();
    }

    private static MethodType decoderType() { return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class}); }

    /**
     * Decoded int constant cached in cell 5, read by the loop after the verdict switch.
     */
    private static int loopGuard() {
        CallSiteCache site = CallSiteCache.cells.get(5);
        if (site == null) {
            try {
                site = CallSiteCache.keep(5, CallSiteCache.constant(decoderHandle(), MethodHandles.lookup(), "a", int.class, 4057850427914393817L, 1545433240), null);
            } catch (LinkageError failure) {
                site = CallSiteCache.keep(5, null, failure);
            }
        }
        return (Integer) site.get();
    }

    /**
     * Decoded long cached in cell 6 and added to elapsed after each classified packet.
     */
    private static long elapsedStep() {
        CallSiteCache site = CallSiteCache.cells.get(6);
        if (site == null) {
            try {
                site = CallSiteCache.keep(6, CallSiteCache.constant(decoderHandle(), MethodHandles.lookup(), "b", long.class, 1879976467123574699L, -1945958044), null);
            } catch (LinkageError failure) {
                site = CallSiteCache.keep(6, null, failure);
            }
        }
        return (Long) site.get();
    }

    /**
     * Decoded long cached in cell 7 and added to elapsed after each Checkpoint region.
     */
    private static long addStep() {
        CallSiteCache site = CallSiteCache.cells.get(7);
        if (site == null) {
            try {
                site = CallSiteCache.keep(7, CallSiteCache.constant(decoderHandle(), MethodHandles.lookup(), "c", long.class, 4580864533183649852L, 887212240), null);
            } catch (LinkageError failure) {
                site = CallSiteCache.keep(7, null, failure);
            }
        }
        return (Long) site.get();
    }

    /**
     * Decoded long cached in cell 8. Both the CloseAction branch of dispatchEvent and the default
     * branch of removeEvent use it, so they add the same step.
     */
    private static long pendingStep() {
        CallSiteCache site = CallSiteCache.cells.get(8);
        if (site == null) {
            try {
                site = CallSiteCache.keep(8, CallSiteCache.constant(decoderHandle(), MethodHandles.lookup(), "a", long.class, 3824144441836584067L, -152520813), null);
            } catch (LinkageError failure) {
                site = CallSiteCache.keep(8, null, failure);
            }
        }
        return (Long) site.get();
    }

    /**
     * Decoded int cached in cell 9, shared by the early returns in dispatchEvent and removeEvent.
     */
    private static int returnFlag() {
        CallSiteCache site = CallSiteCache.cells.get(9);
        if (site == null) {
            try {
                site = CallSiteCache.keep(9, CallSiteCache.constant(decoderHandle(), MethodHandles.lookup(), "b", int.class, 6638732249045000527L, -1961491651), null);
            } catch (LinkageError failure) {
                site = CallSiteCache.keep(9, null, failure);
            }
        }
        return (Integer) site.get();
    }

    /**
     * Decoded int cached in cell 10, read by the loop at the end of dispatchEvent.
     */
    private static int tailGuard() {
        CallSiteCache site = CallSiteCache.cells.get(10);
        if (site == null) {
            try {
                site = CallSiteCache.keep(10, CallSiteCache.constant(decoderHandle(), MethodHandles.lookup(), "c", int.class, -9090943959648719800L, 1016542864), null);
            } catch (LinkageError failure) {
                site = CallSiteCache.keep(10, null, failure);
            }
        }
        return (Integer) site.get();
    }

    /**
     * Two-label switch cached in cell 11, the last of the twelve slots.
     */
    private static int closeKind(OutboxTask task, int phase) {
        CallSiteCache site = CallSiteCache.cells.get(11);
        if (site == null) {
            try {
                site = CallSiteCache.keep(11, CallSiteCache.site(switchBootstrapHandle(), MethodHandles.lookup(), "typeSwitch", outboxSwitchType(), DeltaCheckpoint.class, CloseAction.class), null);
            } catch (LinkageError failure) {
                site = CallSiteCache.keep(11, null, failure);
            }
        }
        try {
            return (int) ((CallSite) site.get()).getTarget().invokeExact(task, phase);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Each slot holds either a built value (call site, method handle or boxed constant) or the
     * LinkageError raised while building it, never both.
     */
    private static final class CallSiteCache {
        /**
         * Indices 0 to 11 are each fixed to one helper above; a new helper needs an unused index
         * and a larger array.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(12);
        final LinkageError error;
        final Object value;

        CallSiteCache(Object callSite, LinkageError failure) { this.value = callSite; this.error = failure; }

        static CallSiteCache keep(int index, Object callSite, LinkageError failure) {
            // compareAndSet keeps the first stored entry. A thread that loses the race drops its
            // own entry and returns the winner's, so every caller sees one result per slot.
            cells.compareAndSet(index, null, new CallSiteCache(callSite, failure));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown on every call as the same Error instance.
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type, labels...), then requires a CallSite whose
         * target type equals the MethodType at arguments[2]. Errors pass through unchanged, and
         * any other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters and a Lookup first. The call result is
         * passed through identity for the class at arguments[2], so a value that cannot convert
         * fails; for example, a Long for int.class gives ClassCastException, wrapped in
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error err) {
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
         * anything else becomes IncompatibleClassChangeError. For example, a NoSuchMethodException
         * with no cause becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * T is inferred as RuntimeException at each call, so checked throwables escape without
         * being declared; callers write throw pass(t) so the compiler treats the path as ending.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
