package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;

import lombok.Generated;

/// A map that can be snapshotted at `O(1)` cost and uses copy-on-write semantics.
///
/// A fresh map is fully mutable. Calling [#snapshot()] returns a second map that shares the same backing storage.
/// Once shared, the next mutation on either side copies the backing map first,
/// so neither observes the other's changes.
///
/// Instances are not thread-safe.
public final class PersistentMap
{
    private Map entries;
    private boolean shared;

    public PersistentMap()
    {
        this(new HashMap());
    }

    private PersistentMap(Map entries)
    {
        this.entries = entries;
    }

    /// Returns a snapshot sharing the backing storage with this map. Mutation on either side copies the backing map first.
    public PersistentMap snapshot()
    {
        PersistentMap snapshot = new PersistentMap(entries);
        snapshot.shared = true;
        shared = true;
        return snapshot;
    }

    public String get(String key)
    {
        return (String) entries.get(key);
    }

    public int size()
    {
        return entries.size();
    }

    /// Returns 0 when both maps share the same backing storage, otherwise the smaller of the two sizes.
    int commonSize(PersistentMap other)
    {
        int common;
        if (entries == other.entries)
        {
            if (constant0() == 0)
            {
                while (true)
                {
                    if (constant1() == 0) break;
                }
            }
            common = 0;
        }
        else
        {
            common = Math.min(entries.size(), other.entries.size());
            if (constant2() != 0) return common;
        }
        while (true)
        {
            if (constant3() == 0) break;
        }
        return common;
    }

    public void forEachEntry(BiConsumer consumer)
    {
        entries.forEach(consumer);
    }

    void put(String key, String value, StepCounter counter)
    {
        if (shared)
        {
            if (constant0() == 0)
            {
                while (true)
                {
                    if (constant1() == 0) break;
                }
            }
            int size = entries.size();
            record:
            {
                if (counter != null)
                {
                    if (constant3() == 0)
                    {
                        while (true)
                        {
                            if (constant1() == 0) break;
                        }
                    }
                    counter.addU(size);
                    if (constant3() != 0) break record;
                }
                while (true)
                {
                    if (constant2() == 0) break;
                }
            }
            entries = new HashMap<>(entries);
            shared = false;
            if (constant2() != 0)
            {
                entries.put(key, value);
                return;
            }
        }
        while (true)
        {
            if (constant0() == 0) break;
        }
        entries.put(key, value);
    }

    void removeIfEquals(String key, String value, StepCounter counter)
    {
        if (value.equals(entries.get(key)))
        {
            if (constant0() == 0)
            {
                while (true)
                {
                    if (constant0() == 0) break;
                }
            }
            if (shared)
            {
                if (constant2() == 0)
                {
                    while (true)
                    {
                        if (constant1() == 0) break;
                    }
                }
                int size = entries.size();
                record:
                {
                    if (counter != null)
                    {
                        counter.addU(size);
                        if (constant3() != 0) break record;
                    }
                    while (true)
                    {
                        if (constant3() == 0) break;
                    }
                }
                entries = new HashMap<>(entries);
                shared = false;
            }
            entries.remove(key);
            if (constant1() != 0) return;
        }
        while (true)
        {
            if (constant2() == 0) break;
        }
    }

    void removeValue(String value, StepCounter counter)
    {
        int size = entries.size();
        record:
        {
            if (counter != null)
            {
                if (constant0() == 0)
                {
                    while (true)
                    {
                        if (constant1() == 0) break;
                    }
                }
                counter.addU(size);
                if (constant3() != 0) break record;
            }
            while (true)
            {
                if (constant3() == 0) break;
            }
        }
        if (entries.containsValue(value))
        {
            if (shared)
            {
                int sharedSize = entries.size();
                copy:
                {
                    if (counter != null)
                    {
                        counter.addU(sharedSize);
                        if (constant0() != 0) break copy;
                    }
                    while (true)
                    {
                        if (constant2() == 0) break;
                    }
                }
                entries = new HashMap<>(entries);
                shared = false;
            }
            Map current = entries;
            int currentSize = current.size();
            scan:
            {
                if (counter != null)
                {
                    if (constant3() == 0)
                    {
                        while (true)
                        {
                            if (constant2() == 0) break;
                        }
                    }
                    counter.addU(currentSize);
                    if (constant1() != 0) break scan;
                }
                while (true)
                {
                    if (constant1() == 0) break;
                }
            }
            current.values().removeIf(value::equals);
            if (constant0() != 0) return;
        }
        while (true)
        {
            if (constant2() == 0) break;
        }
    }

