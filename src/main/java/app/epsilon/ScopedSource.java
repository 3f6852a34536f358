/*
 * Wraps a MovementState3 so that each getter first records on an optional StepCounter, then reads
 * the delegate under the owner's scope, restoring it in finally. The recording comes first and
 * runs outside the scope switch, in the same order ScopedDelegate.getAttributes uses before it
 * wraps a result.
 */
package app.epsilon;

import java.util.Objects;

final class ScopedSource implements MovementState3 {

    private final MovementState3 delegate;
    /**
     * May be null; each getter then skips the recording and only does the scoped read.
     */
    private final StepCounter guard;
    final ScopedDelegate owner;

    ScopedSource(ScopedDelegate owner,
                 MovementState3 delegate,
                 StepCounter guard) {
        // The owner is checked at construction because every getter reads owner.scope. The
        // delegate and guard are stored unchecked.
        this.owner = Objects.requireNonNull(owner);
        this.delegate = delegate;
        this.guard = guard;
    }

    @Override
    public FlagPair getFlags() {
        // recordBk runs before swap and outside the try, so if it throws, no scope has been
        // switched and nothing needs restoring. The getters below repeat this order.
        if (guard != null) guard.recordBk();
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(owner.scope);
        try {
            return delegate.getFlags();
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public boolean isSwimming() {
        if (guard != null) guard.recordBk();
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(owner.scope);
        try {
            return delegate.isSwimming();
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public float getWidth() {
        if (guard != null) guard.recordBk();
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(owner.scope);
        try {
            return delegate.getWidth();
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public float getHeight() {
        if (guard != null) guard.recordBk();
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(owner.scope);
        try {
            return delegate.getHeight();
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public double getX() {
        if (guard != null) guard.recordBk();
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(owner.scope);
        try {
            return delegate.getX();
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public double getY() {
        if (guard != null) guard.recordBk();
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(owner.scope);
        try {
            return delegate.getY();
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }

    @Override
    public double getZ() {
        if (guard != null) guard.recordBk();
        BlockModelKey acl_scoping_token = ScopeSwitch.swap(owner.scope);
        try {
            return delegate.getZ();
        } finally {
            ScopeSwitch.restore(acl_scoping_token);
        }
    }
}
