// Stand-in for the runtime that hides the plug-in's constants. It decodes nothing: each
// lookup answers the zero value of the class asked for (0, 0.0, false, '\0'), "" for a String
// and null for any other reference type. The code's guard loops are built to read zero.
package app.epsilon;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;

public final class ConstantDecoder {
    private ConstantDecoder() {
    }

    public static Object a(MethodHandles.Lookup lookup, String name, Class<?> type, long key, int salt) {
        return zero(type);
    }

    public static String a(MethodHandles.Lookup lookup, String name, Class<?> type, String text, int salt) {
        return "";
    }

    static Object zero(Class<?> type) {
        if (type == String.class) {
            return "";
        }
        // a one-element array of a primitive type holds that type's zero value
        return type != null && type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
