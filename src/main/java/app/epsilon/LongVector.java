/*
 * Holds 72 long lanes and combines two vectors lane by lane: add, subtract and max copy both
 * operands into arrays with values(), apply a LongBinaryOperator at each index, and rebuild with
 * fromLanes, so those two methods must put each lane at the same index. Array sizes, lane indices
 * past 1 and the strings of names come from private accessors. Each accessor invokes a bootstrap
 * handle looked up on Bootstraps and caches the result, or the LinkageError raised, in its own
 * cell of one shared AtomicReferenceArray. The static initializer runs many accessors to build
 * names and zero, so a failure there stops class initialization.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.LongBinaryOperator;

/**
 * Each component is one lane; fromLanes and values() convert between these 72 fields and a long
 * array, and the record's generated equals and hashCode compare all 72 lanes, so two vectors built
 * from arrays that differ only in slots no lane reads are equal.
 */
public record LongVector(long lane0, long lane1, long lane2, long lane3, long lane4, long lane5, long lane6,
                          long lane7, long lane8, long lane9, long lane10, long lane11, long lane12, long lane13,
                          long lane14, long lane15, long lane16, long lane17, long lane18, long lane19, long lane20,
                          long lane21, long lane22, long lane23, long lane24, long lane25, long lane26, long lane27,
                          long lane28, long lane29, long lane30, long lane31, long lane32, long lane33, long lane34,
                          long lane35, long lane36, long lane37, long lane38, long lane39, long lane40, long lane41,
                          long lane42, long lane43, long lane44, long lane45, long lane46, long lane47, long lane48,
                          long lane49, long lane50, long lane51, long lane52, long lane53, long lane54, long lane55,
                          long lane56, long lane57, long lane58, long lane59, long lane60, long lane61, long lane62,
                          long lane63, long lane64, long lane65, long lane66, long lane67, long lane68, long lane69,
                          long lane70, long lane71) {
    /**
     * Unmodifiable list built once by the static initializer from the string accessors; List.of
     * rejects null elements, so every slot of the array it copies must have been filled by some
     * store.
     */
    public static final List<String> names;

    /**
     * Built from an all-zero array sized to names.size(), so every lane reads 0 whatever index the
     * accessors give, provided each index is below that size; x.add(zero) equals x, and
     * x.max(zero) turns negative lanes into 0 and keeps the rest.
     */
    public static final LongVector zero;

    static {
        // The length comes from intConstant0; an index below that is out of range throws
        // ArrayIndexOutOfBoundsException, which the JVM wraps in ExceptionInInitializerError,
        // leaving LongVector unusable for the rest of the run.
        String[] entries = new String[intConstant0()];
        // Slots 0 and 1 use literal indices; from the third store on, the index of each store is
        // itself resolved through an accessor.
        entries[0] = stringConstant1();
        entries[1] = stringConstant2();
        // Java evaluates the index expression before the right-hand side, so intConstant3 resolves
        // and caches its cell before stringConstant4 is called; if the index accessor throws, the
        // string accessor is not reached at all.
        entries[intConstant3()] = stringConstant4();
        entries[intConstant5()] = stringConstant6();
        entries[intConstant7()] = stringConstant8();
        entries[intConstant9()] = stringConstant10();
        entries[intConstant11()] = stringConstant12();
        entries[intConstant13()] = stringConstant14();
        entries[intConstant15()] = stringConstant16();
        entries[intConstant17()] = stringConstant18();
        entries[intConstant19()] = stringConstant20();
        entries[intConstant21()] = stringConstant22();
        entries[intConstant23()] = stringConstant24();
        entries[intConstant25()] = stringConstant26();
        entries[intConstant27()] = stringConstant28();
        entries[intConstant29()] = stringConstant30();
        entries[intConstant31()] = stringConstant32();
        entries[intConstant33()] = stringConstant34();
        entries[intConstant35()] = stringConstant36();
        entries[intConstant37()] = stringConstant38();
        entries[intConstant39()] = stringConstant40();
        entries[intConstant41()] = stringConstant42();
        entries[intConstant43()] = stringConstant44();
        entries[intConstant45()] = stringConstant46();
        entries[intConstant47()] = stringConstant48();
        entries[intConstant49()] = stringConstant50();
        entries[intConstant51()] = stringConstant52();
        entries[intConstant53()] = stringConstant54();
        entries[intConstant55()] = stringConstant56();
        entries[intConstant57()] = stringConstant58();
        entries[intConstant59()] = stringConstant60();
        entries[intConstant61()] = stringConstant62();
        entries[intConstant63()] = stringConstant64();
        entries[intConstant65()] = stringConstant66();
        entries[intConstant67()] = stringConstant68();
        entries[intConstant69()] = stringConstant70();
        entries[intConstant71()] = stringConstant72();
        entries[intConstant73()] = stringConstant74();
        entries[intConstant75()] = stringConstant76();
        entries[intConstant77()] = stringConstant78();
        entries[intConstant79()] = stringConstant80();
        entries[intConstant81()] = stringConstant82();
        entries[intConstant83()] = stringConstant84();
        entries[intConstant85()] = stringConstant86();
        entries[intConstant87()] = stringConstant88();
        entries[intConstant89()] = stringConstant90();
        entries[intConstant91()] = stringConstant92();
        entries[intConstant93()] = stringConstant94();
        entries[intConstant95()] = stringConstant96();
        entries[intConstant97()] = stringConstant98();
        entries[intConstant99()] = stringConstant100();
        entries[intConstant101()] = stringConstant102();
        entries[intConstant103()] = stringConstant104();
        entries[intConstant105()] = stringConstant106();
        entries[intConstant107()] = stringConstant108();
        entries[intConstant109()] = stringConstant110();
        entries[intConstant111()] = stringConstant112();
        entries[intConstant113()] = stringConstant114();
        entries[intConstant115()] = stringConstant116();
        entries[intConstant117()] = stringConstant118();
        entries[intConstant119()] = stringConstant120();
        entries[intConstant121()] = stringConstant122();
        entries[intConstant123()] = stringConstant124();
        entries[intConstant125()] = stringConstant126();
        entries[intConstant127()] = stringConstant128();
        entries[intConstant129()] = stringConstant130();
        entries[intConstant131()] = stringConstant132();
        entries[intConstant133()] = stringConstant134();
        entries[intConstant135()] = stringConstant136();
        entries[intConstant137()] = stringConstant138();
        entries[intConstant139()] = stringConstant140();
        // The last store; any slot that no store reaches stays null and makes List.of on the next
        // line throw NullPointerException during class initialization.
        entries[intConstant141()] = stringConstant142();
        // List.of copies the array into an unmodifiable list, so later writes to entries could not
        // change names, and callers cannot add or remove names.
        names = List.of(entries);
        // fromLanes runs here during class initialization, so the index accessors fromLanes uses
        // are resolved and cached before any instance method can run; the accessors used only by
        // values() wait for its first call.
        zero = fromLanes(new long[names.size()]);
    }

    /**
     * Builds a vector by reading one array element per component, lane0 from index 0, lane1 from
     * index 1 and the rest from the indices the accessors return; the array must be non-null and
     * long enough for every one of those indices, and elements at other positions are ignored.
     */
    public static LongVector fromLanes(long[] lanes) {
        // Arguments are evaluated left to right, so lanes[0] is read first and an out-of-range
        // index later in the list throws before the constructor runs, leaving no partly built
        // vector.
        return new LongVector(lanes[0],
                lanes[1], lanes[intConstant143()],
                lanes[intConstant5()], lanes[intConstant144()],
                lanes[intConstant145()], lanes[intConstant146()],
                lanes[intConstant13()], lanes[intConstant147()],
                lanes[intConstant148()], lanes[intConstant149()],
                lanes[intConstant21()], lanes[intConstant150()],
                lanes[intConstant151()], lanes[intConstant152()],
                lanes[intConstant29()], lanes[intConstant153()],
                lanes[intConstant154()], lanes[intConstant155()],
                lanes[intConstant37()], lanes[intConstant156()],
                lanes[intConstant157()], lanes[intConstant158()],
                lanes[intConstant45()], lanes[intConstant159()],
                lanes[intConstant160()], lanes[intConstant161()],
                lanes[intConstant53()], lanes[intConstant162()],
                lanes[intConstant163()], lanes[intConstant164()],
                lanes[intConstant61()], lanes[intConstant165()],
                lanes[intConstant166()], lanes[intConstant167()],
                lanes[intConstant69()], lanes[intConstant168()],
                lanes[intConstant169()], lanes[intConstant170()],
                lanes[intConstant77()], lanes[intConstant171()],
                lanes[intConstant172()], lanes[intConstant173()],
                lanes[intConstant85()], lanes[intConstant174()],
                lanes[intConstant175()], lanes[intConstant176()],
                lanes[intConstant93()], lanes[intConstant177()],
                lanes[intConstant178()], lanes[intConstant179()],
                lanes[intConstant101()], lanes[intConstant180()],
                lanes[intConstant181()], lanes[intConstant182()],
                lanes[intConstant109()], lanes[intConstant183()],
                lanes[intConstant184()], lanes[intConstant185()],
                lanes[intConstant117()], lanes[intConstant186()],
                lanes[intConstant187()], lanes[intConstant188()],
                lanes[intConstant125()], lanes[intConstant189()],
                lanes[intConstant190()], lanes[intConstant191()],
                lanes[intConstant133()], lanes[intConstant192()],
                lanes[intConstant193()], lanes[intConstant194()],
                lanes[intConstant141()]);
    }

    /**
     * Copies the 72 lanes into a new array whose length comes from intConstant195, placing each
     * lane at the index its accessor returns; fromLanes reads them back, so for each lane the two
     * methods must agree on the index, or add, subtract and max would move lanes around.
     */
    public long[] values() {
        // A fresh array per call, so callers such as add may overwrite it without touching this
        // vector; its length also bounds the loops in add, subtract and max.
        long[] lanes = new long[intConstant195()];
        // Lanes 0 and 1 are stored at fixed positions, matching the literal indices fromLanes
        // reads.
        lanes[0] = lane0;
        lanes[1] = lane1;
        // lane2 goes to the index from intConstant3, which the static initializer already called
        // to place a string into entries, so by the time an instance exists its cell is filled and
        // this call takes the fast path.
        lanes[intConstant3()] = lane2;
        // intConstant196 and the later accessors are called only here, so their cells fill on the
        // first call to values(), not during class initialization.
        lanes[intConstant196()] = lane3;
        lanes[intConstant197()] = lane4;
        lanes[intConstant198()] = lane5;
        lanes[intConstant11()] = lane6;
        lanes[intConstant199()] = lane7;
        lanes[intConstant200()] = lane8;
        lanes[intConstant201()] = lane9;
        lanes[intConstant19()] = lane10;
        lanes[intConstant202()] = lane11;
        lanes[intConstant203()] = lane12;
        lanes[intConstant204()] = lane13;
        lanes[intConstant27()] = lane14;
        lanes[intConstant205()] = lane15;
        lanes[intConstant206()] = lane16;
        lanes[intConstant207()] = lane17;
        lanes[intConstant35()] = lane18;
        lanes[intConstant208()] = lane19;
        lanes[intConstant209()] = lane20;
        lanes[intConstant210()] = lane21;
        lanes[intConstant43()] = lane22;
        lanes[intConstant211()] = lane23;
        lanes[intConstant212()] = lane24;
        lanes[intConstant213()] = lane25;
        lanes[intConstant51()] = lane26;
        lanes[intConstant214()] = lane27;
        lanes[intConstant215()] = lane28;
        lanes[intConstant216()] = lane29;
        lanes[intConstant59()] = lane30;
        lanes[intConstant217()] = lane31;
        lanes[intConstant218()] = lane32;
        lanes[intConstant219()] = lane33;
        lanes[intConstant67()] = lane34;
        lanes[intConstant220()] = lane35;
        lanes[intConstant221()] = lane36;
        lanes[intConstant222()] = lane37;
        lanes[intConstant75()] = lane38;
        lanes[intConstant223()] = lane39;
        lanes[intConstant224()] = lane40;
        lanes[intConstant225()] = lane41;
        lanes[intConstant83()] = lane42;
        lanes[intConstant226()] = lane43;
        lanes[intConstant227()] = lane44;
        lanes[intConstant228()] = lane45;
        lanes[intConstant91()] = lane46;
        lanes[intConstant229()] = lane47;
        lanes[intConstant230()] = lane48;
        lanes[intConstant231()] = lane49;
        lanes[intConstant99()] = lane50;
        lanes[intConstant232()] = lane51;
        lanes[intConstant233()] = lane52;
        lanes[intConstant234()] = lane53;
        lanes[intConstant107()] = lane54;
        lanes[intConstant235()] = lane55;
        lanes[intConstant236()] = lane56;
        lanes[intConstant237()] = lane57;
        lanes[intConstant115()] = lane58;
        lanes[intConstant238()] = lane59;
        lanes[intConstant239()] = lane60;
        lanes[intConstant240()] = lane61;
        lanes[intConstant123()] = lane62;
        lanes[intConstant241()] = lane63;
        lanes[intConstant242()] = lane64;
        lanes[intConstant243()] = lane65;
        lanes[intConstant131()] = lane66;
        lanes[intConstant244()] = lane67;
        lanes[intConstant245()] = lane68;
        lanes[intConstant246()] = lane69;
        lanes[intConstant139()] = lane70;
        // lane71's index from intConstant247 must also be below the length from intConstant195, or
        // this store throws ArrayIndexOutOfBoundsException.
        lanes[intConstant247()] = lane71;
        // Any position that no lane was written to stays 0 in the returned array.
        return lanes;
    }

    /**
     * Returns a new vector whose lane k is this lane k plus that lane k, computed on array copies;
     * neither operand changes, and a null argument fails with NullPointerException at
     * that.values().
     */
    public LongVector add(LongVector that) {
        // Long::sum wraps on overflow in two's complement: Long.MAX_VALUE plus 1 gives
        // Long.MIN_VALUE, with no exception raised.
        LongBinaryOperator operator = Long::sum;
        LongVector first = this;
        LongVector second = that;
        // Both arrays come from values(), so they share the length from intConstant195 and the
        // loop can index otherLanes with the bound taken from lanes.
        long[] lanes = first.values();
        long[] otherLanes = second.values();
        // The loop also visits positions no lane occupies; those hold 0 in both copies and
        // fromLanes does not read them.
        for (int index = 0; index < lanes.length; index += 1) {
            // Writes the sum into this vector's copy in place, e.g. lanes 7 and -3 give 4.
            lanes[index] = operator.applyAsLong(lanes[index], otherLanes[index]);
        }
        // Repacks the summed copy; the result is a new record, and this vector keeps its old
        // lanes.
        return fromLanes(lanes);
    }

    /**
     * Lane k of the result is this lane k minus that lane k; the order matters, so a.subtract(b)
     * and b.subtract(a) differ in sign lane by lane.
     */
    public LongVector subtract(LongVector that) {
        // Plain long subtraction wraps: 2 minus 5 gives -3, and Long.MIN_VALUE minus 1 gives
        // Long.MAX_VALUE.
        LongBinaryOperator operator = (left, right) -> left - right;
        LongVector first = this;
        LongVector second = that;
        // values() copies, so the in-place writes below leave this vector unchanged.
        long[] lanes = first.values();
        long[] otherLanes = second.values();
        for (int index = 0; index < lanes.length; index += 1) {
            // left is this vector's lane and right is the argument's, matching the
            // receiver-minus-argument order of the method.
            lanes[index] = operator.applyAsLong(lanes[index], otherLanes[index]);
        }
        // Rebuilds from the difference array through the same index mapping that values() used to
        // fill it.
        return fromLanes(lanes);
    }

    /**
     * Lane k of the result is the larger of the two lane k values, e.g. -8 and 3 give 3; the
     * operation is symmetric, so a.max(b) equals b.max(a), and a.max(a) equals a.
     */
    public LongVector max(LongVector that) {
        // Math.max on longs cannot overflow, unlike the sum and difference used by add and
        // subtract.
        LongBinaryOperator operator = Math::max;
        LongVector first = this;
        LongVector second = that;
        // A copy of this vector's lanes, overwritten in place by the loop below.
        long[] lanes = first.values();
        long[] otherLanes = second.values();
        // Same loop bound as add and subtract, taken from the length intConstant195 gives
        // values().
        for (int index = 0; index < lanes.length; index += 1) {
            // Keeps the larger value per position; ties keep that value, so equal lanes pass
            // through unchanged.
            lanes[index] = operator.applyAsLong(lanes[index], otherLanes[index]);
        }
        // The result shares no array with either operand, since both arrays were fresh copies.
        return fromLanes(lanes);
    }

        // Caches each resolved bootstrap constant, or the linkage error it raised, in its own cell.
        private static final class ConstantLinkage {
            /**
             * 250 cells, indexed 0 to 249 by the accessors below, each accessor owning one fixed
             * cell number; a new accessor needs an unused index within this length, or reading its
             * cell throws IndexOutOfBoundsException. An empty cell reads null and means not yet
             * resolved.
             */
            static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(250);

            /**
             * Accessors store either a value with a null error or a null value with an error; the
             * error field decides which, as get shows.
             */
            final Object value; final LinkageError error;

            /**
             * Both fields are final, so once an entry is visible through the AtomicReferenceArray
             * its contents cannot change.
             */
            ConstantLinkage(Object value, LinkageError error) {
                this.value = value; this.error = error;
            }

            /**
             * Stores a new entry only if the cell is still empty, then returns whatever the cell
             * holds: if two threads resolve cell 7 at once and the first stores value A, the
             * second thread's entry is discarded and it gets A back, so all callers see one
             * outcome.
             */
            static ConstantLinkage keep(int cell, Object value, LinkageError error) {
                cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
                // Reading the cell back instead of returning the new entry is what lets a losing
                // compareAndSet still hand over the winner's result.
                return cells.get(cell);
            }

            /**
             * Rethrows a stored failure instead of returning, so a cell that failed once keeps
             * failing with the same error object and resolution is not retried.
             */
            Object get() {
                if (error != null) throw error;
                // Returns the boxed value; the accessors cast it, which unboxes an Integer for the
                // int accessors.
                return value;
            }

            static Object site(MethodHandle bootstrap, Object... arguments) {
                try {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    if (!(made instanceof CallSite)) throw new ClassCastException();
                    if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                        throw new WrongMethodTypeException();
                    return made;
                } catch (Error error) { throw error;
                } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
            }

            /**
             * Runs a constant bootstrap: checks the handle's shape, invokes it with the given
             * arguments, then coerces the result to the class in arguments[2]; errors propagate
             * unchanged and any other throwable becomes a BootstrapMethodError, so callers only
             * need to catch LinkageError.
             */
            static Object constant(MethodHandle bootstrap, Object... arguments) {
                try {
                    // The handle must take a Lookup first and at least one more parameter; the
                    // handles built from intBootstrapType and stringBootstrapType both meet this,
                    // so the check fails only if those types change.
                    if (bootstrap.type().parameterCount() < 2 ||
                            bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                        throw new BootstrapMethodError();
                    // identity(type).invoke adapts the raw result: with int.class an Integer is
                    // unboxed and reboxed, with String.class it is cast; a result of another type
                    // raises ClassCastException, and a null for int.class raises
                    // NullPointerException, each turned into BootstrapMethodError by the catch
                    // below.
                    return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
                } catch (Error error) { throw error;
                } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
            }

            /**
             * Converts a reflective lookup failure into the matching LinkageError so it can be
             * cached and rethrown unchecked: IllegalAccessException becomes IllegalAccessError,
             * NoSuchMethodException NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and
             * other subtypes IncompatibleClassChangeError, each keeping the message.
             */
            static LinkageError failure(ReflectiveOperationException thrown) {
                // A cause that is already a LinkageError is returned as it is, without a further
                // wrapper.
                if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
                // Default for ReflectiveOperationException subtypes not matched below; the three
                // exception types are distinct, so at most one of the following checks replaces
                // it.
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
                if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
                if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
                // The new error's cause is the original's cause when there is one, else the
                // exception itself, e.g. a NoSuchMethodException with no cause becomes the cause
                // of the NoSuchMethodError.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }

            @SuppressWarnings("unchecked")
            static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
        }

    /**
     * Length of the entries array in the static initializer, and so the size of names and of the
     * all-zero array zero is built from; resolved through intBootstrap into cell 0.
     */
    private static int intConstant0() {
        // A plain read of cell 0; null means no thread has stored an outcome for it yet.
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        // Fast path: returns the cached Integer unboxed, or rethrows the cached error through get.
        if (linked != null) return (int) linked.get();
        // Slow path: the bootstrap may run here in several threads at once, but keep lets only the
        // first stored outcome count.
        try {
            // intBootstrap() is resolved first, then constant invokes it with this class's lookup,
            // the name argument, int.class as the expected type and this accessor's own long and
            // int arguments; the result is kept in cell 0 and read back through get.
            return (int) ConstantLinkage.keep(0,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 333322136642428048L, -1096516118), null).get();
        } catch (LinkageError error) {
            // Any LinkageError, including one rethrown from intBootstrap's own cell or a
            // BootstrapMethodError from constant, is cached in cell 0; get then rethrows it unless
            // another thread stored a value first, in which case that value is returned.
            return (int) ConstantLinkage.keep(0, null, error).get();
        }
    }

    /**
     * Finds the static method named a on Bootstraps with the type from intBootstrapType and caches
     * the handle in cell 1; the int accessors all call this, so the lookup runs once unless
     * threads race on the first call.
     */
    private static MethodHandle intBootstrap() {
        // Cell 1 is shared by the int accessors, so one failed lookup here makes all of them fail
        // with the same error.
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        // Returns the cached handle, or rethrows the stored lookup failure.
        if (linked != null) return (MethodHandle) linked.get();
        try {
            // findStatic matches the method type exactly, so the parameter list from
            // intBootstrapType must stay in step with the declaration on Bootstraps;
            // MethodHandles.lookup() here gives this class's access rights.
            return (MethodHandle) ConstantLinkage.keep(1,
                    MethodHandles.lookup().findStatic(Bootstraps.class, "a", intBootstrapType()), null).get();
        } catch (ReflectiveOperationException error) {
            // NoSuchMethodException or IllegalAccessException from findStatic is mapped by failure
            // to the corresponding LinkageError before caching.
            return (MethodHandle) ConstantLinkage.keep(1, null, ConstantLinkage.failure(error)).get();
        } catch (LinkageError error) {
            // A LinkageError raised while loading or linking Bootstraps is cached as it is,
            // without conversion.
            return (MethodHandle) ConstantLinkage.keep(1, null, error).get();
        }
    }

    /**
     * (Lookup, String, Class, long, int) returning Object: the lookup, name and expected type that
     * constant passes, then the long and int each int accessor supplies; it is called only on
     * intBootstrap's lookup path.
     */
    private static MethodType intBootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class);
    }

    /**
     * Name stored at entries[0]; resolved through stringBootstrap into cell 2, with String.class
     * as the expected type so constant casts the result.
     */
    private static String stringConstant1() {
        // Cell 2 is owned by this accessor alone; the static initializer is its only caller.
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(2,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -1692787626), null).get();
        } catch (LinkageError error) {
            // A failure here is cached in cell 2 and rethrown, which aborts the static initializer
            // before names exists.
            return (String) ConstantLinkage.keep(2, null, error).get();
        }
    }

    /**
     * Looks up the name a on Bootstraps again under stringBootstrapType, so this handle is cached
     * separately in cell 3 and a failure of the int lookup in cell 1 does not affect it.
     */
    private static MethodHandle stringBootstrap() {
        // Shared by the string accessors, so it is resolved on the first string accessor call,
        // stringConstant1.
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked != null) return (MethodHandle) linked.get();
        try {
            return (MethodHandle) ConstantLinkage.keep(3,
                    MethodHandles.lookup().findStatic(Bootstraps.class, "a", stringBootstrapType()), null).get();
        } catch (ReflectiveOperationException error) {
            // Lookup exceptions become LinkageErrors through failure so they fit the cached error
            // field.
            return (MethodHandle) ConstantLinkage.keep(3, null, ConstantLinkage.failure(error)).get();
        } catch (LinkageError error) {
            return (MethodHandle) ConstantLinkage.keep(3, null, error).get();
        }
    }

    /**
     * (Lookup, String, Class, String, int) returning String: unlike the int form, the fourth
     * argument is a String and the declared return type is String.
     */
    private static MethodType stringBootstrapType() {
        return MethodType.methodType(String.class, MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class);
    }

    /**
     * Name stored at entries[1], the second literal slot; resolved through stringBootstrap into
     * cell 4.
     */
    private static String stringConstant2() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(4,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -850391121), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(4, null, error).get();
        }
    }

    /**
     * Index of the entries slot that receives stringConstant4, and also where values() stores
     * lane2; cell 5. fromLanes reads lane2 through intConstant143, so both accessors must yield
     * the same index for add, subtract and max to keep lane2 in place.
     */
    private static int intConstant3() {
        ConstantLinkage linked = ConstantLinkage.cells.get(5);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(5,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -7764807497710299945L, -1177222898), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(5, null, error).get();
        }
    }

    /**
     * Name for the entries slot chosen by intConstant3, resolved through stringBootstrap into cell
     * 6; a null result would leave a null element and make List.of fail.
     */
    private static String stringConstant4() {
        ConstantLinkage linked = ConstantLinkage.cells.get(6);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(6,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 86169540), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(6, null, error).get();
        }
    }

    /**
     * Index of the entries slot for stringConstant6, and the position fromLanes reads lane3 from;
     * cell 7. values() stores lane3 at the index from intConstant196, so the two must agree, and
     * the index must be below names.size() for zero to be built.
     */
    private static int intConstant5() {
        ConstantLinkage linked = ConstantLinkage.cells.get(7);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(7,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 4759587480338544304L, -2120762), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(7, null, error).get();
        }
    }

    /**
     * Name placed at the index from intConstant5; cell 8. String.class makes constant cast the
     * result, so a non-String result surfaces as a BootstrapMethodError cached here.
     */
    private static String stringConstant6() {
        ConstantLinkage linked = ConstantLinkage.cells.get(8);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(8,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -432813876), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(8, null, error).get();
        }
    }

    /**
     * Index of the entries slot that stringConstant8 fills, cached in cell 9; called only from the
     * static initializer and must lie below the length from intConstant0.
     */
    private static int intConstant7() {
        ConstantLinkage linked = ConstantLinkage.cells.get(9);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(9,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -3382748187365801111L, -234609965), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(9, null, error).get();
        }
    }

    /**
     * Name for the slot intConstant7 selects; the outcome is cached in cell 10.
     */
    private static String stringConstant8() {
        ConstantLinkage linked = ConstantLinkage.cells.get(10);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(10,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 1931792261), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(10, null, error).get();
        }
    }

    /**
     * Picks which entries slot stringConstant10 fills; cell 11. If two index accessors returned
     * the same number, the later store would overwrite the earlier and some other slot would stay
     * null.
     */
    private static int intConstant9() {
        ConstantLinkage linked = ConstantLinkage.cells.get(11);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(11,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 1722078125300247799L, 1443903656), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(11, null, error).get();
        }
    }

    /**
     * Name stored at the index from intConstant9, resolved after that index because Java evaluates
     * the index expression first; cell 12.
     */
    private static String stringConstant10() {
        ConstantLinkage linked = ConstantLinkage.cells.get(12);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(12,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 1811611193), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(12, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant12 and the position values() uses for lane6; cell 13.
     * fromLanes reads lane6 through intConstant146, so the two must return the same index.
     */
    private static int intConstant11() {
        ConstantLinkage linked = ConstantLinkage.cells.get(13);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(13,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -7135211585252527223L, 189954754), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(13, null, error).get();
        }
    }

    /**
     * Name for the slot from intConstant11; kept in cell 14, where a failure is stored as the
     * error field instead of a value.
     */
    private static String stringConstant12() {
        ConstantLinkage linked = ConstantLinkage.cells.get(14);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(14,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 1248870284), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(14, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant14 and the index fromLanes reads for lane7; cell 15.
     * values() writes lane7 at the index from intConstant199, which must match.
     */
    private static int intConstant13() {
        ConstantLinkage linked = ConstantLinkage.cells.get(15);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(15,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 1655791778157911421L, -717527738), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(15, null, error).get();
        }
    }

    /**
     * Name stored at the index from intConstant13; cell 16.
     */
    private static String stringConstant14() {
        ConstantLinkage linked = ConstantLinkage.cells.get(16);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(16,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -1893447735), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(16, null, error).get();
        }
    }

    /**
     * Selects the entries slot for stringConstant16; cell 17, filled during class initialization
     * by the single call from the static initializer.
     */
    private static int intConstant15() {
        ConstantLinkage linked = ConstantLinkage.cells.get(17);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(17,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -1791736815564239492L, -134366057), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(17, null, error).get();
        }
    }

    /**
     * Name for the slot intConstant15 gives; the cast to String in constant applies before the
     * result reaches cell 18.
     */
    private static String stringConstant16() {
        ConstantLinkage linked = ConstantLinkage.cells.get(18);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(18,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 941641841), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(18, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant18; cell 19. An index at or beyond the array length aborts
     * class initialization with ArrayIndexOutOfBoundsException.
     */
    private static int intConstant17() {
        ConstantLinkage linked = ConstantLinkage.cells.get(19);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(19,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 25878936010336727L, -1705190288), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(19, null, error).get();
        }
    }

    /**
     * Name placed where intConstant17 points; cell 20.
     */
    private static String stringConstant18() {
        ConstantLinkage linked = ConstantLinkage.cells.get(20);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(20,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 974002153), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(20, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant20 and the position of lane10 in values(); cell 21.
     * fromLanes takes lane10 from the index of intConstant149, so the two must be equal.
     */
    private static int intConstant19() {
        ConstantLinkage linked = ConstantLinkage.cells.get(21);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(21,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 3936042187265512972L, -1457338556), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(21, null, error).get();
        }
    }

    /**
     * Name for the slot from intConstant19; cell 22.
     */
    private static String stringConstant20() {
        ConstantLinkage linked = ConstantLinkage.cells.get(22);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(22,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -669990725), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(22, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant22 and the array position fromLanes reads lane11 from; cell
     * 23. It must match the index intConstant202 gives values() for lane11.
     */
    private static int intConstant21() {
        ConstantLinkage linked = ConstantLinkage.cells.get(23);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(23,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -308270159659417588L, 2040251293), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(23, null, error).get();
        }
    }

    /**
     * Name stored at the index from intConstant21; on failure the cached error in cell 24 is
     * rethrown to the static initializer.
     */
    private static String stringConstant22() {
        ConstantLinkage linked = ConstantLinkage.cells.get(24);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(24,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -868851474), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(24, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant24; cell 25.
     */
    private static int intConstant23() {
        ConstantLinkage linked = ConstantLinkage.cells.get(25);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(25,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -5533761638993567202L, -445151783), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(25, null, error).get();
        }
    }

    /**
     * Name for the slot intConstant23 chooses; cell 26.
     */
    private static String stringConstant24() {
        ConstantLinkage linked = ConstantLinkage.cells.get(26);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(26,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 21126171), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(26, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant26; resolved through the handle cached in cell 1
     * and stored in cell 27.
     */
    private static int intConstant25() {
        ConstantLinkage linked = ConstantLinkage.cells.get(27);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(27,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 75863196587836169L, -2144308119), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(27, null, error).get();
        }
    }

    /**
     * Name stored where intConstant25 points; cell 28.
     */
    private static String stringConstant26() {
        ConstantLinkage linked = ConstantLinkage.cells.get(28);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(28,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -39213988), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(28, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant28 and the position values() writes lane14 to; cell 29.
     * fromLanes reads lane14 at the index from intConstant152, so these two must agree.
     */
    private static int intConstant27() {
        ConstantLinkage linked = ConstantLinkage.cells.get(29);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(29,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 6313078767880032561L, -1550255219), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(29, null, error).get();
        }
    }

    /**
     * Name for the slot from intConstant27; cell 30.
     */
    private static String stringConstant28() {
        ConstantLinkage linked = ConstantLinkage.cells.get(30);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(30,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -1187725227), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(30, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant30 and the index fromLanes reads for lane15; cell 31.
     * values() stores lane15 at the index from intConstant205.
     */
    private static int intConstant29() {
        ConstantLinkage linked = ConstantLinkage.cells.get(31);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(31,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -6892308728431850771L, 73410441), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(31, null, error).get();
        }
    }

    /**
     * Name placed at the index from intConstant29; cell 32.
     */
    private static String stringConstant30() {
        ConstantLinkage linked = ConstantLinkage.cells.get(32);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(32,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -292241729), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(32, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant32; cell 33.
     */
    private static int intConstant31() {
        ConstantLinkage linked = ConstantLinkage.cells.get(33);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(33,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -7655231435221747923L, -247081790), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(33, null, error).get();
        }
    }

    /**
     * Name for the slot from intConstant31; a concurrent first call could run the bootstrap twice,
     * but only the first stored result reaches cell 34.
     */
    private static String stringConstant32() {
        ConstantLinkage linked = ConstantLinkage.cells.get(34);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(34,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -627129508), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(34, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant34; cell 35.
     */
    private static int intConstant33() {
        ConstantLinkage linked = ConstantLinkage.cells.get(35);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(35,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -7596966484236705153L, 665961140), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(35, null, error).get();
        }
    }

    /**
     * Name stored at the index from intConstant33; cell 36.
     */
    private static String stringConstant34() {
        ConstantLinkage linked = ConstantLinkage.cells.get(36);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(36,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -558640640), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(36, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant36 and the position of lane18 in values(); cell 37. The
     * matching fromLanes accessor for lane18 is intConstant155.
     */
    private static int intConstant35() {
        ConstantLinkage linked = ConstantLinkage.cells.get(37);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(37,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -7490769537196467458L, 1031108107), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(37, null, error).get();
        }
    }

    /**
     * Name for the slot chosen by intConstant35; cell 38.
     */
    private static String stringConstant36() {
        ConstantLinkage linked = ConstantLinkage.cells.get(38);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(38,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 2130999905), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(38, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant38 and the position fromLanes reads lane19 from; cell 39.
     * values() puts lane19 at the index from intConstant208.
     */
    private static int intConstant37() {
        ConstantLinkage linked = ConstantLinkage.cells.get(39);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(39,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 5256009776196424537L, 919747476), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(39, null, error).get();
        }
    }

    /**
     * Name placed where intConstant37 points; cell 40.
     */
    private static String stringConstant38() {
        ConstantLinkage linked = ConstantLinkage.cells.get(40);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(40,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -1307999101), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(40, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant40; cell 41.
     */
    private static int intConstant39() {
        ConstantLinkage linked = ConstantLinkage.cells.get(41);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(41,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -7130929911611765602L, 568343492), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(41, null, error).get();
        }
    }

    /**
     * Name for the slot from intConstant39; cell 42.
     */
    private static String stringConstant40() {
        ConstantLinkage linked = ConstantLinkage.cells.get(42);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(42,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -794562929), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(42, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant42; cell 43.
     */
    private static int intConstant41() {
        ConstantLinkage linked = ConstantLinkage.cells.get(43);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(43,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -2872922248170109703L, -1586818312), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(43, null, error).get();
        }
    }

    /**
     * Name stored at the index from intConstant41; cell 44.
     */
    private static String stringConstant42() {
        ConstantLinkage linked = ConstantLinkage.cells.get(44);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(44,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -1264339831), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(44, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant44 and the index values() uses for lane22; cell 45.
     * fromLanes reads lane22 through intConstant158, which must give the same number.
     */
    private static int intConstant43() {
        ConstantLinkage linked = ConstantLinkage.cells.get(45);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(45,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -6517682637360290883L, 1714167208), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(45, null, error).get();
        }
    }

    /**
     * Name for the slot from intConstant43; cell 46.
     */
    private static String stringConstant44() {
        ConstantLinkage linked = ConstantLinkage.cells.get(46);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(46,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 864092147), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(46, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant46 and where fromLanes reads lane23; cell 47. values()
     * stores lane23 at the index from intConstant211.
     */
    private static int intConstant45() {
        ConstantLinkage linked = ConstantLinkage.cells.get(47);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(47,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -2007382457519307296L, -860205283), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(47, null, error).get();
        }
    }

    /**
     * Name stored at the index from intConstant45; cell 48.
     */
    private static String stringConstant46() {
        ConstantLinkage linked = ConstantLinkage.cells.get(48);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(48,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 1864697154), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(48, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant48; cell 49.
     */
    private static int intConstant47() {
        ConstantLinkage linked = ConstantLinkage.cells.get(49);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(49,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 3016992989457065215L, 27149516), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(49, null, error).get();
        }
    }

    /**
     * Name for the slot chosen by intConstant47; cell 50.
     */
    private static String stringConstant48() {
        ConstantLinkage linked = ConstantLinkage.cells.get(50);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(50,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 1147407366), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(50, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant50; cell 51.
     */
    private static int intConstant49() {
        ConstantLinkage linked = ConstantLinkage.cells.get(51);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(51,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 8112603839112602886L, -1661461724), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(51, null, error).get();
        }
    }

    /**
     * Name placed where intConstant49 points; cell 52.
     */
    private static String stringConstant50() {
        ConstantLinkage linked = ConstantLinkage.cells.get(52);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(52,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 482573479), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(52, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant52 and the index values() writes lane26 to; cell 53. The
     * fromLanes side for lane26 is intConstant161.
     */
    private static int intConstant51() {
        ConstantLinkage linked = ConstantLinkage.cells.get(53);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(53,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -641062471080293428L, 301423508), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(53, null, error).get();
        }
    }

    /**
     * Name for the slot from intConstant51; cell 54.
     */
    private static String stringConstant52() {
        ConstantLinkage linked = ConstantLinkage.cells.get(54);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(54,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 653960911), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(54, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant54 and the index fromLanes reads for lane27; cell 55. It
     * must equal the index intConstant214 gives values().
     */
    private static int intConstant53() {
        ConstantLinkage linked = ConstantLinkage.cells.get(55);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(55,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 6984879264688631244L, 1593604209), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(55, null, error).get();
        }
    }

    /**
     * Name stored at the index from intConstant53; cell 56.
     */
    private static String stringConstant54() {
        ConstantLinkage linked = ConstantLinkage.cells.get(56);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(56,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -1447355476), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(56, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant56; cell 57.
     */
    private static int intConstant55() {
        ConstantLinkage linked = ConstantLinkage.cells.get(57);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(57,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 8569567705373490623L, 28695706), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(57, null, error).get();
        }
    }

    /**
     * Name for the slot chosen by intConstant55; cell 58.
     */
    private static String stringConstant56() {
        ConstantLinkage linked = ConstantLinkage.cells.get(58);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(58,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 724575896), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(58, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant58; cell 59.
     */
    private static int intConstant57() {
        ConstantLinkage linked = ConstantLinkage.cells.get(59);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(59,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 6462765211330581845L, 1637831553), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(59, null, error).get();
        }
    }

    /**
     * Name placed where intConstant57 points; cell 60.
     */
    private static String stringConstant58() {
        ConstantLinkage linked = ConstantLinkage.cells.get(60);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(60,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 1202274647), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(60, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant60 and the position of lane30 in values(); cell 61.
     * fromLanes reads lane30 through intConstant164.
     */
    private static int intConstant59() {
        ConstantLinkage linked = ConstantLinkage.cells.get(61);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(61,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -6571611273383422296L, -2051496045), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(61, null, error).get();
        }
    }

    /**
     * Name for the slot from intConstant59; cell 62.
     */
    private static String stringConstant60() {
        ConstantLinkage linked = ConstantLinkage.cells.get(62);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(62,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 987722815), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(62, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant62 and the position fromLanes reads lane31 from; cell 63.
     * values() uses intConstant217 for lane31.
     */
    private static int intConstant61() {
        ConstantLinkage linked = ConstantLinkage.cells.get(63);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(63,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -2217816500382052506L, 586546877), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(63, null, error).get();
        }
    }

    /**
     * Name stored at the index from intConstant61; cell 64.
     */
    private static String stringConstant62() {
        ConstantLinkage linked = ConstantLinkage.cells.get(64);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(64,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -394408703), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(64, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant64; cell 65.
     */
    private static int intConstant63() {
        ConstantLinkage linked = ConstantLinkage.cells.get(65);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(65,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -8962088325889231207L, -910283606), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(65, null, error).get();
        }
    }

    /**
     * Name for the slot chosen by intConstant63; cell 66.
     */
    private static String stringConstant64() {
        ConstantLinkage linked = ConstantLinkage.cells.get(66);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(66,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -324498609), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(66, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant66; cell 67.
     */
    private static int intConstant65() {
        ConstantLinkage linked = ConstantLinkage.cells.get(67);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(67,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 7313470338294950331L, -598714043), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(67, null, error).get();
        }
    }

    /**
     * Name placed where intConstant65 points; cell 68.
     */
    private static String stringConstant66() {
        ConstantLinkage linked = ConstantLinkage.cells.get(68);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(68,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 1337246527), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(68, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant68 and where values() stores lane34; cell 69. The fromLanes
     * index for lane34 comes from intConstant167 and must match.
     */
    private static int intConstant67() {
        ConstantLinkage linked = ConstantLinkage.cells.get(69);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(69,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 7584315846778540619L, 965529772), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(69, null, error).get();
        }
    }

    /**
     * Name for the slot from intConstant67; cell 70.
     */
    private static String stringConstant68() {
        ConstantLinkage linked = ConstantLinkage.cells.get(70);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(70,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -2053973929), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(70, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant70 and the index fromLanes reads for lane35; cell 71.
     * values() writes lane35 at the index from intConstant220.
     */
    private static int intConstant69() {
        ConstantLinkage linked = ConstantLinkage.cells.get(71);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(71,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 5309764664607220152L, 380776903), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(71, null, error).get();
        }
    }

    /**
     * Name stored at the index from intConstant69; cell 72.
     */
    private static String stringConstant70() {
        ConstantLinkage linked = ConstantLinkage.cells.get(72);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(72,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -1572644769), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(72, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant72; cell 73.
     */
    private static int intConstant71() {
        ConstantLinkage linked = ConstantLinkage.cells.get(73);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(73,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 2722017322729010459L, -203007305), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(73, null, error).get();
        }
    }

    /**
     * Name for the slot chosen by intConstant71; cell 74.
     */
    private static String stringConstant72() {
        ConstantLinkage linked = ConstantLinkage.cells.get(74);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(74,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -337113254), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(74, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant74; cell 75.
     */
    private static int intConstant73() {
        ConstantLinkage linked = ConstantLinkage.cells.get(75);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(75,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -2779655527870648599L, -734581303), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(75, null, error).get();
        }
    }

    /**
     * Name placed where intConstant73 points; cell 76.
     */
    private static String stringConstant74() {
        ConstantLinkage linked = ConstantLinkage.cells.get(76);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(76,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -495015582), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(76, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant76 and the position of lane38 in values(); cell 77.
     * fromLanes takes lane38 from the index of intConstant170.
     */
    private static int intConstant75() {
        ConstantLinkage linked = ConstantLinkage.cells.get(77);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(77,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 2581117644051188546L, 759486781), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(77, null, error).get();
        }
    }

    /**
     * Name for the slot from intConstant75; cell 78.
     */
    private static String stringConstant76() {
        ConstantLinkage linked = ConstantLinkage.cells.get(78);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(78,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -544741907), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(78, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant78 and the index fromLanes reads lane39 from; cell 79.
     * values() uses intConstant223 for lane39.
     */
    private static int intConstant77() {
        ConstantLinkage linked = ConstantLinkage.cells.get(79);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(79,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -3094186081243370409L, -1897563128), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(79, null, error).get();
        }
    }

    /**
     * Name stored at the index from intConstant77; cell 80.
     */
    private static String stringConstant78() {
        ConstantLinkage linked = ConstantLinkage.cells.get(80);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(80,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 782438057), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(80, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant80; cell 81.
     */
    private static int intConstant79() {
        ConstantLinkage linked = ConstantLinkage.cells.get(81);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(81,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -1999397257982591410L, 1149443596), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(81, null, error).get();
        }
    }

    /**
     * Name for the slot chosen by intConstant79; cell 82.
     */
    private static String stringConstant80() {
        ConstantLinkage linked = ConstantLinkage.cells.get(82);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(82,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 1359319253), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(82, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant82; cell 83.
     */
    private static int intConstant81() {
        ConstantLinkage linked = ConstantLinkage.cells.get(83);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(83,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 1740155671442309006L, -1666909882), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(83, null, error).get();
        }
    }

    /**
     * Name placed where intConstant81 points; cell 84.
     */
    private static String stringConstant82() {
        ConstantLinkage linked = ConstantLinkage.cells.get(84);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(84,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -316239649), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(84, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant84 and where values() stores lane42; cell 85. fromLanes
     * reads lane42 through intConstant173.
     */
    private static int intConstant83() {
        ConstantLinkage linked = ConstantLinkage.cells.get(85);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(85,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -1829836384721497474L, 1462855370), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(85, null, error).get();
        }
    }

    /**
     * Name for the slot from intConstant83; cell 86.
     */
    private static String stringConstant84() {
        ConstantLinkage linked = ConstantLinkage.cells.get(86);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(86,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 2099855401), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(86, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant86 and the index fromLanes reads for lane43; cell 87. The
     * values() side for lane43 is intConstant226.
     */
    private static int intConstant85() {
        ConstantLinkage linked = ConstantLinkage.cells.get(87);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(87,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -7106015556816005062L, -1362016567), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(87, null, error).get();
        }
    }

    /**
     * Name stored at the index from intConstant85; cell 88.
     */
    private static String stringConstant86() {
        ConstantLinkage linked = ConstantLinkage.cells.get(88);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(88,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 274932160), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(88, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant88; cell 89.
     */
    private static int intConstant87() {
        ConstantLinkage linked = ConstantLinkage.cells.get(89);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(89,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 7533345587947488286L, -2048992145), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(89, null, error).get();
        }
    }

    /**
     * Name for the slot chosen by intConstant87; cell 90.
     */
    private static String stringConstant88() {
        ConstantLinkage linked = ConstantLinkage.cells.get(90);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(90,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -45556379), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(90, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant90; cell 91.
     */
    private static int intConstant89() {
        ConstantLinkage linked = ConstantLinkage.cells.get(91);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(91,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -5447045845471087406L, -1894561577), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(91, null, error).get();
        }
    }

    /**
     * Name placed where intConstant89 points; cell 92.
     */
    private static String stringConstant90() {
        ConstantLinkage linked = ConstantLinkage.cells.get(92);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(92,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -1175681008), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(92, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant92 and the position of lane46 in values(); cell 93.
     * fromLanes uses intConstant176 for lane46.
     */
    private static int intConstant91() {
        ConstantLinkage linked = ConstantLinkage.cells.get(93);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(93,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -6754346460777730864L, -873975715), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(93, null, error).get();
        }
    }

    /**
     * Name for the slot from intConstant91; cell 94.
     */
    private static String stringConstant92() {
        ConstantLinkage linked = ConstantLinkage.cells.get(94);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(94,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 1110870780), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(94, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant94 and where fromLanes reads lane47; cell 95. values()
     * stores lane47 at the index from intConstant229.
     */
    private static int intConstant93() {
        ConstantLinkage linked = ConstantLinkage.cells.get(95);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(95,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -302393076461904337L, 1151739398), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(95, null, error).get();
        }
    }

    /**
     * Name stored at the index from intConstant93; cell 96.
     */
    private static String stringConstant94() {
        ConstantLinkage linked = ConstantLinkage.cells.get(96);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(96,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -2066194423), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(96, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant96; cell 97.
     */
    private static int intConstant95() {
        ConstantLinkage linked = ConstantLinkage.cells.get(97);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(97,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 103889752437620759L, -1804850747), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(97, null, error).get();
        }
    }

    /**
     * Name for the slot chosen by intConstant95; cell 98.
     */
    private static String stringConstant96() {
        ConstantLinkage linked = ConstantLinkage.cells.get(98);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(98,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -313274753), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(98, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant98; cell 99.
     */
    private static int intConstant97() {
        ConstantLinkage linked = ConstantLinkage.cells.get(99);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(99,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -5687286968025599727L, 865515813), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(99, null, error).get();
        }
    }

    /**
     * Name placed where intConstant97 points; cell 100.
     */
    private static String stringConstant98() {
        ConstantLinkage linked = ConstantLinkage.cells.get(100);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(100,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 545890125), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(100, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant100 and where values() writes lane50; cell 101. fromLanes
     * reads lane50 through intConstant179.
     */
    private static int intConstant99() {
        ConstantLinkage linked = ConstantLinkage.cells.get(101);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(101,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -1416728707993224418L, -1421537658), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(101, null, error).get();
        }
    }

    /**
     * Name for the slot from intConstant99; cell 102.
     */
    private static String stringConstant100() {
        ConstantLinkage linked = ConstantLinkage.cells.get(102);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(102,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -701804880), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(102, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant102 and the index fromLanes reads for lane51; cell 103. It
     * must match intConstant232 on the values() side.
     */
    private static int intConstant101() {
        ConstantLinkage linked = ConstantLinkage.cells.get(103);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(103,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -6857966969690372723L, -468240940), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(103, null, error).get();
        }
    }

    /**
     * Name stored at the index from intConstant101; cell 104.
     */
    private static String stringConstant102() {
        ConstantLinkage linked = ConstantLinkage.cells.get(104);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(104,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -790655702), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(104, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant104; cell 105.
     */
    private static int intConstant103() {
        ConstantLinkage linked = ConstantLinkage.cells.get(105);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(105,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 5834287247773951337L, 182681750), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(105, null, error).get();
        }
    }

    /**
     * Name for the slot chosen by intConstant103; cell 106.
     */
    private static String stringConstant104() {
        ConstantLinkage linked = ConstantLinkage.cells.get(106);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(106,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 741255989), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(106, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant106; cell 107.
     */
    private static int intConstant105() {
        ConstantLinkage linked = ConstantLinkage.cells.get(107);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(107,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -5158357588829998797L, 242663866), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(107, null, error).get();
        }
    }

    /**
     * Name placed where intConstant105 points; cell 108.
     */
    private static String stringConstant106() {
        ConstantLinkage linked = ConstantLinkage.cells.get(108);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(108,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -1991647172), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(108, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant108 and the position of lane54 in values(); cell 109.
     * fromLanes takes lane54 from the index of intConstant182.
     */
    private static int intConstant107() {
        ConstantLinkage linked = ConstantLinkage.cells.get(109);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(109,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 6170923195446940592L, 815300112), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(109, null, error).get();
        }
    }

    /**
     * Name for the slot from intConstant107; cell 110.
     */
    private static String stringConstant108() {
        ConstantLinkage linked = ConstantLinkage.cells.get(110);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(110,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -1467815290), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(110, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant110 and where fromLanes reads lane55; cell 111. values()
     * uses intConstant235 for lane55.
     */
    private static int intConstant109() {
        ConstantLinkage linked = ConstantLinkage.cells.get(111);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(111,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -7471829881252507979L, 1491288673), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(111, null, error).get();
        }
    }

    /**
     * Name stored at the index from intConstant109; cell 112.
     */
    private static String stringConstant110() {
        ConstantLinkage linked = ConstantLinkage.cells.get(112);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(112,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 770931332), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(112, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant112; cell 113.
     */
    private static int intConstant111() {
        ConstantLinkage linked = ConstantLinkage.cells.get(113);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(113,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -7477107724946422869L, -1643945653), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(113, null, error).get();
        }
    }

    /**
     * Name for the slot chosen by intConstant111; cell 114.
     */
    private static String stringConstant112() {
        ConstantLinkage linked = ConstantLinkage.cells.get(114);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(114,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 302411929), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(114, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant114; cell 115.
     */
    private static int intConstant113() {
        ConstantLinkage linked = ConstantLinkage.cells.get(115);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(115,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -4322580583987871670L, -442677072), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(115, null, error).get();
        }
    }

    /**
     * Name placed where intConstant113 points; cell 116.
     */
    private static String stringConstant114() {
        ConstantLinkage linked = ConstantLinkage.cells.get(116);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(116,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 1215929481), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(116, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant116 and where values() stores lane58; cell 117. fromLanes
     * reads lane58 through intConstant185.
     */
    private static int intConstant115() {
        ConstantLinkage linked = ConstantLinkage.cells.get(117);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(117,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 882880815958987822L, 1580708970), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(117, null, error).get();
        }
    }

    /**
     * Name for the slot from intConstant115; cell 118.
     */
    private static String stringConstant116() {
        ConstantLinkage linked = ConstantLinkage.cells.get(118);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(118,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 193161240), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(118, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant118 and the index fromLanes reads for lane59; cell 119.
     * values() writes lane59 at the index from intConstant238.
     */
    private static int intConstant117() {
        ConstantLinkage linked = ConstantLinkage.cells.get(119);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(119,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -1572420952171696147L, 1831134175), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(119, null, error).get();
        }
    }

    /**
     * Name stored at the index from intConstant117; cell 120.
     */
    private static String stringConstant118() {
        ConstantLinkage linked = ConstantLinkage.cells.get(120);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(120,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 1999486185), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(120, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant120; cell 121.
     */
    private static int intConstant119() {
        ConstantLinkage linked = ConstantLinkage.cells.get(121);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(121,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -3427028458333734013L, -282992413), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(121, null, error).get();
        }
    }

    /**
     * Name for the slot chosen by intConstant119; cell 122.
     */
    private static String stringConstant120() {
        ConstantLinkage linked = ConstantLinkage.cells.get(122);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(122,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -376440022), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(122, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant122; cell 123.
     */
    private static int intConstant121() {
        ConstantLinkage linked = ConstantLinkage.cells.get(123);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(123,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -1766884258137785464L, -1299870126), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(123, null, error).get();
        }
    }

    /**
     * Name placed where intConstant121 points; cell 124.
     */
    private static String stringConstant122() {
        ConstantLinkage linked = ConstantLinkage.cells.get(124);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(124,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 1525262846), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(124, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant124 and the position of lane62 in values(); cell 125.
     * fromLanes uses intConstant188 for lane62.
     */
    private static int intConstant123() {
        ConstantLinkage linked = ConstantLinkage.cells.get(125);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(125,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -3561464864721794589L, 784902704), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(125, null, error).get();
        }
    }

    /**
     * Name for the slot from intConstant123; cell 126.
     */
    private static String stringConstant124() {
        ConstantLinkage linked = ConstantLinkage.cells.get(126);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(126,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -8012282), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(126, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant126 and where fromLanes reads lane63; cell 127. values()
     * stores lane63 at the index from intConstant241.
     */
    private static int intConstant125() {
        ConstantLinkage linked = ConstantLinkage.cells.get(127);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(127,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 2538050973769317437L, 1361590398), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(127, null, error).get();
        }
    }

    /**
     * Name stored at the index from intConstant125; cell 128.
     */
    private static String stringConstant126() {
        ConstantLinkage linked = ConstantLinkage.cells.get(128);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(128,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 1083782397), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(128, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant128; cell 129.
     */
    private static int intConstant127() {
        ConstantLinkage linked = ConstantLinkage.cells.get(129);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(129,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -2160876458430011757L, 639738365), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(129, null, error).get();
        }
    }

    /**
     * Name for the slot chosen by intConstant127; cell 130.
     */
    private static String stringConstant128() {
        ConstantLinkage linked = ConstantLinkage.cells.get(130);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(130,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -1580411484), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(130, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant130; cell 131.
     */
    private static int intConstant129() {
        ConstantLinkage linked = ConstantLinkage.cells.get(131);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(131,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 5632407216063506959L, 1008551130), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(131, null, error).get();
        }
    }

    /**
     * Name placed where intConstant129 points; cell 132.
     */
    private static String stringConstant130() {
        ConstantLinkage linked = ConstantLinkage.cells.get(132);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(132,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -1913289397), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(132, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant132 and where values() writes lane66; cell 133. fromLanes
     * reads lane66 through intConstant191.
     */
    private static int intConstant131() {
        ConstantLinkage linked = ConstantLinkage.cells.get(133);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(133,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -8649426588107107403L, 224875018), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(133, null, error).get();
        }
    }

    /**
     * Name for the slot from intConstant131; cell 134.
     */
    private static String stringConstant132() {
        ConstantLinkage linked = ConstantLinkage.cells.get(134);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(134,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 943281490), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(134, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant134 and the index fromLanes reads for lane67; cell 135. The
     * values() side for lane67 is intConstant244.
     */
    private static int intConstant133() {
        ConstantLinkage linked = ConstantLinkage.cells.get(135);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(135,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 2838350585829912681L, 651065669), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(135, null, error).get();
        }
    }

    /**
     * Name stored at the index from intConstant133; cell 136.
     */
    private static String stringConstant134() {
        ConstantLinkage linked = ConstantLinkage.cells.get(136);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(136,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -643707074), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(136, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant136; cell 137.
     */
    private static int intConstant135() {
        ConstantLinkage linked = ConstantLinkage.cells.get(137);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(137,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 5545475652020800508L, 1439601272), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(137, null, error).get();
        }
    }

    /**
     * Name for the slot chosen by intConstant135; cell 138.
     */
    private static String stringConstant136() {
        ConstantLinkage linked = ConstantLinkage.cells.get(138);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(138,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 657144179), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(138, null, error).get();
        }
    }

    /**
     * Index for the entries slot of stringConstant138; cell 139.
     */
    private static int intConstant137() {
        ConstantLinkage linked = ConstantLinkage.cells.get(139);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(139,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -7495230286348191016L, 311293131), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(139, null, error).get();
        }
    }

    /**
     * Name placed where intConstant137 points; cell 140.
     */
    private static String stringConstant138() {
        ConstantLinkage linked = ConstantLinkage.cells.get(140);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(140,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 1588461043), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(140, null, error).get();
        }
    }

    /**
     * Entries index for stringConstant140 and the position of lane70 in values(); cell 141.
     * fromLanes takes lane70 from the index of intConstant194.
     */
    private static int intConstant139() {
        ConstantLinkage linked = ConstantLinkage.cells.get(141);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(141,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -515958618046115505L, 143385232), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(141, null, error).get();
        }
    }

    /**
     * Name for the slot from intConstant139; cell 142.
     */
    private static String stringConstant140() {
        ConstantLinkage linked = ConstantLinkage.cells.get(142);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(142,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", 958724906), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(142, null, error).get();
        }
    }

    /**
     * Entries index for the last name, stringConstant142, and the index fromLanes reads for
     * lane71; cell 143. values() stores lane71 at the index from intConstant247.
     */
    private static int intConstant141() {
        ConstantLinkage linked = ConstantLinkage.cells.get(143);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(143,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 5611941874638093401L, 1867340785), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(143, null, error).get();
        }
    }

    /**
     * Last name of the static initializer, stored at the index from intConstant141; cell 144. Once
     * it returns, List.of checks the array for null slots.
     */
    private static String stringConstant142() {
        ConstantLinkage linked = ConstantLinkage.cells.get(144);
        if (linked != null) return (String) linked.get();
        try {
            return (String) ConstantLinkage.keep(144,
                    ConstantLinkage.constant(stringBootstrap(),
                            MethodHandles.lookup(), "", String.class, "", -1020862021), null).get();
        } catch (LinkageError error) {
            return (String) ConstantLinkage.keep(144, null, error).get();
        }
    }

    /**
     * Index fromLanes reads lane2 from; cell 145, first resolved when zero is built during class
     * initialization. It must equal the index intConstant3 gives values() for lane2 and be below
     * names.size().
     */
    private static int intConstant143() {
        ConstantLinkage linked = ConstantLinkage.cells.get(145);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(145,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -3884688449210933736L, 1639609709), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(145, null, error).get();
        }
    }

    /**
     * Index fromLanes reads lane4 from; cell 146. values() writes lane4 at the index from
     * intConstant197, so the two must match.
     */
    private static int intConstant144() {
        ConstantLinkage linked = ConstantLinkage.cells.get(146);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(146,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -6567793905459677827L, 1487451540), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(146, null, error).get();
        }
    }

    /**
     * Index for lane5 in fromLanes; cell 147. Matches intConstant198 on the values() side.
     */
    private static int intConstant145() {
        ConstantLinkage linked = ConstantLinkage.cells.get(147);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(147,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -8059931258411798017L, -1110326676), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(147, null, error).get();
        }
    }

    /**
     * Index for lane6 in fromLanes; cell 148. values() places lane6 at the index from
     * intConstant11.
     */
    private static int intConstant146() {
        ConstantLinkage linked = ConstantLinkage.cells.get(148);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(148,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 2526550802809780444L, -122077634), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(148, null, error).get();
        }
    }

    /**
     * Index fromLanes reads lane8 from; cell 149. Pairs with intConstant200 in values().
     */
    private static int intConstant147() {
        ConstantLinkage linked = ConstantLinkage.cells.get(149);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(149,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 3826998084322077793L, 1597175001), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(149, null, error).get();
        }
    }

    /**
     * Index for lane9 in fromLanes; cell 150. Must agree with intConstant201 in values().
     */
    private static int intConstant148() {
        ConstantLinkage linked = ConstantLinkage.cells.get(150);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(150,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 9169857784118549672L, -520810762), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(150, null, error).get();
        }
    }

    /**
     * Index for lane10 in fromLanes; cell 151. values() uses intConstant19 for lane10.
     */
    private static int intConstant149() {
        ConstantLinkage linked = ConstantLinkage.cells.get(151);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(151,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 3596963478016894393L, -209281254), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(151, null, error).get();
        }
    }

    /**
     * Index fromLanes reads lane12 from; cell 152. Pairs with intConstant203 in values().
     */
    private static int intConstant150() {
        ConstantLinkage linked = ConstantLinkage.cells.get(152);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(152,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -6406915357258549936L, -640371129), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(152, null, error).get();
        }
    }

    /**
     * Index for lane13 in fromLanes; cell 153. Must agree with intConstant204 in values().
     */
    private static int intConstant151() {
        ConstantLinkage linked = ConstantLinkage.cells.get(153);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(153,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 3472291915624227879L, -770942745), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(153, null, error).get();
        }
    }

    /**
     * Index for lane14 in fromLanes; cell 154. values() puts lane14 at the index from
     * intConstant27.
     */
    private static int intConstant152() {
        ConstantLinkage linked = ConstantLinkage.cells.get(154);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(154,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 5575535331363037187L, 211177383), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(154, null, error).get();
        }
    }

    /**
     * Index fromLanes reads lane16 from; cell 155. Pairs with intConstant206 in values().
     */
    private static int intConstant153() {
        ConstantLinkage linked = ConstantLinkage.cells.get(155);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(155,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 3888371233226272582L, 581500174), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(155, null, error).get();
        }
    }

    /**
     * Index for lane17 in fromLanes; cell 156. Must agree with intConstant207 in values().
     */
    private static int intConstant154() {
        ConstantLinkage linked = ConstantLinkage.cells.get(156);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(156,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 558484174518003074L, 1002410059), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(156, null, error).get();
        }
    }

    /**
     * Index for lane18 in fromLanes; cell 157. values() uses intConstant35 for lane18.
     */
    private static int intConstant155() {
        ConstantLinkage linked = ConstantLinkage.cells.get(157);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(157,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 2270169337126099535L, -1453838703), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(157, null, error).get();
        }
    }

    /**
     * Index fromLanes reads lane20 from; cell 158. Pairs with intConstant209 in values().
     */
    private static int intConstant156() {
        ConstantLinkage linked = ConstantLinkage.cells.get(158);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(158,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -3120108337886888347L, 1649737581), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(158, null, error).get();
        }
    }

    /**
     * Index for lane21 in fromLanes; cell 159. Must agree with intConstant210 in values().
     */
    private static int intConstant157() {
        ConstantLinkage linked = ConstantLinkage.cells.get(159);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(159,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 6513000086975737972L, -916704310), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(159, null, error).get();
        }
    }

    /**
     * Index for lane22 in fromLanes; cell 160. values() uses intConstant43 for lane22.
     */
    private static int intConstant158() {
        ConstantLinkage linked = ConstantLinkage.cells.get(160);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(160,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 8919863423228712327L, 1830589597), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(160, null, error).get();
        }
    }

    /**
     * Index fromLanes reads lane24 from; cell 161. Pairs with intConstant212 in values().
     */
    private static int intConstant159() {
        ConstantLinkage linked = ConstantLinkage.cells.get(161);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(161,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -6423540248958460864L, -2101287087), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(161, null, error).get();
        }
    }

    /**
     * Index for lane25 in fromLanes; cell 162. Must agree with intConstant213 in values().
     */
    private static int intConstant160() {
        ConstantLinkage linked = ConstantLinkage.cells.get(162);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(162,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -2652316912103019006L, -2009784371), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(162, null, error).get();
        }
    }

    /**
     * Index for lane26 in fromLanes; cell 163. values() uses intConstant51 for lane26.
     */
    private static int intConstant161() {
        ConstantLinkage linked = ConstantLinkage.cells.get(163);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(163,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 7304058012134300478L, 1666511068), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(163, null, error).get();
        }
    }

    /**
     * Index fromLanes reads lane28 from; cell 164. Pairs with intConstant215 in values().
     */
    private static int intConstant162() {
        ConstantLinkage linked = ConstantLinkage.cells.get(164);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(164,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 7770408000829574345L, -112472965), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(164, null, error).get();
        }
    }

    /**
     * Index for lane29 in fromLanes; cell 165. Must agree with intConstant216 in values().
     */
    private static int intConstant163() {
        ConstantLinkage linked = ConstantLinkage.cells.get(165);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(165,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 8434112187227390208L, 416040013), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(165, null, error).get();
        }
    }

    /**
     * Index for lane30 in fromLanes; cell 166. values() uses intConstant59 for lane30.
     */
    private static int intConstant164() {
        ConstantLinkage linked = ConstantLinkage.cells.get(166);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(166,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -574929767353357770L, 71504009), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(166, null, error).get();
        }
    }

    /**
     * Index fromLanes reads lane32 from; cell 167. Pairs with intConstant218 in values().
     */
    private static int intConstant165() {
        ConstantLinkage linked = ConstantLinkage.cells.get(167);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(167,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -5801486025243966212L, 1424725163), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(167, null, error).get();
        }
    }

    /**
     * Index for lane33 in fromLanes; cell 168. Must agree with intConstant219 in values().
     */
    private static int intConstant166() {
        ConstantLinkage linked = ConstantLinkage.cells.get(168);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(168,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -5157571225776229983L, 684970429), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(168, null, error).get();
        }
    }

    /**
     * Index for lane34 in fromLanes; cell 169. values() uses intConstant67 for lane34.
     */
    private static int intConstant167() {
        ConstantLinkage linked = ConstantLinkage.cells.get(169);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(169,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -1814918056732199306L, 176693399), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(169, null, error).get();
        }
    }

    /**
     * Index fromLanes reads lane36 from; cell 170. Pairs with intConstant221 in values().
     */
    private static int intConstant168() {
        ConstantLinkage linked = ConstantLinkage.cells.get(170);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(170,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -1173998250308288834L, -888084065), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(170, null, error).get();
        }
    }

    /**
     * Index for lane37 in fromLanes; cell 171. Must agree with intConstant222 in values().
     */
    private static int intConstant169() {
        ConstantLinkage linked = ConstantLinkage.cells.get(171);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(171,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 6078609623099744147L, -690403823), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(171, null, error).get();
        }
    }

    /**
     * Index for lane38 in fromLanes; cell 172. values() uses intConstant75 for lane38.
     */
    private static int intConstant170() {
        ConstantLinkage linked = ConstantLinkage.cells.get(172);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(172,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -6442858497262721022L, 51187535), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(172, null, error).get();
        }
    }

    /**
     * Index fromLanes reads lane40 from; cell 173. Pairs with intConstant224 in values().
     */
    private static int intConstant171() {
        ConstantLinkage linked = ConstantLinkage.cells.get(173);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(173,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 4779043078742002769L, 1255320317), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(173, null, error).get();
        }
    }

    /**
     * Index for lane41 in fromLanes; cell 174. Must agree with intConstant225 in values().
     */
    private static int intConstant172() {
        ConstantLinkage linked = ConstantLinkage.cells.get(174);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(174,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -4641816609957772132L, 1042521246), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(174, null, error).get();
        }
    }

    /**
     * Index for lane42 in fromLanes; cell 175. values() uses intConstant83 for lane42.
     */
    private static int intConstant173() {
        ConstantLinkage linked = ConstantLinkage.cells.get(175);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(175,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -8971382248240898661L, -1982774014), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(175, null, error).get();
        }
    }

    /**
     * Index fromLanes reads lane44 from; cell 176. Pairs with intConstant227 in values().
     */
    private static int intConstant174() {
        ConstantLinkage linked = ConstantLinkage.cells.get(176);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(176,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -4117003154252344841L, -1718761419), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(176, null, error).get();
        }
    }

    /**
     * Index for lane45 in fromLanes; cell 177. Must agree with intConstant228 in values().
     */
    private static int intConstant175() {
        ConstantLinkage linked = ConstantLinkage.cells.get(177);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(177,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -5819242766553363270L, 1770382965), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(177, null, error).get();
        }
    }

    /**
     * Index for lane46 in fromLanes; cell 178. values() uses intConstant91 for lane46.
     */
    private static int intConstant176() {
        ConstantLinkage linked = ConstantLinkage.cells.get(178);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(178,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -4407838681015274445L, -822326705), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(178, null, error).get();
        }
    }

    /**
     * Index fromLanes reads lane48 from; cell 179. Pairs with intConstant230 in values().
     */
    private static int intConstant177() {
        ConstantLinkage linked = ConstantLinkage.cells.get(179);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(179,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -795494101938112410L, -1080438116), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(179, null, error).get();
        }
    }

    /**
     * Index for lane49 in fromLanes; cell 180. Must agree with intConstant231 in values().
     */
    private static int intConstant178() {
        ConstantLinkage linked = ConstantLinkage.cells.get(180);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(180,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -2135729536768193179L, -1726012594), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(180, null, error).get();
        }
    }

    /**
     * Index for lane50 in fromLanes; cell 181. values() uses intConstant99 for lane50.
     */
    private static int intConstant179() {
        ConstantLinkage linked = ConstantLinkage.cells.get(181);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(181,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -3594042571516850483L, -2077368759), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(181, null, error).get();
        }
    }

    /**
     * Index fromLanes reads lane52 from; cell 182. Pairs with intConstant233 in values().
     */
    private static int intConstant180() {
        ConstantLinkage linked = ConstantLinkage.cells.get(182);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(182,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -4330948413131502641L, 943601900), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(182, null, error).get();
        }
    }

    /**
     * Index for lane53 in fromLanes; cell 183. Must agree with intConstant234 in values().
     */
    private static int intConstant181() {
        ConstantLinkage linked = ConstantLinkage.cells.get(183);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(183,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -1169968218346439711L, 956947536), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(183, null, error).get();
        }
    }

    /**
     * Index for lane54 in fromLanes; cell 184. values() uses intConstant107 for lane54.
     */
    private static int intConstant182() {
        ConstantLinkage linked = ConstantLinkage.cells.get(184);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(184,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -7395661559268588724L, -1671971803), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(184, null, error).get();
        }
    }

    /**
     * Index fromLanes reads lane56 from; cell 185. Pairs with intConstant236 in values().
     */
    private static int intConstant183() {
        ConstantLinkage linked = ConstantLinkage.cells.get(185);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(185,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -4140760610485149361L, 1051699830), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(185, null, error).get();
        }
    }

    /**
     * Index for lane57 in fromLanes; cell 186. Must agree with intConstant237 in values().
     */
    private static int intConstant184() {
        ConstantLinkage linked = ConstantLinkage.cells.get(186);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(186,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 6595429558366015724L, -1031995808), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(186, null, error).get();
        }
    }

    /**
     * Index for lane58 in fromLanes; cell 187. values() uses intConstant115 for lane58.
     */
    private static int intConstant185() {
        ConstantLinkage linked = ConstantLinkage.cells.get(187);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(187,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 1582068247476777983L, -693748767), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(187, null, error).get();
        }
    }

    /**
     * Index fromLanes reads lane60 from; cell 188. Pairs with intConstant239 in values().
     */
    private static int intConstant186() {
        ConstantLinkage linked = ConstantLinkage.cells.get(188);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(188,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -6777110508278958593L, 645754441), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(188, null, error).get();
        }
    }

    /**
     * Index for lane61 in fromLanes; cell 189. Must agree with intConstant240 in values().
     */
    private static int intConstant187() {
        ConstantLinkage linked = ConstantLinkage.cells.get(189);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(189,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 3782455084686067565L, -878425427), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(189, null, error).get();
        }
    }

    /**
     * Index for lane62 in fromLanes; cell 190. values() uses intConstant123 for lane62.
     */
    private static int intConstant188() {
        ConstantLinkage linked = ConstantLinkage.cells.get(190);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(190,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 5798559674990444780L, 102742141), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(190, null, error).get();
        }
    }

    /**
     * Index fromLanes reads lane64 from; cell 191. Pairs with intConstant242 in values().
     */
    private static int intConstant189() {
        ConstantLinkage linked = ConstantLinkage.cells.get(191);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(191,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 4271165889907552849L, -432732270), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(191, null, error).get();
        }
    }

    /**
     * Index for lane65 in fromLanes; cell 192. Must agree with intConstant243 in values().
     */
    private static int intConstant190() {
        ConstantLinkage linked = ConstantLinkage.cells.get(192);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(192,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 8566852103264385405L, 1669673346), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(192, null, error).get();
        }
    }

    /**
     * Index for lane66 in fromLanes; cell 193. values() uses intConstant131 for lane66.
     */
    private static int intConstant191() {
        ConstantLinkage linked = ConstantLinkage.cells.get(193);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(193,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -4457421746192340947L, -367291390), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(193, null, error).get();
        }
    }

    /**
     * Index fromLanes reads lane68 from; cell 194. Pairs with intConstant245 in values().
     */
    private static int intConstant192() {
        ConstantLinkage linked = ConstantLinkage.cells.get(194);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(194,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 3073216599323403464L, 1359375979), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(194, null, error).get();
        }
    }

    /**
     * Index for lane69 in fromLanes; cell 195. Must agree with intConstant246 in values().
     */
    private static int intConstant193() {
        ConstantLinkage linked = ConstantLinkage.cells.get(195);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(195,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 4599280513048469149L, 105425568), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(195, null, error).get();
        }
    }

    /**
     * Index for lane70 in fromLanes, the last accessor fromLanes calls before lane71 reuses
     * intConstant141; cell 196. values() uses intConstant139 for lane70.
     */
    private static int intConstant194() {
        ConstantLinkage linked = ConstantLinkage.cells.get(196);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(196,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -6619499398346050331L, -1431723737), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(196, null, error).get();
        }
    }

    /**
     * Length of the array values() returns, and so the loop bound in add, subtract and max; cell
     * 197, filled on the first values() call. It must exceed every index values() writes.
     */
    private static int intConstant195() {
        ConstantLinkage linked = ConstantLinkage.cells.get(197);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(197,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 6818017158450188140L, 73831256), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(197, null, error).get();
        }
    }

    /**
     * Index values() writes lane3 to; cell 198, first resolved on the first values() call.
     * fromLanes reads lane3 through intConstant5, so the two must agree.
     */
    private static int intConstant196() {
        ConstantLinkage linked = ConstantLinkage.cells.get(198);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(198,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 324057221216914523L, 1805606989), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(198, null, error).get();
        }
    }

    /**
     * Index values() writes lane4 to; cell 199. fromLanes reads lane4 through intConstant144.
     */
    private static int intConstant197() {
        ConstantLinkage linked = ConstantLinkage.cells.get(199);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(199,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 4015594337257677589L, -1604628016), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(199, null, error).get();
        }
    }

    /**
     * Position of lane5 in the values() array; cell 200. Pairs with intConstant145 in fromLanes.
     */
    private static int intConstant198() {
        ConstantLinkage linked = ConstantLinkage.cells.get(200);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(200,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 9146131876146836323L, -1360816257), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(200, null, error).get();
        }
    }

    /**
     * Index values() writes lane7 to; cell 201. fromLanes reads lane7 through intConstant13.
     */
    private static int intConstant199() {
        ConstantLinkage linked = ConstantLinkage.cells.get(201);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(201,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 3930315208908636987L, -616041818), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(201, null, error).get();
        }
    }

    /**
     * Index values() writes lane8 to; cell 202. Pairs with intConstant147 in fromLanes.
     */
    private static int intConstant200() {
        ConstantLinkage linked = ConstantLinkage.cells.get(202);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(202,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -5893985281418206368L, 1906550803), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(202, null, error).get();
        }
    }

    /**
     * Position of lane9 in the values() array; cell 203. Must agree with intConstant148 in
     * fromLanes.
     */
    private static int intConstant201() {
        ConstantLinkage linked = ConstantLinkage.cells.get(203);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(203,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -5936913136545150539L, 1937595480), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(203, null, error).get();
        }
    }

    /**
     * Index values() writes lane11 to; cell 204. fromLanes reads lane11 through intConstant21.
     */
    private static int intConstant202() {
        ConstantLinkage linked = ConstantLinkage.cells.get(204);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(204,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -3706514593766699652L, -2038467995), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(204, null, error).get();
        }
    }

    /**
     * Index values() writes lane12 to; cell 205. Pairs with intConstant150 in fromLanes.
     */
    private static int intConstant203() {
        ConstantLinkage linked = ConstantLinkage.cells.get(205);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(205,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -7429461342566658417L, 831751434), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(205, null, error).get();
        }
    }

    /**
     * Position of lane13 in the values() array; cell 206. Must agree with intConstant151 in
     * fromLanes.
     */
    private static int intConstant204() {
        ConstantLinkage linked = ConstantLinkage.cells.get(206);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(206,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -985768159976456860L, -1081393588), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(206, null, error).get();
        }
    }

    /**
     * Index values() writes lane15 to; cell 207. fromLanes reads lane15 through intConstant29.
     */
    private static int intConstant205() {
        ConstantLinkage linked = ConstantLinkage.cells.get(207);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(207,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 5278657387242791235L, 423028371), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(207, null, error).get();
        }
    }

    /**
     * Index values() writes lane16 to; cell 208. Pairs with intConstant153 in fromLanes.
     */
    private static int intConstant206() {
        ConstantLinkage linked = ConstantLinkage.cells.get(208);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(208,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -2719986987320992600L, 2040431387), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(208, null, error).get();
        }
    }

    /**
     * Position of lane17 in the values() array; cell 209. Must agree with intConstant154 in
     * fromLanes.
     */
    private static int intConstant207() {
        ConstantLinkage linked = ConstantLinkage.cells.get(209);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(209,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 201005007465602946L, -1640054021), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(209, null, error).get();
        }
    }

    /**
     * Index values() writes lane19 to; cell 210. fromLanes reads lane19 through intConstant37.
     */
    private static int intConstant208() {
        ConstantLinkage linked = ConstantLinkage.cells.get(210);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(210,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 2516154071048788913L, -1928366159), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(210, null, error).get();
        }
    }

    /**
     * Index values() writes lane20 to; cell 211. Pairs with intConstant156 in fromLanes.
     */
    private static int intConstant209() {
        ConstantLinkage linked = ConstantLinkage.cells.get(211);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(211,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -3590736456357475435L, 1263476866), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(211, null, error).get();
        }
    }

    /**
     * Position of lane21 in the values() array; cell 212. Must agree with intConstant157 in
     * fromLanes.
     */
    private static int intConstant210() {
        ConstantLinkage linked = ConstantLinkage.cells.get(212);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(212,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 1701265243965990307L, 1257866408), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(212, null, error).get();
        }
    }

    /**
     * Index values() writes lane23 to; cell 213. fromLanes reads lane23 through intConstant45.
     */
    private static int intConstant211() {
        ConstantLinkage linked = ConstantLinkage.cells.get(213);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(213,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -1949528873500284221L, 2050295006), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(213, null, error).get();
        }
    }

    /**
     * Index values() writes lane24 to; cell 214. Pairs with intConstant159 in fromLanes.
     */
    private static int intConstant212() {
        ConstantLinkage linked = ConstantLinkage.cells.get(214);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(214,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -7667390126769511651L, -151011608), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(214, null, error).get();
        }
    }

    /**
     * Position of lane25 in the values() array; cell 215. Must agree with intConstant160 in
     * fromLanes.
     */
    private static int intConstant213() {
        ConstantLinkage linked = ConstantLinkage.cells.get(215);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(215,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -272752740308289155L, -101238950), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(215, null, error).get();
        }
    }

    /**
     * Index values() writes lane27 to; cell 216. fromLanes reads lane27 through intConstant53.
     */
    private static int intConstant214() {
        ConstantLinkage linked = ConstantLinkage.cells.get(216);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(216,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 5989559803156228937L, -291649076), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(216, null, error).get();
        }
    }

    /**
     * Index values() writes lane28 to; cell 217. Pairs with intConstant162 in fromLanes.
     */
    private static int intConstant215() {
        ConstantLinkage linked = ConstantLinkage.cells.get(217);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(217,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -9027518715651288023L, 1198233594), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(217, null, error).get();
        }
    }

    /**
     * Position of lane29 in the values() array; cell 218. Must agree with intConstant163 in
     * fromLanes.
     */
    private static int intConstant216() {
        ConstantLinkage linked = ConstantLinkage.cells.get(218);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(218,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -3571435642404731419L, 807239829), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(218, null, error).get();
        }
    }

    /**
     * Index values() writes lane31 to; cell 219. fromLanes reads lane31 through intConstant61.
     */
    private static int intConstant217() {
        ConstantLinkage linked = ConstantLinkage.cells.get(219);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(219,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -6344295592510579380L, 1559294782), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(219, null, error).get();
        }
    }

    /**
     * Index values() writes lane32 to; cell 220. Pairs with intConstant165 in fromLanes.
     */
    private static int intConstant218() {
        ConstantLinkage linked = ConstantLinkage.cells.get(220);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(220,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 8904403228144761818L, 1741856230), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(220, null, error).get();
        }
    }

    /**
     * Position of lane33 in the values() array; cell 221. Must agree with intConstant166 in
     * fromLanes.
     */
    private static int intConstant219() {
        ConstantLinkage linked = ConstantLinkage.cells.get(221);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(221,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -8813986693139937648L, 1082578140), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(221, null, error).get();
        }
    }

    /**
     * Index values() writes lane35 to; cell 222. fromLanes reads lane35 through intConstant69.
     */
    private static int intConstant220() {
        ConstantLinkage linked = ConstantLinkage.cells.get(222);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(222,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -8913721793869169015L, 1271137397), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(222, null, error).get();
        }
    }

    /**
     * Index values() writes lane36 to; cell 223. Pairs with intConstant168 in fromLanes.
     */
    private static int intConstant221() {
        ConstantLinkage linked = ConstantLinkage.cells.get(223);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(223,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -5907833033776163930L, 414756257), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(223, null, error).get();
        }
    }

    /**
     * Position of lane37 in the values() array; cell 224. Must agree with intConstant169 in
     * fromLanes.
     */
    private static int intConstant222() {
        ConstantLinkage linked = ConstantLinkage.cells.get(224);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(224,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -1655475328758487423L, -767316987), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(224, null, error).get();
        }
    }

    /**
     * Index values() writes lane39 to; cell 225. fromLanes reads lane39 through intConstant77.
     */
    private static int intConstant223() {
        ConstantLinkage linked = ConstantLinkage.cells.get(225);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(225,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 609354744035637119L, -1920953684), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(225, null, error).get();
        }
    }

    /**
     * Index values() writes lane40 to; cell 226. Pairs with intConstant171 in fromLanes.
     */
    private static int intConstant224() {
        ConstantLinkage linked = ConstantLinkage.cells.get(226);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(226,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -7076872015405416126L, 1571761045), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(226, null, error).get();
        }
    }

    /**
     * Position of lane41 in the values() array; cell 227. Must agree with intConstant172 in
     * fromLanes.
     */
    private static int intConstant225() {
        ConstantLinkage linked = ConstantLinkage.cells.get(227);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(227,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -353105709661293037L, 1028141568), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(227, null, error).get();
        }
    }

    /**
     * Index values() writes lane43 to; cell 228. fromLanes reads lane43 through intConstant85.
     */
    private static int intConstant226() {
        ConstantLinkage linked = ConstantLinkage.cells.get(228);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(228,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 3729807472510830252L, -570714342), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(228, null, error).get();
        }
    }

    /**
     * Index values() writes lane44 to; cell 229. Pairs with intConstant174 in fromLanes.
     */
    private static int intConstant227() {
        ConstantLinkage linked = ConstantLinkage.cells.get(229);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(229,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -1299893152088948785L, -206784755), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(229, null, error).get();
        }
    }

    /**
     * Position of lane45 in the values() array; cell 230. Must agree with intConstant175 in
     * fromLanes.
     */
    private static int intConstant228() {
        ConstantLinkage linked = ConstantLinkage.cells.get(230);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(230,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -8188958199019248955L, -483150780), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(230, null, error).get();
        }
    }

    /**
     * Index values() writes lane47 to; cell 231. fromLanes reads lane47 through intConstant93.
     */
    private static int intConstant229() {
        ConstantLinkage linked = ConstantLinkage.cells.get(231);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(231,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -2076401179097178639L, 1523605720), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(231, null, error).get();
        }
    }

    /**
     * Index values() writes lane48 to; cell 232. Pairs with intConstant177 in fromLanes.
     */
    private static int intConstant230() {
        ConstantLinkage linked = ConstantLinkage.cells.get(232);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(232,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 5776802926571701914L, 2061639793), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(232, null, error).get();
        }
    }

    /**
     * Position of lane49 in the values() array; cell 233. Must agree with intConstant178 in
     * fromLanes.
     */
    private static int intConstant231() {
        ConstantLinkage linked = ConstantLinkage.cells.get(233);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(233,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 4210810629960546303L, 1653678376), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(233, null, error).get();
        }
    }

    /**
     * Index values() writes lane51 to; cell 234. fromLanes reads lane51 through intConstant101.
     */
    private static int intConstant232() {
        ConstantLinkage linked = ConstantLinkage.cells.get(234);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(234,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 1606862223100307733L, 247763695), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(234, null, error).get();
        }
    }

    /**
     * Index values() writes lane52 to; cell 235. Pairs with intConstant180 in fromLanes.
     */
    private static int intConstant233() {
        ConstantLinkage linked = ConstantLinkage.cells.get(235);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(235,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 494176732154148864L, 1685476509), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(235, null, error).get();
        }
    }

    /**
     * Position of lane53 in the values() array; cell 236. Must agree with intConstant181 in
     * fromLanes.
     */
    private static int intConstant234() {
        ConstantLinkage linked = ConstantLinkage.cells.get(236);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(236,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -1134884122617101421L, -1117580029), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(236, null, error).get();
        }
    }

    /**
     * Index values() writes lane55 to; cell 237. fromLanes reads lane55 through intConstant109.
     */
    private static int intConstant235() {
        ConstantLinkage linked = ConstantLinkage.cells.get(237);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(237,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 8244999225331617871L, 1059760836), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(237, null, error).get();
        }
    }

    /**
     * Index values() writes lane56 to; cell 238. Pairs with intConstant183 in fromLanes.
     */
    private static int intConstant236() {
        ConstantLinkage linked = ConstantLinkage.cells.get(238);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(238,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -6113351030105444793L, 1600148375), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(238, null, error).get();
        }
    }

    /**
     * Position of lane57 in the values() array; cell 239. Must agree with intConstant184 in
     * fromLanes.
     */
    private static int intConstant237() {
        ConstantLinkage linked = ConstantLinkage.cells.get(239);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(239,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 1621045907634393916L, -926490589), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(239, null, error).get();
        }
    }

    /**
     * Index values() writes lane59 to; cell 240. fromLanes reads lane59 through intConstant117.
     */
    private static int intConstant238() {
        ConstantLinkage linked = ConstantLinkage.cells.get(240);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(240,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -2435519808663412752L, 1856269296), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(240, null, error).get();
        }
    }

    /**
     * Index values() writes lane60 to; cell 241. Pairs with intConstant186 in fromLanes.
     */
    private static int intConstant239() {
        ConstantLinkage linked = ConstantLinkage.cells.get(241);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(241,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -8533108594744687082L, -793298164), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(241, null, error).get();
        }
    }

    /**
     * Position of lane61 in the values() array; cell 242. Must agree with intConstant187 in
     * fromLanes.
     */
    private static int intConstant240() {
        ConstantLinkage linked = ConstantLinkage.cells.get(242);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(242,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -1184162207784428639L, 999538674), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(242, null, error).get();
        }
    }

    /**
     * Index values() writes lane63 to; cell 243. fromLanes reads lane63 through intConstant125.
     */
    private static int intConstant241() {
        ConstantLinkage linked = ConstantLinkage.cells.get(243);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(243,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 7174151629828194889L, 1594346340), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(243, null, error).get();
        }
    }

    /**
     * Index values() writes lane64 to; cell 244. Pairs with intConstant189 in fromLanes.
     */
    private static int intConstant242() {
        ConstantLinkage linked = ConstantLinkage.cells.get(244);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(244,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 7295601568963996762L, 1816493792), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(244, null, error).get();
        }
    }

    /**
     * Position of lane65 in the values() array; cell 245. Must agree with intConstant190 in
     * fromLanes.
     */
    private static int intConstant243() {
        ConstantLinkage linked = ConstantLinkage.cells.get(245);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(245,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 2731409627754478830L, 1332283048), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(245, null, error).get();
        }
    }

    /**
     * Index values() writes lane67 to; cell 246. fromLanes reads lane67 through intConstant133.
     */
    private static int intConstant244() {
        ConstantLinkage linked = ConstantLinkage.cells.get(246);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(246,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 5171148098620109808L, -444931788), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(246, null, error).get();
        }
    }

    /**
     * Index values() writes lane68 to; cell 247. Pairs with intConstant192 in fromLanes.
     */
    private static int intConstant245() {
        ConstantLinkage linked = ConstantLinkage.cells.get(247);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(247,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 4813986448723837683L, 1667213411), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(247, null, error).get();
        }
    }

    /**
     * Position of lane69 in the values() array; cell 248. Must agree with intConstant193 in
     * fromLanes.
     */
    private static int intConstant246() {
        ConstantLinkage linked = ConstantLinkage.cells.get(248);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(248,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, -2333283383874257169L, 1813162296), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(248, null, error).get();
        }
    }

    /**
     * Index values() writes lane71 to, held in cell 249, the last cell of the 250-cell array;
     * fromLanes reads lane71 through intConstant141, so the two must agree.
     */
    private static int intConstant247() {
        ConstantLinkage linked = ConstantLinkage.cells.get(249);
        if (linked != null) return (int) linked.get();
        try {
            return (int) ConstantLinkage.keep(249,
                    ConstantLinkage.constant(intBootstrap(),
                            MethodHandles.lookup(), "", int.class, 6304254105872907996L, 683924301), null).get();
        } catch (LinkageError error) {
            return (int) ConstantLinkage.keep(249, null, error).get();
        }
    }
}
