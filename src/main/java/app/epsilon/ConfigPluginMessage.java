package app.epsilon;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Reads a configuration-phase plugin message: the first string is compared with a string constant
 * resolved at run time, and only on a match is a second string read into payload. Every constant
 * comes from a static accessor that resolves it once through a bootstrap handle found on
 * ConstantDecoder and keeps the result, or the LinkageError, in a slot of ConstantLinkage.cells.
 * Slots 0, 2, 4, 5 and 6 hold constants, and slots 1 and 3 hold the two bootstrap handles. The
 * first outcome stored in a slot is what every later call returns.
 */
final class ConfigPluginMessage extends PacketWrapper<ConfigPluginMessage> {
    /**
     * Second string of the message; left null when the first string does not equal the resolved
     * constant.
     */
    String payload;

    /**
     * Binds the wrapper to the configuration-phase plugin message type in packetevents' Client
     * group, so it reads that packet's body.
     */
    ConfigPluginMessage() {
        super(PacketType.Configuration.Client.PLUGIN_MESSAGE);
    }

    @Override
    public void read() {
        // readString consumes the first string whatever the outcome of the comparison. Calling
        // equals on the constant means a null read would give false, not an exception.
        if (stringValue0().equals(readString())) {
            // Control passes the loop below only once intValue2 returns zero; the value is cached,
            // so every pass reads the same number.
            if (intValue1() == 0) {
                while (true) {
                    if (intValue2() == 0) break;
                }
            }
            // The second string is read only on a match, and nothing after it is read.
            this.payload = readString();
            // A nonzero intValue3 returns here. Otherwise control reaches the closing loop, which
            // is also where a mismatch goes.
            if (intValue3() != 0) return;
        }
        while (true) {
            if (intValue4() == 0) break;
        }
    }

    /**
     * Resolves slot 0 through the String-returning bootstrap. It passes a lookup, an empty name,
     * String.class, an empty string and an int. A LinkageError is cached as well, so later calls
     * rethrow it and do not retry.
     */
    private static String stringValue0() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle0(),MethodHandles.lookup(),"",String.class,"",-2113382075), null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(0, null, error);
            }
        }
        return (String) linkage.get();
    }
/**
 * Finds static method a on ConstantDecoder with bootstrapType0 and caches the handle in slot 1. A
 * reflective failure is turned into a LinkageError by failure, so it is cached and rethrown like
 * any other linkage error.
 */
private static MethodHandle bootstrapHandle0() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic( ConstantDecoder.class, "a", bootstrapType0() ), null);
            } catch (ReflectiveOperationException error) {
                linkage = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }private static MethodType bootstrapType0() {
        {
            final Class<?>[] ptypes$ = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
            return MethodType.methodType(String.class, ptypes$);
        }
    }

        /**
         * Resolves slot 2 through the Object-returning bootstrap in slot 3, passing int.class, a
         * long and an int. The cast unboxes the cached Integer on each call.
         */
        private static int intValue1() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle1(),MethodHandles.lookup(),"",int.class,1337788364704020935L,1519247140), null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linkage.get();
    }
private static MethodHandle bootstrapHandle1() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(3, MethodHandles.lookup().findStatic( ConstantDecoder.class, "a", bootstrapType1() ), null);
            } catch (ReflectiveOperationException error) {
                linkage = ConstantLinkage.keep(3, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }private static MethodType bootstrapType1() {
        {
            final Class<?>[] ptypes$ = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
            return MethodType.methodType(Object.class, ptypes$);
        }
    }

        /**
         * Slot 4; resolved like intValue1, with its own pair of arguments.
         */
        private static int intValue2() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(4, ConstantLinkage.constant(bootstrapHandle1(),MethodHandles.lookup(),"",int.class,-4995564611524469448L,-1124225823), null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(4, null, error);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Slot 5; resolved like intValue1.
     */
    private static int intValue3() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(5, ConstantLinkage.constant(bootstrapHandle1(),MethodHandles.lookup(),"",int.class,-8704742544087069810L,-764189269), null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(5, null, error);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Slot 6; resolved like intValue1.
     */
    private static int intValue4() {
        ConstantLinkage linkage = ConstantLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = ConstantLinkage.keep(6, ConstantLinkage.constant(bootstrapHandle1(),MethodHandles.lookup(),"",int.class,-6602019720843579937L,1735716531), null);
            } catch (LinkageError error) {
                linkage = ConstantLinkage.keep(6, null, error);
            }
        }
        return (int) linkage.get();
    }



    // Lazily resolves each encoded constant once and caches the value or the linkage failure.
    private static final class ConstantLinkage {
        /**
         * Seven cells, one for each index 0 to 6 used above; an empty cell means that value has
         * not been resolved yet.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty cell. If another thread stored first, its entry is
         * returned and the new one is dropped, so every caller sees one outcome per slot.
         */
        static ConstantLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new ConstantLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * A cached failure is rethrown on every call, the same error object each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap that must return a CallSite whose target type equals arguments[2].
         * Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object raw = bootstrap.invokeWithArguments(arguments);
                if (!(raw instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) raw).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return raw;
            } catch (Error escaped) {
                throw escaped;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks that the bootstrap has at least two parameters and takes a Lookup first, then
         * invokes it with all arguments. Passing the result through identity of arguments[2] casts
         * or unboxes it to the requested type, so an int request with a non-Integer result fails
         * with a ClassCastException, which is wrapped as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object raw = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(raw);
            } catch (Error escaped) {
                throw escaped;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise access, method and field lookups
         * map to their Error counterparts, and anything else maps to IncompatibleClassChangeError.
         * The original cause, or the exception itself if it has none, is attached.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * T is inferred as an unchecked type at the call site, so any throwable is rethrown
         * undeclared; the RuntimeException return type allows writing throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
