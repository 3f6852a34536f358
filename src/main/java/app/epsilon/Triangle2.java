/*
 * Holds a triangle as three DoubleIdentityOperator vertices and three optional Scalar2 edges,
 * checking at construction which vertices may be missing. edge(int) picks an edge by index, and
 * hasEdge() reports whether any edge is set. The branch checks inside those methods are ints
 * decoded on first use and do not change what either method returns. The error message and the
 * checks resolve through two ConstantDecoder.a overloads, one for strings and one for numbers.
 * Their handles and results are cached in a seven-slot BootstrapCell array, where the first result
 * stored in a slot is kept for good.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Any edge may be null, and the three-argument constructor leaves all three null.
 */
record Triangle2(
        DoubleIdentityOperator vertexA,
        DoubleIdentityOperator vertexB,
        DoubleIdentityOperator vertexC,
        Scalar2 edgeAB,
        Scalar2 edgeBC,
        Scalar2 edgeCA) {
    /**
     * The canonical constructor is written out so it can validate before the fields are assigned.
     */
    Triangle2(
            DoubleIdentityOperator vertexA,
            DoubleIdentityOperator vertexB,
            DoubleIdentityOperator vertexC,
            Scalar2 edgeAB,
            Scalar2 edgeBC,
            Scalar2 edgeCA) {
        // vertexA and vertexC are required, and vertexB may be null only while edgeBC is also
        // null. So Triangle2(a, null, c, null, e, null) is rejected, while Triangle2(a, null, c)
        // and Triangle2(a, null, c, e, null, e) are accepted.
        if ((vertexA == null) || (vertexC == null) || ((vertexB == null) && (edgeBC != null)))
            throw new IllegalArgumentException(errorMessage());
        this.vertexA = vertexA;
        this.vertexB = vertexB;
        this.vertexC = vertexC;
        this.edgeAB = edgeAB;
        this.edgeBC = edgeBC;
        this.edgeCA = edgeCA;
    }

    Triangle2(
            DoubleIdentityOperator vertexA,
            DoubleIdentityOperator vertexB,
            DoubleIdentityOperator vertexC) {
        // Passes null for all three edges, which validates whenever vertexA and vertexC are
        // non-null.
        this(vertexA, vertexB, vertexC, null, null, null);
    }

    /**
     * Index 0 gives edgeAB and 1 gives edgeBC. Any other value, including negatives and values
     * above 2, gives edgeCA. The result may be null when that edge was never set.
     */
    Scalar2 edge(int i) {
        Scalar2 edge;
        if (i == 0) {
            // The check loops only route control. Each ends once its check yields zero, after
            // which the chosen edge is returned unchanged.
            if (flowCheck() == 0) {
                while (true) {
                    if (loopCheck() == 0) break;
                }
            }
            edge = edgeAB;
        } else if (i == 1) {
            if (tailCheck() == 0) {
                while (true) {
                    if (flowCheck() == 0) break;
                }
            }
            edge = edgeBC;
        } else {
            edge = edgeCA;
            // The early return hands back the same edgeCA the final return would, so skipping the
            // last loop changes nothing.
            if (earlyReturnCheck() != 0) return edge;
        }
        while (true) {
            if (tailCheck() == 0) break;
        }
        return edge;
    }

    /**
     * Returns false only when edgeAB, edgeBC and edgeCA are all null, and true otherwise. For
     * example, with only edgeCA set, the inner block is entered, edgeCA is non-null, and both the
     * tailCheck return and the final return give true.
     */
    boolean hasEdge() {
        // The short-circuit means a non-null edgeAB or edgeBC skips straight to the final loop and
        // the true result.
        if ((edgeAB == null) && (edgeBC == null)) {
            if (loopCheck() == 0) {
                while (true) {
                    if (flowCheck() == 0) break;
                }
            }
            if (edgeCA == null) return false;
            if (tailCheck() != 0) return true;
        }
        while (true) {
            if (earlyReturnCheck() == 0) break;
        }
        return true;
    }

    /**
     * Slot 0 holds the validation message. It is decoded as a String by the string overload, so it
     * uses stringDecoder, not numberDecoder.
     */
    private static String errorMessage() {
        BootstrapCell linked = BootstrapCell.cells.get(0);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(0,
                        BootstrapCell.constant(stringDecoder(), MethodHandles.lookup(), "", String.class,
                                "", -1455478084), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    // Decoder handles are looked up once; a lookup failure is cached and rethrown on every access.
    private static MethodHandle stringDecoder() {
        BootstrapCell linked = BootstrapCell.cells.get(1);
        if (linked == null) {
            try {
                // Looks up the String-returning overload of ConstantDecoder.a and caches it in
                // slot 1, separate from the numeric overload's handle in slot 3.
                linked = BootstrapCell.keep(1,
                        MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", stringDecoderType()), null);
            } catch (ReflectiveOperationException error) {
                // failure() maps the checked reflective exception to a LinkageError so that the
                // slot can store it.
                linked = BootstrapCell.keep(1, null, BootstrapCell.failure(error));
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Differs from numberDecoderType only in taking a String in the fourth position and returning
     * String. The two lookups therefore find different overloads of the same name.
     */
    private static MethodType stringDecoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 2, an int decoded on first use and shared by edge and hasEdge.
     */
    private static int flowCheck() {
        BootstrapCell linked = BootstrapCell.cells.get(2);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(2,
                        BootstrapCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class,
                                -8121870657967783012L, 2032772108), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Looks up the long-taking overload of ConstantDecoder.a and caches it in slot 3. Every int
     * check resolves this handle first, so a failed lookup fails all four checks with the same
     * error.
     */
    private static MethodHandle numberDecoder() {
        BootstrapCell linked = BootstrapCell.cells.get(3);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(3,
                        MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", numberDecoderType()), null);
            } catch (ReflectiveOperationException error) {
                linked = BootstrapCell.keep(3, null, BootstrapCell.failure(error));
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the numeric overload exactly: a lookup, a name, a type, a long and an int,
     * returning Object.
     */
    private static MethodType numberDecoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 4, read by edge for index 0 and by hasEdge when edgeAB and edgeBC are both null.
     */
    private static int loopCheck() {
        BootstrapCell linked = BootstrapCell.cells.get(4);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(4,
                        BootstrapCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class,
                                -1971815537428638177L, -363686104), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 5, read on the index 1 path of edge, at the end of edge, and inside hasEdge.
     */
    private static int tailCheck() {
        BootstrapCell linked = BootstrapCell.cells.get(5);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(5,
                        BootstrapCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class,
                                -7715485187141353042L, 1098070424), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 6, read only on the fallback edgeCA path of edge and in the final loop of hasEdge.
     */
    private static int earlyReturnCheck() {
        BootstrapCell linked = BootstrapCell.cells.get(6);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(6,
                        BootstrapCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class,
                                326563947724185052L, -1428919052), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Stores a resolved value or the LinkageError that resolving it threw. There are seven slots
     * here, matching the seven accessors above.
     */
    private static final class BootstrapCell {
        static final AtomicReferenceArray<BootstrapCell> cells =
                new AtomicReferenceArray<BootstrapCell>(7);
        final Object value;
        final LinkageError error;

        BootstrapCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static BootstrapCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs a cell only into an empty slot. Concurrent callers after a
            // miss all receive the first cell stored, and later cells are dropped.
            cells.compareAndSet(cell, null, new BootstrapCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is rethrown as the same instance on each access, so resolution is
            // never retried.
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes a bootstrap handle and insists on a CallSite whose target type equals
         * arguments[2]. Errors propagate as they are, and other Throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error ignored) {
                throw ignored;
            } catch (Throwable ignored) {
                throw new BootstrapMethodError(ignored);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap handle needs two or more parameters with Lookup first. identity of
                // arguments[2] then converts the decoded Object to String.class or int.class, and
                // a mismatch surfaces as a ClassCastException wrapped in BootstrapMethodError.
                if ((bootstrap.type().parameterCount() < 2)
                        || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error ignored) {
                throw ignored;
            } catch (Throwable ignored) {
                throw new BootstrapMethodError(ignored);
            }
        }

        /**
         * A LinkageError cause is returned unchanged. Otherwise the exception type selects
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the default, and the cause, or the exception itself when
         * there is none, is chained on.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The generic cast lets a checked Throwable be thrown without being declared. The method
         * never returns normally, despite its RuntimeException return type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
