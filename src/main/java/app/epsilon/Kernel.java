/*
 * Defines the value kind a Cursor steps: apply computes each next value, and matches tells whether
 * two values count as unchanged.
 */
package app.epsilon;

abstract class Kernel {
    abstract Vec3 domain();

    abstract Object sample(TransformChain node, Mapper mapper);

    abstract Object apply(Transform4 transform, Object value, Transform2 key, Transform2 cellKey);

    abstract boolean matches(Object a, Object b);

    @Override
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();
}
