package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import lombok.Generated;

public final class Motion {

    public int      count;
    public Vec3     offset = new Vec3(link0(), link1(), link2());
    public float    x;
    public float    y;
    public Vec3     scale;
    public float    z;
    public float    angle;
    public Behavior shape;

    public boolean isActive() {
        boolean active;
        if (shape != null) {
            if (link3() == 0) while (link4() != 0);
            active = shape.isActive();
        } else if (count > 0) {
            if (link5() == 0) while (link3() != 0);
            active = true;
        } else {
            active = false;
            if (link6() != 0) {
                return active;
            }
        }
        while (link5() != 0);
        return active;
    }

    final Motion copy() {
        var additional = new Motion();
        additional.count  = count;
        additional.offset = offset;
        additional.x      = x;
        additional.y      = y;
        additional.scale  = scale;
        additional.z      = z;
        additional.angle  = angle;
        additional.shape  = shape;
        return additional;
    }

    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) {
            if (link4() == 0) while (link3() != 0);
            return true;
        }
        if (!(o instanceof Motion other)) {
            if (link3() == 0) while (link5() != 0);
            return false;
        }
        if (count !=other.count) return false;
        if (Float.compare(x, other.x) !=0) return false;
        if (Float.compare(y, other.y) !=0) return false;
        if (Float.compare(z, other.z) !=0) return false;
        if (Float.compare(angle, other.angle) !=0) return false;
        Vec3 off=offset, otherOff=other.offset;
        if (off==null? otherOff !=null: !off.equals(otherOff)) return false;
        Vec3 sc=scale, otherSc=other.scale;
        if (sc==null) {
            if (otherSc !=null) {
                if (link3() == 0) while (link6() != 0);
                return false;
            }
        } else if (!sc.equals(otherSc)) return false;
        Behavior sh=shape, otherSh=other.shape;
        if (sh==null) {
            if (link4() == 0) while (link4() != 0);
            if (otherSh==null) return true;
            if (link6() == 0) while (link6() != 0);
        } else {
            if (sh.equals(otherSh)) return true;
            if (link5() != 0) return false;
        }
        while (link5() != 0);
        return false;
    }

    @Override
    @Generated
    public int hashCode() {
        Vec3 off;
        Vec3 sc;
        Behavior sh;
        int h1, h2, h3, h4;
        link7();
        h1=((((1*link8() +count)*link9()+Float.floatToIntBits(x))*link10()+Float.
             floatToIntBits(y))*link7()+Float.floatToIntBits(z))*link8()+Float.floatToIntBits(angle);
        off=offset;
        h2=h1*link9();
        search1:
        {
            if (off==null) {
                if (link5() == 0) while (link6() != 0);
                h3=link11();
            } else {
                h3=off.hashCode();
                if (link4() != 0) {
                    break search1;
                }
            }
            while (link6() != 0);
        }
        h4=h2+h3;
        sc=scale;
        h2=h4*link9();
        search4:
        {
            if (sc==null) {
                if (link5() == 0) while (link6() != 0);
                h3=link11();
            } else {
                h3=sc.hashCode();
                if (link5() != 0) {
                    break search4;
                }
            }
            while (link3() != 0);
        }
        h4=h2+h3;
        sh=shape;
        h3=h4*link10();
        if (sh==null) {
            if (link4() == 0) while (link4() != 0);
            h2=link12();
        } else {
            h2=sh.hashCode();
            if (link5() != 0) {
                return h3+h2;
            }
        }
        while (link4() != 0);
        return h3+h2;
    }

    private static double link0() {
        Linkage o;
        o=Linkage.cells.get(0);
        if (o==null) {
            try {
                o=Linkage.keep(0, Linkage.constant(bootstrap(), MethodHandles.
                                                       lookup(), "a", double.class, 6362166000002809385L, 1440487209), null);
            } catch (LinkageError error) {
                o=Linkage.keep(0, null, error);
            }
        }
        return (double)o.get();
    }

    private static MethodHandle bootstrap() {
        Linkage o;
        o=Linkage.cells.get(1);
        if (o==null) {
            try {
                o=Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a",
                                                                    bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                o=Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                o=Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)o.get();
    }

    private static MethodType bootstrapType() {
        var types=new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, long.
                class, int.class };
        return MethodType.methodType(Object.class, types);
    }

    private static double link1() {
        Linkage o;
        o=Linkage.cells.get(2);
        if (o==null) {
            try {
                o=Linkage.keep(2, Linkage.constant(bootstrap(), MethodHandles.
                                                       lookup(), "b", double.class, 543930918007154556L, 958689312), null);
            } catch (LinkageError error) {
                o=Linkage.keep(2, null, error);
            }
        }
        return (double)o.get();
    }

    private static double link2() {
        Linkage o;
        o=Linkage.cells.get(3);
        if (o==null) {
            try {
                o=Linkage.keep(3, Linkage.constant(bootstrap(), MethodHandles.
                                                       lookup(), "c", double.class, -2181378520930077394L, -933462396), null);
            } catch (LinkageError error) {
                o=Linkage.keep(3, null, error);
            }
        }
        return (double)o.get();
    }

    private static int link3() {
        Linkage o;
        o=Linkage.cells.get(4);
        if (o==null) {
            try {
                o=Linkage.keep(4, Linkage.constant(bootstrap(), MethodHandles.
                                                       lookup(), "d", int.class, 8884443827772579826L, -1713080454), null);
            } catch (LinkageError error) {
                o=Linkage.keep(4, null, error);
            }
        }
        return (int)o.get();
    }

    private static int link4() {
        Linkage o;
        o=Linkage.cells.get(5);
        if (o==null) {
            try {
                o=Linkage.keep(5, Linkage.constant(bootstrap(), MethodHandles.
                                                       lookup(), "b", int.class, -7129647969311292813L, 956122546), null);
            } catch (LinkageError error) {
                o=Linkage.keep(5, null, error);
            }
        }
        return (int)o.get();
    }

    private static int link5() {
        Linkage o;
        o=Linkage.cells.get(6);
        if (o==null) {
            try {
                o=Linkage.keep(6, Linkage.constant(bootstrap(), MethodHandles.
                                                       lookup(), "a", int.class, -4369976941520323427L, -1102735955), null);
            } catch (LinkageError error) {
                o=Linkage.keep(6, null, error);
            }
        }
        return (int)o.get();
    }

    private static int link6() {
        Linkage o;
        o=Linkage.cells.get(7);
        if (o==null) {
            try {
                o=Linkage.keep(7, Linkage.constant(bootstrap(), MethodHandles.
                                                       lookup(), "c", int.class, -8204853828387949457L, 1967836397), null);
            } catch (LinkageError error) {
                o=Linkage.keep(7, null, error);
            }
        }
        return (int)o.get();
    }

    private static int link7() {
        Linkage o;
        o=Linkage.cells.get(8);
        if (o==null) {
            try {
                o=Linkage.keep(8, Linkage.constant(bootstrap(), MethodHandles.
                                                       lookup(), "b", int.class, 9027570243759356399L, -955757243), null);
            } catch (LinkageError error) {
                o=Linkage.keep(8, null, error);
            }
        }
        return (int)o.get();
    }

    private static int link8() {
        Linkage o;
        o=Linkage.cells.get(9);
        if (o==null) {
            try {
                o=Linkage.keep(9, Linkage.constant(bootstrap(), MethodHandles.
                                                       lookup(), "c", int.class, 4686442954441019748L, 1117172975), null);
            } catch (LinkageError error) {
                o=Linkage.keep(9, null, error);
            }
        }
        return (int)o.get();
    }

    private static int link9() {
        Linkage o;
        o=Linkage.cells.get(10);
        if (o==null) {
            try {
                o=Linkage.keep(10, Linkage.constant(bootstrap(), MethodHandles.
                                                        lookup(), "d", int.class, 1700944716177684624L, 385726387), null);
            } catch (LinkageError error) {
                o=Linkage.keep(10, null, error);
            }
        }
        return (int)o.get();
    }

    private static int link10() {
        Linkage o;
        o=Linkage.cells.get(11);
        if (o==null) {
            try {
                o=Linkage.keep(11, Linkage.constant(bootstrap(), MethodHandles.
                                                        lookup(), "a", int.class, 2356827034999147748L, 54600508), null);
            } catch (LinkageError error) {
                o=Linkage.keep(11, null, error);
            }
        }
        return (int)o.get();
    }

    private static int link11() {
        Linkage o;
        o=Linkage.cells.get(12);
        if (o==null) {
            try {
                o=Linkage.keep(12, Linkage.constant(bootstrap(), MethodHandles.
                                                        lookup(), "d", int.class, -4015026070142507788L, 1675635842), null);
            } catch (LinkageError error) {
                o=Linkage.keep(12, null, error);
            }
        }
        return (int)o.get();
    }

    private static int link12() {
        Linkage o;
        o=Linkage.cells.get(13);
        if (o==null) {
            try {
                o=Linkage.keep(13, Linkage.constant(bootstrap(), MethodHandles.
                                                        lookup(), "c", int.class, 8685708349441147058L, -1958381138), null);
            } catch (LinkageError error) {
                o=Linkage.keep(13, null, error);
            }
        }
        return (int)o.get();
    }

    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<>(14);
        final Object      value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value=value;
            this.error=error;
        }

        static Linkage keep(int c, Object v, LinkageError e) {
            cells.compareAndSet(c, null, new Linkage(v, e));
            return cells.get(c);
        }

        Object get() {
            if (error !=null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... vars) {
            try {
                var o=bootstrap.invokeWithArguments(vars);
                if (!(o instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)o).getTarget().type().equals(vars[2])) throw new WrongMethodTypeException();
                return o;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... vars) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) !=MethodHandles.
                    Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)vars[2]).invoke(bootstrap.invokeWithArguments(vars));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError l) return l;
            LinkageError error=new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error=new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error=new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error=new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause()==null? e: e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }

    }
}
