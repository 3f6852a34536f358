/*
 * Adapts an Adjustment to Transform4 by forwarding apply and project to it; sameAs uses the
 * record's equals, and fingerprint is the adjustment's hash.
 */
package app.epsilon;

record DelegatingTransform(Adjustment delegate) implements Transform4 {
    @Override
    public Transform2 apply(Transform2 position) {
        return delegate.apply(position);
    }

    @Override
    public Keyframe project(int index, Keyframe keyframe, Transform2 position) {
        return delegate.applyAt(index, keyframe, position);
    }

    @Override
    public boolean sameAs(Transform4 other) {
        return this.equals(other);
    }

    @Override
    public int fingerprint() {
        return delegate.hashCode();
    }
}
