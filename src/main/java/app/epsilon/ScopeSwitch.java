package app.epsilon;

/**
 * The scope current on this thread. swap makes a scope current and returns a token for the one
 * before it; restore puts that one back, so swaps nest.
 */
final class ScopeSwitch {
    private static final ThreadLocal<Scope2> CURRENT = new ThreadLocal<>();

    private ScopeSwitch() {
    }

    static BlockModelKey swap(Scope2 scope) {
        BlockModelKey token = new BlockModelKey(CURRENT.get());
        CURRENT.set(scope);
        return token;
    }

    static void restore(BlockModelKey token) {
        if (token.previous() == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(token.previous());
        }
    }
}
