package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import lombok.Generated;

public final class Entity3 implements PathElement {
    public final int id;
    public final UUID uuid;
    public final String name;
    public RawPacketBytes blob;
    public Viewport2 viewport;
    public BoundsPair2 bounds;
    public int counter;
    public int state;

    public Entity3(int id, UUID uuid, String name) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
    }

    public static boolean matchesKeyword(String keyword) {
        if (keyword.equals(stringConstant0()) || keyword.equals(stringConstant1())) return true;
        if (keyword.equals(stringConstant4())) return true;
        return false;
    }

    @Override
    public int getSeed() {
        return this.id;
    }

    @Override
    public UUID getUuid() {
        return this.uuid;
    }

    @Override
    public String getLabel() {
        return this.name;
    }

    @Override
    public Vec3 getPosition() {
        return this.viewport.origin();
    }

    @Override
    public void invalidate() {
        this.state = intConstant6();
    }

    @Override
    public Entity3 withPlacement(IdentityCache placements) {
        return this.copy();
    }

    public Entity3 copy() {
        Entity3 result = new Entity3(this.id, this.uuid, this.name);
        result.blob = this.blob;
        result.viewport = this.viewport;
        result.bounds = this.bounds;
        result.counter = this.counter;
        result.state = this.state;
        return result;
    }

    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Entity3 other)) return false;
        if (this.id != other.id) return false;
        if (this.counter != other.counter) return false;
        if (this.state != other.state) return false;
        UUID this$uuid = this.uuid;
        UUID other$uuid = other.uuid;
        if (this$uuid == null ? other$uuid != null : !this$uuid.equals(other$uuid)) return false;
        String this$name = this.name;
        String other$name = other.name;
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        RawPacketBytes this$blob = this.blob;
        RawPacketBytes other$blob = other.blob;
        if (this$blob == null ? other$blob != null : !this$blob.equals(other$blob)) return false;
        Viewport2 this$viewport = this.viewport;
        Viewport2 other$viewport = other.viewport;
        if (this$viewport == null ? other$viewport != null : !this$viewport.equals(other$viewport)) return false;
        BoundsPair2 this$bounds = this.bounds;
        BoundsPair2 other$bounds = other.bounds;
        if (this$bounds == null ? other$bounds != null : !this$bounds.equals(other$bounds)) return false;
        return true;
    }

    @Override
    @Generated
    public int hashCode() {
        intConstant8();
        int result = 1;
        result = result * intConstant9() + this.id;
        result = result * intConstant10() + this.counter;
        result = result * intConstant11() + this.state;
        Object $uuid = this.uuid;
        result = result * intConstant8() + ($uuid == null ? intConstant12() : $uuid.hashCode());
        Object $name = this.name;
        result = result * intConstant9() + ($name == null ? intConstant13() : $name.hashCode());
        Object $blob = this.blob;
        result = result * intConstant11() + ($blob == null ? intConstant14() : $blob.hashCode());
        Object $viewport = this.viewport;
        result = result * intConstant8() + ($viewport == null ? intConstant15() : $viewport.hashCode());
        Object $bounds = this.bounds;
        result = result * intConstant11() + ($bounds == null ? intConstant13() : $bounds.hashCode());
        return result;
    }

    private static String stringConstant0() {
        ConstantCache linked = ConstantCache.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantCache.keep(0, ConstantCache.constant(bootstrapHandle0(), MethodHandles.lookup(), "", String.class, "", 565647423), null);
            } catch (LinkageError error) {
                linked = ConstantCache.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle bootstrapHandle0() {
        ConstantCache linked = ConstantCache.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantCache.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType0()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantCache.keep(1, null, ConstantCache.failure(error));
            } catch (LinkageError error) {
                linked = ConstantCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String stringConstant1() {
        ConstantCache linked = ConstantCache.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantCache.keep(2, ConstantCache.constant(bootstrapHandle0(), MethodHandles.lookup(), "", String.class, "", -922186252), null);
            } catch (LinkageError error) {
                linked = ConstantCache.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static int intConstant2() {
        ConstantCache linked = ConstantCache.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantCache.keep(3, ConstantCache.constant(bootstrapHandle1(), MethodHandles.lookup(), "", int.class, 134231512249672345L, 32134273), null);
            } catch (LinkageError error) {
                linked = ConstantCache.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle bootstrapHandle1() {
        ConstantCache linked = ConstantCache.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantCache.keep(4, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType1()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantCache.keep(4, null, ConstantCache.failure(error));
            } catch (LinkageError error) {
                linked = ConstantCache.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType1() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int intConstant3() {
        ConstantCache linked = ConstantCache.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantCache.keep(5, ConstantCache.constant(bootstrapHandle1(), MethodHandles.lookup(), "", int.class, -6699474971008466426L, -1628377383), null);
            } catch (LinkageError error) {
                linked = ConstantCache.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String stringConstant4() {
        ConstantCache linked = ConstantCache.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantCache.keep(6, ConstantCache.constant(bootstrapHandle0(), MethodHandles.lookup(), "", String.class, "", -1430621462), null);
            } catch (LinkageError error) {
                linked = ConstantCache.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    private static int intConstant5() {
        ConstantCache linked = ConstantCache.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantCache.keep(7, ConstantCache.constant(bootstrapHandle1(), MethodHandles.lookup(), "", int.class, -5514489670049643098L, 1306821270), null);
            } catch (LinkageError error) {
                linked = ConstantCache.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int intConstant6() {
        ConstantCache linked = ConstantCache.cells.get(8);
        if (linked == null) {
            try {
                linked = ConstantCache.keep(8, ConstantCache.constant(bootstrapHandle1(), MethodHandles.lookup(), "", int.class, -8039172948738505528L, -431912359), null);
            } catch (LinkageError error) {
                linked = ConstantCache.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int intConstant7() {
        ConstantCache linked = ConstantCache.cells.get(9);
        if (linked == null) {
            try {
                linked = ConstantCache.keep(9, ConstantCache.constant(bootstrapHandle1(), MethodHandles.lookup(), "", int.class, 3971688834603225831L, 1300473324), null);
            } catch (LinkageError error) {
                linked = ConstantCache.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int intConstant8() {
        ConstantCache linked = ConstantCache.cells.get(10);
        if (linked == null) {
            try {
                linked = ConstantCache.keep(10, ConstantCache.constant(bootstrapHandle1(), MethodHandles.lookup(), "", int.class, -4586122661022886928L, 1049601942), null);
            } catch (LinkageError error) {
                linked = ConstantCache.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int intConstant9() {
        ConstantCache linked = ConstantCache.cells.get(11);
        if (linked == null) {
            try {
                linked = ConstantCache.keep(11, ConstantCache.constant(bootstrapHandle1(), MethodHandles.lookup(), "", int.class, 485092367862224573L, 737233651), null);
            } catch (LinkageError error) {
                linked = ConstantCache.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int intConstant10() {
        ConstantCache linked = ConstantCache.cells.get(12);
        if (linked == null) {
            try {
                linked = ConstantCache.keep(12, ConstantCache.constant(bootstrapHandle1(), MethodHandles.lookup(), "", int.class, -6599991066218801263L, -1353202276), null);
            } catch (LinkageError error) {
                linked = ConstantCache.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int intConstant11() {
        ConstantCache linked = ConstantCache.cells.get(13);
        if (linked == null) {
            try {
                linked = ConstantCache.keep(13, ConstantCache.constant(bootstrapHandle1(), MethodHandles.lookup(), "", int.class, 4251099659966426100L, -1742101400), null);
            } catch (LinkageError error) {
                linked = ConstantCache.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int intConstant12() {
        ConstantCache linked = ConstantCache.cells.get(14);
        if (linked == null) {
            try {
                linked = ConstantCache.keep(14, ConstantCache.constant(bootstrapHandle1(), MethodHandles.lookup(), "", int.class, 6240177130851762015L, -1638193796), null);
            } catch (LinkageError error) {
                linked = ConstantCache.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int intConstant13() {
        ConstantCache linked = ConstantCache.cells.get(15);
        if (linked == null) {
            try {
                linked = ConstantCache.keep(15, ConstantCache.constant(bootstrapHandle1(), MethodHandles.lookup(), "", int.class, 4675302944378334844L, 138419235), null);
            } catch (LinkageError error) {
                linked = ConstantCache.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int intConstant14() {
        ConstantCache linked = ConstantCache.cells.get(16);
        if (linked == null) {
            try {
                linked = ConstantCache.keep(16, ConstantCache.constant(bootstrapHandle1(), MethodHandles.lookup(), "", int.class, -1121757770909614948L, -2049769116), null);
            } catch (LinkageError error) {
                linked = ConstantCache.keep(16, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int intConstant15() {
        ConstantCache linked = ConstantCache.cells.get(17);
        if (linked == null) {
            try {
                linked = ConstantCache.keep(17, ConstantCache.constant(bootstrapHandle1(), MethodHandles.lookup(), "", int.class, 5464502373380837483L, 331491834), null);
            } catch (LinkageError error) {
                linked = ConstantCache.keep(17, null, error);
            }
        }
        return (int) linked.get();
    }

    // Lazily links bootstrap constants once per cell and remembers linkage failures.
    private static final class ConstantCache {
        static final AtomicReferenceArray<ConstantCache> cells = new AtomicReferenceArray<>(18);
        final Object value;
        final LinkageError error;

        ConstantCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantCache keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new ConstantCache(value, error));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite call)) throw new ClassCastException();
                if (!call.getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError linked) return linked;
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
