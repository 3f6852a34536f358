/*
 * Computes a value for the range from a to b relative to q modulo p by a recursive reduction in
 * which every literal and branch test comes from a lazily linked constant. Each constant accessor
 * reads its own cell of a shared AtomicReferenceArray. On first use it resolves the bootstrap
 * handle, which is cached in cell 1, runs it through ConstantLinker.constant with a name, a type
 * and two numbers, and stores either the value or the LinkageError. Later calls return the cached
 * value or rethrow the cached error, so a failed resolution is never retried.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class ModularMath {
    
    /**
     * Every member is static, so instances are not needed.
     */
    private ModularMath() {}
    
    /**
     * Takes n0 as q mod p and then either returns at once, reflects the problem to modulus p with
     * residue p minus n0 and range mirrored to p minus b through p minus a, returns the rounded
     * quotient t0 when n0 times t0 still fits under b, or recurses with modulus n0 and maps the
     * inner result back. Each deeper call works modulo n0, which for positive p is smaller than p.
     */
    public static long leastMultipleInRange(long q, long p, long a, long b) {
        if (a == longConstant0()) {
            // Whichever way the constant tests fall, this branch yields longConstant0().
            if (intConstant1() == 0) {
                while (true) {
                    if (intConstant2() == 0) {
                        return longConstant0();
                    }
                }
            }
            return longConstant0();
        }
        // The Java remainder takes the sign of q, so a negative q gives a negative n0. A p of zero
        // throws ArithmeticException.
        long n0 = q % p;
        if (n0 == longConstant3()) {
            if (intConstant4() == 0) {
                while (true) {
                    if (intConstant5() == 0) {
                        return longConstant6();
                    }
                }
            }
            return longConstant6();
        }
        // The mirrored call keeps the range width b minus a, because p minus a minus (p minus b)
        // equals b minus a.
        if (longConstant7() * n0 > p) {
            if (intConstant2() == 0) {
                while (true) {
                    if (intConstant4() == 0) {
                        break;
                    }
                }
            }
            return leastMultipleInRange(p - n0, p, p - b, p - a);
        }
        // Integer division truncates toward zero, so the offset of n0 minus longConstant8()
        // decides how a partial quotient is rounded.
        long t0 = (a + n0 - longConstant8()) / n0;
        // The product can overflow for large n0 and a before this comparison.
        if (n0 * t0 <= b) {
            if (intConstant1() == 0) {
                while (true) {
                    if (intConstant2() == 0) {
                        return t0;
                    }
                }
            }
            return t0;
        }
        else {
            // This is minus p reduced modulo n0 for positive values. For example, p = 10 and n0 =
            // 3 give p % n0 = 1 and q1 = (3 - 1) % 3 = 2.
            long q1 = ((n0 - (p % n0))) % n0;
            // The inner range keeps the width b minus a but starts at a mod n0. For example, a =
            // 17, b = 20 and n0 = 3 give the range 2 to 5.
            long n1 = a % n0;
            long r1 = leastMultipleInRange(q1, n0, n1, n1 + (b - a));
            long result;
            // A negative inner result makes the outer result longConstant9() instead of a mapped
            // value.
            if (r1 < longConstant0()) {
                if (intConstant1() == 0) {
                    while (true) {
                        if (intConstant1() == 0) {
                            break;
                        }
                    }
                }
                result = longConstant9();
            }
            else {
                // Maps the inner answer r1 back through p times r1 plus a, divided by n0 with the
                // constant-adjusted rounding.
                result = (a + p * r1 + n0 - longConstant10()) / n0;
                // Either this early return fires or the loop below exits on the same constant
                // being zero, so result is what gets returned.
                if (intConstant5() != 0) {
                    return result;
                }
            }
            while (true) {
                if (intConstant5() == 0) {
                    break;
                }
            }
            return result;
        }
    }
    
    // Caches each lazily resolved constant, or the linkage error it failed with, in its own cell.
    private static final class ConstantLinker {
        /**
         * There are twelve cells, indexed 0 to 11 by the accessors below. Cell 1 holds the
         * bootstrap handle, and each other cell holds one constant.
         */
        static final AtomicReferenceArray<ConstantLinker> cells = new AtomicReferenceArray<>(12);
        /**
         * Holds the resolved constant. It is returned only when error is null.
         */
        final Object value;
        /**
         * When set, get() rethrows it on every call, so one failure is permanent for that cell.
         */
        final LinkageError error;
        ConstantLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet installs an entry only into an empty cell, so when two threads race the
         * first stored entry wins and both read it back with cells.get.
         */
        static ConstantLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new ConstantLinker(value, error));
            return cells.get(index);
        }
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Accepts only a CallSite whose target type equals args[2]. Errors pass through unchanged,
         * and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * Requires the bootstrap's first parameter to be a Lookup. Running the result through an
         * identity handle for args[2] converts it to that class, and a boxed value of the wrong
         * type fails here and surfaces as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if ((bootstrap.type().parameterCount() < 2) ||
                    (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * An existing LinkageError cause is returned as it is. Otherwise the exception maps to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for anything else, and the underlying cause is attached.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return error;
        }
        /**
         * The unchecked generic cast lets any throwable escape without a throws clause, and the
         * RuntimeException return type lets a caller write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
    
    /**
     * Cell 0. The arguments follow bootstrapType's order: lookup, name, target class, a long and
     * an int. The cast unboxes the cached Long.
     */
    private static long longConstant0() {
            ConstantLinker link = ConstantLinker.cells.get(0);
            if (link == null) {
                try {
                    link = ConstantLinker.keep(0, ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class,-8421360375302611076L, -1336070710), null);
                } catch (LinkageError error) {
                    link = ConstantLinker.keep(0, null, error);
                }
            }
            return (long)link.get();
        }
        /**
         * Looks up the static method a on ConstantDecoder with bootstrapType. A reflective failure
         * is converted by failure() and cached like any other error.
         */
        private static MethodHandle bootstrapHandle() {
            ConstantLinker link = ConstantLinker.cells.get(1);
            if (link == null) {
                try {
                    link = ConstantLinker.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    link = ConstantLinker.keep(1, null, ConstantLinker.failure(error));
                } catch (LinkageError error) {
                    link = ConstantLinker.keep(1, null, error);
                }
            }
            return (MethodHandle)link.get();
        }
        /**
         * The parameter order must match the argument lists passed to ConstantLinker.constant,
         * with the Lookup first.
         */
        private static MethodType bootstrapType() {
            return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class });
        }
        /**
         * Cell 2, resolved to int with name b.
         */
        private static int intConstant1() {
            ConstantLinker link = ConstantLinker.cells.get(2);
            if (link == null) {
                try {
                    link = ConstantLinker.keep(2, ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class,4798861855697126601L, -1336070710), null);
                } catch (LinkageError error) {
                    link = ConstantLinker.keep(2, null, error);
                }
            }
            return (int)link.get();
        }
        /**
         * Cell 3, resolved to int. It shares the name d with longConstant3 but differs in class
         * and numbers.
         */
        private static int intConstant2() {
            ConstantLinker link = ConstantLinker.cells.get(3);
            if (link == null) {
                try {
                    link = ConstantLinker.keep(3, ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class,-3728986618545577176L, 1148909890), null);
                } catch (LinkageError error) {
                    link = ConstantLinker.keep(3, null, error);
                }
            }
            return (int)link.get();
        }
        /**
         * Cell 4, resolved to long and compared against n0.
         */
        private static long longConstant3() {
            ConstantLinker link = ConstantLinker.cells.get(4);
            if (link == null) {
                try {
                    link = ConstantLinker.keep(4, ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class,6111025263068883991L, -19615566), null);
                } catch (LinkageError error) {
                    link = ConstantLinker.keep(4, null, error);
                }
            }
            return (long)link.get();
        }
        /**
         * Cell 5, resolved to int.
         */
        private static int intConstant4() {
            ConstantLinker link = ConstantLinker.cells.get(5);
            if (link == null) {
                try {
                    link = ConstantLinker.keep(5, ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,-6135634549961744803L, -593573418), null);
                } catch (LinkageError error) {
                    link = ConstantLinker.keep(5, null, error);
                }
            }
            return (int)link.get();
        }
        /**
         * Cell 6, resolved to int. It guards both the early return and the final loop of the
         * mapped branch.
         */
        private static int intConstant5() {
            ConstantLinker link = ConstantLinker.cells.get(6);
            if (link == null) {
                try {
                    link = ConstantLinker.keep(6, ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class,3506934880315883120L, -1927149931), null);
                } catch (LinkageError error) {
                    link = ConstantLinker.keep(6, null, error);
                }
            }
            return (int)link.get();
        }
        /**
         * Cell 7 supplies the result when n0 equals longConstant3().
         */
        private static long longConstant6() {
            ConstantLinker link = ConstantLinker.cells.get(7);
            if (link == null) {
                try {
                    link = ConstantLinker.keep(7, ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class,-1911490306387149590L, -41991932), null);
                } catch (LinkageError error) {
                    link = ConstantLinker.keep(7, null, error);
                }
            }
            return (long)link.get();
        }
        /**
         * Cell 8 scales n0 in the test that chooses the mirrored recursion.
         */
        private static long longConstant7() {
            ConstantLinker link = ConstantLinker.cells.get(8);
            if (link == null) {
                try {
                    link = ConstantLinker.keep(8, ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class,-4939331388522836461L, 59052989), null);
                } catch (LinkageError error) {
                    link = ConstantLinker.keep(8, null, error);
                }
            }
            return (long)link.get();
        }
        /**
         * Cell 9 is the rounding offset in the t0 quotient.
         */
        private static long longConstant8() {
            ConstantLinker link = ConstantLinker.cells.get(9);
            if (link == null) {
                try {
                    link = ConstantLinker.keep(9, ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class,8016087916124456907L, -577329389), null);
                } catch (LinkageError error) {
                    link = ConstantLinker.keep(9, null, error);
                }
            }
            return (long)link.get();
        }
        /**
         * Cell 10 is the result used when the inner call returns a negative value.
         */
        private static long longConstant9() {
            ConstantLinker link = ConstantLinker.cells.get(10);
            if (link == null) {
                try {
                    link = ConstantLinker.keep(10, ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class,-8681099008710669179L, 925473676), null);
                } catch (LinkageError error) {
                    link = ConstantLinker.keep(10, null, error);
                }
            }
            return (long)link.get();
        }
        /**
         * Cell 11 is the rounding offset when r1 is mapped back to the outer modulus.
         */
        private static long longConstant10() {
            ConstantLinker link = ConstantLinker.cells.get(11);
            if (link == null) {
                try {
                    link = ConstantLinker.keep(11, ConstantLinker.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class,6791383944121855893L, -1029652322), null);
                } catch (LinkageError error) {
                    link = ConstantLinker.keep(11, null, error);
                }
            }
            return (long)link.get();
        }
}
