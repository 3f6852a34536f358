package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

record Interval(double lower, double upper) {

    static final Interval ZERO = new Interval(constantDouble0(), constantDouble1());

    static Interval fromArrays(double[] lowers, double[] uppers, int index) {
        return new Interval(lowers[index], uppers[index]);
    }

    Interval add(Interval other) {
        return new Interval(lower + other.lower, upper + other.upper);
    }

    Interval subtract(Interval other) {
        return new Interval(lower - other.upper, upper - other.lower);
    }

    Interval multiply(Interval other) {
        double[] products = new double[constantInt2()];
        products[0] = lower * other.lower;
        products[1] = lower * other.upper;
        products[constantInt3()] = upper * other.lower;
        products[constantInt4()] = upper * other.upper;
        return new Interval(Math.min(Math.min(products[0], products[1]), Math.min(products[constantInt5()], products[constantInt6()])), Math.max(Math.max(products[0], products[1]), Math.max(products[constantInt3()], products[constantInt4()])));
    }

    Interval scale(float factor) {
        return new Interval((float) lower * factor, (float) upper * factor);
    }

    Interval square() {
        double lowerSq = lower * lower;
        double upperSq = upper * upper;
        if (lower >= constantDouble0()) {
            if (constantInt7() == 0) {
                while (true) {
                    if (constantInt7() == 0) {
                        break;
                    }
                }
            }
            return new Interval(lowerSq, upperSq);
        }
        if (upper <= constantDouble8()) {
            if (constantInt9() == 0) {
                while (true) {
                    if (constantInt10() == 0) {
                        break;
                    }
                }
            }
            return new Interval(upperSq, lowerSq);
        }
        return new Interval(constantDouble11(), Math.max(lowerSq, upperSq));
    }

    Interval toFloat() {
        return new Interval((float) lower, (float) upper);
    }

    Interval sqrt() {
        return new Interval(Math.sqrt(lower), Math.sqrt(upper));
    }

    Interval reciprocal() {
        return new Interval(constantFloat12() / (float) upper, constantFloat13() / (float) lower);
    }

    Interval atLeast(double bound) {
        double max = Math.max(lower, bound);
        return new Interval(max, Math.max(upper, max));
    }

    Interval clampAbs(double bound) {
        return new Interval(Math.max(lower, -bound), Math.min(upper, bound));
    }

    Interval intersect(Interval other) {
        return new Interval(Math.max(lower, other.lower), Math.min(upper, other.upper));
    }

    Interval expand(double amount) {
        return new Interval(lower - Math.abs(lower) * amount, upper + Math.abs(upper) * amount);
    }

    boolean containsZero() {
        boolean result;
        check: {
            if (lower <= constantDouble1()) {
                if (constantInt10() == 0) {
                    while (true) {
                        if (constantInt9() == 0) {
                            break;
                        }
                    }
                }
                if (upper >= constantDouble1()) {
                    if (constantInt10() == 0) {
                        while (true) {
                            if (constantInt9() == 0) {
                                break;
                            }
                        }
                    }
                    result = true;
                    break check;
                }
            }
            result = false;
            if (constantInt14() != 0) {
                return result;
            }
        }
        while (true) {
            if (constantInt14() == 0) {
                break;
            }
        }
        return result;
    }

    Interval min(Interval other) {
        return new Interval(Math.min(lower, other.lower), Math.min(upper, other.upper));
    }

    Interval max(Interval other) {
        return new Interval(Math.max(lower, other.lower), Math.max(upper, other.upper));
    }

