package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class TimedEventLog {
	private static long maxAge() {
		ConstantCache cached = ConstantCache.cells.get(0);
		if (cached == null) {
			try {
				cached = ConstantCache.keep(0, ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, 300782421312730408L, -846402608), null);
			} catch (LinkageError error) {
				cached = ConstantCache.keep(0, null, error);
			}
		}
		return (long) cached.get();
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

	private static int innerGuard() {
		ConstantCache cached = ConstantCache.cells.get(3);
		if (cached == null) {
			try {
				cached = ConstantCache.keep(3, ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 4747520771874015815L, -1842759730), null);
			} catch (LinkageError error) {
				cached = ConstantCache.keep(3, null, error);
			}
		}
		return (int) cached.get();
	}

	private static int noQueueValue() {
		ConstantCache cached = ConstantCache.cells.get(4);
		if (cached == null) {
			try {
				cached = ConstantCache.keep(4, ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 2420334886052189695L, 47315696), null);
			} catch (LinkageError error) {
				cached = ConstantCache.keep(4, null, error);
			}
		}
		return (int) cached.get();
	}

	private static long tickStep() {
		ConstantCache cached = ConstantCache.cells.get(6);
		if (cached == null) {
			try {
				cached = ConstantCache.keep(6, ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, -5841742958867729408L, -593807341), null);
			} catch (LinkageError error) {
				cached = ConstantCache.keep(6, null, error);
			}
		}
		return (long) cached.get();
	}

	private static int outerGuard() {
		ConstantCache cached = ConstantCache.cells.get(2);
		if (cached == null) {
			try {
				cached = ConstantCache.keep(2, ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -5147382696513338012L, 2028931124), null);
			} catch (LinkageError error) {
				cached = ConstantCache.keep(2, null, error);
			}
		}
		return (int) cached.get();
	}

	// Holds each constant resolved through the bootstrap method, or the error raised while resolving it.
	private static final class ConstantCache {
		final Object value;
		final LinkageError error;
		static final AtomicReferenceArray<ConstantCache> cells = new AtomicReferenceArray(7);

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

	private static int noMatchValue() {
		ConstantCache cached = ConstantCache.cells.get(5);
		if (cached == null) {
			try {
				cached = ConstantCache.keep(5, ConstantCache.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 7722499655905095365L, 1333717079), null);
			} catch (LinkageError error) {
				cached = ConstantCache.keep(5, null, error);
			}
		}
		return (int) cached.get();
	}

	private final Map<UUID, Queue<TimedValue>> queues = new ConcurrentHashMap();
	private volatile long clock;

	void record(UUID uuid, int key, int value) {
		Queue<TimedValue> queue = queues.computeIfAbsent(uuid, id -> new ConcurrentLinkedQueue<>());
		long now = clock;
		// Drop entries that have aged out before adding the new one.
		for (TimedValue entry = queue.peek(); entry != null && now - entry.timestamp() >= maxAge(); entry = queue.peek()) {
			queue.remove(entry);
		}
		queue.add(new TimedValue(key, value, now));
	}

	int poll(UUID uuid, int key) {
		Queue<TimedValue> queue = queues.get(uuid);
		if (queue == null) {
			if (outerGuard() == 0) {
				while (true) {
					if (innerGuard() == 0) {
						return noQueueValue();
					}
				}
			}
			return noQueueValue();
		}
		// Entries polled before the matching key are discarded.
		for (TimedValue entry = queue.poll(); entry != null; entry = queue.poll()) {
			if (entry.key() == key) {
				return entry.value();
			}
		}
		return noMatchValue();
	}

	void tick() {
		clock += tickStep();
	}

	void remove(UUID uuid) {
		queues.remove(uuid);
	}
}
