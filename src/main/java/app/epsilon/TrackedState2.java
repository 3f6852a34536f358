package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import lombok.Generated;

final class TrackedState2
{
    HorseEquipmentState owner;
    final int index;

    boolean enabled;
    boolean active;

    TrackedState2(HorseEquipmentState owner, int index)
    {
        this.owner = Objects.requireNonNull(owner);

        if (index < 0)
		throw new IllegalArgumentException(indexMessage());

        this.index = index;
    }

    private TrackedState2(TrackedState2 other, IdentityCache copier) {
        this.owner = other.owner.copyWith(copier);
        this.index = other.index;
        this.enabled = other.enabled;
        this.active = other.active;
    }

    TrackedState2 copyWith(IdentityCache copier) {
        return new TrackedState2(this, copier);
    }

    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) {
            if (code1() == 0) {
                while (true) {
                    if (code1() == 0) {
                        return true;
                    }
                }
            }
            return true;
        }
        if (!(o instanceof TrackedState2 other)) {
            if (code2() == 0) {
                while (true) {
                    if (code2() == 0) {
                        return false;
                    }
                }
            }
            return false;
        }
        if (index != other.index) {
            if (code1() == 0) {
                while (true) {
                    if (code3() == 0) {
                        return false;
                    }
                }
            }
            return false;
        }
        if (enabled != other.enabled) {
            if (code3() == 0) {
                while (true) {
                    if (code4() == 0) {
                        return false;
                    }
                }
            }
            return false;
        }
        if (active != other.active) {
            return false;
        }
        HorseEquipmentState thisOwner = this.owner;
        HorseEquipmentState otherOwner = other.owner;
        if (thisOwner == null) {
            if (otherOwner == null) {
                return true;
            }
            if (code4() == 0) {
                while (true) {
                    if (code3() == 0) {
                        break;
                    }
                }
            }
        } else {
            if (thisOwner.equals(otherOwner)) {
                return true;
            }
            if (code4() != 0) {
                return false;
            }
        }
        while (true) {
            if (code2() == 0) {
                break;
            }
        }
        return false;
    }

    @Override
    @Generated
    public int hashCode() {
        code5();
        int withIndex = (1 * code6() + index) * code7();
        int enabledHash;
        enabledPart: {
            if (enabled) {
                if (code4() == 0) {
                    while (true) {
                        if (code3() == 0) {
                            break;
                        }
                    }
                }
                enabledHash = code8();
            } else {
                enabledHash = code9();
                if (code3() != 0) {
                    break enabledPart;
                }
            }
            while (true) {
                if (code3() == 0) {
                    break;
                }
            }
        }
        int withEnabled = (withIndex + enabledHash) * code7();
        int activeHash;
        activePart: {
            if (active) {
                if (code4() == 0) {
                    while (true) {
                        if (code4() == 0) {
                            break;
                        }
                    }
                }
                activeHash = code10();
            } else {
                activeHash = code11();
                if (code1() != 0) {
                    break activePart;
                }
            }
            while (true) {
                if (code1() == 0) {
                    break;
                }
            }
        }
        int withActive = withEnabled + activeHash;
        HorseEquipmentState thisOwner = this.owner;
        int scaled = withActive * code6();
        int ownerHash;
        if (thisOwner == null) {
            ownerHash = code12();
        } else {
            ownerHash = thisOwner.hashCode();
            if (code4() != 0) {
                return scaled + ownerHash;
            }
        }
        while (true) {
            if (code2() == 0) {
                break;
            }
        }
        return scaled + ownerHash;
    }

    private static String indexMessage() {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0,
                        LinkageCell.constant(stringBootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        1145973608), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle stringBootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static int code1() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2,
                        LinkageCell.constant(intBootstrapHandle(), MethodHandles.lookup(), "", int.class, -7249844083853430239L,
                        358226553), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle intBootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", intBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(3, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType intBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int code2() {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4,
                        LinkageCell.constant(intBootstrapHandle(), MethodHandles.lookup(), "", int.class, -4726144497507727277L,
                        -555767694), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int code3() {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5,
                        LinkageCell.constant(intBootstrapHandle(), MethodHandles.lookup(), "", int.class, -1716912679224752926L,
                        -2000467276), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int code4() {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6,
                        LinkageCell.constant(intBootstrapHandle(), MethodHandles.lookup(), "", int.class, 373973692948104395L,
                        -1040538620), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int code5() {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7,
                        LinkageCell.constant(intBootstrapHandle(), MethodHandles.lookup(), "", int.class, 3513034297696904785L,
                        -247587315), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int code6() {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8,
                        LinkageCell.constant(intBootstrapHandle(), MethodHandles.lookup(), "", int.class, -3820159364336384968L,
                        -120460721), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int code7() {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9,
                        LinkageCell.constant(intBootstrapHandle(), MethodHandles.lookup(), "", int.class, 9131898386233782748L,
                        -1115444991), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int code8() {
        LinkageCell linked = LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(10,
                        LinkageCell.constant(intBootstrapHandle(), MethodHandles.lookup(), "", int.class, 9131674710599268527L,
                        815455083), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int code9() {
        LinkageCell linked = LinkageCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(11,
                        LinkageCell.constant(intBootstrapHandle(), MethodHandles.lookup(), "", int.class, 5899008835173229057L,
                        98366794), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int code10() {
        LinkageCell linked = LinkageCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(12,
                        LinkageCell.constant(intBootstrapHandle(), MethodHandles.lookup(), "", int.class, -7055956031267278097L,
                        -1698665855), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int code11() {
        LinkageCell linked = LinkageCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(13,
                        LinkageCell.constant(intBootstrapHandle(), MethodHandles.lookup(), "", int.class, -5936682518481942527L,
                        -73439939), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int code12() {
        LinkageCell linked = LinkageCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(14,
                        LinkageCell.constant(intBootstrapHandle(), MethodHandles.lookup(), "", int.class, 8228525806843145156L,
                        669191713), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    // Caches each linked value, or the error raised while linking it, by cell index.
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
