package app.epsilon;

import ac.epsilon.Ranges;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;

/**
 * Holds spans as a flat array of start/end pairs and returns them sorted, with overlapping spans
 * merged.
 */
final class SpanSet {
	private final Ranges ranges;
	private double[] values = new double[initialCapacity()];
	private int size;

	SpanSet(Ranges ranges) {
		this.ranges = ranges;
	}

	// Shifts the span into a single period and splits it in two when it wraps past the end.
	void addWrapped(double start, double end) {
		double limit = ranges.bound();
		int scale = ranges.scale();
		// A span at least period() long covers every position, so the whole range from -limit to
		// limit is added instead.
		if (end - start >= period()) {
			add(-limit, limit);
			return;
		}
		// base counts whole periods after shifting start by halfPeriod(). Start and end are then
		// moved back by offsetA() and offsetB() times base.
		double base = Math.floor((start + halfPeriod()) / period());
		start -= offsetA() * base;
		end -= offsetB() * base;
		// If end stays below halfPeriod() after the shift, the span does not wrap and is added as
		// one piece, divided by scale.
		if (end < halfPeriod()) {
			if (guardA() == 0) {
				while (guardB() != 0) {
				}
			}
			add(start / scale, end / scale);
			return;
		}
		// A wrapping span is split at the bound: the first piece runs from start up to limit, the
		// second from -limit up to the wrapped end.
		add(start / scale, limit);
		add(-limit, (end - offsetB()) / scale);
	}

	/**
	 * Appends one pair and grows the array only when it is full. The new length is pairWidth()
	 * times the current size.
	 */
	void add(double start, double end) {
		if (size != values.length) {
			while (guardD() != 0) {
			}
		} else {
			if (guardB() == 0) {
				while (guardC() != 0) {
				}
			}
			values = Arrays.copyOf(values, pairWidth() * size);
			if (guardB() == 0) {
				while (guardD() != 0) {
				}
			}
		}
		// Start goes to the next slot and end right after it, so merged() can read the pairs back
		// in order.
		values[size++] = start;
		values[size++] = end;
	}

	/**
	 * Sorts spans by start, then folds each span into the previous one when they overlap or touch.
	 * For example, [3,5], [1,2] and [2,4] sort to [1,2], [2,4], [3,5] and merge to [1,5]. An empty
	 * set returns an empty array.
	 */
	double[] merged() {
		double[][] spans = new double[size / pairSize()][];
		for (int i = 0; i < spans.length; i++) {
			double[] span = new double[rowLength()];
			span[0] = values[pairWidth() * i];
			span[1] = values[stride() * i + 1];
			spans[i] = span;
		}
		// Only starts are compared. The merge keeps the larger end, so the order of spans with
		// equal starts does not change the result.
		Arrays.sort(spans, (a, b) -> Double.compare(a[0], b[0]));
		// Merging never produces more values than were added, so size is enough room. The unused
		// tail is trimmed on return.
		double[] result = new double[size];
		int j = 0;
		for (double[] span : spans) {
			// Using <= makes spans that share an endpoint merge. Math.max stops a span nested
			// inside the previous one from shortening its end.
			if (j > 0 && span[0] <= result[j - 1]) {
				result[j - 1] = Math.max(result[j - 1], span[1]);
			} else {
				result[j++] = span[0];
				result[j++] = span[1];
			}
		}
		return Arrays.copyOf(result, j);
	}

