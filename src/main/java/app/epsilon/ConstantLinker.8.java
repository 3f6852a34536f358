package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class ConstantLinker {

    private static long constantLong131() {
        LinkageCell linked = LinkageCell.cells.get(133);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(133, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", long.class, 6538403589316044733L, -772082742), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(133, null, failure);
            }
        }
        return (long) linked.get();
    }

    private static String constantString132() {
        LinkageCell linked = LinkageCell.cells.get(134);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(134, LinkageCell.constant(stringHandle(), MethodHandles.lookup(), "", String.class, "", -1672598554), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(134, null, failure);
            }
        }
        return (String) linked.get();
    }

    private static double constantDouble133() {
        LinkageCell linked = LinkageCell.cells.get(135);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(135, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 740900336623796184L, -201196375), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(135, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static float constantFloat134() {
        LinkageCell linked = LinkageCell.cells.get(136);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(136, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", float.class, -3897824173347052952L, -1409550014), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(136, null, failure);
            }
        }
        return (float) linked.get();
    }

    private static double constantDouble135() {
        LinkageCell linked = LinkageCell.cells.get(137);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(137, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 1453231254223240836L, -156306053), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(137, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble136() {
        LinkageCell linked = LinkageCell.cells.get(138);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(138, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, -6403482081098642661L, 672418833), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(138, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble137() {
        LinkageCell linked = LinkageCell.cells.get(139);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(139, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 4299458425626649569L, -277435147), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(139, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble138() {
        LinkageCell linked = LinkageCell.cells.get(140);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(140, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 3559844026519717249L, -977452451), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(140, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble139() {
        LinkageCell linked = LinkageCell.cells.get(141);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(141, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 7276267723003707466L, 352800927), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(141, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble140() {
        LinkageCell linked = LinkageCell.cells.get(142);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(142, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 2335574100142432178L, -786808421), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(142, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble141() {
        LinkageCell linked = LinkageCell.cells.get(143);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(143, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 7716687451280072269L, -296194559), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(143, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble142() {
        LinkageCell linked = LinkageCell.cells.get(144);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(144, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 2078148542404849834L, -306713274), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(144, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble143() {
        LinkageCell linked = LinkageCell.cells.get(145);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(145, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 1075007275227702170L, 1430818277), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(145, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble144() {
        LinkageCell linked = LinkageCell.cells.get(146);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(146, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, -530715775867234827L, -1699308191), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(146, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble145() {
        LinkageCell linked = LinkageCell.cells.get(147);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(147, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, -4479130151165182612L, 1070187403), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(147, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble146() {
        LinkageCell linked = LinkageCell.cells.get(148);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(148, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, -122971682348620239L, 823004976), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(148, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble147() {
        LinkageCell linked = LinkageCell.cells.get(149);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(149, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 2569839439262794270L, 2139723744), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(149, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble148() {
        LinkageCell linked = LinkageCell.cells.get(150);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(150, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 4461954740372483894L, 2117092407), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(150, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static float constantFloat149() {
        LinkageCell linked = LinkageCell.cells.get(151);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(151, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", float.class, 617297759140312040L, 147081696), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(151, null, failure);
            }
        }
        return (float) linked.get();
    }

    private static float constantFloat150() {
        LinkageCell linked = LinkageCell.cells.get(152);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(152, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", float.class, 39688695775975515L, 630141244), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(152, null, failure);
            }
        }
        return (float) linked.get();
    }

    private static String constantString151() {
        LinkageCell linked = LinkageCell.cells.get(153);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(153, LinkageCell.constant(stringHandle(), MethodHandles.lookup(), "", String.class, "", -1575560554), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(153, null, failure);
            }
        }
        return (String) linked.get();
    }

    private static float constantFloat152() {
        LinkageCell linked = LinkageCell.cells.get(154);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(154, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", float.class, 8056615492115872738L, -1770194565), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(154, null, failure);
            }
        }
        return (float) linked.get();
    }

    private static float constantFloat153() {
        LinkageCell linked = LinkageCell.cells.get(155);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(155, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", float.class, -7248851227455394798L, 1161025618), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(155, null, failure);
            }
        }
        return (float) linked.get();
    }

    private static double constantDouble154() {
        LinkageCell linked = LinkageCell.cells.get(156);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(156, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 6537646580347292116L, -324606761), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(156, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static String constantString155() {
        LinkageCell linked = LinkageCell.cells.get(157);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(157, LinkageCell.constant(stringHandle(), MethodHandles.lookup(), "", String.class, "", 218700035), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(157, null, failure);
            }
        }
        return (String) linked.get();
    }

    private static double constantDouble156() {
        LinkageCell linked = LinkageCell.cells.get(158);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(158, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, -7800034203306055697L, -315040801), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(158, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble157() {
        LinkageCell linked = LinkageCell.cells.get(159);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(159, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 5777312569702775212L, -1756537112), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(159, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble158() {
        LinkageCell linked = LinkageCell.cells.get(160);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(160, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 660246290091251690L, -724416520), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(160, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static float constantFloat159() {
        LinkageCell linked = LinkageCell.cells.get(161);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(161, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", float.class, -6622347907253074414L, -114813403), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(161, null, failure);
            }
        }
        return (float) linked.get();
    }

    private static String constantString160() {
        LinkageCell linked = LinkageCell.cells.get(162);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(162, LinkageCell.constant(stringHandle(), MethodHandles.lookup(), "", String.class, "", 388980208), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(162, null, failure);
            }
        }
        return (String) linked.get();
    }

    private static double constantDouble161() {
        LinkageCell linked = LinkageCell.cells.get(163);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(163, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, -2394538584691192673L, 1117582781), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(163, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static int constantInt162() {
        LinkageCell linked = LinkageCell.cells.get(164);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(164, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", int.class, -6061393874551042249L, 2037884029), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(164, null, failure);
            }
        }
        return (int) linked.get();
    }

    private static double constantDouble163() {
        LinkageCell linked = LinkageCell.cells.get(165);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(165, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", double.class, 7104945043922146345L, 1121754859), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(165, null, failure);
            }
        }
        return (double) linked.get();
    }

    private static float constantFloat164() {
        LinkageCell linked = LinkageCell.cells.get(166);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(166, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", float.class, -2241156210391253536L, 204241832), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(166, null, failure);
            }
        }
        return (float) linked.get();
    }

    private static int constantInt165() {
        LinkageCell linked = LinkageCell.cells.get(167);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(167, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", int.class, 8173084204416297982L, -1940411318), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(167, null, failure);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt166() {
        LinkageCell linked = LinkageCell.cells.get(168);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(168, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", int.class, 7324875837536571781L, 11706823), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(168, null, failure);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt167() {
        LinkageCell linked = LinkageCell.cells.get(169);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(169, LinkageCell.constant(primitiveHandle(), MethodHandles.lookup(), "", int.class, -99837919821588340L, 922893374), null);
            } catch (LinkageError failure) {
                linked = LinkageCell.keep(169, null, failure);
            }
        }
        return (int) linked.get();
    }

    // Holds each resolved constant, or the error raised while resolving it, in its own slot.
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(170);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // The first result stored for a slot wins; later callers get that one.
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
