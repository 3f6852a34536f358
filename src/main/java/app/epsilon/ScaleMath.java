/*
 * Provides double constants and small formulas built on them. During class initialization, six
 * static fields are filled in declaration order. Each field's loader resolves its value once
 * through the static method Bootstraps.a and caches it in a slot of this class's own LinkageCell
 * array; slot 1 holds the bootstrap handle. The helpers compute from cached slot values: absOffset
 * gives offset plus |x| times scale, linearScale gives x over a divisor plus an offset,
 * inverseScaled divides a numerator by linearScale(x), and scaleVector multiplies a vector by a
 * factor and adds a vector built from a shift.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Scaling helpers whose constants are resolved lazily through a bootstrap method.
 */
final class ScaleMath {
    /**
     * Initialized first; its loader also fills slot 1 with the bootstrap handle that the later
     * fields reuse.
     */
    static final double baseScale = loadBaseScale();
    private static final double vectorFactor = loadVectorFactor();
    private static final double vectorShift = loadVectorShift();
    /**
     * If any of these field loaders throws its cached LinkageError, ScaleMath fails to initialize
     * and none of its methods can be used.
     */
    static final double lowerThreshold = loadLowerThreshold();
    static final double upperThreshold = loadUpperThreshold();
    static final double maxThreshold = loadMaxThreshold();

