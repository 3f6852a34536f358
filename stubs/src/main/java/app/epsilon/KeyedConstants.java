// Stand-in for one of the helpers that hide the plug-in's constants. It decodes nothing and
// answers as ConstantDecoder does: the zero value of the class asked for, "" for a String.
package app.epsilon;

import java.lang.invoke.MethodHandles;

public final class KeyedConstants {
    private KeyedConstants() {
    }

    public static Object a(MethodHandles.Lookup lookup, String name, Class<?> type, long key, int salt) {
        return ConstantDecoder.zero(type);
    }

    public static String a(MethodHandles.Lookup lookup, String name, Class<?> type, String text, int salt) {
        return "";
    }
}
