package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class TextInsertAction extends ProtocolStage {

    TextInsertAction(PlayerContext registry) {
        super(registry, constantString0(), constantInt1());
    }

    @Override
    public void pasteDefault() {
        String scratchId = registry.textSource().primaryText();
        if (scratchId != null) {
            reportWithLevel(scratchId, registry.expression());
        }
    }

    @Override
    public void pasteSelected() {
        String label = registry.textSource().selectedText();
        if (!registry.hasSelection()) {
            return;
        }
        if (constantInt2() == 0) {
            while (true) {
                if (constantInt3() == 0) {
                    break;
                }
            }
        }
        if (label != null) {
            if (constantInt4() == 0) {
                while (true) {
                    if (constantInt5() == 0) {
                        break;
                    }
                }
            }
            reportWithLevel(label, Expression.SELECTED);
        }
    }

    private static String constantString0() { LinkageCell __c=LinkageCell.cells.get(0); if(__c==null)try{ Object __v=LinkageCell.constant(bootstrapHandle0(), MethodHandles.lookup(), "", String.class, "", 356595514); __c=LinkageCell.keep(0, __v, null);}catch(LinkageError __e){ __c=LinkageCell.keep(0, null, __e);} return (String) __c.get(); }
    private static MethodHandle bootstrapHandle0() { LinkageCell __c=LinkageCell.cells.get(1); if(__c==null)try{ Object __v=MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType0()); __c=LinkageCell.keep(1, __v, null);}catch(ReflectiveOperationException __e){ __c=LinkageCell.keep(1, null, LinkageCell.failure(__e));}catch(LinkageError __e){ __c=LinkageCell.keep(1, null, __e);} return (MethodHandle) __c.get(); }
    private static MethodType bootstrapType0() { Class<?>[] __p={MethodHandles.Lookup.class,String.class,Class.class,String.class,int.class}; return MethodType.methodType(String.class, __p); }
    private static int constantInt1() { LinkageCell __c=LinkageCell.cells.get(2); if(__c==null)try{ Object __v=LinkageCell.constant(bootstrapHandle1(), MethodHandles.lookup(), "", int.class, 2198676479785542424L, -421164137); __c=LinkageCell.keep(2, __v, null);}catch(LinkageError __e){ __c=LinkageCell.keep(2, null, __e);} return (int) __c.get(); }
    private static MethodHandle bootstrapHandle1() { LinkageCell __c=LinkageCell.cells.get(3); if(__c==null)try{ Object __v=MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType1()); __c=LinkageCell.keep(3, __v, null);}catch(ReflectiveOperationException __e){ __c=LinkageCell.keep(3, null, LinkageCell.failure(__e));}catch(LinkageError __e){ __c=LinkageCell.keep(3, null, __e);} return (MethodHandle) __c.get(); }
    private static MethodType bootstrapType1() { Class<?>[] __p={MethodHandles.Lookup.class,String.class,Class.class,long.class,int.class}; return MethodType.methodType(Object.class, __p); }
    private static int constantInt2() { LinkageCell __c=LinkageCell.cells.get(4); if(__c==null)try{ Object __v=LinkageCell.constant(bootstrapHandle1(), MethodHandles.lookup(), "", int.class, 2915017459866433214L, -487707908); __c=LinkageCell.keep(4, __v, null);}catch(LinkageError __e){ __c=LinkageCell.keep(4, null, __e);} return (int) __c.get(); }
    private static int constantInt3() { LinkageCell __c=LinkageCell.cells.get(5); if(__c==null)try{ Object __v=LinkageCell.constant(bootstrapHandle1(), MethodHandles.lookup(), "", int.class, 3464063739512549901L, 399149529); __c=LinkageCell.keep(5, __v, null);}catch(LinkageError __e){ __c=LinkageCell.keep(5, null, __e);} return (int) __c.get(); }
    private static int constantInt4() { LinkageCell __c=LinkageCell.cells.get(6); if(__c==null)try{ Object __v=LinkageCell.constant(bootstrapHandle1(), MethodHandles.lookup(), "", int.class, -250454630218851100L, 1897714384); __c=LinkageCell.keep(6, __v, null);}catch(LinkageError __e){ __c=LinkageCell.keep(6, null, __e);} return (int) __c.get(); }
    private static int constantInt5() { LinkageCell __c=LinkageCell.cells.get(7); if(__c==null)try{ Object __v=LinkageCell.constant(bootstrapHandle1(), MethodHandles.lookup(), "", int.class, 5260410005798759875L, 27701737); __c=LinkageCell.keep(7, __v, null);}catch(LinkageError __e){ __c=LinkageCell.keep(7, null, __e);} return (int) __c.get(); }

    // Caches each lazily resolved constant, or the linkage error it failed with, per slot.
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(8);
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
