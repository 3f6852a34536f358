/*
 * Builds two method handles per Server, each taking a Player and yielding a boolean, by loading
 * three classes through the server's class loader and chaining one getter method, two public
 * fields and one no-argument method. flagsOf runs both handles and packs the two results into an
 * int bit set. Every class, member and message name, and the second bit value, comes from a
 * private static accessor. Each accessor computes its constant through a bootstrap handle on
 * ConstantBootstrap and caches the result, or the LinkageError from computing it, in the shared
 * DynamicObject slot table. Any reflective or handle-type failure during construction surfaces as
 * IllegalStateException.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * Reads two boolean states from a player's server-side handle through reflected method handles.
 */
final class PlayerStateChecker {
    /**
     * The chain is Player, then the getter's result, then the first field's value, then the
     * boolean result of the second class's no-argument method. flagsOf calls it with invokeExact
     * and a boolean cast, so the final return type must be exactly boolean or the call throws
     * WrongMethodTypeException.
     */
    private final MethodHandle firstCheck;
    /**
     * The chain is Player, then the getter's result, then the second field's value, which likewise
     * must be declared boolean.
     */
    private final MethodHandle secondCheck;

    PlayerStateChecker(Server server) {
        // Classes are looked up through the loader of the server object's class, with initialize
        // set to false so no static initializers run here.
        final ClassLoader classLoader = server.getClass().getClassLoader();
        // publicLookup reaches only public members of public classes, so every reflected class,
        // method and field must be public or unreflect throws IllegalAccessException.
        final MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        try {
            final Class<?> firstClass = Class.forName(firstClassName(), false, classLoader);
            final Class<?> secondClass = Class.forName(secondClassName(), false, classLoader);
            final Class<?> handleClass = Class.forName(handleClassName(), false, classLoader);
            // The reflected getter is retyped to take a Player and return firstClass. These are
            // reference-to-reference conversions, so casts are inserted and a receiver mismatch
            // only shows up when the handle runs.
            final MethodHandle getPlayer = lookup.unreflect(handleClass.getMethod(handleMethodName()))
                    .asType(MethodType.methodType(firstClass, Player.class));
            // filterReturnValue needs each filter's parameter type to equal the previous return
            // type exactly, so the first field must be declared as secondClass. A mismatch throws
            // IllegalArgumentException, which is caught below.
            firstCheck = MethodHandles.filterReturnValue(
                    MethodHandles.filterReturnValue(getPlayer, lookup.unreflectGetter(firstClass.getField(firstFieldName()))),
                    lookup.unreflect(secondClass.getMethod(secondMethodName())));
            // This reuses the same getter, so each flagsOf call invokes the getter once per check,
            // twice in all.
            secondCheck = MethodHandles.filterReturnValue(getPlayer, lookup.unreflectGetter(firstClass.getField(secondFieldName())));
        } catch (ReflectiveOperationException | IllegalArgumentException exception) {
            // Covers missing classes or members, access refusals from publicLookup and handle type
            // mismatches. errorMessage is computed only on this path.
            throw new IllegalStateException(errorMessage(), exception);
        }
    }

    /**
     * Bit value 1 is set when firstCheck is true, and secondFlag() is ORed in when secondCheck is
     * true. For example, first true and second false gives 1, and both false gives 0.
     */
    int flagsOf(Player player) {
        try {
            int flags = 0;
            // invokeExact needs the call-site type (Player)boolean to match the handle type
            // exactly, and the Player-typed argument and the boolean cast supply it.
            if ((boolean) firstCheck.invokeExact(player)) {
                flags |= 1;
            }
            if ((boolean) secondCheck.invokeExact(player)) {
                flags |= secondFlag();
            }
            return flags;
        } catch (RuntimeException | Error error) {
            throw error;
        } catch (Throwable throwable) {
            throw new AssertionError(throwable);
        }
    }

