package app.epsilon;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntitySet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import lombok.Generated;

public final class EntitySetTable implements Element {
    static final EntitySetTable EMPTY = new EntitySetTable(Map.of(), List.of());

    final EntityMap mappings;

    final List entitySets;

    public EntitySetTable(Map values, List<MappedEntitySet> sets) {
        this.mappings = new EntityMap(values);
        this.entitySets = sets.stream()
            .map((set) -> new MappedEntitySet(set.getTagKey(), set.getEntities() == null ? null : List.copyOf(set.getEntities())))
            .toList();
    }

    @Generated
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            if (dynamicInt0() == 0) while (dynamicInt1() != 0);
            return true;
        }
        if (!(o instanceof EntitySetTable)) {
            if (dynamicInt2() == 0) while (dynamicInt2() != 0);
            return false;
        }
        EntitySetTable other = (EntitySetTable) o;
        EntityMap thisMappings = this.mappings;
        EntityMap otherMappings = other.mappings;
        if (thisMappings == null) {
            if (otherMappings != null) {
                if (dynamicInt3() == 0) while (dynamicInt3() != 0);
                while (dynamicInt2() != 0);
                return false;
            }
        } else if (!thisMappings.equals(otherMappings)) {
            if (dynamicInt3() != 0) return false;
            while (dynamicInt2() != 0);
            return false;
        }
        List thisEntitySets = this.entitySets;
        List otherEntitySets = other.entitySets;
        if (thisEntitySets == null) { if (dynamicInt1() == 0) while (dynamicInt0() != 0); if (otherEntitySets == null) return true; }
        else { if (thisEntitySets.equals(otherEntitySets))
            return true; if (dynamicInt0() != 0) return false; }
        while (dynamicInt1() != 0);
        return false;
    }

    // Lazily linked bootstrap results, cached once per cell.
    private static final class LinkCache {
        static final AtomicReferenceArray<LinkCache> cells = new AtomicReferenceArray<>(10);
        final Object value; final LinkageError error;
        LinkCache(Object value, LinkageError error) { this.value = value; this.error = error; }
        static LinkCache keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new LinkCache(value, error)); return cells.get(cell); }
        Object get() { if (error != null) { throw error; } return value; }
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try { Object made = bootstrap.invokeWithArguments(arguments); if (!(made instanceof CallSite)) { throw new ClassCastException(); } if (!((CallSite) made).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); } return made; }
            catch (Error error) { throw error; }
            catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); }
            catch (Error error) { throw error; }
            catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }
        static LinkageError failure(ReflectiveOperationException thrown) { if (thrown.getCause() instanceof LinkageError) { return (LinkageError) thrown.getCause(); } LinkageError error = new IncompatibleClassChangeError(thrown.getMessage()); if (thrown instanceof IllegalAccessException) { error = new IllegalAccessError(thrown.getMessage()); } if (thrown instanceof NoSuchMethodException) { error = new NoSuchMethodError(thrown.getMessage()); } if (thrown instanceof NoSuchFieldException) { error = new NoSuchFieldError(thrown.getMessage()); } error.initCause(thrown.getCause() == null ? thrown : thrown.getCause()); return error; }
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }

    private static int dynamicInt0() {
        LinkCache linked = LinkCache.cells.get(0);
        if (linked == null) { try { linked = LinkCache.keep(0, LinkCache.constant(dynamicHandle(), MethodHandles.lookup(), "a", int.class, 8005786594992016951L, 83946001), null); } catch (LinkageError error) { linked = LinkCache.keep(0, null, error); } }
        return (int) linked.get();
    }

    private static MethodHandle dynamicHandle() {
        LinkCache linked = LinkCache.cells.get(1);
        if (linked == null) { try { linked = LinkCache.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", dynamicType()), null); } catch (ReflectiveOperationException error) { linked = LinkCache.keep(1, null, LinkCache.failure(error)); } catch (LinkageError error) { linked = LinkCache.keep(1, null, error); } }
        return (MethodHandle) linked.get();
    }

    private static MethodType dynamicType() {
        java.lang.Class<?>[] parameters = new java.lang.Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = Class.class;
        parameters[3] = long.class;
        parameters[4] = int.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static int dynamicInt1() {
        LinkCache linked = LinkCache.cells.get(2);
        if (linked == null) { try { linked = LinkCache.keep(2, LinkCache.constant(dynamicHandle(), MethodHandles.lookup(), "c", int.class, 3640522223320148848L, -888932770), null); } catch (LinkageError error) { linked = LinkCache.keep(2, null, error); } }
        return (int) linked.get();
    }

    private static int dynamicInt2() {
        LinkCache linked = LinkCache.cells.get(3);
        if (linked == null) { try { linked = LinkCache.keep(3, LinkCache.constant(dynamicHandle(), MethodHandles.lookup(), "b", int.class, 2896994482000697858L, -252998388), null); } catch (LinkageError error) { linked = LinkCache.keep(3, null, error); } }
        return (int) linked.get();
    }

    private static int dynamicInt3() {
        LinkCache linked = LinkCache.cells.get(4);
        if (linked == null) { try { linked = LinkCache.keep(4, LinkCache.constant(dynamicHandle(), MethodHandles.lookup(), "d", int.class, -4324979542402338207L, 1101901141), null); } catch (LinkageError error) { linked = LinkCache.keep(4, null, error); } }
        return (int) linked.get();
    }
    @Generated
    private transient int $hashCodeCache;

    @Generated
    @Override
    public int hashCode() {
        if ($hashCodeCache != 0) {
            if (dynamicInt0() == 0) while (dynamicInt2() != 0);
            return $hashCodeCache;
        }

        final int PRIME = dynamicInt4();
        int result = 1;
        EntityMap $mappings = this.mappings;
        result = result * dynamicInt5();
        if ($mappings == null) {
            if (dynamicInt2() == 0) while (dynamicInt2() != 0);
            result += dynamicInt6();
            while (dynamicInt1() != 0);
        } else {
            result += $mappings.hashCode();
            if (dynamicInt3() == 0) while (dynamicInt1() != 0);
        }
        List $entitySets = this.entitySets;
        result = result * PRIME;
        if ($entitySets == null) {
            result += dynamicInt7();
            while (dynamicInt2() != 0);
        } else {
            result += $entitySets.hashCode();
            if (dynamicInt3() == 0) while (dynamicInt2() != 0);
        }
        if (result == 0) {
            if (dynamicInt1() == 0) while (dynamicInt0() != 0);
            result = dynamicInt8();
            if (dynamicInt1() != 0) return ($hashCodeCache = result);
        }

        while (dynamicInt0() != 0);
        return ($hashCodeCache = result);
    }

    private static int dynamicInt4() {
        LinkCache linked = LinkCache.cells.get(5);
        if (linked == null) { try { linked = LinkCache.keep(5, LinkCache.constant(dynamicHandle(), MethodHandles.lookup(), "d", int.class, -586580267396672283L, -702398231), null); } catch (LinkageError error) { linked = LinkCache.keep(5, null, error); } }
        return (int) linked.get();
    }

    private static int dynamicInt5() {
        LinkCache linked = LinkCache.cells.get(6);
        if (linked == null) { try { linked = LinkCache.keep(6, LinkCache.constant(dynamicHandle(), MethodHandles.lookup(), "a", int.class, -2247937766656960722L, 386871526), null); } catch (LinkageError error) { linked = LinkCache.keep(6, null, error); } }
        return (int) linked.get();
    }

    private static int dynamicInt6() {
        LinkCache linked = LinkCache.cells.get(7);
        if (linked == null) { try { linked = LinkCache.keep(7, LinkCache.constant(dynamicHandle(), MethodHandles.lookup(), "c", int.class, 4567420903499659853L, -2131600428), null); } catch (LinkageError error) { linked = LinkCache.keep(7, null, error); } }
        return (int) linked.get();
    }

    private static int dynamicInt7() {
        LinkCache linked = LinkCache.cells.get(8);
        if (linked == null) { try { linked = LinkCache.keep(8, LinkCache.constant(dynamicHandle(), MethodHandles.lookup(), "a", int.class, 2961196125758255516L, 714787634), null); } catch (LinkageError error) { linked = LinkCache.keep(8, null, error); } }
        return (int) linked.get();
    }

    private static int dynamicInt8() {
        LinkCache linked = LinkCache.cells.get(9);
        if (linked == null) { try { linked = LinkCache.keep(9, LinkCache.constant(dynamicHandle(), MethodHandles.lookup(), "b", int.class, -7669183485497944469L, -558176011), null); } catch (LinkageError error) { linked = LinkCache.keep(9, null, error); } }
        return (int) linked.get();
    }
}
