/*
 * Turns a Gson JsonObject into an immutable entry holding an identifier, digest, size, location
 * and name, where every member key is a string built lazily and cached per slot. Each textN method
 * checks its slot in ConstantCell.cells. On first use it calls a handle to a static method "a" on
 * ConstantDecoder, passing a fixed int, and stores either the String or the LinkageError so later
 * calls return or rethrow the same outcome. The handle is cached in slot 1, so bootstrapHandle
 * must succeed before any key can be produced.
 */
package app.epsilon;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record RemoteEntry(String identifier, String digest, long size, String location, String name) {

    /**
     * A missing identifier, digest, size or location member makes get return null, and the chained
     * getAs call then throws NullPointerException. When obj.has(text4()) is false, name takes the
     * identifier already read, so an object without that member yields name equal to identifier.
     */
    static RemoteEntry fromJson(JsonObject obj) {
        String identifier = obj.get(text0()).getAsString();
        return new RemoteEntry(identifier, obj.get(text1()).getAsString(), obj.get(text2()).getAsLong(), obj.get(text3()).getAsString(), obj.has(text4()) ? obj.get(text5()).getAsString() : identifier);
    }

    /**
     * Resolves slot 0 once, and the outcome is stored either way. A LinkageError from the handle
     * lookup or from the invocation is cached instead of a value, so every later call rethrows
     * that same error without trying again.
     */
    private static String text0() {
        ConstantCell cell = ConstantCell.cells.get(0);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(0, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", -459529452), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(0, null, error);
            }
        }
        return (String) cell.get();
    }

    /**
     * Returns the handle cached in slot 1, or looks it up with this class's lookup on the first
     * call. Reflective failures are turned into a LinkageError by failure so they fit in a cell.
     * When two threads race, both return whichever cell keep stored first.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantCell cell = ConstantCell.cells.get(1);
        if (cell != null) {
            return (MethodHandle) cell.get();
        }
        MethodHandle bootstrap;
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            bootstrap = lookup.findStatic(ConstantDecoder.class, "a", bootstrapType());
        } catch (ReflectiveOperationException error) {
            bootstrap = null;
            cell = ConstantCell.keep(1, null, ConstantCell.failure(error));
        } catch (LinkageError e) {
            bootstrap = null;
            cell = ConstantCell.keep(1, null, e);
        }
        // cell is still null only when findStatic succeeded, so the handle is stored. Otherwise
        // the failure cell is returned, and its get throws.
        return cell == null ? (MethodHandle) ConstantCell.keep(1, bootstrap, null).get() : (MethodHandle) cell.get();
    }

    /**
     * Matches the argument list that every textN passes to constant, in this order: lookup, empty
     * name, String.class, empty string and an int.
     */
    private static MethodType bootstrapType() {
        Class<?>[] pt = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, pt);
    }

    /**
     * Same lazy resolution as text0, for slot 2.
     */
    private static String text1() {
        ConstantCell cell = ConstantCell.cells.get(2);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(2, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", 102196561), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(2, null, error);
            }
        }
        return (String) cell.get();
    }

    private static String text2() {
        ConstantCell cell = ConstantCell.cells.get(3);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(3, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", -2020854482), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(3, null, error);
            }
        }
        return (String) cell.get();
    }

    private static String text3() {
        ConstantCell cell = ConstantCell.cells.get(4);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(4, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", 980744954), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(4, null, error);
            }
        }
        return (String) cell.get();
    }

    private static String text4() {
        ConstantCell cell = ConstantCell.cells.get(5);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(5, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", 706884784), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(5, null, error);
            }
        }
        return (String) cell.get();
    }

    private static String text5() {
        ConstantCell cell = ConstantCell.cells.get(6);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(6, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", -577113999), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(6, null, error);
            }
        }
        return (String) cell.get();
    }

    /**
     * Holds either a value or a LinkageError, never consulted for both. The seven slots are 0 and
     * 2 to 6 for keys, and 1 for the handle.
     */
    private static final class ConstantCell {
        static final AtomicReferenceArray<ConstantCell> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        ConstantCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet writes only into an empty slot, so the first cell stored is permanent. The
         * caller gets back what is actually in the slot, which may be another thread's cell.
         */
        static ConstantCell keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new ConstantCell(value, error));
            return cells.get(i);
        }
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle mh, Object... args) {
            try{
                Object callSite = mh.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects handles with fewer than two parameters or without a Lookup first parameter.
         * Identity on args[2], which is String.class here, casts the handle's result to that type.
         */
        static Object constant(MethodHandle mh, Object... args) {
            try{
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t2) {
                throw new BootstrapMethodError(t2);
            }
        }

        /**
         * Maps the reflective exception to the matching LinkageError subtype, falling back to
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable without a checked declaration at the call site, and the declared
         * return is never reached.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
