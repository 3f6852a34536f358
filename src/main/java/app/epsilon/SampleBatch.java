package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record SampleBatch(boolean enabled, List items, int count) {
	public static final int DEFAULT_LIMIT = defaultLimit();

	private static int defaultLimit() {
		ConstantCache cached = ConstantCache.cells.get(0);
		if (cached == null) {
			try {
				cached = ConstantCache.keep(0, ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -9194493468989785093L, -1216331255), null);
			} catch (LinkageError error) {
				cached = ConstantCache.keep(0, null, error);
			}
		}
		return (int) cached.get();
	}

	private static MethodHandle bootstrapHandle() {
		ConstantCache cached = ConstantCache.cells.get(1);
		if (cached == null) {
			try {
				cached = ConstantCache.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				cached = ConstantCache.keep(1, null, ConstantCache.failure(error));
			} catch (LinkageError error) {
				cached = ConstantCache.keep(1, null, error);
			}
		}
		return (MethodHandle) cached.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
		return MethodType.methodType(Object.class, parameters);
	}

	// Holds each constant resolved through the bootstrap method, or the error raised while resolving it.
	private static final class ConstantCache {
		final Object value;
		final LinkageError error;
		static final AtomicReferenceArray<ConstantCache> cells = new AtomicReferenceArray(2);

		ConstantCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static ConstantCache keep(int index, Object maybe_value, LinkageError maybe_error) {
			cells.compareAndSet(index, null, new ConstantCache(maybe_value, maybe_error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object cs = bootstrap.invokeWithArguments(args);
				if (!((CallSite)cs).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return cs;
			}
			catch (Error e) {
				throw e;
			}
			catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
			}
			catch (Error e) {
				throw e;
			}
			catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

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
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T) e;
		}
	}
}
