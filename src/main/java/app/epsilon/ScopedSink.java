/*
 * Wraps the ScopedContext returned by ScopedDelegate.openScope so that apply, enter and close each
 * run under the owner's scope. The scope is swapped in before the call and restored in finally.
 */
package app.epsilon;

import java.util.Objects;

final class ScopedSink implements ScopedContext {

    private final ScopedContext delegate;
    final ScopedDelegate owner;

    ScopedSink(ScopedDelegate owner, ScopedContext delegate) {
        // The owner is checked now because every method reads owner.scope and would otherwise fail
        // later. The delegate is stored unchecked.
        this.owner = Objects.requireNonNull(owner);
        this.delegate = delegate;
    }

    @Override
    public void apply(Verdict packet) {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(owner.scope);
        try {
            delegate.apply(packet);
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void enter() {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(owner.scope);
        try {
            delegate.enter();
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public void close() {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(owner.scope);
        try {
            delegate.close();
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }
}
