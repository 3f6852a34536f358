/*
 * Adapts a Sampler through a Translator. Each point and bounding box from the source is mapped by
 * the translator before being returned.
 */
package app.epsilon;

import java.util.Objects;

class DelegatingSeries implements Sampler {
    final Sampler source;
    final Translator transformer;

    DelegatingSeries(Translator transformer, Sampler source) {
        this.source = source;
        // A null transformer fails here at construction rather than at the first pointAt or
        // boundsAt call.
        this.transformer = Objects.requireNonNull(transformer);
    }

    @Override
    public Vec3 pointAt(long i, StepCounter counter) {
        return transformer.transformPoint(source.pointAt(i, counter));
    }

    @Override
    public BoundingBox2 boundsAt(long start, long end, StepCounter counter) {
        return transformer.boundingBox(source.boundsAt(start, end, counter));
    }

    @Override
    public int priority() {
        return source.priority() + transformer.transform.count();
    }
}