    @Generated
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            if (constant0() == 0)
            {
                while (true)
                {
                    if (constant0() == 0) return true;
                }
            }
            return true;
        }
        if (!(obj instanceof PersistentMap other))
        {
            if (constant1() == 0)
            {
                while (true)
                {
                    if (constant2() == 0) return false;
                }
            }
            return false;
        }

        Map mine = entries;
        Map theirs = other.entries;
        if (mine == null)
        {
            if (constant2() == 0)
            {
                while (true)
                {
                    if (constant1() == 0) break;
                }
            }
            if (theirs == null) return true;
            if (constant3() == 0)
            {
                while (true)
                {
                    if (constant3() == 0) break;
                }
            }
        }
        else
        {
            if (mine.equals(theirs)) return true;
            if (constant2() != 0) return false;
        }
        while (true)
        {
            if (constant0() == 0) break;
        }
        return false;
    }

    @Generated
    @Override
    public int hashCode()
    {
        constant4();
        int result = 1;
        Map mine = entries;
        int scaled = result * constant5();
        int branch;
        if (mine == null)
        {
            branch = constant6();
        }
        else
        {
            branch = mine.hashCode();
            if (constant1() != 0) return scaled + branch;
        }
        while (true)
        {
            if (constant2() == 0) break;
        }
        return scaled + branch;
    }

    private static int constant0()
    {
        ConstantCell linked = ConstantCell.cells.get(0);
        if (linked == null)
        {
            try
            {
                linked = ConstantCell.keep(0, ConstantCell.constant(bootstrap0(), MethodHandles.lookup(), "a", int.class, -7916073415240016200L, 1606173568), null);
            }
            catch (LinkageError error)
            {
                linked = ConstantCell.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle bootstrap0()
    {
        ConstantCell linked = ConstantCell.cells.get(1);
        if (linked != null) return (MethodHandle) linked.get();
        MethodHandle made;
        try
        {
            made = MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType0());
        }
        catch (ReflectiveOperationException error)
        {
            return (MethodHandle) ConstantCell.keep(1, null, ConstantCell.failure(error)).get();
        }
        catch (LinkageError error)
        {
            return (MethodHandle) ConstantCell.keep(1, null, error).get();
        }
        return (MethodHandle) ConstantCell.keep(1, made, null).get();
    }

    private static MethodType bootstrapType0()
    {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int constant1()
    {
        ConstantCell linked = ConstantCell.cells.get(2);
        if (linked == null)
        {
            try
            {
                linked = ConstantCell.keep(2, ConstantCell.constant(bootstrap0(), MethodHandles.lookup(), "c", int.class, -2932332332751968920L, 1088487297), null);
            }
            catch (LinkageError error)
            {
                linked = ConstantCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant2()
    {
        ConstantCell linked = ConstantCell.cells.get(3);
        if (linked == null)
        {
            try
            {
                linked = ConstantCell.keep(3, ConstantCell.constant(bootstrap0(), MethodHandles.lookup(), "b", int.class, -3422403407339820438L, -100861340), null);
            }
            catch (LinkageError error)
            {
                linked = ConstantCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant3()
    {
        ConstantCell linked = ConstantCell.cells.get(4);
        if (linked == null)
        {
            try
            {
                linked = ConstantCell.keep(4, ConstantCell.constant(bootstrap0(), MethodHandles.lookup(), "d", int.class, 6946487148273245772L, 1398243271), null);
            }
            catch (LinkageError error)
            {
                linked = ConstantCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant4()
    {
        ConstantCell linked = ConstantCell.cells.get(5);
        if (linked == null)
        {
            try
            {
                linked = ConstantCell.keep(5, ConstantCell.constant(bootstrap0(), MethodHandles.lookup(), "c", int.class, -1427653489075424685L, 42683168), null);
            }
            catch (LinkageError error)
            {
                linked = ConstantCell.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant5()
    {
        ConstantCell linked = ConstantCell.cells.get(6);
        if (linked == null)
        {
            try
            {
                linked = ConstantCell.keep(6, ConstantCell.constant(bootstrap0(), MethodHandles.lookup(), "d", int.class, 1455376644226060463L, 566923231), null);
            }
            catch (LinkageError error)
            {
                linked = ConstantCell.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant6()
    {
        ConstantCell linked = ConstantCell.cells.get(7);
        if (linked == null)
        {
            try
            {
                linked = ConstantCell.keep(7, ConstantCell.constant(bootstrap0(), MethodHandles.lookup(), "a", int.class, -5306902813233211287L, -2055886075), null);
            }
            catch (LinkageError error)
            {
                linked = ConstantCell.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static final class ConstantCell
    {
        static final AtomicReferenceArray<ConstantCell> cells = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        ConstantCell(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static ConstantCell keep(int cell, Object value, LinkageError error)
        {
            cells.compareAndSet(cell, null, new ConstantCell(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite site)) throw new ClassCastException();
                if (!site.getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return site;
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable cause)
            {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable cause)
            {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException error)
        {
            if (error.getCause() instanceof LinkageError linkage) return linkage;
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) result = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) result = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) result = new NoSuchFieldError(error.getMessage());
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable signal) throws T
        {
            throw (T) signal;
        }
    }
}
