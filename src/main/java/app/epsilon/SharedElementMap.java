/*
 * Keeps a map from int keys to PathElement values whose backing ValueMapView can be held by
 * several instances at once, with copy-on-write handled by a per-view version count. copy either
 * shares the view and raises its version, or deep-copies every entry through withPlacement when
 * shareCount is nonzero. Before writing to a shared view, a caller needs makeUnique, because
 * getMutable throws unless the version is 1. Each view caches an order-independent hash token that
 * writes and share clear and computeHash rebuilds. Numeric and string values come from lazily
 * resolved, cached Linkage cells.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;

final class SharedElementMap {
    /**
     * Null stands for an empty map. When not null, the view may also be referenced by other
     * instances, and its version rises by one for each extra holder made through copy.
     */
    private ValueMapView data;
    /**
     * Raised by share and lowered by unshare. While it is nonzero, copy deep-copies instead of
     * sharing, and computeHash leaves the cache unset. Being transient, Java serialization skips
     * it.
     */
    private transient int shareCount;

    /**
     * A null view yields null. Otherwise the boxed key is looked up in the view's map, which also
     * gives null for an absent key. When the method returns, the result is p on every path.
     */
    PathElement get(int i) {
        PathElement p;
        if (data == null) {
            if (constant0() == 0)
                while (constant1() != 0)
                    ;
            p = null;
        } else {
            p = (PathElement) data.map.get(i);
            if (constant2() != 0) return p;
        }
        while (constant3() != 0)
            ;
        return p;
    }

    /**
     * True only when a view exists and its map holds the key. A null view counts as empty.
     */
    boolean containsKey(int i) {
        boolean b;
        if (data != null && data.map.containsKey(i)) {
            if (constant0() == 0)
                while (constant1() != 0)
                    ;
            b = true;
        } else {
            b = false;
            if (constant2() != 0) return b;
        }
        while (constant3() != 0)
            ;
        return b;
    }

    /**
     * With no view this is an immutable empty list. Otherwise whatever the view's own values()
     * gives is returned unchanged.
     */
    Collection values() {
        Collection r;
        if (data == null) {
            if (constant0() == 0)
                while (constant2() != 0)
                    ;
            r = Collections.emptyList();
        } else {
            r = data.values();
            if (constant1() != 0) return r;
        }
        while (constant3() != 0)
            ;
        return r;
    }

    /**
     * The new instance always starts with shareCount 0. Example: with shareCount 0 and a view at
     * version 1, the result points at the same view, which goes to version 2, so neither map may
     * write until one calls makeUnique.
     */
    SharedElementMap copy(IdentityCache sc, StepCounter sr) {
        SharedElementMap result = new SharedElementMap();
        if (data == null) {
            if (constant0() == 0)
                while (constant1() != 0)
                    ;
            return result;
        }
        if (shareCount == 0) {
            if (constant3() == 0)
                while (constant1() != 0)
                    ;
            // Sharing the reference is cheap. The raised version is what later stops getMutable on
            // either holder from changing a view the other still sees.
            result.data = data;
            ++data.version;
        } else {
            // With shareCount nonzero, the entries are copied into a fresh view. The optional
            // counter is charged one addR unit per entry copied.
            result.data = new ValueMapView(copyEntries(sc));
            if (sr != null) {
                if (constant2() == 0)
                    while (constant0() != 0)
                        ;
                sr.addR(data.map.size());
                if (constant3() != 0) return result;
            }
        }
        while (constant2() != 0)
            ;
        return result;
    }

    /**
     * Returns true only when it swapped a shared view for a private copy. A null view, or a view
     * at version 1, returns false without copying. In the version-1 case the cached hash is still
     * cleared. Example: two maps sharing a view at version 2. After makeUnique on one, the old
     * view drops to version 1 and stays with the other map, and this map gets a new view.
     */
    boolean makeUnique(StepCounter sh) {
        if (data == null) {
            if (constant0() == 0)
                while (constant2() != 0)
                    ;
            return false;
        }
        if (data.version == 1) {
            if (constant2() == 0)
                while (constant1() != 0)
                    ;
            data.cacheReady = false;
            return false;
        }
        // One cache, built from sh, serves every entry of this copy, so withPlacement calls can
        // share state across entries.
        IdentityCache sc = new IdentityCache(sh);
        Map map = new HashMap();
        data.map.forEach((BiConsumer<Integer, PathElement>) (k, v) -> map.put(k, v.withPlacement(sc)));
        // The old view's version is lowered before the field is overwritten, because afterwards
        // this map holds no reference to it and the count could no longer be corrected.
        --data.version;
        data = new ValueMapView(map);
        if (sh != null) {
            if (constant3() == 0)
                while (constant0() != 0)
                    ;
            // The counter is charged one addR unit per entry copied, matching the charge made in
            // copy.
            sh.addR(map.size());
            if (constant3() != 0) return true;
        }
        while (constant1() != 0)
            ;
        return true;
    }

    /**
     * Builds a new HashMap with every value passed through withPlacement, using the single cache
     * sc for all entries. Reads data, so it needs a non-null view.
     */
    private Map copyEntries(IdentityCache sc) {
        HashMap map = new HashMap();
        data.map.forEach((BiConsumer<Integer, PathElement>) (i, original) -> map.put(i, original.withPlacement(sc)));
        return map;
    }

    /**
     * Clears any cached hash on the current view. On each path that returns, shareCount is raised
     * once, so later copies deep-copy and computeHash stays idle until unshare brings the count
     * back to zero.
     */
    void share() {
        if (data != null) {
            if (constant0() == 0)
                while (constant2() != 0)
                    ;
            data.cacheReady = false;
            if (constant1() != 0) {
                ++shareCount;
                return;
            }
        }
        while (constant3() != 0)
            ;
        ++shareCount;
    }

    /**
     * No lower bound is checked, so calls must pair with share.
     */
    void unshare() {
        --shareCount;
    }

    /**
     * The key is e.getSeed(), so a second element with the same seed replaces the first. A view
     * created here still goes through getMutable, which throws IllegalStateException if its
     * version is not 1.
     */
    void put(PathElement e) {
        if (data == null) data = new ValueMapView(new HashMap());
        getMutable().map.put(e.getSeed(), e);
    }

    /**
     * Does nothing with no view. Removing the last entry leaves an empty view in place rather than
     * null.
     */
    void remove(int i) {
        if (data != null) getMutable().map.remove(i);
    }

    /**
     * Releases this map's hold on the view by lowering its version, so another holder may again
     * reach version 1 and write. This map then reads as empty.
     */
    void clear() {
        if (data != null) --data.version;
        data = null;
    }

    // Only a view held by this map alone may be changed.
    private ValueMapView getMutable() {
        if (data.version != 1) {
            if (constant0() == 0)
                while (constant3() != 0)
                    ;
            throw new IllegalStateException(constant4());
        }
        // Any caller about to write invalidates the cached hash token here, so hashesDiffer cannot
        // compare a stale value.
        data.cacheReady = false;
        return data;
    }

    /**
     * Returns 0 when both maps hold the same view, including both null, rather than that view's
     * size. Otherwise it returns the smaller of the two sizes, with a null view counting as 0.
     * Example: sizes 3 and 5 give 3, and one shared view of size 4 gives 0.
     */
    int commonSize(SharedElementMap that) {
        int size;
        if (data == that.data) {
            if (constant1() == 0)
                while (constant1() != 0)
                    ;
            size = 0;
        } else {
            Map mine;
            mineFound: {
                if (data == null) {
                    if (constant0() == 0)
                        while (constant0() != 0)
                            ;
                    mine = Map.of();
                } else {
                    mine = data.map;
                    if (constant3() != 0) break mineFound;
                }
                while (constant2() != 0)
                    ;
            }
            int mineSize = mine.size();
            Map theirs;
            theirsFound: {
                if (that.data == null) {
                    if (constant1() == 0)
                        while (constant2() != 0)
                            ;
                    theirs = Map.of();
                } else {
                    theirs = that.data.map;
                    if (constant2() != 0) break theirsFound;
                }
                while (constant3() != 0)
                    ;
            }
            size = Math.min(mineSize, theirs.size());
            if (constant3() != 0) return size;
        }
        while (constant0() != 0)
            ;
        return size;
    }

    // A missing view counts as having a ready hash with token 0.
    boolean hashesDiffer(SharedElementMap that) {
        boolean differ;
        decided: {
            if (data != that.data) {
                if (constant1() == 0)
                    while (constant3() != 0)
                        ;
                boolean ready;
                checked: {
                    if (data != null) {
                        if (!data.cacheReady) {
                            ready = false;
                            break checked;
                        }
                        if (constant2() != 0) {
                            ready = true;
                            break checked;
                        }
                    }
                    while (constant0() != 0)
                        ;
                    ready = true;
                }
                if (ready) {
                    boolean thatReady;
                    thatChecked: {
                        if (that.data != null) {
                            if (constant1() == 0)
                                while (constant1() != 0)
                                    ;
                            if (!that.data.cacheReady) {
                                thatReady = false;
                                break thatChecked;
                            }
                            if (constant0() != 0) {
                                thatReady = true;
                                break thatChecked;
                            }
                        }
                        while (constant2() != 0)
                            ;
                        thatReady = true;
                    }
                    if (thatReady) {
                        int token = data == null ? 0 : data.cacheToken;
                        int thatToken;
                        if (that.data == null) {
                            if (constant3() == 0)
                                while (constant2() != 0)
                                    ;
                            thatToken = 0;
                        } else
                            thatToken = that.data.cacheToken;
                        if (token != thatToken) {
                            differ = true;
                            break decided;
                        }
                    }
                }
            }
            differ = false;
            if (constant3() != 0) return differ;
        }
        while (constant0() != 0)
            ;
        return differ;
    }

    /**
     * Same view, including both null, means nothing to rebuild. Otherwise each side rebuilds its
     * own token, charging the same counter, so hashesDiffer can then compare them.
     */
    void updateHashes(SharedElementMap that, StepCounter sh) {
        if (data == that.data) {
            if (constant1() == 0)
                while (constant0() != 0)
                    ;
            return;
        }
        computeHash(sh);
        that.computeHash(sh);
    }

    /**
     * Rebuilds the token only when a view exists, its cache is not ready, and shareCount is 0. In
     * any other case nothing changes. The counter is charged one addS unit per entry hashed.
     */
    private void computeHash(StepCounter sh) {
        boolean ready;
        checked: {
            if (data != null) {
                if (constant3() == 0)
                    while (constant2() != 0)
                        ;
                if (!data.cacheReady) {
                    ready = false;
                    if (constant1() != 0) break checked;
                } else
                    ready = true;
            } else
                ready = true;
            while (constant3() != 0)
                ;
        }
        if (!ready) {
            if (constant3() == 0)
                while (constant0() != 0)
                    ;
            if (shareCount == 0) {
                int h = 0;
                for (Map.Entry e : (Set<Map.Entry>) data.map.entrySet()) {
                    // Each entry combines its key with the element's positionHash through mixHash
                    // before being scrambled.
                    int eh = mixHash((Integer) e.getKey(), ((PathElement) e.getValue()).positionHash());
                    // Two shift-xor-multiply rounds followed by a final shift-xor spread the entry
                    // bits, using the values from the constant cells.
                    eh = (eh ^ eh >>> constant5()) * constant6();
                    eh = (eh ^ eh >>> constant7()) * constant8();
                    // Entry hashes are summed with wrapping int overflow. Addition does not depend
                    // on order, so HashMap iteration order cannot change the token.
                    h += eh ^ eh >>> constant5();
                }
                if (sh != null) {
                    if (constant0() == 0)
                        while (constant1() != 0)
                            ;
                    sh.addS(data.map.size());
                    if (constant0() != 0) {
                        data.cacheToken = h;
                        data.cacheReady = true;
                        return;
                    }
                }
                while (constant2() != 0)
                    ;
                // The token and the ready flag are set together, so a ready view never carries an
                // old token.
                data.cacheToken = h;
                data.cacheReady = true;
                return;
            }
            if (constant3() != 0) return;
        }
        while (constant2() != 0)
            ;
    }

    /**
     * Rotates the key left, xors it with the element hash, and multiplies by a constant. The
     * result feeds the per-entry scrambling in computeHash.
     */
    static int mixHash(int pos, int eph) {
        return (Integer.rotateLeft(pos, constant9()) ^ eph) * constant10();
    }

    /**
     * Sharing the same view, or both having null views, means equal. Otherwise the maps' own
     * equals decides, with a null view treated as an empty map, so an empty view equals a null
     * one. shareCount and cache state play no part.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof SharedElementMap) {
            if (constant0() == 0)
                while (constant3() != 0)
                    ;
            SharedElementMap that = (SharedElementMap) o;
            if (data != that.data) {
                Map mine;
                mineFound: {
                    if (data == null) {
                        if (constant2() == 0)
                            while (constant2() != 0)
                                ;
                        mine = Map.of();
                    } else {
                        mine = data.map;
                        if (constant0() != 0) break mineFound;
                    }
                    while (constant3() != 0)
                        ;
                }
                Map theirs;
                theirsFound: {
                    if (that.data == null) {
                        if (constant2() == 0)
                            while (constant0() != 0)
                                ;
                        theirs = Map.of();
                    } else {
                        theirs = that.data.map;
                        if (constant1() != 0) break theirsFound;
                    }
                    while (constant1() != 0)
                        ;
                }
                if (!mine.equals(theirs)) return false;
                if (constant3() != 0) return true;
            }
            while (constant1() != 0)
                ;
            return true;
        }
        return false;
    }

    /**
     * Follows the same null-as-empty rule as equals, so instances that are equal hash alike: a
     * null view and an empty view both give the hash of an empty map.
     */
    @Override
    public int hashCode() {
        Map map;
        if (data == null) {
            if (constant0() == 0)
                while (constant2() != 0)
                    ;
            map = Map.of();
        } else {
            map = data.map;
            if (constant1() != 0) return map.hashCode();
        }
        while (constant3() != 0)
            ;
        return map.hashCode();
    }

    /**
     * On first use, calls the bootstrap from handle0 and stores the resulting value, or the
     * LinkageError it raised, in cell 0. Later calls reuse the stored result, rethrowing a stored
     * error each time.
     */
    private static int constant0() {
        Linkage site = Linkage.cells.get(0);
        if (site == null) {
            try {
                site =
                        Linkage.keep(0, Linkage.constant(handle0(), MethodHandles.lookup(), "", int.class, 2294095198817608694L, -864452949), null);
            } catch (LinkageError e) {
                site = Linkage.keep(0, null, e);
            }
        }
        // The stored value is an Integer, and this cast unboxes it.
        return (int) site.get();
    }

    /**
     * Resolves the static method a on Bootstraps with type0 and caches the handle in cell 1. A
     * reflective failure is cached as the matching LinkageError from failure.
     */
    private static MethodHandle handle0() {
        Linkage site = Linkage.cells.get(1);
        if (site == null) {
            try {
                site = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", type0()), null);
            } catch (ReflectiveOperationException e) {
                site = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                site = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) site.get();
    }

    /**
     * The bootstrap shape is (Lookup, String, Class, long, int) returning Object, matching the
     * argument lists the int constant methods pass.
     */
    private static MethodType type0() {
        Class<?>[] type = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, type);
    }

    /**
     * Same lazy pattern as constant0, stored in cell 2.
     */
    private static int constant1() {
        Linkage site = Linkage.cells.get(2);
        if (site == null) {
            try {
                site =
                        Linkage.keep(2, Linkage.constant(handle0(), MethodHandles.lookup(), "", int.class, 6177185806995793430L, -89850394), null);
            } catch (LinkageError e) {
                site = Linkage.keep(2, null, e);
            }
        }
        return (int) site.get();
    }

    /**
     * Same lazy pattern, stored in cell 3.
     */
    private static int constant2() {
        Linkage site = Linkage.cells.get(3);
        if (site == null) {
            try {
                site =
                        Linkage.keep(3, Linkage.constant(handle0(), MethodHandles.lookup(), "", int.class, 555330779007568683L, 209707577), null);
            } catch (LinkageError e) {
                site = Linkage.keep(3, null, e);
            }
        }
        return (int) site.get();
    }

    /**
     * Same lazy pattern, stored in cell 4.
     */
    private static int constant3() {
        Linkage site = Linkage.cells.get(4);
        if (site == null) {
            try {
                site =
                        Linkage.keep(4, Linkage.constant(handle0(), MethodHandles.lookup(), "", int.class, 4135258371495157754L, -856674306), null);
            } catch (LinkageError e) {
                site = Linkage.keep(4, null, e);
            }
        }
        return (int) site.get();
    }

    /**
     * A String value built through handle1 and kept in cell 5. It serves as the message of the
     * IllegalStateException from getMutable.
     */
    private static String constant4() {
        Linkage site = Linkage.cells.get(5);
        if (site == null) {
            try {
                site =
                        Linkage.keep(5, Linkage.constant(handle1(), MethodHandles.lookup(), "", String.class, "", -1606818959), null);
            } catch (LinkageError e) {
                site = Linkage.keep(5, null, e);
            }
        }
        return (String) site.get();
    }

    /**
     * Like handle0, but looks up the overload described by type1 and caches it in cell 6.
     */
    private static MethodHandle handle1() {
        Linkage site = Linkage.cells.get(6);
        if (site == null) {
            try {
                site = Linkage.keep(6, MethodHandles.lookup().findStatic(Bootstraps.class, "a", type1()), null);
            } catch (ReflectiveOperationException e) {
                site = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                site = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) site.get();
    }

    /**
     * (Lookup, String, Class, String, int) returning String, the shape constant4 passes.
     */
    private static MethodType type1() {
        Class<?>[] type = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, type);
    }

    /**
     * Cell 7. Its value is the shift used twice in the per-entry scrambling of computeHash.
     */
    private static int constant5() {
        Linkage site = Linkage.cells.get(7);
        if (site == null) {
            try {
                site =
                        Linkage.keep(7, Linkage.constant(handle0(), MethodHandles.lookup(), "", int.class, 5540204002537154886L, -165822277), null);
            } catch (LinkageError e) {
                site = Linkage.keep(7, null, e);
            }
        }
        return (int) site.get();
    }

    /**
     * Cell 8, the first multiplier in computeHash's scrambling.
     */
    private static int constant6() {
        Linkage site = Linkage.cells.get(8);
        if (site == null) {
            try {
                site =
                        Linkage.keep(8, Linkage.constant(handle0(), MethodHandles.lookup(), "", int.class, 2701362321454712529L, -1792131426), null);
            } catch (LinkageError e) {
                site = Linkage.keep(8, null, e);
            }
        }
        return (int) site.get();
    }

    /**
     * Cell 9, the middle shift in computeHash's scrambling.
     */
    private static int constant7() {
        Linkage site = Linkage.cells.get(9);
        if (site == null) {
            try {
                site =
                        Linkage.keep(9, Linkage.constant(handle0(), MethodHandles.lookup(), "", int.class, -8301367831244187528L, -436249791), null);
            } catch (LinkageError e) {
                site = Linkage.keep(9, null, e);
            }
        }
        return (int) site.get();
    }

    /**
     * Cell 10, the second multiplier in computeHash's scrambling.
     */
    private static int constant8() {
        Linkage site = Linkage.cells.get(10);
        if (site == null) {
            try {
                site =
                        Linkage.keep(10, Linkage.constant(handle0(), MethodHandles.lookup(), "", int.class, -5039496940581269075L, 769102001), null);
            } catch (LinkageError e) {
                site = Linkage.keep(10, null, e);
            }
        }
        return (int) site.get();
    }

    /**
     * Cell 11, the rotate distance in mixHash.
     */
    private static int constant9() {
        Linkage site = Linkage.cells.get(11);
        if (site == null) {
            try {
                site =
                        Linkage.keep(11, Linkage.constant(handle0(), MethodHandles.lookup(), "", int.class, 7769674913631591902L, 1051487914), null);
            } catch (LinkageError e) {
                site = Linkage.keep(11, null, e);
            }
        }
        return (int) site.get();
    }

    /**
     * Cell 12, the multiplier in mixHash.
     */
    private static int constant10() {
        Linkage site = Linkage.cells.get(12);
        if (site == null) {
            try {
                site =
                        Linkage.keep(12, Linkage.constant(handle0(), MethodHandles.lookup(), "", int.class, 9114762019223421921L, 1971246824), null);
            } catch (LinkageError e) {
                site = Linkage.keep(12, null, e);
            }
        }
        return (int) site.get();
    }

    private static final class Linkage {
        /**
         * Thirteen slots, indexes 0 to 12, one per lazily resolved value or handle above. Each
         * slot holds either a value or an error.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result when threads race. Each caller then
            // reads back and uses that winner, so every thread sees one outcome per slot.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A failed resolution is rethrown on every later call rather than retried.
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap and accepts only a CallSite whose target type equals args[2].
         * Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                var result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters. Its result
         * passes through an identity handle of type args[2], so a value that cannot convert to
         * that type fails here.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: access to IllegalAccessError,
         * missing method or field to the corresponding error, and anything else to
         * IncompatibleClassChangeError. An existing LinkageError cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) failure = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) failure = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) failure = new NoSuchFieldError(e.getMessage());
            // The cause chain keeps the underlying cause when there is one, otherwise the
            // reflective exception itself.
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        /**
         * The generic cast lets any Throwable, checked ones included, be thrown without a throws
         * clause. The RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