    /**
     * Slot 0 of the shared table holds this name. On first use it runs the bootstrap with a
     * lookup, an empty name, String.class, an empty string and a call-specific int. Later calls
     * return the stored value or rethrow the stored error.
     */
    private static String firstClassName() {
        DynamicObject linked = DynamicObject.entries.get(0);
        // Null means nothing is stored yet. Two threads may both compute, but remember keeps the
        // first stored entry and both get it back.
        if (linked == null) {
            try {
                linked = DynamicObject.remember(0,
                        DynamicObject.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                String.class,
                                "",
                                1348878646),
                        null);
            } catch (LinkageError error) {
                // A failure is cached too, so every later call rethrows the same LinkageError
                // instead of retrying.
                linked = DynamicObject.remember(0, null, error);
            }
        }
        // constant already passed the result through an identity handle of String.class, so this
        // cast matches whatever was stored.
        return (String) linked.resolve();
    }

    /**
     * Finds the static method a on ConstantBootstrap with the type (Lookup, String, Class, String,
     * int)String and caches it in slot 1. All string accessors in this class share it.
     */
    private static MethodHandle bootstrapHandle() {
        DynamicObject linked = DynamicObject.entries.get(1);
        if (linked == null) {
            try {
                linked = DynamicObject.remember(1,
                        MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Lookup exceptions are turned into the matching LinkageError subtype, so they can
                // be cached and rethrown like any other linkage failure.
                linked = DynamicObject.remember(1, null, DynamicObject.failure(error));
            } catch (LinkageError error) {
                linked = DynamicObject.remember(1, null, error);
            }
        }
        return (MethodHandle) linked.resolve();
    }

    /**
     * findStatic needs this type to match a's declaration exactly, and otherwise throws
     * NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Uses the same caching pattern as firstClassName, with slot 2.
     */
    private static String secondClassName() {
        DynamicObject linked = DynamicObject.entries.get(2);
        if (linked == null) {
            try {
                linked = DynamicObject.remember(2,
                        DynamicObject.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                String.class,
                                "",
                                1501432374),
                        null);
            } catch (LinkageError error) {
                linked = DynamicObject.remember(2, null, error);
            }
        }
        return (String) linked.resolve();
    }

    /**
     * Uses slot 4, while handleMethodName uses slot 3. Slots only need to be distinct per constant
     * and below the table length of 11.
     */
    private static String handleClassName() {
        DynamicObject linked = DynamicObject.entries.get(4);
        if (linked == null) {
            try {
                linked = DynamicObject.remember(4,
                        DynamicObject.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                String.class,
                                "",
                                1636907193),
                        null);
            } catch (LinkageError error) {
                linked = DynamicObject.remember(4, null, error);
            }
        }
        return (String) linked.resolve();
    }

    /**
     * Uses the same caching pattern, with slot 3. The getter it names must take no arguments,
     * because getMethod is called with no parameter types.
     */
    private static String handleMethodName() {
        DynamicObject linked = DynamicObject.entries.get(3);
        if (linked == null) {
            try {
                linked = DynamicObject.remember(3,
                        DynamicObject.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                String.class,
                                "",
                                2057449067),
                        null);
            } catch (LinkageError error) {
                linked = DynamicObject.remember(3, null, error);
            }
        }
        return (String) linked.resolve();
    }

    /**
     * Uses slot 5. The named field must be public and declared on firstClass or a public
     * supertype, because getField searches only public fields.
     */
    private static String firstFieldName() {
        DynamicObject linked = DynamicObject.entries.get(5);
        if (linked == null) {
            try {
                linked = DynamicObject.remember(5,
                        DynamicObject.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                String.class,
                                "",
                                709814363),
                        null);
            } catch (LinkageError error) {
                linked = DynamicObject.remember(5, null, error);
            }
        }
        return (String) linked.resolve();
    }

    /**
     * Uses slot 6, and names a public no-argument method found on secondClass through getMethod.
     */
    private static String secondMethodName() {
        DynamicObject linked = DynamicObject.entries.get(6);
        if (linked == null) {
            try {
                linked = DynamicObject.remember(6,
                        DynamicObject.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                String.class,
                                "",
                                -1063273286),
                        null);
            } catch (LinkageError error) {
                linked = DynamicObject.remember(6, null, error);
            }
        }
        return (String) linked.resolve();
    }

    /**
     * Uses slot 7, and names a second public field of firstClass.
     */
    private static String secondFieldName() {
        DynamicObject linked = DynamicObject.entries.get(7);
        if (linked == null) {
            try {
                linked = DynamicObject.remember(7,
                        DynamicObject.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                String.class,
                                "",
                                -1327330344),
                        null);
            } catch (LinkageError error) {
                linked = DynamicObject.remember(7, null, error);
            }
        }
        return (String) linked.resolve();
    }

    /**
     * Runs only inside the constructor's catch. If it throws a LinkageError itself, that error
     * replaces the IllegalStateException.
     */
    private static String errorMessage() {
        DynamicObject linked = DynamicObject.entries.get(8);
        if (linked == null) {
            try {
                linked = DynamicObject.remember(8,
                        DynamicObject.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                String.class,
                                "",
                                -875884903),
                        null);
            } catch (LinkageError error) {
                linked = DynamicObject.remember(8, null, error);
            }
        }
        return (String) linked.resolve();
    }

    /**
     * Unlike the string accessors, this uses flagBootstrapHandle with int.class, a long and an
     * int. The identity handle of int.class unboxes the Object result, it is boxed again for
     * storage, and the cast here unboxes the stored Integer.
     */
    private static int secondFlag() {
        DynamicObject linked = DynamicObject.entries.get(9);
        if (linked == null) {
            try {
                linked = DynamicObject.remember(9,
                        DynamicObject.constant(
                                flagBootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                int.class,
                                -6550381220667337203L,
                                1918370128),
                        null);
            } catch (LinkageError error) {
                linked = DynamicObject.remember(9, null, error);
            }
        }
        return (int) linked.resolve();
    }

    /**
     * Uses slot 10, separate from slot 1, because this overload of a takes a long fourth parameter
     * and returns Object.
     */
    private static MethodHandle flagBootstrapHandle() {
        DynamicObject linked = DynamicObject.entries.get(10);
        if (linked == null) {
            try {
                linked = DynamicObject.remember(10,
                        MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", flagBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = DynamicObject.remember(10, null, DynamicObject.failure(error));
            } catch (LinkageError error) {
                linked = DynamicObject.remember(10, null, error);
            }
        }
        return (MethodHandle) linked.resolve();
    }

    private static MethodType flagBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds one computed constant or the LinkageError from computing it. entries has one slot for
     * each accessor, indices 0 to 10, all in use and shared by every PlayerStateChecker.
     */
    private static final class DynamicObject {
        static final AtomicReferenceArray<DynamicObject> entries = new AtomicReferenceArray<DynamicObject>(11);

        final Object value;
        final LinkageError failure;

        DynamicObject(Object value, LinkageError failure) {
            this.value = value;
            this.failure = failure;
        }

        /**
         * compareAndSet installs only into an empty slot, so the first writer wins and any later
         * result is discarded. The returned entry is the one actually stored.
         */
        static DynamicObject remember(int slot, Object value, LinkageError failure) {
            entries.compareAndSet(slot, null, new DynamicObject(value, failure));
            return entries.get(slot);
        }

        /**
         * Rethrows the same error object on every call, so its stack trace points at the first
         * failure.
         */
        Object resolve() {
            if (failure != null) {
                throw failure;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Bootstraps with fewer than two parameters, or without a leading Lookup, are refused.
         * Otherwise the result passes through an identity handle of arguments[2], the requested
         * type, which casts it, or unboxes it for primitives.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError. These exception types are disjoint, so at most one
         * reassignment applies.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                result = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(failure.getMessage());
            }
            // The new error was built with only a message, so initCause succeeds. Its cause is the
            // original cause, or the exception itself when it had none.
            result.initCause(failure.getCause() == null ? failure : failure.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
            throw (T) value;
        }
    }

}