    private static double constantDouble0() { LinkageCell __c=LinkageCell.cells.get(0); if(__c==null)try{ Object __v=LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class, 2131556452809491606L, -990525439); __c=LinkageCell.keep(0, __v, null);}catch(LinkageError __e){ __c=LinkageCell.keep(0, null, __e);} return (double) __c.get(); }
    private static MethodHandle bootstrapHandle() { LinkageCell __c=LinkageCell.cells.get(1); if(__c==null)try{ Object __v=MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()); __c=LinkageCell.keep(1, __v, null);}catch(ReflectiveOperationException __e){ __c=LinkageCell.keep(1, null, LinkageCell.failure(__e));}catch(LinkageError __e){ __c=LinkageCell.keep(1, null, __e);} return (MethodHandle) __c.get(); }
    private static MethodType bootstrapType() { Class<?>[] __p={MethodHandles.Lookup.class,String.class,Class.class,long.class,int.class}; return MethodType.methodType(Object.class, __p); }
    private static double constantDouble1() { LinkageCell __c=LinkageCell.cells.get(2); if(__c==null)try{ Object __v=LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class, -5253548560495562545L, -1036594721); __c=LinkageCell.keep(2, __v, null);}catch(LinkageError __e){ __c=LinkageCell.keep(2, null, __e);} return (double) __c.get(); }
    private static int constantInt2() { LinkageCell __c=LinkageCell.cells.get(3); if(__c==null)try{ Object __v=LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -1074886378043809961L, -1081393588); __c=LinkageCell.keep(3, __v, null);}catch(LinkageError __e){ __c=LinkageCell.keep(3, null, __e);} return (int) __c.get(); }
    private static int constantInt3() { LinkageCell __c=LinkageCell.cells.get(4); if(__c==null)try{ Object __v=LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 1349071188636867832L, -128435033); __c=LinkageCell.keep(4, __v, null);}catch(LinkageError __e){ __c=LinkageCell.keep(4, null, __e);} return (int) __c.get(); }
    private static int constantInt4() { LinkageCell __c=LinkageCell.cells.get(5); if(__c==null)try{ Object __v=LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -4335236524619524767L, 1235403601); __c=LinkageCell.keep(5, __v, null);}catch(LinkageError __e){ __c=LinkageCell.keep(5, null, __e);} return (int) __c.get(); }
    private static int constantInt5() { LinkageCell __c=LinkageCell.cells.get(6); if(__c==null)try{ Object __v=LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 6979451952654574017L, 1998922585); __c=LinkageCell.keep(6, __v, null);}catch(LinkageError __e){ __c=LinkageCell.keep(6, null, __e);} return (int) __c.get(); }
    private static int constantInt6() { LinkageCell __c=LinkageCell.cells.get(7); if(__c==null)try{ Object __v=LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 940899343425771321L, -640371129); __c=LinkageCell.keep(7, __v, null);}catch(LinkageError __e){ __c=LinkageCell.keep(7, null, __e);} return (int) __c.get(); }
    private static int constantInt7() { LinkageCell __c=LinkageCell.cells.get(8); if(__c==null)try{ Object __v=LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 1954907877627625966L, 1937595480); __c=LinkageCell.keep(8, __v, null);}catch(LinkageError __e){ __c=LinkageCell.keep(8, null, __e);} return (int) __c.get(); }
    private static double constantDouble8() { LinkageCell __c=LinkageCell.cells.get(9); if(__c==null)try{ Object __v=LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class, 1422798126107656499L, -582974652); __c=LinkageCell.keep(9, __v, null);}catch(LinkageError __e){ __c=LinkageCell.keep(9, null, __e);} return (double) __c.get(); }
    private static int constantInt9() { LinkageCell __c=LinkageCell.cells.get(10); if(__c==null)try{ Object __v=LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 45817368664443039L, -1624786431); __c=LinkageCell.keep(10, __v, null);}catch(LinkageError __e){ __c=LinkageCell.keep(10, null, __e);} return (int) __c.get(); }
    private static int constantInt10() { LinkageCell __c=LinkageCell.cells.get(11); if(__c==null)try{ Object __v=LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 2601112433269188731L, -520810762); __c=LinkageCell.keep(11, __v, null);}catch(LinkageError __e){ __c=LinkageCell.keep(11, null, __e);} return (int) __c.get(); }
    private static double constantDouble11() { LinkageCell __c=LinkageCell.cells.get(12); if(__c==null)try{ Object __v=LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class, -489211740639431789L, -1009988971); __c=LinkageCell.keep(12, __v, null);}catch(LinkageError __e){ __c=LinkageCell.keep(12, null, __e);} return (double) __c.get(); }
    private static float constantFloat12() { LinkageCell __c=LinkageCell.cells.get(13); if(__c==null)try{ Object __v=LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class, 6316247479364606331L, -1449932768); __c=LinkageCell.keep(13, __v, null);}catch(LinkageError __e){ __c=LinkageCell.keep(13, null, __e);} return (float) __c.get(); }
    private static float constantFloat13() { LinkageCell __c=LinkageCell.cells.get(14); if(__c==null)try{ Object __v=LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class, -8877127635499380709L, 1381248649); __c=LinkageCell.keep(14, __v, null);}catch(LinkageError __e){ __c=LinkageCell.keep(14, null, __e);} return (float) __c.get(); }
    private static int constantInt14() { LinkageCell __c=LinkageCell.cells.get(15); if(__c==null)try{ Object __v=LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -6542587704132574762L, 1922579659); __c=LinkageCell.keep(15, __v, null);}catch(LinkageError __e){ __c=LinkageCell.keep(15, null, __e);} return (int) __c.get(); }

    // Caches each lazily resolved constant, or the linkage error it failed with, per slot.
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(16);
        final Object value; final LinkageError error;
        LinkageCell(Object value, LinkageError error) { this.value = value; this.error = error; }
        static LinkageCell keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new LinkageCell(value, error)); return cells.get(index); }
        Object get() { if (error != null) { throw error; } return value; }
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object __out = boot.invokeWithArguments(args);
                if (!(__out instanceof java.lang.invoke.CallSite)) { throw new ClassCastException(); }
                if (!((java.lang.invoke.CallSite) __out).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); }
                return __out;
            } catch (Error __e) { throw __e; } catch (Throwable __e) { throw new BootstrapMethodError(__e); }
        }
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error __e) { throw __e; } catch (Throwable __e) { throw new BootstrapMethodError(__e); }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) { return (LinkageError) e.getCause(); }
            LinkageError r = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) { r = new IllegalAccessError(e.getMessage()); }
            if (e instanceof NoSuchMethodException) { r = new NoSuchMethodError(e.getMessage()); }
            if (e instanceof NoSuchFieldException) { r = new NoSuchFieldError(e.getMessage()); }
            r.initCause(e.getCause() == null ? e : e.getCause());
            return r;
        }
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }
    }
}
