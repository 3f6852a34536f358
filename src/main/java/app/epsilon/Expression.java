package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

/**
 * Variants are ordered by rankOf(). isVisible() separates the two placeholder shapes from the
 * rest.
 */
public sealed interface Expression
		permits Empty2, EmptyShape, ShapeWrapper, Holder, EmptyOption, CountRecord, EmptyExpression {
	Expression empty2 = new Empty2();
	Expression emptyShape = new EmptyShape();
	Expression emptyOption = new EmptyOption();
	// What a passive packet reports: the lowest rank, and invisible.
	Expression NONE = emptyShape;
	Expression NEUTRAL = empty2;
	Expression MOVEMENT = emptyOption;
	// A verdict that is taken at once instead of being merged.
	Expression SELECTED = new EmptyExpression();

	/**
	 * The comparison is strict, so equal ranks never outrank each other and a rank never outranks
	 * itself.
	 */
	default boolean outranks(Expression other) {
		return rankOf(this) > rankOf(other);
	}

	/**
	 * Only EmptyShape and CountRecord are invisible.
	 */
	default boolean isVisible() {
		return !(this instanceof EmptyShape) && !(this instanceof CountRecord);
	}

	/**
	 * The switch covers every permitted type with no default, so adding a permitted type fails to
	 * compile until it gets a case here. EmptyShape and CountRecord have fixed ranks 0 and 1, and
	 * EmptyExpression, which is never merged, outranks all. The other four are resolved lazily.
	 */
	private static int rankOf(Expression rank) {
		return switch (rank) {
		case EmptyShape emptyShape -> 0;
		case CountRecord countRecord -> 1;
		case ShapeWrapper shapeWrapper -> shapeWrapperRank();
		case Holder holder -> holderRank();
		case EmptyOption emptyOption -> emptyOptionRank();
		case Empty2 empty2 -> empty2Rank();
		case EmptyExpression emptyExpression -> Integer.MAX_VALUE;
		};
	}

 /**
  * Each accessor resolves its rank once and caches it, or its failure, in its own slot.
  */
 private static int shapeWrapperRank() {
  ConstantLinkage linked0 = ConstantLinkage.cells.get(0);
  if (linked0 == null) {
   try {
    linked0 = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 8728104591987175477L, -1118579377), null);
   } catch (LinkageError ex) {
    linked0 = ConstantLinkage.keep(0, null, ex);
   }
  }
  return (int) (linked0.get());
 }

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
  Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class };
  return MethodType.methodType(Object.class, parameters);
 }

 private static int holderRank() {
  ConstantLinkage linked2 = ConstantLinkage.cells.get(2);
  if (linked2 == null) {
   try {
    linked2 = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 8086600530486729260L, -1089262113), null);
   } catch (LinkageError ex) {
    linked2 = ConstantLinkage.keep(2, null, ex);
   }
  }
  return (int) (linked2.get());
 }

 private static int emptyOptionRank() {
  ConstantLinkage linked3 = ConstantLinkage.cells.get(3);
  if (linked3 == null) {
   try {
    linked3 = ConstantLinkage.keep(3, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 1053849780991054728L, 1568239253), null);
   } catch (LinkageError ex) {
    linked3 = ConstantLinkage.keep(3, null, ex);
   }
  }
  return (int) (linked3.get());
 }

 private static int empty2Rank() {
  ConstantLinkage linked4 = ConstantLinkage.cells.get(4);
  if (linked4 == null) {
   try {
    linked4 = ConstantLinkage.keep(4, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 9125758931667216956L, 955367067), null);
   } catch (LinkageError ex) {
    linked4 = ConstantLinkage.keep(4, null, ex);
   }
  }
  return (int) (linked4.get());
 }

  // Caches each lazily resolved constant, or the linkage error it failed with, per slot.
  final class ConstantLinkage {
   /**
    * As a member of an interface this class is implicitly public and static. It has five slots,
    * indexes 0 to 4.
    */
   static final java.util.concurrent.atomic.AtomicReferenceArray<ConstantLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);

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

   /**
    * Rethrows a cached failure on every call instead of retrying.
    */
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
     if (!(((CallSite)result).getTarget().type().equals(args[2]))) throw new WrongMethodTypeException();
     return result;
    } catch (Error e) {
     throw e;
    } catch (Throwable t) {
     throw new BootstrapMethodError(t);
    }
   }

   /**
    * Rejects handles without a leading Lookup parameter. A result of the wrong type is raised as a
    * BootstrapMethodError.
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