 /**
  * Each accessor resolves its value once through bootstrapHandle() and caches it in its own slot.
  * A failure is cached too, so later calls rethrow the same error.
  */
 private static int initialCapacity() {
  ConstantLinkage linked0 = ConstantLinkage.cells.get(0);
  if (linked0 == null) {
   try {
    linked0 = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -6042627093869938924L, 1026748494), null);
   } catch (LinkageError ex) {
    linked0 = ConstantLinkage.keep(0, null, ex);
   }
  }
  return (int) (linked0.get());
 }

 /**
  * Looks up the static method a on ConstantDecoder. Reflective failures are stored as the matching
  * LinkageError.
  */
 private static MethodHandle bootstrapHandle() {
  ConstantLinkage linked1 = ConstantLinkage.cells.get(1);
  if (linked1 == null) {
   try {
    linked1 = ConstantLinkage.keep(1, (MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType())), null);
   } catch (ReflectiveOperationException ex) {
    linked1 = ConstantLinkage.keep(1, null, ConstantLinkage.failure(ex));
   } catch (LinkageError ex) {
    linked1 = ConstantLinkage.keep(1, null, ex);
   }
  }
  return (MethodHandle) (linked1.get());
 }

 private static MethodType bootstrapType() {
  // Parameter order matches the arguments passed to constant(): lookup, name, requested type,
  // long, int.
  Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class };
  return MethodType.methodType(Object.class, parameters);
 }

 private static double period() {
  ConstantLinkage linked2 = ConstantLinkage.cells.get(2);
  if (linked2 == null) {
   try {
    linked2 = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class, 3180815030691115045L, 1000410927), null);
   } catch (LinkageError ex) {
    linked2 = ConstantLinkage.keep(2, null, ex);
   }
  }
  return (double) (linked2.get());
 }

 private static double halfPeriod() {
  ConstantLinkage linked3 = ConstantLinkage.cells.get(3);
  if (linked3 == null) {
   try {
    linked3 = ConstantLinkage.keep(3, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class, 8338501006989222488L, -249916331), null);
   } catch (LinkageError ex) {
    linked3 = ConstantLinkage.keep(3, null, ex);
   }
  }
  return (double) (linked3.get());
 }

 private static double offsetA() {
  ConstantLinkage linked4 = ConstantLinkage.cells.get(4);
  if (linked4 == null) {
   try {
    linked4 = ConstantLinkage.keep(4, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class, 3867820274691362918L, -1734402988), null);
   } catch (LinkageError ex) {
    linked4 = ConstantLinkage.keep(4, null, ex);
   }
  }
  return (double) (linked4.get());
 }

 private static double offsetB() {
  ConstantLinkage linked5 = ConstantLinkage.cells.get(5);
  if (linked5 == null) {
   try {
    linked5 = ConstantLinkage.keep(5, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class, -910516787058063884L, -1803707354), null);
   } catch (LinkageError ex) {
    linked5 = ConstantLinkage.keep(5, null, ex);
   }
  }
  return (double) (linked5.get());
 }

 private static int guardA() {
  ConstantLinkage linked6 = ConstantLinkage.cells.get(6);
  if (linked6 == null) {
   try {
    linked6 = ConstantLinkage.keep(6, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -6603708946217295989L, -779686345), null);
   } catch (LinkageError ex) {
    linked6 = ConstantLinkage.keep(6, null, ex);
   }
  }
  return (int) (linked6.get());
 }

 private static int guardB() {
  ConstantLinkage linked7 = ConstantLinkage.cells.get(7);
  if (linked7 == null) {
   try {
    linked7 = ConstantLinkage.keep(7, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -763761843117527480L, 1676988014), null);
   } catch (LinkageError ex) {
    linked7 = ConstantLinkage.keep(7, null, ex);
   }
  }
  return (int) (linked7.get());
 }

 private static int guardC() {
  ConstantLinkage linked8 = ConstantLinkage.cells.get(8);
  if (linked8 == null) {
   try {
    linked8 = ConstantLinkage.keep(8, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 7882128141947056930L, -1003618955), null);
   } catch (LinkageError ex) {
    linked8 = ConstantLinkage.keep(8, null, ex);
   }
  }
  return (int) (linked8.get());
 }

 private static int pairWidth() {
  ConstantLinkage linked9 = ConstantLinkage.cells.get(9);
  if (linked9 == null) {
   try {
    linked9 = ConstantLinkage.keep(9, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 4773861199221285509L, -1835999150), null);
   } catch (LinkageError ex) {
    linked9 = ConstantLinkage.keep(9, null, ex);
   }
  }
  return (int) (linked9.get());
 }

 private static int guardD() {
  ConstantLinkage linked10 = ConstantLinkage.cells.get(10);
  if (linked10 == null) {
   try {
    linked10 = ConstantLinkage.keep(10, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 3504980802050625429L, -176709036), null);
   } catch (LinkageError ex) {
    linked10 = ConstantLinkage.keep(10, null, ex);
   }
  }
  return (int) (linked10.get());
 }

 private static int pairSize() {
  ConstantLinkage linked11 = ConstantLinkage.cells.get(11);
  if (linked11 == null) {
   try {
    linked11 = ConstantLinkage.keep(11, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -3849454284097215814L, 798375966), null);
   } catch (LinkageError ex) {
    linked11 = ConstantLinkage.keep(11, null, ex);
   }
  }
  return (int) (linked11.get());
 }

 private static int rowLength() {
  ConstantLinkage linked12 = ConstantLinkage.cells.get(12);
  if (linked12 == null) {
   try {
    linked12 = ConstantLinkage.keep(12, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -2320993430091205163L, 727628688), null);
   } catch (LinkageError ex) {
    linked12 = ConstantLinkage.keep(12, null, ex);
   }
  }
  return (int) (linked12.get());
 }

 private static int stride() {
  ConstantLinkage linked13 = ConstantLinkage.cells.get(13);
  if (linked13 == null) {
   try {
    linked13 = ConstantLinkage.keep(13, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 2005984528866355296L, -2021370847), null);
   } catch (LinkageError ex) {
    linked13 = ConstantLinkage.keep(13, null, ex);
   }
  }
  return (int) (linked13.get());
 }

  // Caches each lazily resolved constant, or the linkage error it failed with, per slot.
  private static final class ConstantLinkage {
   /**
    * One slot per accessor, indexes 0 to 13.
    */
   static final java.util.concurrent.atomic.AtomicReferenceArray<ConstantLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(14);

   final Object value;

   final LinkageError error;

   ConstantLinkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
   }

   static ConstantLinkage keep(int slot, Object value, LinkageError error) {
    // Under a race only the first stored result survives, and every caller returns that one.
    cells.compareAndSet(slot, null, new ConstantLinkage(value, error));
    return cells.get(slot);
   }

   Object get() {
    if (error != null) {
     throw error;
    }
    return value;
   }

   static Object site(MethodHandle handle, Object... args) {
    try {
     Object result = handle.invokeWithArguments(args);
     if (!(result instanceof CallSite)) throw new ClassCastException();
     // args[2] is the requested type. A call site whose target type differs is rejected.
     if (!(((CallSite)result).getTarget().type().equals(args[2]))) throw new WrongMethodTypeException();
     return result;
    } catch (Error e) {
     throw e;
    } catch (Throwable t) {
     throw new BootstrapMethodError(t);
    }
   }

   /**
    * Requires a handle whose first parameter is a Lookup. The identity handle converts the result
    * to the requested type, so a mismatched result is raised as a BootstrapMethodError.
    */
   static Object constant(MethodHandle handle, Object... args) {
    try {
     if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
     return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
    } catch (Error e) {
     throw e;
    } catch (Throwable t) {
     throw new BootstrapMethodError(t);
    }
   }

   /**
    * Maps each reflective exception to its LinkageError counterpart. A cause that is already a
    * LinkageError is returned as is.
    */
   static LinkageError failure(ReflectiveOperationException cause) {
    if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
    LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
    if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
    if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
    if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
    error.initCause(cause.getCause() == null ? cause : cause.getCause());
    return error;
   }

   static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
    throw (T) value;
   }
  }
}
