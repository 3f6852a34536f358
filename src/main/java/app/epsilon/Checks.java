package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

record Checks(List<BlockChange> keys, List<TimedEntry> entries, int offset)
        implements PendingChange {

    static final long NO_KEY = WorldChunk.packLocal(0, sentinelY(), 0);

    static final Comparator<Checks> ORDER =
            Comparator.comparingInt(Checks::offset).thenComparingInt(Checks::level);

    Checks {
        keys = List.copyOf(keys);
        entries = List.copyOf(entries);
    }

    int level() {
        return entries.getFirst().sample().amount();
    }

    boolean containsKey(long key, StepCounter budget) {
        Budgets.charge(budget, keys.size());
        return keys.stream().anyMatch(k -> WorldChunk.packLocal(k.x(), k.y(), k.z()) == key);
    }

    Checks shifted(int newOffset) {
        return new Checks(keys, entries, newOffset);
    }

    static Checks join(PredictionPlayer probe, PredictionPlayer mod) {
        List<BlockChange> modItems = mod.damageState.items();
        if (modItems.isEmpty()) return null;

        Budgets.charge(mod.tracker, modItems.size());
        Set<Long> incomingKeys = new LinkedHashSet<>();
        for (BlockChange k : modItems) {
            long key = WorldChunk.packLocal(k.x(), k.y(), k.z());
            if (mod.pendingEffects.contains(key) && !probe.pendingEffects.contains(key)) {
                incomingKeys.add(key);
            }
        }
        if (incomingKeys.isEmpty()) {
            if (spinGuard() == 0) {
                while (true) {
                    if (spinGuard() == 0) return null;
                }
            }
            return null;
        }

        Budgets.charge(mod.tracker, incomingKeys.size());
        PositionSet sw = probe.modifiers.getWorldAccess();
        List<BlockChange> keys = new ArrayList<>(incomingKeys.size());
        for (long key : incomingKeys) {
            if (sw != null && sw.contains(key)) return null;
            int x = WorldChunk.unpackX(key);
            int y = WorldChunk.unpackY(key);
            int z = WorldChunk.unpackZ(key);
            keys.add(new BlockChange(x, y, z, mod.modifiers.computeLight(x, y, z)));
        }

        List<TimedEntry> entries = mod.pendingEffects.getEntries(
                List.copyOf(incomingKeys), mod.tracker);
        int rebaseStart = mod.damageState.level();

        boolean canApply;
        checked: {
            if (rebaseStart < 0) {
                if (branchGuard() == 0) {
                    while (true) {
                        if (loopGuard() == 0) break;
                    }
                }
                canApply = mod.pendingEffects.canMergeWith(probe.pendingEffects, entries, mod.tracker);
            } else {
                canApply = mod.pendingEffects.canRebaseOnto(
                        probe.pendingEffects, entries, rebaseStart, mod.tracker);
                if (loopGuard() != 0) break checked;
            }
            while (true) {
                if (exitGuard() == 0) break;
            }
        }
        if (!canApply) {
            if (branchGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) return null;
                }
            }
            return null;
        }

        PredictionPlayer copy = probe.copy();
        copy.triggerHandler.sendAll(copy, keys);
        Checks incomingBuffer;
        if (copy.modifiers.matches(mod.modifiers, mod.tracker)) {
            if (exitGuard() == 0) {
                while (true) {
                    if (branchGuard() == 0) break;
                }
            }
            incomingBuffer = new Checks(keys, entries, rebaseStart);
        } else {
            incomingBuffer = null;
            if (exitGuard() != 0) return incomingBuffer;
        }
        while (true) {
            if (spinGuard() == 0) break;
        }
        return incomingBuffer;
    }

    static List<PredictionPlayer> prune(List<PredictionPlayer> active) {
        int min = minSeed();
        int max = maxSeed();
        boolean hasBuffers = false;
        for (PredictionPlayer s : active) {
            hasBuffers |= !s.damageState.items().isEmpty();
            int entries = s.pendingEffects.size3();
            if (entries < min) min = entries;
            if (entries > max) max = entries;
        }
        if (hasBuffers) {
            if (exitGuard() == 0) {
                while (true) {
                    if (branchGuard() == 0) break;
                }
            }
            if (min != max) {
                List<PredictionPlayer> ascending = new ArrayList<>(active);
                ascending.sort(Comparator.comparingInt(s -> s.pendingEffects.size3()));

                List<PredictionPlayer> merged = new ArrayList<>(ascending.size());
                for (PredictionPlayer session : ascending) {
                    if (session.damageState.items().isEmpty()
                            || session.pendingEffects.size3() == min
                            || !absorbInto(merged, session)) {
                        merged.add(session);
                    }
                }
                return merged;
            }
            if (spinGuard() != 0) return active;
        }
        while (true) {
            if (loopGuard() == 0) break;
        }
        return active;
    }

    private static boolean absorbInto(List<PredictionPlayer> absorbers, PredictionPlayer source) {
        for (PredictionPlayer target : absorbers) {
            if (target.pendingEffects.size3() >= source.pendingEffects.size3()) break;
            Budgets.charge(source.tracker, 1);

            if (target.container.kind() != source.container.kind()) continue;
            if (target.modifiers.timestamp != source.modifiers.timestamp) continue;

            // Compare with the target's state temporarily borrowed into the source.
            WorldChunk savedModifiers = source.modifiers;
            VersionedBlockStore savedEffects = source.pendingEffects;
            List<Checks> savedActions = source.previousActions;
            Budgets savedHandler = source.actionHandler;
            source.modifiers = target.modifiers;
            source.pendingEffects = target.pendingEffects;
            source.previousActions = target.previousActions;
            source.actionHandler = target.actionHandler;
            if (source.tracker != null) source.tracker.addBh(1);
            boolean matches = source.mergeWith(target);
            source.modifiers = savedModifiers;
            source.pendingEffects = savedEffects;
            source.previousActions = savedActions;
            source.actionHandler = savedHandler;
            if (!matches) continue;

            Checks incomingBuffer = join(target, source);
            if (incomingBuffer == null) continue;

            incomingBuffer = incomingBuffer.rebaseOn(target);

            List<Checks> inverseOps = removeAndShift(
                    target.previousActions, incomingBuffer, source.tracker);
            if (!inverseOps.equals(source.previousActions)) continue;

            if (!Objects.equals(Budgets.transform(
                    target.actionHandler, incomingBuffer, source.tracker), source.actionHandler)) continue;

            target.previousActions = insertSorted(
                    target.previousActions, incomingBuffer, target.tracker);
            rebuildKeys(target);
            return true;
        }
        return false;
    }

    Checks rebaseOn(PredictionPlayer target) {
        int journalSize = target.pendingEffects.journalSize();
        Checks rebased;
        if (offset >= 0) {
            if (loopGuard() == 0) {
                while (true) {
                    if (spinGuard() == 0) break;
                }
            }
            rebased = this;
        } else {
            rebased = shifted(journalSize);
            if (branchGuard() != 0) return rebased;
        }
        while (true) {
            if (exitGuard() == 0) break;
        }
        return rebased;
    }

    static List<Checks> insertSorted(List<Checks> list, Checks buffer, StepCounter budget) {
        Budgets.charge(budget, list.size());
        if (list.contains(buffer)) {
            if (loopGuard() == 0) {
                while (true) {
                    if (exitGuard() == 0) return list;
                }
            }
            return list;
        }
        Budgets.charge(budget, list.size() + 1);
        List<Checks> result = new ArrayList<>(list.size() + 1);
        result.addAll(list);
        result.add(buffer);
        result.sort(ORDER);
        return List.copyOf(result);
    }

    static List<Checks> removeAndShift(
            List<Checks> list, Checks buffer, StepCounter budget) {
        Budgets.charge(budget, list.size());
        List<Checks> result = new ArrayList<>(list.size());
        for (Checks b : list) {
            if (b.equals(buffer)) continue;
            result.add(ORDER.compare(b, buffer) > 0
                    ? b.shifted(b.offset + buffer.entries.size())
                    : b);
        }
        return List.copyOf(result);
    }

    static List<Checks> subtractAll(List<Checks> all, List<Checks> toRemove,
                                    StepCounter budget) {
        Budgets.charge(budget, all.size() * (1 + toRemove.size()));
        List<Checks> result = new ArrayList<>(all.size());
        for (Checks b : all) {
            if (!toRemove.contains(b)) result.add(b);
        }
        return List.copyOf(result);
    }

    void applyTo(PredictionPlayer session) {
        PositionSet sw = session.modifiers.getWorldAccess();
        session.modifiers.setWorldAccess(null);
        session.triggerHandler.sendAll(session, keys);
        session.modifiers.setWorldAccess(sw);

        session.pendingEffects = session.pendingEffects.rebase(
                entries, offset, session.tracker);
        session.damageState = new Trail(keys, offset);
    }

    static List<PredictionPlayer> split(PredictionPlayer session, long key) {
        Budgets.charge(session.tracker, session.previousActions.size());
        for (Checks incomingBuffer : session.previousActions) {
            if (incomingBuffer.containsKey(key, session.tracker)) {
                PredictionPlayer branch = session.copy();
                session.previousActions = subtractAll(
                        session.previousActions, List.of(incomingBuffer), session.tracker);

                branch.previousActions = removeAndShift(
                        branch.previousActions, incomingBuffer, session.tracker);
                Budgets.assign(branch, incomingBuffer);
                incomingBuffer.applyTo(branch);
                rebuildKeys(session);
                rebuildKeys(branch);
                return List.of(session, branch);
            }
        }

        List<PredictionPlayer> viaLog;
        logged: {
            if (session.actionHandler == null) {
                if (loopGuard() == 0) {
                    while (true) {
                        if (spinGuard() == 0) break;
                    }
                }
                viaLog = null;
            } else {
                viaLog = Budgets.splitBy(session, key);
                if (loopGuard() != 0) break logged;
            }
            while (true) {
                if (exitGuard() == 0) break;
            }
        }
        if (viaLog != null) {
            if (branchGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) return viaLog;
                }
            }
            return viaLog;
        }

        rebuildKeys(session);
        if (session.modifiers.getWorldAccess() != null) {
            if (exitGuard() == 0) {
                while (true) {
                    if (branchGuard() == 0) break;
                }
            }
            if (session.modifiers.getWorldAccess().contains(key)) {
                if (spinGuard() == 0) {
                    while (true) {
                        if (branchGuard() == 0) break;
                    }
                }
                throw new IllegalStateException(unsplitKeyMessage());
            }
        }
        return List.of(session);
    }

    static List<PredictionPlayer> filterBy(List<PredictionPlayer> active, Block target) {
        if (!(target instanceof ChunkLoad)) {
            if (exitGuard() == 0) {
                while (true) {
                    if (spinGuard() == 0) break;
                }
            }
            if (!(target instanceof ChunkUnload) && !(target instanceof Count)) {
                if (loopGuard() == 0) {
                    while (true) {
                        if (branchGuard() == 0) return active;
                    }
                }
                return active;
            }
        }

        List<PredictionPlayer> result = null;
        for (int i = 0; i < active.size(); i++) {
            PredictionPlayer s = active.get(i);
            Long hit = s.modifiers.getWorldAccess() == null ? null : matchingKey(s, target);
            if (hit == null && result == null) continue;

            if (result == null) result = new ArrayList<>(active.subList(0, i));
            if (hit == null) result.add(s);
            else result.addAll(filterBy(split(s, hit), target));
        }
        List<PredictionPlayer> filtered;
        if (result == null) {
            if (loopGuard() == 0) {
                while (true) {
                    if (branchGuard() == 0) break;
                }
            }
            filtered = active;
        } else {
            filtered = result;
            if (spinGuard() != 0) return filtered;
        }
        while (true) {
            if (exitGuard() == 0) break;
        }
        return filtered;
    }

    private static Long matchingKey(PredictionPlayer session, Block target) {
        List<BlockChange> allKeys = new ArrayList<>();
        for (Checks b : session.previousActions) {
            allKeys.addAll(b.keys);
        }
        rebuilt: {
            if (session.actionHandler != null) {
                if (loopGuard() == 0) {
                    while (true) {
                        if (spinGuard() == 0) break;
                    }
                }
                Budgets.rebuild(session.actionHandler, allKeys, session.tracker);
                if (loopGuard() != 0) break rebuilt;
            }
            while (true) {
                if (branchGuard() == 0) break;
            }
        }

        Budgets.charge(session.tracker,
                session.previousActions.size() + matchKeyCost() * allKeys.size());
        for (BlockChange k : allKeys) {
            boolean matches = switch (target) {
                case ChunkLoad g -> g.index() == k.x() >> groupXShift() && g.count() == k.z() >> sectionShift();
                case ChunkUnload t -> t.x() == k.x() >> sectionShift() && t.y() == k.z() >> sectionShift();
                default -> true;
            };
            if (matches) return WorldChunk.packLocal(k.x(), k.y(), k.z());
        }
        return null;
    }

    static void reset(PredictionPlayer session) {
        session.previousActions = List.of();
        if (session.actionHandler != null) {
            if (branchGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) break;
                }
            }
            session.actionHandler = Budgets.detach(session.actionHandler, session.tracker);
            if (exitGuard() != 0) {
                session.damageState = Trail.EMPTY;
                session.modifiers.setWorldAccess(null);
                return;
            }
        }
        while (true) {
            if (spinGuard() == 0) break;
        }
        session.damageState = Trail.EMPTY;
        session.modifiers.setWorldAccess(null);
    }

    static void resetAll(List<PredictionPlayer> sessions) {
        for (PredictionPlayer s : sessions) {
            s.damageState = Trail.EMPTY;
            if (!isResolved(s)) {
                s.pendingEffects.clearJournal();
            }
        }
    }

    static void rebuildKeys(PredictionPlayer session) {
        List<BlockChange> remaining = new ArrayList<>();
        for (Checks b : session.previousActions) {
            remaining.addAll(b.keys);
        }
        rebuilt: {
            if (session.actionHandler != null) {
                if (loopGuard() == 0) {
                    while (true) {
                        if (branchGuard() == 0) break;
                    }
                }
                Budgets.rebuild(session.actionHandler, remaining, session.tracker);
                if (spinGuard() != 0) break rebuilt;
            }
            while (true) {
                if (exitGuard() == 0) break;
            }
        }
        Budgets.charge(session.tracker, session.previousActions.size()
                + rebuildKeyCost() * remaining.size());
        if (remaining.isEmpty()) {
            if (spinGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) break;
                }
            }
            session.modifiers.setWorldAccess(null);
            return;
        }
        long[] packed = new long[remaining.size()];
        int[] lights = new int[remaining.size()];
        for (int i = 0; i < remaining.size(); i++) {
            BlockChange key = remaining.get(i);
            packed[i] = WorldChunk.packLocal(key.x(), key.y(), key.z());
            lights[i] = key.id();
        }
        session.modifiers.setWorldAccess(new PositionSet(packed, lights, session.tracker));
    }

    static boolean isResolved(PredictionPlayer session) {
        boolean resolved;
        decided: {
            settled: {
                open: {
                    if (session.previousActions.isEmpty()) {
                        if (exitGuard() == 0) {
                            while (true) {
                                if (exitGuard() == 0) break;
                            }
                        }
                        if (session.damageState.level() < 0) {
                            if (session.actionHandler != null) {
                                if (branchGuard() == 0) {
                                    while (true) {
                                        if (spinGuard() == 0) break;
                                    }
                                }
                                if (Budgets.isStable(session.actionHandler, session.tracker)) {
                                    if (loopGuard() != 0) break settled;
                                    break open;
                                }
                            }
                            resolved = false;
                            if (spinGuard() != 0) return resolved;
                            break decided;
                        }
                    }
                }
                while (true) {
                    if (loopGuard() == 0) break;
                }
            }
            resolved = true;
        }
        while (true) {
            if (branchGuard() == 0) break;
        }
        return resolved;
    }

    static List<PredictionPlayer> expand(PredictionPlayer session, int currentTicks) {
        long withheld;
        found: {
            if (session.actionHandler == null) {
                if (exitGuard() == 0) {
                    while (true) {
                        if (exitGuard() == 0) break;
                    }
                }
                withheld = NO_KEY;
            } else {
                withheld = Budgets.keyAt(session.actionHandler, currentTicks, session.tracker);
                if (branchGuard() != 0) break found;
            }
            while (true) {
                if (spinGuard() == 0) break;
            }
        }
        if (withheld != NO_KEY) {
            if (loopGuard() == 0) {
                while (true) {
                    if (exitGuard() == 0) break;
                }
            }
            List<PredictionPlayer> result = new ArrayList<>();
            for (PredictionPlayer branch : split(session, withheld)) {
                result.addAll(expand(branch, currentTicks));
            }
            return result;
        }

        List<Checks> due = new ArrayList<>();
        Budgets.charge(session.tracker, session.previousActions.size());
        for (Checks b : session.previousActions) {
            if (b.level() <= currentTicks) due.add(b);
        }
        if (due.isEmpty()) {
            if (branchGuard() == 0) {
                while (true) {
                    if (spinGuard() == 0) break;
                }
            }
            session.pendingEffects.pollExpired(session, currentTicks);
            return List.of(session);
        }

        Budgets.charge(session.tracker, branchCost() * due.size());
        List<PredictionPlayer> branches = new ArrayList<>(due.size());
        for (Checks incomingBuffer : due) {
            PredictionPlayer branch = session.copy();
            branch.previousActions = removeAndShift(
                    branch.previousActions, incomingBuffer, session.tracker);
            Budgets.assign(branch, incomingBuffer);
            incomingBuffer.applyTo(branch);
            rebuildKeys(branch);
            branches.add(branch);
        }

        PredictionPlayer pre = session.copy();
        VersionedBlockStore preSnapshot = session.pendingEffects.applyOperations(
                session.previousActions, session.tracker);
        session.previousActions = subtractAll(
                session.previousActions, due, session.tracker);
        rebuildKeys(session);
        List<TimedEntry> completed = session.pendingEffects.pollExpired(session, currentTicks);

        List<PredictionPlayer> result = new ArrayList<>(branches.size() + 1);
        result.add(session);
        for (int i = 0; i < due.size(); i++) {
            PredictionPlayer branch = branches.get(i);
            if (canAppend(pre, due.get(i), completed, preSnapshot)) {
                PredictionPlayer joined = branch.copy();
                joined.previousActions = subtractAll(
                        joined.previousActions, due, session.tracker);
                rebuildKeys(joined);
                joined.pendingEffects.pollExpired(joined, currentTicks);
                PredictionPlayer branch2 = joined;
                PredictionPlayer session2 = session;
                if (branch2.pendingEffects.sameStateAs(session2.pendingEffects, branch2.tracker)
                        && branch2.pendingEffects.fitsCapacity(branch2.previousActions, branch2.tracker)) {
                    VersionedBlockStore journal = branch2.pendingEffects;
                    Trail buf = branch2.damageState;
                    branch2.pendingEffects = session2.pendingEffects;
                    branch2.damageState = session2.damageState;
                    if (branch2.tracker != null) branch2.tracker.addBh(1);
                    boolean merged = branch2.mergeWith(session2);
                    branch2.pendingEffects = journal;
                    branch2.damageState = buf;
                    if (merged) continue;
                }
            }
            for (PredictionPlayer exp : expand(branch, currentTicks)) {
                PredictionPlayer exp2 = exp;
                PredictionPlayer session2 = session;
                if (exp2.pendingEffects.sameStateAs(session2.pendingEffects, exp2.tracker)
                        && exp2.pendingEffects.fitsCapacity(exp2.previousActions, exp2.tracker)) {
                    VersionedBlockStore journal = exp2.pendingEffects;
                    Trail buf = exp2.damageState;
                    exp2.pendingEffects = session2.pendingEffects;
                    exp2.damageState = session2.damageState;
                    if (exp2.tracker != null) exp2.tracker.addBh(1);
                    boolean merged = exp2.mergeWith(session2);
                    exp2.pendingEffects = journal;
                    exp2.damageState = buf;
                    if (merged) continue;
                }
                result.add(exp);
            }
        }
        return result;
    }

    private static boolean canAppend(PredictionPlayer pre, Checks incomingBuffer,
                                     List<TimedEntry> completedChanges,
                                     VersionedBlockStore preJournalSnapshot) {
        if (completedChanges.isEmpty()) {
            if (branchGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) return true;
                }
            }
            return true;
        }

        if (completedChanges.size() > 1) {
            if (exitGuard() == 0) {
                while (true) {
                    if (spinGuard() == 0) break;
                }
            }
            Budgets.charge(pre.tracker, completedChanges.size() + incomingBuffer.entries.size());
            List<Long> completedKeys = new ArrayList<>(completedChanges.size());
            List<Long> bufferKeys = new ArrayList<>(incomingBuffer.entries.size());
            for (TimedEntry c : completedChanges) completedKeys.add(c.time());
            for (TimedEntry m : incomingBuffer.entries) bufferKeys.add(m.time());
            if (preJournalSnapshot.hasPath(
                    completedKeys, bufferKeys, pre.tracker)) {
                if (spinGuard() == 0) {
                    while (true) {
                        if (loopGuard() == 0) return false;
                    }
                }
                return false;
            }
        }

        PredictionPlayer check = pre.copy();
        check.modifiers.setWorldAccess(null);
        Budgets.charge(pre.tracker, (completedChanges.size() + 1) * incomingBuffer.entries.size());
        for (int i = replayStart(); i < completedChanges.size(); i++) {
            if (i >= 0) {
                Settings2 s = completedChanges.get(i).sample();
                check.physics.add(s.maxV(), s.minAny(), s.maxF(), s.hasElementAt3());
            }
            for (TimedEntry m : incomingBuffer.entries) {
                BlockChange pt = new BlockChange(
                        WorldChunk.unpackX(m.time()), WorldChunk.unpackY(m.time()),
                        WorldChunk.unpackZ(m.time()), m.sample().flags());
                if (check.triggerHandler.isBlocked(check, pt)) return false;
            }
        }
        return true;
    }

    private static int sentinelY() {
        LinkCache linked = LinkCache.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkCache.keep(0,
                        LinkCache.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -7859101532522616802L,
                        -539952008), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle numberBootstrap() {
        LinkCache linked = LinkCache.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCache.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", numberBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCache.keep(1, null, LinkCache.failure(error));
            } catch (LinkageError error) {
                linked = LinkCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType numberBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int spinGuard() {
        LinkCache linked = LinkCache.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCache.keep(2,
                        LinkCache.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -2063534903433567762L,
                        2087239397), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int branchGuard() {
        LinkCache linked = LinkCache.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCache.keep(3,
                        LinkCache.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 5392525883752722293L,
                        -1694956777), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int loopGuard() {
        LinkCache linked = LinkCache.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkCache.keep(4,
                        LinkCache.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -5766879586223060314L,
                        -247928962), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int exitGuard() {
        LinkCache linked = LinkCache.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkCache.keep(5,
                        LinkCache.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -7373713205736199506L,
                        -1949941124), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int minSeed() {
        LinkCache linked = LinkCache.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkCache.keep(6,
                        LinkCache.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 6224130817005398562L,
                        462372142), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int maxSeed() {
        LinkCache linked = LinkCache.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkCache.keep(7,
                        LinkCache.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 5900855220308820914L,
                        1172828851), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String unsplitKeyMessage() {
        LinkCache linked = LinkCache.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkCache.keep(8,
                        LinkCache.constant(textBootstrap(), MethodHandles.lookup(), "", String.class,
                        "",
                        -860554213), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle textBootstrap() {
        LinkCache linked = LinkCache.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkCache.keep(9, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", textBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCache.keep(9, null, LinkCache.failure(error));
            } catch (LinkageError error) {
                linked = LinkCache.keep(9, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType textBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static int matchKeyCost() {
        LinkCache linked = LinkCache.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkCache.keep(10,
                        LinkCache.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -4095132680086677882L,
                        959578772), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int groupXShift() {
        LinkCache linked = LinkCache.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkCache.keep(11,
                        LinkCache.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -1899958907132103280L,
                        -983242466), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int sectionShift() {
        LinkCache linked = LinkCache.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkCache.keep(12,
                        LinkCache.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 3119046424847666849L,
                        -1664757588), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int rebuildKeyCost() {
        LinkCache linked = LinkCache.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkCache.keep(13,
                        LinkCache.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -1870225850774260475L,
                        -1305657645), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int branchCost() {
        LinkCache linked = LinkCache.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkCache.keep(14,
                        LinkCache.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -3343289237255159658L,
                        -791623746), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int replayStart() {
        LinkCache linked = LinkCache.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkCache.keep(15,
                        LinkCache.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -144521006437420396L,
                        -1485942192), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    // Lazily linked bootstrap constants and handles, one cell each.
    private static final class LinkCache {
        static final AtomicReferenceArray<LinkCache> cells = new AtomicReferenceArray<>(16);

        final Object value;
        final LinkageError error;

        LinkCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite callSite)) throw new ClassCastException();
                if (!callSite.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError linkage) return linkage;
            LinkageError mapped = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) mapped = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) mapped = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) mapped = new NoSuchFieldError(e.getMessage());
            mapped.initCause(e.getCause() == null ? e : e.getCause());
            return mapped;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
