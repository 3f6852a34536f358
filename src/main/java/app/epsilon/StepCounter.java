/*
 * Accumulates many running totals as long fields and reports them. Methods taking an amount add it
 * to one total, after widening it to long when it is an int. Methods without an amount add either
 * one or one of four decoded increments. recordKey() also counts the key in a HitTable owned by
 * this instance. snapshot() copies one set of totals into a LongVector in a fixed order, and
 * hitSnapshot() returns the per-key counts sorted by key. The increments come from
 * ConstantDecoder.a, each decoded on first use and cached in a five-cell atomic array shared by
 * all instances. A decoding failure therefore makes every method using that increment throw the
 * same LinkageError. Fields are plain longs with no locking.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class StepCounter {
    /**
     * totalCount, maxValue, bgCount and queueSize are never written in this class and are read
     * only by snapshot(). Their package-private access lets code in app.epsilon set them.
     */
    long totalCount;
    
    long maxValue;
    
    long bgCount;
    
    long queueSize;
    
    /**
     * The private totals below change only through this class's methods and are read out only by
     * snapshot().
     */
    private long kills;
    
    private long axCount;
    
    private long alCount;
    
    private long brCount;
    
    private long btSum;
    
    private long ajCount;
    
    private long jumps;
    
    private long afSum;

    private long blLow;

    private long blHigh;
    
    private long idleTicks;

    private long buCount;

    private long bvCount;

    private long bsCount;

    private long aaCount;

    private long auSum;

    private long yCount;

    private long bkCount;

    private long aqCount;

    private long vCount;

    private long gCount;

    private long aCount;

    private long bCount;

    private long anSum;

    private long tSum;

    private long bcSum;

    private long apCount;

    private long aoSum;

    private long zCount;

    private long atCount;

    private long oCount;

    private long eCount;

    private long hCount;

    private long biCount;

    private long rSum;

    private long boSum;

    private long bfCount;

    private long bnSum;

    private long awSum;

    private long bqSum;

    private long pSum;

    private long lCount;

    private long dSum;

    private long aiSum;

    private long uSum;

    private long baSum;

    private long agCount;

    private long ahSum;

    private long bdSum;

    private long cCount;

    private long avSum;

    private long bwSum;

    private long arSum;

    private long ayCount;

    private long bjSum;

    private long bpSum;

    private long adSum;

    private long amSum;

    private long akSum;

    private long abSum;

    private long asSum;

    private long azSum;

    private long bhSum;

    private long wCount;

    private long beSum;

    private long acSum;

    private long aeSum;

    private long sCount;

    /**
     * Each counter owns its own HitTable, so per-key counts are not shared between instances.
     */
    private final HitTable table = new HitTable();

    public void recordKill() {
        // kills is read before the call, so if firstIncrement() throws, kills keeps its old value.
        // The same holds for every increment-based method.
        kills += firstIncrement();
    }

    public void recordAx() {
        // The record methods rotate through the four increments: first for kills, second for Ax,
        // third for Al, fourth for Br, then first again for Aj.
        axCount += secondIncrement();
    }

    public void recordAl() {
        alCount += thirdIncrement();
    }

    public void recordBr() {
        brCount += fourthIncrement();
    }

    public void addBtAmount(int amount) {
        // The int is widened before adding, so the sum keeps growing past int range. For example,
        // two calls with Integer.MAX_VALUE leave 4294967294. A negative amount lowers the sum.
        btSum += (long) amount;
    }

    public void recordAj() {
        ajCount += firstIncrement();
    }

    public void recordJump() {
        // A jump adds exactly one, not a decoded increment, so recordJump() and addJumps(1) have
        // the same effect.
        addJumps(1);
    }

    public void addJumps(int amount) {
        jumps += (long) amount;
    }

    public void addAfAmount(int amount) {
        afSum += (long) amount;
    }

    public void addBlPair(Point point) {
        // A null point throws NullPointerException before either field changes. Otherwise first()
        // goes to blLow and second() goes to blHigh.
        blLow += point.first();
        blHigh += point.second();
    }

    public void addIdle(int amount) {
        idleTicks += (long) amount;
    }

    public void recordBu() {
        buCount += secondIncrement();
    }

    public void recordBv() {
        bvCount += thirdIncrement();
    }

    public void recordBs() {
        bsCount += fourthIncrement();
    }

    public void recordAa() {
        aaCount += firstIncrement();
    }

    public void addAuAmount(int amount) {
        auSum += (long) amount;
    }

    public void recordY() {
        yCount += secondIncrement();
    }

    public void recordBk() {
        bkCount += thirdIncrement();
    }

    public void recordAq() {
        aqCount += fourthIncrement();
    }

    public void recordKey(String key) {
        // vCount rises before the key is stored. A null key, which makes HitTable.record() throw
        // NullPointerException, still leaves vCount raised, and so does a key dropped because the
        // table is full.
        vCount += firstIncrement();
        table.record(key);
    }

    public void recordG() {
        gCount += secondIncrement();
    }

    public void recordA() {
        aCount += thirdIncrement();
    }

    public void recordB() {
        bCount += fourthIncrement();
    }

    public void addAn(int amount) {
        anSum += (long) amount;
    }

    public void addT(int amount) {
        tSum += (long) amount;
    }

    public void addBc(int amount) {
        bcSum += (long) amount;
    }

    public void addAp(long amount) {
        // apCount counts calls by the first increment while aoSum totals the amounts, giving a
        // count and a sum for the same events.
        apCount += firstIncrement();
        aoSum += amount;
    }

    public void recordZ() {
        zCount += secondIncrement();
    }

    public void recordAt() {
        atCount += thirdIncrement();
    }

    public void recordO() {
        oCount += fourthIncrement();
    }

    public void recordE() {
        eCount += firstIncrement();
    }

    public void recordH() {
        hCount += secondIncrement();
    }

    public void recordBi() {
        biCount += thirdIncrement();
    }

    public void addR(int amount) {
        rSum += (long) amount;
    }

    public void addBo(int amount) {
        boSum += (long) amount;
    }

    public void recordBf() {
        bfCount += fourthIncrement();
    }

    public void addBn(int amount) {
        bnSum += (long) amount;
    }

    public void addAw(int amount) {
        awSum += (long) amount;
    }

    public void addBq(int amount) {
        bqSum += (long) amount;
    }

    public void addP(int amount) {
        pSum += (long) amount;
    }

    public void recordL() {
        lCount += firstIncrement();
    }

    public void addD(int amount) {
        dSum += (long) amount;
    }

    public void addAi(int amount) {
        aiSum += (long) amount;
    }

    public void addU(int amount) {
        uSum += (long) amount;
    }

    public void addBa(int amount) {
        baSum += (long) amount;
    }

    public void recordAg() {
        agCount += secondIncrement();
    }

    public void addAh(int amount) {
        ahSum += (long) amount;
    }

    public void addBd(int amount) {
        bdSum += (long) amount;
    }

    public void addC(long amount) {
        // cCount and ayCount take a caller's long amount directly rather than a decoded increment.
        cCount += amount;
    }

    public void addAv(long amount) {
        avSum += amount;
    }

    public void addBw(long amount) {
        bwSum += amount;
    }

    public void addAr(long amount) {
        arSum += amount;
    }

    public void addAy(long amount) {
        ayCount += amount;
    }

    public void addBj(int amount) {
        bjSum += (long) amount;
    }

    public void addBp(long amount) {
        bpSum += amount;
    }

    public void addAd(int amount) {
        adSum += (long) amount;
    }

    public void recordAe() {
        // aeSum grows by the third decoded increment on each call, not by a caller's amount.
        aeSum += thirdIncrement();
    }

    public void addAm(int amount) {
        amSum += (long) amount;
    }

    public void addAk(int amount) {
        akSum += (long) amount;
    }

    public void addAb(long amount) {
        abSum += amount;
    }

    public void addAs(int amount) {
        asSum += (long) amount;
    }

    public void addAz(int amount) {
        azSum += (long) amount;
    }

    public void addBh(int amount) {
        bhSum += (long) amount;
    }

    public void addW(int amount) {
        wCount += (long) amount;
    }

    public void addS(int amount) {
        sCount += (long) amount;
    }

    public void addBe(int amount) {
        beSum += (long) amount;
    }

    public void addAc(int amount) {
        acSum += (long) amount;
    }

    // Totals kept under their callers' own names; like the others they only grow and are not part
    // of snapshot().
    public long cellsScanned;

    public long shapeTests;

    public long planCount;

    /**
     * Several public methods below feed the same field, so callers using either name share one
     * total. step() and recordStep() both go to steps; count(), increment() and add() to counted;
     * recordSize(), addSize() and ensure() to sizes.
     */
    private long steps, marks, counted, entries, sizes, items, samples, weight, transforms, differences,
            scanned, cost, work, visits, priority, branches, points, simulations, resolves, moves, finishes, runs,
            lookups, commands, tallied, lengths;

    public void step() {
        // Routes through addSteps(1), exactly as recordStep() does.
        addSteps(1);
    }

    public void recordStep() {
        addSteps(1);
    }

    public void addSteps(long amount) {
        steps += amount;
    }

    public void markStep() {
        marks++;
    }

    public void countStep() {
        // Same counter as markStep(); marks grows by one either way.
        marks++;
    }

    public void count(int amount) {
        counted += (long) amount;
    }

    public void increment(int amount) {
        counted += (long) amount;
    }

    public void add(long amount) {
        // add() takes a long as it is, while count() and increment() widen an int first; all three
        // feed counted.
        counted += amount;
    }

    public void countEntries(int amount) {
        entries += (long) amount;
    }

    public void recordSize(int amount) {
        sizes += (long) amount;
    }

    public void addSize(int amount) {
        sizes += (long) amount;
    }

    /** A caller sizing its work for amount values counts them as a size. */
    public void ensure(int amount) {
        sizes += (long) amount;
    }

    public void addCount(int amount) {
        items += (long) amount;
    }

    public void incrementSamples(int amount) {
        samples += (long) amount;
    }

    public void addSamples(int amount) {
        samples += (long) amount;
    }

    public void addWeight(int amount) {
        weight += (long) amount;
    }

    public void addTransforms(int amount) {
        transforms += (long) amount;
    }

    public void recordDifference(int amount) {
        differences += (long) amount;
    }

    public void addScanned(long amount) {
        scanned += amount;
    }

    public void addCost(long amount) {
        cost += amount;
    }

    public void addIterationCost(long amount) {
        // Feeds the same cost total as addCost().
        cost += amount;
    }

    public void addWork(long amount) {
        work += amount;
    }

    public void addVisits(long amount) {
        visits += amount;
    }

    public void addPriority(long amount) {
        priority += amount;
    }

    public void addBranches(int amount) {
        branches += (long) amount;
    }

    public void countPoint(int amount) {
        points += (long) amount;
    }

    public void countSimulation() {
        // Unlike the add methods, countSimulation(), beginResolve() and countMove() count one
        // event per call.
        simulations++;
    }

    public void beginResolve() {
        resolves++;
    }

    public void countMove() {
        moves++;
    }

    // The path nodes MoveResolver walks past while it tracks a path.
    private long pathNodes;

    public void addPathNodes(int amount) {
        pathNodes += (long) amount;
    }

    public void addRuns(int amount) {
        runs += (long) amount;
    }

    public void addLookups(int amount) {
        lookups += (long) amount;
    }

    public void recordCommandCount(int amount) {
        commands += (long) amount;
    }

    public void tally(int amount) {
        tallied += (long) amount;
    }

    public void trackLength(int amount) {
        lengths += (long) amount;
    }

    // Called when a query or batch that reported here ends.
    public void finish() {
        finishes++;
    }

    public void flush() {
        // Same effect as finish(), so finishes counts calls to either method.
        finishes++;
    }

    public Map hitSnapshot() {
        // Each call builds a new map from the table's current contents, ordered by key.
        return table.snapshot();
    }

    public LongVector snapshot() {
        // Arguments go in a fixed positional order that does not follow declaration order
        // (totalCount is third), so anything reading the LongVector must use this order. The
        // values are the totals at the moment of the call.
        return new LongVector(kills, axCount, totalCount, maxValue, bgCount, queueSize, alCount, brCount, btSum,
                ajCount, jumps, afSum, blLow, blHigh, idleTicks, buCount, bvCount, bsCount, aaCount, auSum, yCount,
                bkCount, aqCount, vCount, gCount, aCount, bCount, anSum, tSum, bcSum, apCount, aoSum, zCount, atCount,
                oCount, eCount, hCount, biCount, rSum, boSum, bfCount, bnSum, awSum, bqSum, pSum, lCount, dSum, aiSum,
                uSum, baSum, agCount, ahSum, bdSum, cCount, avSum, bwSum, arSum, ayCount, bjSum, bpSum, adSum, amSum,
                akSum, abSum, asSum, azSum, bhSum, wCount, beSum, acSum, aeSum, sCount
        );
    }

    // Each increment is decoded once through ConstantDecoder; the value or the linkage failure is cached.
    private static long firstIncrement() {
        // Cell 0 caches the first increment, which feeds kills, Aj, Aa, the key count vCount, Ap,
        // E and L.
        CounterLinkCache linked = CounterLinkCache.cells.get(0);
        if (linked == null) {
            try {
                // This catch also stores a failure rethrown by bootstrapHandle(), so a missing
                // decoder surfaces as the same error from every increment.
                linked = CounterLinkCache.keep(0, CounterLinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class, -5691252589953534249L, -1890245079), null);
            } catch (LinkageError error) {
                linked = CounterLinkCache.keep(0, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Resolves ConstantDecoder.a once into cell 1. Each increment calls this inside its try, so a
     * cached lookup failure flows into that increment's own cell.
     */
    private static MethodHandle bootstrapHandle() {
        CounterLinkCache linked = CounterLinkCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CounterLinkCache.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // findStatic's checked reflective exceptions become a LinkageError through
                // failure(), the only error type a cell can hold.
                linked = CounterLinkCache.keep(1, null, CounterLinkCache.failure(error));
            } catch (LinkageError error) {
                linked = CounterLinkCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Must match the decoder's parameter list exactly for findStatic to find it.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static long secondIncrement() {
        // Cell 2 caches the increment for Ax, Bu, Y, G, Z, H and Ag.
        CounterLinkCache linked = CounterLinkCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CounterLinkCache.keep(2, CounterLinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class, -8829976898769041788L, 620431684), null);
            } catch (LinkageError error) {
                linked = CounterLinkCache.keep(2, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long thirdIncrement() {
        // Cell 3 caches the increment for Al, Bv, Bk, A, At, Bi and Ae.
        CounterLinkCache linked = CounterLinkCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CounterLinkCache.keep(3, CounterLinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class, -1037955759573134995L, 325891107), null);
            } catch (LinkageError error) {
                linked = CounterLinkCache.keep(3, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long fourthIncrement() {
        // Cell 4 caches the increment for Br, Bs, Aq, B, O and Bf.
        CounterLinkCache linked = CounterLinkCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CounterLinkCache.keep(4, CounterLinkCache.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class, 9217864841296106744L, -487761253), null);
            } catch (LinkageError error) {
                linked = CounterLinkCache.keep(4, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Same caching scheme as HitTable's link cache, sized for this class's five linked entries.
     */
    private static final class CounterLinkCache {
        /**
         * Cells 0 and 2 to 4 hold the increments, and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CounterLinkCache> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CounterLinkCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CounterLinkCache keep(int cell, Object value, LinkageError error) {
            // A racer that loses has its new entry discarded, and all callers see whichever entry
            // was stored first.
            cells.compareAndSet(cell, null, new CounterLinkCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // Cells are only ever set from null, never cleared, so a stored failure is
                // rethrown on every later use.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a handle that does not take a Lookup first and at least one more
                // argument.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle of the requested type (arguments[2], long.class for every
                // caller here) converts the decoded result, so a result that does not fit fails
                // inside this try.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Wrapping in BootstrapMethodError keeps every failure a LinkageError for the
                // callers' catch.
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is reused unchanged.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // This is the default for a ReflectiveOperationException with no specific match, such
            // as a ClassNotFoundException. The checks below replace it for access, method and
            // field failures.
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
            // The cause is the original cause if there is one, otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
