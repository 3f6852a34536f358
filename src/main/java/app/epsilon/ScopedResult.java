/*
 * Wraps the ScopedHandle returned by ScopedDelegate.getCollider so that its handle and close calls
 * run under the owner's scope. The scope is swapped in before each call and restored in finally,
 * as the owner does for its own methods.
 */
package app.epsilon;

import java.util.Objects;

final class ScopedResult implements ScopedHandle {

    private final ScopedHandle delegate;
    final ScopedDelegate owner;

    ScopedResult(ScopedDelegate owner, ScopedHandle delegate) {
        this.owner = Objects.requireNonNull(owner);
        this.delegate = delegate;
    }

    @Override
    public InteractAction handle() {
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(owner.scope);
        try {
            return delegate.handle();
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
