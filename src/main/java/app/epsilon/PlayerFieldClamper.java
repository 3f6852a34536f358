package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Server;
import org.bukkit.entity.Player;

final class PlayerFieldClamper {
	private final Method playerHandleMethod;
	private final Field fieldHandle;

	private static String playerHandleName() {
		ConstantCache cached = ConstantCache.cells.get(0);
		if (cached == null) {
			try {
				cached = ConstantCache.keep(0, ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", -966057627), null);
			} catch (LinkageError error) {
				cached = ConstantCache.keep(0, null, error);
			}
		}
		return (String) cached.get();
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
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
		return MethodType.methodType(String.class, parameters);
	}

	// Holds each constant resolved through the bootstrap method, or the error raised while resolving it.
	private static final class ConstantCache {
		final Object value;
		final LinkageError error;
		static final AtomicReferenceArray<ConstantCache> cells = new AtomicReferenceArray(6);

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

	PlayerFieldClamper(Server server) {
		// Resolve the player handle getter and the clamped field through the server's class loader.
		ClassLoader classLoader = server.getClass().getClassLoader();
		try {
			playerHandleMethod = Class.forName(playerClassName(), false, classLoader).getMethod(playerHandleName());
			fieldHandle = Class.forName(fieldClassName(), false, classLoader).getDeclaredField(fieldName());
			fieldHandle.setAccessible(true);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(errorMessage(), e);
		}
	}

	void clamp(Player player, int value) {
		try {
			Object nmsPlayer = playerHandleMethod.invoke(player);
			if (fieldHandle.getInt(nmsPlayer) > value) {
				fieldHandle.setInt(nmsPlayer, value);
			}
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new AssertionError(e);
		}
	}

	private static String playerClassName() {
		ConstantCache cached = ConstantCache.cells.get(2);
		if (cached == null) {
			try {
				cached = ConstantCache.keep(2, ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", -1775992185), null);
			} catch (LinkageError error) {
				cached = ConstantCache.keep(2, null, error);
			}
		}
		return (String) cached.get();
	}

	private static String fieldName() {
		ConstantCache cached = ConstantCache.cells.get(3);
		if (cached == null) {
			try {
				cached = ConstantCache.keep(3, ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", 355648571), null);
			} catch (LinkageError error) {
				cached = ConstantCache.keep(3, null, error);
			}
		}
		return (String) cached.get();
	}

	private static String fieldClassName() {
		ConstantCache cached = ConstantCache.cells.get(4);
		if (cached == null) {
			try {
				cached = ConstantCache.keep(4, ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", -1028090909), null);
			} catch (LinkageError error) {
				cached = ConstantCache.keep(4, null, error);
			}
		}
		return (String) cached.get();
	}

	private static String errorMessage() {
		ConstantCache cached = ConstantCache.cells.get(5);
		if (cached == null) {
			try {
				cached = ConstantCache.keep(5, ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", -1798212171), null);
			} catch (LinkageError error) {
				cached = ConstantCache.keep(5, null, error);
			}
		}
		return (String) cached.get();
	}

}