    /**
     * Slot 0, name "d", target double.class. The cell holds a boxed Double from constant, and the
     * cast at the return unboxes it.
     */
    private static double loadBaseScale() {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -7708847873950969279L, 193878409), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        return (double)cell.get();
    }

    /**
     * Looks up Bootstraps.a once and caches the handle in slot 1, shared by every loader of this
     * class. A lookup failure is cached as a LinkageError, so every loader resolved afterwards
     * stores and throws it too.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
    	if (cell == null) {
    		try {
		        cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapMethodType()), null);
    		}
    		catch (ReflectiveOperationException reflectionFailure) {
    			// failure maps the reflective exception to a LinkageError so it can be cached and
    			// caught like other resolution failures.
    			cell = LinkageCell.keep(1, null, LinkageCell.failure(reflectionFailure));
    		}
    		catch (LinkageError error) {
    			cell = LinkageCell.keep(1, null, error);
    		}
    	}
    	return (MethodHandle)cell.get();
    }

    /**
     * Parameter order must match the argument order every loader passes: Lookup, name, target
     * class, long, int.
     */
    private static MethodType bootstrapMethodType() {
        Class<?>[] args = new Class<?>[5];
        args[0] = MethodHandles.Lookup.class;
        args[1] = String.class;
        args[2] = Class.class;
        args[3] = long.class;
        args[4] = int.class;
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Slot 2. It is loaded for the vectorFactor field and read again by scaleVector, which gets
     * the same cached value.
     */
    private static double loadVectorFactor() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 4080220558504078702L, 1583088834), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        return (double)cell.get();
    }

    /**
     * Slot 3, read by scaleVector for the shift added after scaling.
     */
    private static double loadVectorShift() {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -4625735297708881864L, -682393406), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        return (double)cell.get();
    }

    /**
     * Slot 4, name "c".
     */
    private static double loadLowerThreshold() {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -7567287700900801931L, -1269551726), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        return (double)cell.get();
    }

    /**
     * Slot 5, name "d".
     */
    private static double loadUpperThreshold() {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -7431883957159228150L, 706866548), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(5, null, error);
            }
        }
        return (double)cell.get();
    }

    /**
     * Slot 6, the last slot filled during class initialization; slots 7 to 11 are filled on the
     * first call of the helper that needs them.
     */
    private static double loadMaxThreshold() {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(6, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 1244828369094937466L, -1821274141), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(6, null, error);
            }
        }
        return (double)cell.get();
    }

    private ScaleMath() {
    }

    /**
     * Only |x| enters the formula, so opposite inputs agree: absOffset(-3) and absOffset(3) both
     * give offset + 3 × scale. The result grows linearly with |x| at the rate that loadAbsScale
     * returns.
     */
    static double absOffset(double x) {
        return (loadAbsOffset() + Math.abs(x) * loadAbsScale());
    }

    /**
     * Slot 7, first resolved on the first absOffset call.
     */
    private static double loadAbsOffset() {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(7, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, -2648258816917266817L, -2059846954), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(7, null, error);
            }
        }
        return (double)cell.get();
    }

    /**
     * Slot 8, name "b".
     */
    private static double loadAbsScale() {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(8, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, -8293821212650748201L, -650586812), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(8, null, error);
            }
        }
        return (double)cell.get();
    }

    /**
     * Divides by the slot 9 value and then adds the slot 10 value. With double arithmetic, a zero
     * divisor yields an infinity or NaN instead of an exception.
     */
    static double linearScale(double x) {
        return (x / loadDivisor() + loadLinearOffset());
    }

    /**
     * Slot 9, name "c".
     */
    private static double loadDivisor() {
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(9, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -7252731627442445180L, 858478107), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(9, null, error);
            }
        }
        return (double)cell.get();
    }

    /**
     * Slot 10, name "d".
     */
    private static double loadLinearOffset() {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(10, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -2211612155566782412L, 1912061437), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(10, null, error);
            }
        }
        return (double)cell.get();
    }

    /**
     * Scales first and then shifts: the result is vector × factor plus the vector that Vector.of
     * builds from the shift, with factor and shift taken from slots 2 and 3.
     */
    static Vector scaleVector(Vector vector) {
        Vector scaled = Vector.multiply(vector, loadVectorFactor());
        return (Vector.add(scaled, Vector.of(loadVectorShift())));
    }

    /**
     * Reuses linearScale, so the result is numerator / (x / divisor + offset). When that
     * denominator is 0, the double division gives an infinity or NaN rather than throwing.
     */
    static double inverseScaled(double x) {
        return (loadInverseNumerator() / linearScale(x));
    }

    /**
     * Slot 11, the last index of the twelve-slot array.
     */
    private static double loadInverseNumerator() {
        LinkageCell cell = LinkageCell.cells.get(11);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(11, LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, -6773801855955459097L, 911150335), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(11, null, error);
            }
        }
        return (double)cell.get();
    }

    // Caches one lazily resolved value, or the linkage error raised while resolving it.
    private static final class LinkageCell {
    	/**
    	 * Twelve slots, indices 0 to 11: slot 1 holds the bootstrap handle and each loader uses
    	 * one other slot.
    	 */
    	static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(12);

    	final Object value;
    	final LinkageError error;

    	LinkageCell(Object value, LinkageError error) {
    		this.value = value;
    		this.error = error;
    	}

    	// The first stored result wins; later callers get that one.
    	static LinkageCell keep(int index, Object value, LinkageError error) {
    		// Only an empty slot is written, so when threads race on a slot the first stored cell
    		// wins and the extra one is dropped.
    		cells.compareAndSet(index, null, new LinkageCell(value, error));
    		return cells.get(index);
    	}

    	/**
    	 * Rethrows the stored error instance, so a failed constant fails the same way on every
    	 * read.
    	 */
    	Object get() {
    		if (error != null) {
    			throw error;
    		}
    		return value;
    	}

    	/**
    	 * Requires a CallSite whose target type equals args[2]. Mismatches are thrown inside the
    	 * try, so they surface as BootstrapMethodError.
    	 */
    	static Object site(MethodHandle bootstrap, Object... args) {
    		try {
    			Object value = bootstrap.invokeWithArguments(args);
    			if (!(value instanceof CallSite)) {
    				throw new ClassCastException();
    			}
    			if (!((CallSite)value).getTarget().type().equals(args[2])) {
    				throw new WrongMethodTypeException();
    			}
    			return value;
    		}
    		catch (Error inner) {
    			// Errors keep their own type; other throwables are wrapped below.
    			throw inner;
    		}
    		catch (Throwable inner) {
    			throw new BootstrapMethodError(inner);
    		}
    	}

    	/**
    	 * Checks that the handle has at least two parameters with a Lookup first. It then converts
    	 * the bootstrap result through identity for args[2]. For double.class a Double passes,
    	 * while null or another type makes the conversion throw, which is reported as
    	 * BootstrapMethodError.
    	 */
    	static Object constant(MethodHandle bootstrap, Object... args) {
    		try {
    			if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
    				throw new BootstrapMethodError();
    			}
    			Object value = bootstrap.invokeWithArguments(args);
    			return MethodHandles.identity((Class<?>)args[2]).invoke(value);
    		}
    		catch (Error inner) {
    			throw inner;
    		}
    		catch (Throwable inner) {
    			throw new BootstrapMethodError(inner);
    		}
    	}

    	/**
    	 * Reuses a LinkageError cause directly. Otherwise it picks IllegalAccessError,
    	 * NoSuchMethodError or NoSuchFieldError by exception kind, or IncompatibleClassChangeError
    	 * for any other kind, keeping the message.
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

    		// The new error's cause is the nested cause if there is one, otherwise the reflective
    		// exception itself.
    		error.initCause(cause.getCause() == null ? cause : cause.getCause());
    		return error;
    	}

    	/**
    	 * Throws its argument through an unchecked cast to T, so checked throwables need no throws
    	 * clause; it never returns normally.
    	 */
    	static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
    		throw (T)throwable;
    	}
    }
}
