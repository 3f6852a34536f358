/*
 * Builds a ServiceConfig from a properties resource on the classpath. The result holds a default
 * name, a display name that falls back to it, a signature string, named endpoint URIs, a list of
 * public keys and a homepage URI. load reads the resource, decodes a separated list of Base64
 * X.509 keys with one KeyFactory, gathers properties whose names start with a prefix into an
 * endpoint map, and returns immutable copies. Every resource name, property key, algorithm name
 * and error message comes from a textN method that resolves its string once per slot through a
 * cached method handle. Both static fields are resolved during class initialization.
 */
package app.epsilon;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Service config loaded from a bundled properties resource.
 */
public record ServiceConfig(
    String defaultName,
    String name,
    String signature,
    Map<String, URI> endpoints,
    List<PublicKey> publicKeys,
    URI homepage
) {

    /**
     * Resolved while the class initializes, which also forces the handle lookup into slot 1. A
     * LinkageError here propagates out of class initialization and leaves the class unusable.
     */
    static final String tagPrefix = text0();
    /**
     * Taken from slot 2, right after tagPrefix, so both fields share the already cached handle.
     */
    private static final String tagSuffix = text1();

    /**
     * Returns null rather than throwing when the resource is absent, so callers must check for
     * null. I/O and key-decoding failures become IllegalStateException with the original as cause.
     */
    public static ServiceConfig load() {
        final Properties p = new Properties();
        // try-with-resources closes the stream even if Properties.load throws. The null check must
        // come first because getResourceAsStream returns null for a missing resource.
        try (InputStream in = ServiceConfig.class.getResourceAsStream(text2())) {
            if (in == null) {
                return null;
            }
            p.load(in);
        } catch (IOException ioe) {
            throw new IllegalStateException(text3(), ioe);
        }
        List<PublicKey> keys = new ArrayList<>();
        try {
            KeyFactory kf = KeyFactory.getInstance(text4());
            // If the key-list property is absent, getProperty returns null and split throws
            // NullPointerException. split takes a regular expression and drops trailing empty
            // pieces. Each piece is trimmed, so spaces after a separator are removed before
            // decoding. Malformed Base64 throws IllegalArgumentException, which this catch does
            // not handle. An empty piece in the middle decodes to zero bytes, and generatePublic
            // then throws InvalidKeySpecException, which is caught.
            for (String k : p.getProperty(text6()).split(text5())) {
                keys.add(kf.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(k.trim()))));
            }
        } catch (GeneralSecurityException gse) {
            throw new IllegalStateException(text7(), gse);
        }
        Map<String, URI> endpoints = new HashMap<>();
        // Only properties whose names start with the text8 string become endpoints. The map key is
        // the name with its first text9().length() characters removed, so a name of length 12 with
        // a 9-character cut keeps its last 3 characters. URI.create throws
        // IllegalArgumentException for a malformed value. The iteration order of
        // stringPropertyNames does not matter because the map is copied.
        for (String name : p.stringPropertyNames()) {
            if (name.startsWith(text8())) {
                endpoints.put(name.substring(text9().length()), URI.create(p.getProperty(name)));
            }
        }
        // dn is null when its property is absent, and the name then also defaults to null. A
        // missing homepage property makes URI.create throw NullPointerException. The copyOf calls
        // yield unmodifiable collections.
        String dn = p.getProperty(text10());
        return new ServiceConfig(
            dn,
            p.getProperty(text11(), dn),
            p.getProperty(text12()),
            Map.copyOf(endpoints),
            List.copyOf(keys),
            URI.create(p.getProperty(text13()))
        );
    }

    /**
     * Resolves slot 0. The first successful result or LinkageError is kept, and later calls return
     * or rethrow it without retrying.
     */
    private static String text0() {
        ConstantCell cell = ConstantCell.cells.get(0);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(0, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", 1282046816), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(0, null, error);
            }
        }
        return (String) cell.get();
    }

    /**
     * Looks up the handle once and caches it in slot 1. A ReflectiveOperationException is
     * converted by failure into a LinkageError so it can be cached. Every later textN call then
     * rethrows that error instead of repeating the lookup.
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
        // A null cell means the lookup succeeded. keep may still return a cell stored concurrently
        // by another thread, and that cell wins.
        return cell == null ? (MethodHandle) ConstantCell.keep(1, bootstrap, null).get() : (MethodHandle) cell.get();
    }

    /**
     * The parameter types must match, in order, the five arguments passed after the handle in each
     * textN call, and the return type must be String.
     */
    private static MethodType bootstrapType() {
        Class<?>[] pt = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, pt);
    }

    /**
     * Slot 2, same pattern as text0.
     */
    private static String text1() {
        ConstantCell cell = ConstantCell.cells.get(2);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(2, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", 708833877), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(2, null, error);
            }
        }
        return (String) cell.get();
    }

    /**
     * Slot 3. It supplies the resource path used by getResourceAsStream in load.
     */
    private static String text2() {
        ConstantCell cell = ConstantCell.cells.get(3);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(3, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", 1990213260), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(3, null, error);
            }
        }
        return (String) cell.get();
    }

    /**
     * Slot 4, the message for the IllegalStateException thrown on I/O failure.
     */
    private static String text3() {
        ConstantCell cell = ConstantCell.cells.get(4);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(4, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", -1177415192), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(4, null, error);
            }
        }
        return (String) cell.get();
    }

    /**
     * Slot 5, the algorithm name passed to KeyFactory.getInstance.
     */
    private static String text4() {
        ConstantCell cell = ConstantCell.cells.get(5);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(5, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", 402132744), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(5, null, error);
            }
        }
        return (String) cell.get();
    }

    /**
     * Slot 6, the regular expression used to split the key list.
     */
    private static String text5() {
        ConstantCell cell = ConstantCell.cells.get(6);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(6, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", -1751485400), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(6, null, error);
            }
        }
        return (String) cell.get();
    }

    /**
     * Slot 7, the property holding the key list.
     */
    private static String text6() {
        ConstantCell cell = ConstantCell.cells.get(7);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(7, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", 1804950204), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(7, null, error);
            }
        }
        return (String) cell.get();
    }

    /**
     * Slot 8, the message used when key decoding fails.
     */
    private static String text7() {
        ConstantCell cell = ConstantCell.cells.get(8);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(8, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", 690824749), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(8, null, error);
            }
        }
        return (String) cell.get();
    }

    /**
     * Slot 9, the endpoint name prefix tested with startsWith.
     */
    private static String text8() {
        ConstantCell cell = ConstantCell.cells.get(9);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(9, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", -717765992), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(9, null, error);
            }
        }
        return (String) cell.get();
    }

    /**
     * Slot 10. Only its length is used, as the cut point for endpoint names.
     */
    private static String text9() {
        ConstantCell cell = ConstantCell.cells.get(10);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(10, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", 9772576), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(10, null, error);
            }
        }
        return (String) cell.get();
    }

    /**
     * Slot 11, the default name property key.
     */
    private static String text10() {
        ConstantCell cell = ConstantCell.cells.get(11);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(11, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", 1384674390), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(11, null, error);
            }
        }
        return (String) cell.get();
    }

    /**
     * Slot 12, the name property key that falls back to the default name.
     */
    private static String text11() {
        ConstantCell cell = ConstantCell.cells.get(12);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(12, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", 2116273702), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(12, null, error);
            }
        }
        return (String) cell.get();
    }

    /**
     * Slot 13, the signature property key.
     */
    private static String text12() {
        ConstantCell cell = ConstantCell.cells.get(13);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(13, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", -1902710418), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(13, null, error);
            }
        }
        return (String) cell.get();
    }

    /**
     * Slot 14, the last of the fifteen slots, holding the homepage property key.
     */
    private static String text13() {
        ConstantCell cell = ConstantCell.cells.get(14);
        if (cell == null) {
            try {
                cell = ConstantCell.keep(14, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "", -672915126), null);
            } catch (LinkageError error) {
                cell = ConstantCell.keep(14, null, error);
            }
        }
        return (String) cell.get();
    }

    /**
     * Fifteen slots: 0 and 2 to 14 hold key strings, and 1 holds the handle. Each cell carries
     * either a value or a LinkageError.
     */
    private static final class ConstantCell {
        static final AtomicReferenceArray<ConstantCell> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;
        ConstantCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * Only an empty slot is written, so the first cell stored stays for the life of the class.
         * Returning cells.get(i) keeps all racing callers on that one cell.
         */
        static ConstantCell keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new ConstantCell(value, error));
            return cells.get(i);
        }
        /**
         * A stored error is rethrown on every call, so one failure at resolution time repeats for
         * every later use.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires the handle to return a CallSite whose target type equals args[2]. Non-Error
         * throwables are wrapped in BootstrapMethodError, while Errors pass through unchanged.
         */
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
         * Rejects handles with fewer than two parameters or a non-Lookup first parameter. The
         * result passes through identity on args[2], which casts it to String.class here. Checked
         * throwables are wrapped in BootstrapMethodError.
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
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. The new error's cause is the original cause if there is
         * one, otherwise the exception itself.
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
         * Throws t through an inferred unchecked type parameter, so callers need no throws clause,
         * and the return type is never produced.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
