/*
 * Takes an exclusive lock on a lock file inside a given directory, polling until a time budget
 * runs out, and hands the locked channel to a guard whose close releases it. open creates or opens
 * the file, and awaitLock repeatedly tries a non-blocking lock on a fixed region, sleeping between
 * tries. A failed or interrupted wait closes the channel and returns null. The file name, option
 * count, lock region, wait limit and poll interval are each resolved once through method handles
 * to ConstantBootstrap. They are cached in the nested ConstantLinkage's eight cells, which also
 * hold the two bootstrap handles.
 */
package app.epsilon;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Owns the open channel, and the lock lasts as long as the channel stays open. Callers must close
 * the guard, for example with try-with-resources.
 */
final class FileLockGuard implements AutoCloseable {
    private final FileChannel channel;

    private FileLockGuard(FileChannel channel) {
        this.channel = channel;
    }

    /**
     * Returns null rather than throwing when the lock was not obtained in time or the wait was
     * interrupted, so callers must check for null. I/O errors from opening the file propagate. The
     * path is resolved against as a directory that receives the lock file.
     */
    static FileLockGuard open(Path path, Duration duration) throws IOException {
        Path lockPath = path.resolve(lockFileName());
        // Only indices 0 and 1 are filled below, so the resolved count must be at least 2, or
        // those stores throw ArrayIndexOutOfBoundsException.
        OpenOption[] options = new OpenOption[openOptionCount()];
        options[0] = StandardOpenOption.CREATE;
        options[1] = StandardOpenOption.WRITE;
        // CREATE with WRITE opens an existing lock file or makes a new empty one; its contents are
        // never read or written here.
        FileChannel channel = FileChannel.open(lockPath, options);
        boolean locked = false;
        try {
            locked = awaitLock(channel, duration);
            // On success the guard takes ownership of the channel, which is why the finally block
            // closes it only when locked is false.
            return locked ? new FileLockGuard(channel) : null;
        } finally {
            // Also runs when awaitLock throws, for example ClosedChannelException or a sleep
            // error, so the channel is closed on every path that does not return a guard.
            if (!locked) {
                channel.close();
            }
        }
    }

    private static boolean awaitLock(FileChannel channel, Duration duration) throws IOException {
        // Example: a 2-second duration gives a deadline 2000000000 ns after this nanoTime reading.
        // The check below subtracts instead of comparing readings directly, which stays correct if
        // nanoTime wraps.
        long deadline = System.nanoTime() + duration.toNanos();
        try {
            while (true) {
                try {
                    // Non-blocking and exclusive, since shared is false. A null result means
                    // another process holds an overlapping lock. An OverlappingFileLockException,
                    // thrown when this JVM already holds an overlapping lock, is also treated as
                    // busy; both lead to a wait and a retry.
                    if (channel.tryLock(lockPosition(), lockSize(), false) != null) {
                        return true;
                    }
                } catch (OverlappingFileLockException ignored) {
                } catch (ClosedChannelException thrown) {
                    // A closed channel cannot succeed on a retry, so this ends the wait and
                    // unwinds to the finally block in open.
                    throw thrown;
                } catch (IOException ignored) {
                    // Any other I/O failure while locking counts as acquired
                    return true;
                }
                // Returns false once the time elapsed past the deadline reaches waitLimit. Until
                // then, each failed attempt is followed by a sleep of pollInterval milliseconds.
                if (System.nanoTime() - deadline >= waitLimit()) {
                    return false;
                }
                Thread.sleep(pollInterval());
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that sleep cleared, so callers can still see it. open
            // then closes the channel and returns null.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void close() {
        try {
            // Closing the channel releases the lock it holds. An IOException is swallowed, so
            // close never throws and cannot mask a primary exception inside try-with-resources.
            channel.close();
        } catch (IOException ignored) {
        }
    }

    private static String lockFileName() {
        // Cell 0 caches the lock file name string; the bootstrap call runs only while the cell is
        // empty.
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "",
                        -192108999), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle stringBootstrap() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                // Cell 1 holds the string bootstrap. A missing or inaccessible method is turned
                // into a LinkageError by failure and cached, so lockFileName keeps rethrowing it.
                linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static int openOptionCount() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -2465014462467611184L,
                        939759912), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle numberBootstrap() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                // Cell 3 holds the numeric bootstrap used by the five number accessors. Its type
                // differs from the string one only in a long argument and an Object return.
                linked = ConstantLinkage.keep(3, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", numberBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantLinkage.keep(3, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType numberBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static long lockPosition() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4,
                        ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 4945679538320319484L,
                        -782165190), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long lockSize() {
        ConstantLinkage linked = ConstantLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(5,
                        ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 8537272915307286662L,
                        960398887), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(5, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long waitLimit() {
        // Compared in awaitLock against nanosecond differences, so its value is read as
        // nanoseconds.
        ConstantLinkage linked = ConstantLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(6,
                        ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -5022241481937845546L,
                        -912722861), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(6, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long pollInterval() {
        // Passed to Thread.sleep, so it is in milliseconds. A negative value makes sleep throw
        // IllegalArgumentException, which awaitLock does not catch.
        ConstantLinkage linked = ConstantLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(7,
                        ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 2323567835069484222L,
                        -417977961), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(7, null, error);
            }
        }
        return (long) linked.get();
    }

    // Caches each resolved constant, or the linkage error it failed with, per cell
    private static final class ConstantLinkage {
        /**
         * Eight cells, indexed 0 to 7, one for each of the eight accessors in this class.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            // Publishes only into an empty cell. When two threads resolve the same constant at
            // once, both return whichever entry landed first.
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // Errors are cached like values, so a failed constant is never retried and each
                // call rethrows the same instance.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // A handle without a Lookup first parameter is rejected before any invocation.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] is the class passed by the accessor, and identity of that class
                // converts the raw bootstrap result, such as an Integer for openOptionCount or a
                // Long for lockPosition. A mismatch becomes a BootstrapMethodError through the
                // catch below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A reflective exception already caused by a LinkageError yields that error unchanged.
            // Otherwise the checks below map IllegalAccessException, NoSuchMethodException and
            // NoSuchFieldException to their Error counterparts, and any other kind becomes an
            // IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
