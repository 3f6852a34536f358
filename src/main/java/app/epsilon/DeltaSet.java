package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import lombok.Generated;

public final class DeltaSet implements Cloneable {

    private Set entries = Set.of();   // current values: negated ones dropped, added ones kept
    private Set pending = Set.of();   // entries as of last resolve, plus values added since
    private Set overrides = Set.of(); // values merged from pending on rebuild
    private boolean needsRebuild;
    private boolean resolved;
    private boolean active = true;

    // Removes denied values and adds allowed ones; a valid update is a full reset and starts from an empty set.
    void update(FilteredSets filtered, StepCounter stats) {
        StateFlag.record(stats, entries.size() + pending.size() + filtered.denied().size() + filtered.allowed().size());
        var newEntries = filtered.valid() ? new HashSet<>() : new HashSet<>(entries);
        newEntries.removeAll(filtered.denied());
        newEntries.addAll(filtered.allowed());
        entries = Set.copyOf(newEntries);
        var newPending = filtered.valid() ? new HashSet<>() : new HashSet<>(pending);
        newPending.addAll(filtered.allowed());
        pending = Set.copyOf(newPending);
        if (entries.isEmpty()) {
            active = true;
        }
    }

    // Forces next resolve() to rebuild.
    void markDirty() {
        needsRebuild = true;
    }

    // Returns a constant message when the property is in neither set, null otherwise
    public String lookup(String property) {
        boolean needsOverride = overrides.contains(property);
        if (!needsOverride && !pending.contains(property)) {
            return constantString4();
        }
        if (!needsOverride) {  // in pending only
            overrides = Set.of();
        }
        resolved = true;
        return null;
    }

    // Merges pending values into overrides when dirty, otherwise clears overrides;
    // then starts the next pending set from the current entries.
    public String resolve(StepCounter stats) {
        if (!resolved && !active) {
            return constantString5();
        }
        if (needsRebuild) {
            StateFlag.record(stats, overrides.size() + pending.size());
            Set merged = new HashSet<>(overrides);
            merged.addAll(pending);
            overrides = Set.copyOf(merged);
            needsRebuild = false;
            if (entries.isEmpty()) {
                active = true;
                pending = entries;
                return null;
            }
        } else {
            overrides = Set.of();
            resolved = false;
            active = entries.isEmpty();
        }
        pending = entries;
        return null;
    }

    DeltaSet copy() {
        try {
            return (DeltaSet) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof final DeltaSet other)) return false;
        if (this.needsRebuild != other.needsRebuild) return false;
        if (this.resolved != other.resolved) return false;
        if (this.active != other.active) return false;
        final Object this$entries = this.entries;
        final Object other$entries = other.entries;
        if (this$entries == null ? other$entries != null : !this$entries.equals(other$entries)) return false;
        final Object this$pending = this.pending;
        final Object other$pending = other.pending;
        if (this$pending == null ? other$pending != null : !this$pending.equals(other$pending)) return false;
        final Object this$overrides = this.overrides;
        final Object other$overrides = other.overrides;
        return this$overrides == null ? other$overrides == null : this$overrides.equals(other$overrides);
    }

    @Override
    @Generated
    public int hashCode() {
        final int PRIME = constantInt6();
        var result = 1 * constantInt7();
        result = (result + (needsRebuild ? constantInt8() : constantInt9())) * constantInt10();
        result = (result + (resolved ? constantInt11() : constantInt12())) * constantInt7() + (active ? constantInt8() : constantInt12());
        final Object $entries = this.entries;
        result = result * constantInt10() + ($entries == null ? constantInt13() : $entries.hashCode());
        final Object $pending = this.pending;
        result = result * constantInt10() + ($pending == null ? constantInt14() : $pending.hashCode());
        final Object $overrides = this.overrides;
        result = result * PRIME + ($overrides == null ? constantInt13() : $overrides.hashCode());
        return result;
    }
    private static final class LinkCell {

        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(17);

        final Object value;

        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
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
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static MethodHandle intBootstrap() {
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", intBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType intBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String constantString4() {
        LinkCell linked = LinkCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkCell.keep(5, LinkCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -2145553176), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle stringBootstrap() {
        LinkCell linked = LinkCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkCell.keep(6, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(6, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String constantString5() {
        LinkCell linked = LinkCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkCell.keep(7, LinkCell.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1542958634), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    private static int constantInt6() {
        LinkCell linked = LinkCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkCell.keep(8, LinkCell.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, -2921909732653852095L, 2025808267), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt7() {
        LinkCell linked = LinkCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkCell.keep(9, LinkCell.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, 896850267359317256L, -979059711), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt8() {
        LinkCell linked = LinkCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkCell.keep(10, LinkCell.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, 8707103259433038461L, 2026762602), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt9() {
        LinkCell linked = LinkCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkCell.keep(11, LinkCell.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, -8829208561616908993L, 225750624), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt10() {
        LinkCell linked = LinkCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkCell.keep(12, LinkCell.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, -8271834472310686103L, -798653443), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt11() {
        LinkCell linked = LinkCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkCell.keep(13, LinkCell.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, -2422269551474881180L, 1979617955), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt12() {
        LinkCell linked = LinkCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkCell.keep(14, LinkCell.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, -8462409219272951747L, 1369383928), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt13() {
        LinkCell linked = LinkCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkCell.keep(15, LinkCell.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, 571392821713494186L, 363522425), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt14() {
        LinkCell linked = LinkCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkCell.keep(16, LinkCell.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, 7455275955350051485L, 1381123289), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(16, null, error);
            }
        }
        return (int) linked.get();
    }
}
